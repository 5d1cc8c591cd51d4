/*
 * Hosts a single fragment whose class is chosen by the caller at run time, so any fragment with a
 * public no-argument constructor can be shown as its own screen. createIntent stores the
 * fragment's class name in the intent. On first creation onCreate builds the fragment by
 * reflection, copies all intent extras into its arguments, and adds it to the layout container,
 * while on recreation the fragment manager restores the existing fragment. The home button returns
 * to the main activity.
 */
package com.obsabex.landrule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Constructor;

import base.BaseFragmentActivity;

public class ActivityShell extends BaseFragmentActivity {
    protected static final String TAG = ActivityShell.class.getSimpleName();
    private static final String EXTRA_CLASS_NAME = ActivityShell.class.getSimpleName() + ".EXTRA_CLASS_NAME";

    /**
     * Stores the fully qualified class name, which Class.forName in createFragment needs to load
     * the class.
     */
    public static Intent createIntent(Context context, Class classToLoad) {
        Intent intent = new Intent(context, ActivityShell.class);
        intent.putExtra(EXTRA_CLASS_NAME, classToLoad.getName());
        return intent;
    }

    /**
     * Returns null, after logging, when the class cannot be loaded, has no public no-argument
     * constructor, throws while being built or is not a Fragment.
     */
    protected Fragment createFragment() {
        String className = getIntent().getStringExtra(EXTRA_CLASS_NAME);
        // An empty or missing name is only logged here; loading it then fails in the try block, so
        // the method still returns null.
        if (TextUtils.isEmpty(className)) {
            Log.e(TAG, "Warning, no classname supplied to ASF.");
        }

        // create the fragment
        Fragment fragment = null;
        try {
            Class classToLoad = Class.forName(className);
            Constructor defaultConstructor = classToLoad.getConstructor();
            fragment = (Fragment) defaultConstructor.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Error creating fragment using classname [" + className + "].", e);
        }


        return fragment;
    }
    
    /**
     * Shows or hides the progress indicator from the base activity, and is public so the hosted
     * fragment can call it.
     */
    public void setLoadingVisible(boolean loadingVisible) {
        this.getProgressController().setVisible(loadingVisible);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);

        // does nothing to the fragment is already started
        if (savedInstanceState == null) {

            // create fragment for first time
            Fragment fragment = createFragment();
            // A null fragment means createFragment failed, and the activity stops with an
            // exception.
            if (fragment == null) {
                throw new IllegalStateException("Fragment creation failed.");
            }

            // Get any data provided by the fragment.
            Bundle fragmentArguments = fragment.getArguments();
            // Every intent extra, including the class name key, is copied into the fragment
            // arguments, overwriting arguments with the same key.
            Bundle providedArguments = this.getIntent().getExtras();
            if (fragmentArguments == null) {
                fragment.setArguments(new Bundle());
                fragmentArguments = fragment.getArguments();
            }

            // copy extras in sintent into bundle arguments
            if (providedArguments != null) {
                fragmentArguments.putAll(providedArguments);
            }


            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment, fragment);
            // Only on first creation; after recreation the fragment manager restores the fragment
            // already added, so adding it again would show two copies.
            ft.commit();

        } else {
            this.getSupportFragmentManager().findFragmentById(R.id.fragment);
        }

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // handle main menu item
        switch (item.getItemId()){
            // The home button opens the main activity and consumes the event instead of passing it
            // to the base class.
            case android.R.id.home:

                // handle back navigation
                ActivityBase.openMainActivity(this);
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

}
