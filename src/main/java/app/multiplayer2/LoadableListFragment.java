/*
 * Base list screen that swaps between a loading progress bar and an empty-state message, and gives
 * subclasses a loadData hook to run directly or defer with scheduleLoad. Both views are looked up
 * in onActivityCreated, so showEmpty and hideEmpty work only after it has run. Messages and the
 * loading indicator go to the host activity only when it implements the matching interface;
 * otherwise they do nothing.
 */
package app.multiplayer2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.obsabex.landrule.ActivityCallbacks;
import com.obsabex.landrule.ActivityShell;
import com.obsabex.landrule.R;

public class LoadableListFragment extends ListFragment {

    private ProgressBar progressBar;
    private TextView emptyTextView;
    private Handler handler;
    /**
     * One shared runnable, so every scheduleLoad posts the same object; each post still runs
     * loadData once when the looper reaches it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadData();
        }
    };

    /**
     * Analytics event; does nothing, as in ActivityBase.
     */
    protected void trackEvent(String category, String action, String label, int value) {
    }

    /**
     * A detached fragment has a null activity, so the instanceof test fails and the message is
     * dropped.
     */
    protected void showHostMessage(String title, String message, String detailTitle, int level) {
        final Activity activity = getActivity();
        if (activity instanceof ActivityCallbacks) {
            ((ActivityCallbacks)activity).showHostMessage(title, message, detailTitle, level);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_loadable_list, container, false);
    }

    protected void loadData() {

    }

    protected void scheduleLoad() {
        post(refreshRunnable);
    }

    public void post(Runnable runnable) {
        // Created on first use with the no-argument constructor, so it binds to the looper of the
        // thread that makes the first post.
        if (handler == null)  {
            handler = new Handler();
        }
        handler.post(runnable);
    }

    public void showEmpty(String message) {
        progressBar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
        emptyTextView.setText(message);
    }

    public void hideEmpty() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        emptyTextView.setText("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressBar = (ProgressBar) getView().findViewById(R.id.emptyProgress);
        emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
    }

    public void setLoading(boolean loading) {
        // ActivityCallbacks wins when the host implements both interfaces; a host with neither
        // shows no indicator.
        if (getActivity() instanceof ActivityCallbacks) {
            ((ActivityCallbacks) getActivity()).setLoadingVisible(loading);
        } else if (getActivity() instanceof ActivityShell) {
            ((ActivityShell) getActivity()).setLoadingVisible(loading);
        }
    }
}
