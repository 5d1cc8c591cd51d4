/*
 * Subclasses implement doWakefulWork. onHandleIntent is final, so releasing the lock always
 * follows the work. One lock, created lazily from the application context, is shared by every
 * subclass. Because the lock is reference counted, each acquireStaticLock call needs one matching
 * release.
 */
package com.obsabex.landrule.sysnotifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the device awake while it works: the receiver takes the static lock
 * before starting the service, and the lock is released once doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {
	private static final String LOCK_NAME_STATIC = "com.obsabex.landrule.sysnotifications.WakefulIntentService.Static";
	/**
	 * Static, so the code that acquires the lock before starting the service and the service
	 * itself reach the same lock.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	/**
	 * Package-private and abstract, so subclasses must live in this package.
	 */
	abstract void doWakefulWork(Intent intent);

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	/**
	 * synchronized, so two first calls cannot create two separate locks.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			// Counted: two acquires need two releases before the device may sleep again.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public WakefulIntentService(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			// The isHeld check skips releasing when nothing was acquired, for example when the
			// service was started without acquireStaticLock. Releasing an unheld counted lock
			// throws.
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
