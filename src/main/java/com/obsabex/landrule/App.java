/*
 * Sets up process-wide state when the application starts. onCreate builds the user agent and
 * version strings from the package info, starts the app's singletons and restores the saved
 * session. It then runs installOrUpgrade, which records version data, creates storage folders and
 * resets caches. Last, it loads settings and sets the request headers. Failures in session restore
 * or installOrUpgrade are logged and do not stop startup.
 */
package com.obsabex.landrule;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import app.api.SessionStore;
import app.billing.BillingManager;
import app.billing.DebugLog;
import app.core.BitmapCache;
import app.core.ChatManager;
import app.core.FcmManager;
import app.core.FontProvider;
import app.core.ImageLoader;
import app.core.SecurePrefs;
import app.core.StorageDirs;
import app.core.UserRepository;
import app.map.AppSettings;
import app.map.AppUtils;
import app.map.ClearCacheUtil;
import app.map.Logger;
import app.notify.NotificationChannels;

import com.obsabex.landrulemodel.LandruleException;

import app.download.RequestManager;

import com.lanrivan.libsvgandroid.SvgConfig;

import account.Session;

import java.io.File;
import java.io.IOException;

/// Application class that initializes the app's singletons and
/// global state.
public class App extends Application {

    /**
     * Set in onCreate to "com.obsabex.landrule:android:" followed by the version code and SDK
     * level, and sent with session requests.
     */
    public static String userAgent;

    /**
     * Holds the version code as text, not the package's versionName, and is sent as the "version"
     * header.
     */
    public static String versionName;

    public static final String getPlayStoreUrl() {
        return "https://play.google.com/store/apps/details?id=com.obsabex.landrule";
    }

    /**
     * Rethrows NameNotFoundException unchecked, so callers need no exception handling.
     */
    public static final int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.obsabex.landrule", 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /// Performs upgrade of any version specific stuff.
    private void installOrUpgrade() throws LandruleException, IOException {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int versionCode = getVersionCode(this);
        // On an upgrade, the migration runs with the old stored version before that version is
        // overwritten. All edits are committed together.
        if (prefs.contains("app-version")) {

            SharedPreferences.Editor prefsEditor = prefs.edit();
            int currentStoredVersion = prefs.getInt("app-version", 0);

            AppSettings.migrateDoneButtonPlacement(prefsEditor, currentStoredVersion);
            if (currentStoredVersion != versionCode) {
                prefsEditor.putInt("app-version", versionCode);
            }

            prefsEditor.commit();

        } else {
            // No stored version yet. Let's set the current version.
            prefs.edit().putInt("app-version", versionCode).commit();
        }

        // Stored only when absent, so later starts keep the first recorded time.
        if (!prefs.contains("app-version-time")) {
            prefs.edit().putLong("app-version-time", System.currentTimeMillis()).commit();
        }

        // Make sure the root dir exists.
        File rootDir = StorageDirs.getInstance().getRootDir();
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }

        // Make sure the maps dir exists
        File mapsDir = StorageDirs.getInstance().getMapsDir();
        if (!mapsDir.exists()) {
            // The root, conversations, exceptions and net cache folders do not check for failure,
            // but a maps folder that can't be created ends the rest of installOrUpgrade.
            if (!mapsDir.mkdir()) {
                throw new LandruleException("Error creating maps folder [" + mapsDir.getAbsolutePath() + "].");
            }
        }

        // Setup the folders for any maps that come with the app
        String[] assetMapFiles = getApplicationContext().getAssets().list("maps");
        for (int i = 0; i < assetMapFiles.length; i++) {

            //
            // Split the map file name (without extension) at its last underscore.
            //
            String mapFilePart = AppUtils.stripExtension(assetMapFiles[i]);
            // For example, the base name "alpha_2" gives idx 5 and the parts "alpha" and "2". A
            // name with no underscore gives idx -1, so substring(0, -1) throws and
            // installOrUpgrade ends.
            int idx = mapFilePart.lastIndexOf("_");
            String[] mapFileParts = new String[]{
                    mapFilePart.substring(0, idx),
                    mapFilePart.substring(idx + 1, mapFilePart.length())
            };

            // Setup a folder named after the part before the underscore.
            File mapFileFolder = new File(StorageDirs.getInstance().getMapsDir(), mapFileParts[0]);
            // Only the first part names the folder, so assets that share a prefix map to one
            // folder.
            if (!mapFileFolder.exists()) {
                if (!mapFileFolder.mkdirs()) {
                    throw new IllegalStateException("Error creating folder ["
                            + mapFileFolder.getAbsolutePath() + "] for map file.");
                }
            }
        }

