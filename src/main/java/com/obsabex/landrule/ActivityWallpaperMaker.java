/*
 * Lets the user pick a map and a fit mode and produces a wallpaper image for it. The list shows an
 * instruction text and then the store catalog maps sorted by id. Tapping a map opens a fit-mode
 * dialog, and the choice either opens an existing image or starts ServiceGenerateWallpaper. The
 * service reports back through a broadcast, which hides progress and then opens the image or shows
 * the error. The generating flag keeps the in-progress state across pause and resume.
 */
package com.obsabex.landrule;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.map.AppUtils;
import app.store.CatalogItem;
import app.store.StoreCatalog;

import adapters.MapListAdapter;

import com.obsabex.landrule.services.ServiceGenerateWallpaper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import merge.MergeAdapter;

import wallpaper.WallpaperFitTypes;

@TargetApi(8)
public class ActivityWallpaperMaker extends ListActivityBase {

    /**
     * Joins the description view and the map list adapter into one list, so list positions cover
     * both parts.
     */
    private MergeAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * True from the moment the service starts until its finished broadcast arrives. onResume uses
     * it to decide whether to show progress again.
     */
    private boolean generating;

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent resultIntent) {

            generating = false;

            showProgress(false);

            // If the broadcast carries neither an output path nor an error, progress is hidden and
            // nothing else is shown.
            String outputImagePath = ServiceGenerateWallpaper.getResultOutputImagePath(resultIntent);

            if (!TextUtils.isEmpty(outputImagePath)) {
                AppUtils.openImage(ActivityWallpaperMaker.this, outputImagePath);
            } else {
                String error = ServiceGenerateWallpaper.getResultError(resultIntent);
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(ActivityWallpaperMaker.this, error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Orders catalog items by the natural order of their ids. The raw Comparator casts each
     * element, so the list must hold only CatalogItem objects.
     */
    private Comparator nameComparator = new Comparator() {
        @Override
        public int compare(Object ob1, Object ob2) {
            return compareCatalogItems((CatalogItem) ob1, (CatalogItem) ob2);
        }

        public int compareCatalogItems(CatalogItem item1, CatalogItem item2) {
            return item1.getId().compareTo(item2.getId());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        // From Android 14 on a receiver for the app's own broadcast must say it isn't exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver. The
            // overload that takes flags is used only from TIRAMISU on.
            registerReceiver(resultReceiver, new IntentFilter(ServiceGenerateWallpaper.BROADCAST_FINISHED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, new IntentFilter(ServiceGenerateWallpaper.BROADCAST_FINISHED));
        }
    }

    private void initViews() {

        setTitle(getString(R.string.wallpaper_maker));

        LayoutInflater inflater = LayoutInflater.from(this);

        adapter = new MergeAdapter();

        // Setup the description view;
        TextView descriptionView = (TextView) inflater.inflate(R.layout.merge_adapter_textview, null);
        descriptionView.setText(R.string.wallpaper_instructions);
        adapter.addView(descriptionView);

        // Setup the map list.
        MapListAdapter mapListAdapter = new MapListAdapter(this, loadMapList());
        adapter.addAdapter(mapListAdapter);

        ListView listView = getListView();
        listView.setAdapter(adapter);
        listView.setSmoothScrollbarEnabled(false);
        listView.setDrawSelectorOnTop(true);

        // onResume runs soon after onCreate and calls showProgress(false), which dismisses this
        // instance and sets it to null. The dialog shown later is therefore one that showProgress
        // builds, with its message set.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
    }

    private List loadMapList() {
        List mapList = new ArrayList();

        for (String mapName : StoreCatalog.mapSkus) {
            CatalogItem item = StoreCatalog.createItem(this, mapName);
            mapList.add(item);
        }

        Collections.sort(mapList, nameComparator);

        return mapList;
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows whose item isn't a CatalogItem are ignored, so only map rows open the fit dialog.
        if (item instanceof CatalogItem) {
            CatalogItem catalogItem = (CatalogItem) item;
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("mapName", catalogItem.getId());
            // showDialog hands the Bundle to onCreateDialog, which is how the map name reaches the
            // dialog. The id 500 marks the fit-mode dialog in both places.
            showDialog(500, dialogArgs);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {

        // Without args there is no map name, so no dialog is built.
        if (args == null) {
            return null;
        }

        final String mapName = args.getString("mapName");

        if (id == 500) {

            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.image_type))
                    .setItems(new CharSequence[]{
                            getString(R.string.crop_fill),
                            getString(R.string.center_fill)
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Managed dialogs are cached by id, and onCreateDialog runs only when
                            // none is cached. Removing the dialog makes the next tap build a new
                            // one that captures that tap's map name, not an earlier one.
                            removeDialog(500);
                            // which is the index of the chosen item: 0 for crop_fill, 1 for
                            // center_fill.
                            startWallpaperGeneration(mapName, which);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeDialog(500);
                        }
                    })
                    .create();
            return dialog;
        }
        return null;
    }

    private void startWallpaperGeneration(String mapName, int whichMode) {

        WallpaperFitTypes.FitMode fitMode = WallpaperFitTypes.FitMode.fill;
        // Any value other than 1 falls back to fill. For example, 0 gives fill and 1 gives inset.
        if (whichMode == 1) {
            fitMode = WallpaperFitTypes.FitMode.inset;
        }

        // An image already made for the same map and mode opens at once, with no service run and
        // no progress shown.
        String imagePath = ServiceGenerateWallpaper.imagePathIfExistsAlready(mapName, fitMode);
        if (!TextUtils.isEmpty(imagePath)) {
            AppUtils.openImage(this, imagePath);
            return;
        }

        ServiceGenerateWallpaper.startService(this, mapName, fitMode);
        generating = true;
        showProgress(true);
    }

    /**
     * Showing reuses the current dialog or builds one with the wait message. Hiding dismisses the
     * dialog and drops it, so the next show builds a new one.
     */
    private void showProgress(boolean show) {
        if (show) {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.making_the_image_hang_on));
            }

            progressDialog.show();

        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver stays registered until onDestroy, so a result that arrives while paused
        // still clears the generating flag.
        showProgress(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return, the dialog comes back only if no finished broadcast arrived in the meantime.
        showProgress(generating);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate. unregisterReceiver throws if the receiver isn't
        // registered.
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}
