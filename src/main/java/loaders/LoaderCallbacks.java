/*
 * Gives each loader a string tag and the lowest free integer id. The host can then start work by
 * name, ask whether it is still running, and reattach to it after being recreated. The two maps
 * are this object's only state and must change together: startLoader adds to both and
 * destroyLoader removes from both. The empty callback bodies are defaults that subclasses replace.
 */
package loaders;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashMap;
import java.util.Map;

/**
 * Loader callbacks that keep track of running loaders by string tag, so that they can be
 * re-initialized after the fragment has been recreated (e.g. on rotation). Port of the older
 * LoaderCallbackBase to androidx.loader.
 *
 * Subclasses implement onCreateLoader and onLoadFinished, call initLoader from onActivityCreated
 * and destroyLoader from onLoadFinished.
 */
public class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    /**
     * Tag to loader id for every loader started and not yet finished; runningReverse always holds
     * the inverse of this map.
     */
    private Map<String, Integer> running = new HashMap<String, Integer>();
    private Map<Integer, String> runningReverse = new HashMap<Integer, String>();

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Call this from onLoadFinished; it frees the tag and id so the same tag can be started again.
     */
    public void destroyLoader(LoaderManager lm, Loader loader) {
        // An id with no tag, such as a loader started outside startLoader, leaves both maps
        // untouched but is still destroyed in the manager below.
        String loaderTag = runningReverse.get(loader.getId());
        if (loaderTag != null) {
            running.remove(loaderTag);
            runningReverse.remove(loader.getId());
        }

        lm.destroyLoader(loader.getId());
    }

    /**
     * Call this in onActivityCreated: re-attaches to the loaders that are still running.
     */
    public void initLoader(LoaderManager lm) {
        for (Map.Entry<String, Integer> entry : running.entrySet()) {
            // Null args are enough here because the manager already holds a loader under each id,
            // and for an existing id initLoader reconnects to that loader instead of creating one.
            lm.initLoader(entry.getValue(), null, this);
        }
    }

    /**
     * Starts a loader under the tag unless one with this tag is already running.
     */
    public void startLoader(LoaderManager lm, String loaderTag, Bundle args) {
        // A second start with a tag that is still running does nothing: the new args are dropped
        // and the running loader is not restarted.
        if (!running.containsKey(loaderTag)) {
            int freeId = nextFreeId();
            running.put(loaderTag, freeId);
            runningReverse.put(freeId, loaderTag);

            // initLoader alone does not start an AsyncTaskLoader's background work.
            lm.initLoader(freeId, args, this).forceLoad();
        }
    }

    /**
     * Whether a loader with this tag is currently running.
     */
    public boolean isLoading(String loaderTag) {
        return running.containsKey(loaderTag);
    }

    private int nextFreeId() {
        // Linear search for the smallest id not in use; for example, running ids {0, 1, 3} give 2.
        // Ids freed by destroyLoader are handed out again.
        int id = 0;
        while (runningReverse.containsKey(id)) {
            id++;
        }
        return id;
    }
}
