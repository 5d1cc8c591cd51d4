/*
 * Registers the app's default notification channel, with its id, name and description taken from
 * string resources, on Android 8.0 and later. On older versions it does nothing, because channels
 * do not exist there.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obsabex.landrule.R;

import compat.NotificationChannelFactory;

public abstract class NotificationChannels {
    public static void createDefaultChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = ctx.getString(R.string.fcm_notification_channel_name_default);
            String description = ctx.getString(R.string.fcm_notification_channel_description_default);
            String channelId = ctx.getString(R.string.fcm_notification_channel_id_default);
            NotificationChannel channel = NotificationChannelFactory.create(channelId, channelName,  NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            // getSystemService(Class) needs API 23, which the Android 8.0 check above already
            // ensures.
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }     
}
