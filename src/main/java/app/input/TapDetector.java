/*
 * Counts taps on the main thread, with tapCount and lastTapTime shared between the tap methods and
 * the report runnable. Each ignored tap cancels and reposts report one timeout later, so report
 * fires only after a full timeout with no tap. onTapHandled cancels a pending report.
 */
package app.input;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;

/**
 * Counts taps that the board did not use. Taps that follow each other within the double-tap
 * timeout make one gesture; once no further tap comes, a gesture of two or more taps is reported
 * to the listener (at most 3). A tap the board used ends the gesture.
 */
public class TapDetector {

	public interface TapListener {
		void onMultiTap(int tapCount);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long timeout = ViewConfiguration.getDoubleTapTimeout();
	private TapListener tapListener;
	private int tapCount;
	private long lastTapTime;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			int count = tapCount;
			tapCount = 0;
			if (count >= 2 && tapListener != null)
				tapListener.onMultiTap(Math.min(count, 3));
		}
	};

	public void setTapListener(TapListener listener) {
		this.tapListener = listener;
	}

	/**
	 * Setting lastTapTime to 0 makes the next ignored tap start a fresh count, since the current
	 * time is far more than one timeout past 0.
	 */
	public void onTapHandled() {
		handler.removeCallbacks(report);
		tapCount = 0;
		lastTapTime = 0;
	}

	public void onTapIgnored() {
		long now = System.currentTimeMillis();
		// Suppose the timeout is 300 ms and ignored taps come at 0, 200 and 450 ms. Each gap is at
		// most 300, so the count reaches 3 and report fires at 750 ms with 3. A fourth tap at 600
		// ms would give a count of 4, and report at 900 ms would still pass min(4, 3) = 3.
		if (now - lastTapTime > timeout)
			tapCount = 0;
		lastTapTime = now;
		tapCount++;
		handler.removeCallbacks(report);
		handler.postDelayed(report, timeout);
	}
}
