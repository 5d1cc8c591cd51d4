/*
 * Small base for form fragments: a trackEvent hook that subclasses may call, and a progress toggle
 * that only reaches activities implementing ActivityCallbacks.
 */
package app.multiplayer2;

import androidx.fragment.app.Fragment;

import com.obsabex.landrule.ActivityCallbacks;

/**
 * Base of form screens that post a request: shows the request's progress in the hosting activity.
 */
public class PostingFragment extends Fragment {

    /**
     * Analytics event; does nothing, as in ActivityBase.
     */
    protected void trackEvent(String category, String action, String label, int value) {
    }

    /**
     * Forwarded to the activity when it is an ActivityCallbacks; otherwise does nothing.
     */
    protected void setActivityProgress(boolean visible) {
        // getActivity is null once the fragment is detached, and the instanceof test then fails,
        // so a late call does nothing.
        if (getActivity() instanceof ActivityCallbacks) {
            ((ActivityCallbacks) getActivity()).setLoadingVisible(visible);
        }
    }
}
