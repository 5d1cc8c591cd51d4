/*
 * newInstance stores the sku in the arguments under "skuMap", and the positive button reads it
 * back, looks it up in StoreCatalog and opens ActivityStoreNew2 with that item to highlight. There
 * is no negative button, so back or a tap outside simply closes the dialog.
 */
package app.multiplayer2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.obsabex.landrule.R;
import com.obsabex.landrule.store.ActivityStoreNew2;

import app.store.CatalogItem;
import app.store.StoreCatalog;

/**
 * Tells that a map is locked and offers to open its store item.
 */
public class LockedMapDialogFragment extends DialogFragment
{
    /**
     * The sku goes into the arguments Bundle rather than a field so it survives the dialog being
     * recreated.
     */
    public static LockedMapDialogFragment newInstance(String skuToBuy)
    {
	LockedMapDialogFragment ret = new LockedMapDialogFragment();
	Bundle args = new Bundle();
	// The key "skuMap" must match the one read in onClick. If they differ, getString returns null
	// there.
	args.putString("skuMap", skuToBuy);
	ret.setArguments(args);
	return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
	// The title is the app name rather than the map's, so the dialog reads the same for every
	// locked map.
	String title = getString(R.string.app_name);
	String message = getString(R.string.map_is_locked);
	String btnPositive = getString(R.string.go_to_store);

	AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(btnPositive, new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int whichButton)
	    {
		// start store activity.
		String skuMap = getArguments().getString("skuMap");
		// An sku with no catalog entry leaves the store closed, and the button then only dismisses
		// the dialog.
		CatalogItem targetItem = StoreCatalog.createItem(getActivity(), skuMap);
		if (targetItem != null)
		{
		    Intent intent = new Intent(getActivity(), ActivityStoreNew2.class);
		    // The catalog item's sku is passed, not the raw argument, so the store highlights the
		    // sku as the catalog defines it.
		    intent.putExtra(ActivityStoreNew2.HILITE_SKU_EXTRA, targetItem.getSku());
		    // Started from the dialog fragment's own context, so the dialog itself is dismissed by
		    // the button press before the store shows.
		    startActivity(intent);
		}
	    }
	}).create();

	return dlg;
    }
}
