/*
 * @TargetApi only silences lint. Nothing here checks the version, so a call on an older device
 * fails at run time.
 */
package compat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

/**
 * Creates notification channels (Android 8.0 and later; callers check the version).
 */
public abstract class NotificationChannelFactory {

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
