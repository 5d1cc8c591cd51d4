package com.obsabex.landrule.fragments.loaders;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper on top of the default LoaderManager implementation.
 * 
 * This class keeps track of running loaders by string tag, so that they can be
 * re-initialized after the activity has been recreated (e.g. on rotation).
 * 
 * To use this class, inherit from it, make a global instance of your subclass,
 * make sure to call
 * {@link #onActivityCreated(android.support.v4.app.LoaderManager)} and
 * implement {@link #onLoadFinished(android.support.v4.content.Loader, Object)} with
 * your specialization.
 */
public class LoaderCallbackBase<T> implements LoaderManager.LoaderCallbacks<T> {
    /**
     * Tag to loader id for every loader started and not yet finished; mRunningReverse must always
     * hold the inverse of this map.
     */
    private Map<String, Integer> mRunning = new HashMap<String, Integer>();
    /**
     * Tags are never removed, so this answers "ever started" even after the loader finished.
     */
    private Set<String         > mRanOnce = new HashSet<String>         ();
    private Map<Integer, String> mRunningReverse = new HashMap<Integer, String>();
    
    @Override
    public Loader<T> onCreateLoader(int id, Bundle args) {
        // Returns null, so a subclass must override this to build the loader for the given id and
        // args.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
    }

    @Override
    public void onLoaderReset(Loader<T> loader) {
    }
    
    /**
     * Call this from the subclass's onLoadFinished; it frees the tag and id so the same tag can be
     * started again and the id reused.
     */
    public void onLoadFinished(LoaderManager lm, Loader loader) {       
        String loaderTag = mRunningReverse.get(loader.getId());
        if ( loaderTag != null ) {
            mRunning.remove(loaderTag);
            mRunningReverse.remove(loader.getId());
        }
        
        // The loader is destroyed even for an id with no tag, so a finished loader never
        // redelivers its result after recreation.
        lm.destroyLoader(loader.getId());
    }

    /**
     * Call this in onActivityCreated
     */
    public void onActivityCreated(LoaderManager lm) {
        //Re-init any loaders that are currently running
        for(Map.Entry<String, Integer> entry : mRunning.entrySet()) {
            // Args are null here because initLoader reconnects to an existing loader with this id
            // and keeps the args it was created with.
            lm.initLoader(entry.getValue(), null, this);
        }
    }

    /**
     * Start a loader, passing a tag which can be used to check if it's already
     * running or already ran. If no loader with this tag is currently running,
     * it will be started. Otherwise, this is ignored.
     */
    public void startTask(LoaderManager lm, String loaderTag, Bundle args) {
        // A tag already running is ignored, so repeated taps do not start duplicate requests.
        if ( !mRunning.containsKey(loaderTag) ) {
            int freeId = getNextFreeLoaderIntegerId();

            // Both maps are filled before initLoader so the id is taken before onCreateLoader can
            // run for it.
            mRanOnce.add     (loaderTag);
            mRunning.put     (loaderTag, freeId);
            mRunningReverse.put(freeId, loaderTag);
            
            // forceLoad is needed because initLoader alone does not start an AsyncTaskLoader's
            // background work.
            lm.initLoader(freeId, args, this).forceLoad();
        }
    }
    
    /**
     * Check if a certain task (registered by string tag) has ever been run
     */
    public boolean getRanOnce(String loaderTag) {
        return mRanOnce.contains(loaderTag);
    }

    /**
     * Check if a certain task (registered by string tag) is currently running
     */
    public boolean getIsRunning(String loaderTag) {
        return mRunning.containsKey(loaderTag);
    }
    
    //------------------ PRIVATE IMPLEMENTATION ------------------

    private int getNextFreeLoaderIntegerId() {
        // Returns the lowest id not in use, so with ids 0 and 2 running this gives 1.
        int result = -1;
        
        for(int i=0; i<Integer.MAX_VALUE; i++) {
            if ( !mRunningReverse.containsKey(i) ) {
                result = i;
                break;
            }
        }
        
        return result;
    }
}
