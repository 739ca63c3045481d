/*
 * Stand-in for com.google.androidbrowserhelper's trusted.LauncherActivity, which no package
 * registry here serves. It does only what the app relies on: it opens the launching URL with
 * ACTION_VIEW and stays open, so the app's permission flow can run afterwards.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getLaunchingUrl();
        if (url == null) return;
        Intent view = new Intent(Intent.ACTION_VIEW, url);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(view);
    }

    /** The intent's data, else the manifest's DEFAULT_URL meta-data. */
    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        if (data != null) return data;
        try {
            Bundle meta = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            String url = meta == null ? null : meta.getString(DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