        // Make sure the conversations dir is there.
        File assetsDir = StorageDirs.getInstance().getConversationsDir();
        if (!assetsDir.exists()) {
            assetsDir.mkdir();
        }

        // Make sure the exceptions folder exists
        File exceptionsDir = StorageDirs.getInstance().getExceptionsDir();
        if (!exceptionsDir.exists()) {
            exceptionsDir.mkdir();
        }

        // Make sure the net cache dir is there.
        File netCache = StorageDirs.getInstance().getNetCacheDir();
        if (!netCache.exists()) {
            netCache.mkdir();
        }

        AppUtils.createNoMediaFiles(netCache);

        //
        // Clear the map cache when the stored cache level is below 3.
        //
        int mapCacheTrashLevel = prefs.getInt("map-cache-trash-level", -1);
        // The default of -1 means a fresh install also clears the cache, and once 3 is stored no
        // later start clears it. The level is committed before clearing, so a clear that throws
        // isn't tried again.
        if (mapCacheTrashLevel < 3) {
            Logger.warn("App", "Clearing map cache because map cache level has changed to: 3, " +
                    "stored value is: " + mapCacheTrashLevel);
            prefs.edit().putInt("map-cache-trash-level", 3).commit();
            ClearCacheUtil.clearMapCache(this);
        }

        // Stored only when absent, keeping the first recorded time.
        if (!prefs.contains("image-rewrite")) {
            prefs.edit().putLong("image-rewrite", System.currentTimeMillis()).commit();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationChannels.createDefaultChannel(this);

        PackageInfo packageInfo = null;
        try {
            packageInfo = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo("com.obsabex.landrule", 0);
            String userAgentFullPrefix = "com.obsabex.landrule:android:";
            // For version code 42 on SDK 30 this gives "com.obsabex.landrule:android:42:30".
            String userAgentFullSuffix = String.valueOf(packageInfo.versionCode) + ':' + Build.VERSION.SDK_INT;
            userAgent = userAgentFullPrefix + userAgentFullSuffix;
            versionName = String.valueOf(packageInfo.versionCode);
            Logger.verbose("App", "App version: " + packageInfo.versionCode + ", "
                    + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // SecurePrefs gets its context before ensureKeys runs. StorageDirs is started here because
        // installOrUpgrade reads its folders later.
        SecurePrefs.setContext(this);
        SecurePrefs.ensureKeys();
        StorageDirs.init(this);

        RequestManager.init(this);
        ChatManager.init(this);
        UserRepository.init(this);
        SessionStore.init();
        FcmManager.init(this);
        FontProvider.init(this);
        DebugLog.init(this);
        BillingManager.init(this);

        // Turn debug flags off.
        SvgConfig.DEBUG = false;

        try {
            // A failed restore is logged, and startup goes on without a restored session.
            Session.getInstance().restore(getApplicationContext());
        } catch (Exception e) {
            Logger.error("App", "Error restoring logged in user.", e);
        }

        try {
            long startTime = System.currentTimeMillis();
            // Any exception stops installOrUpgrade at that step and is only logged. Steps already
            // done stay done.
            installOrUpgrade();
            long endTime = System.currentTimeMillis();
            Logger.info("App", "Install time: " + (endTime - startTime) + "ms");
        } catch (Exception e) {
            Logger.error("App", "Error performing installation.", e);
        }

        // Loaded after installOrUpgrade, so migrated preference values are already in place.
        AppSettings.loadSettings(getApplicationContext());

        BitmapCache.init(this);

        ImageLoader.init(this, 3, "images");

        // Setup values shared by requests that go through the session.
        SessionStore.getInstance().putHeader("version", versionName);
        // Both values were set earlier in onCreate, which throws if the package info can't be
        // read, so neither is null here. The user agent is added as a param named User-Agent.
        SessionStore.getInstance().putParam("User-Agent", userAgent);
    }
}
