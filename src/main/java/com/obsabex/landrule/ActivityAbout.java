/*
 * Fills the about layout with the app name and a version line. That line is formatted from the
 * package's versionName and App.getVersionCode.
 */
package com.obsabex.landrule;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class ActivityAbout extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(getString(R.string.activity_about_title));

        String versionName;
        try {
            // Looks up this app's own package, which is installed while it runs. The checked
            // exception is rethrown unchecked rather than handled.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        ((TextView) findViewById(R.id.activity_about_tvAppName)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.activity_about_tvVersion)).setText(
                getString(R.string.activity_about_version, versionName, App.getVersionCode(this)));
    }
}
