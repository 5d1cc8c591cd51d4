/*
 * Keeps an in-memory record of the most recent log messages, up to 100, passes each one on to
 * Logger, and builds a text report from them. init must run before getInstance, which throws
 * otherwise. BillingManager logs through this class, so it has to be initialised first. dump
 * combines device and Play services details, the skus saved on the device, and then the recorded
 * entries, oldest first.
 */
package app.billing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.obsabex.landrule.App;

import com.google.android.gms.common.GoogleApiAvailability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import app.map.Logger;

import app.store.SkuStore;

// for gathering debug output
public class DebugLog {

    private static final int MAX_ENTRIES = 100;

    private static DebugLog instance;

    private final Context appContext;

    /**
     * The oldest entry sits at index 0, and log trims the list from the front.
     */
    private final List entries = new ArrayList(MAX_ENTRIES);

    private DebugLog(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public static DebugLog getInstance() {
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }

    /**
     * Later calls keep the first instance and ignore their context.
     */
    public static void init(Context appContext) {

        if (instance != null) {
            return;
        }
        instance = new DebugLog(appContext);
    }

    /**
     * Records the tag, message and current time, and drops the oldest entry once the list passes
     * MAX_ENTRIES. The 101st call removes the first entry, which leaves 100.
     */
    public void log(String tag, String message) {

        String fullMessage = "";
        if (!TextUtils.isEmpty(tag)) {
            fullMessage += tag + ": ";
        }
        LogEntry entry = new LogEntry(tag, message, System.currentTimeMillis());
        entries.add(entry);
        if (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
        Logger.debug(tag, message);
    }

    public String dump() {

        // 8192 is only the starting capacity; the builder grows as the report needs.
        final StringBuilder builder = new StringBuilder(8192);
        // Entry timestamps use the device's default time zone and locale.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        builder.append("OS version: ").append(Build.VERSION.SDK_INT).append("\n");
        // Each section has its own catch. A failure, such as the Play services package not being
        // installed, adds an error line, and the rest of the report is still written.
        try {
            GoogleApiAvailability play = GoogleApiAvailability.getInstance();
            int availableCode = play.isGooglePlayServicesAvailable(appContext);
            builder.append("Landrule: v").append(App.getVersionCode(appContext)).append("\n");
            builder.append("GPlay available: ").append(availableCode).append("\n");
            builder.append("GPlay message: ").append(play.getErrorString(availableCode)).append("\n");
            builder.append("GPlay version: ").append(play.getApkVersion(appContext)).append("\n");
            PackageInfo info = appContext.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            builder.append("GPlay versionName: ").append(info.versionName).append("\n");
            builder.append("GPlay versionCode: ").append(info.versionCode).append("\n");
        } catch (Exception e) {
            builder.append("Error generating info: ").append(e.getMessage()).append("\n");
        }

        try {
            // A null set from SkuStore throws on size and is reported through the catch below.
            Set<String> skus = SkuStore.loadSkus(appContext);
            builder.append("skuso (").append(skus.size()).append("): [");
            for (String x : skus) {
                builder.append(x).append(",");
            }
            builder.append("]\n");
        } catch (Exception e) {
            builder.append("Error generating skuso: ").append(e.getMessage()).append("\n");
        }

        for (Object o : entries) {
            LogEntry entry = (LogEntry) o;
            builder.append(formatter.format(new Date(entry.timestamp)))
                .append(" [")
                .append(entry.tag)
                .append("] ")
                .append(entry.message)
                .append("\n");
        }

        return builder.toString();
    }

    /**
     * Immutable record of one log call, read only by dump.
     */
    private static class LogEntry {

        final long timestamp;

        final String tag;

        final String message;

        public LogEntry(String tag, String message, long timestamp) {
            this.tag = tag;
            this.message = message;
            this.timestamp = timestamp;
        }
    }
}
