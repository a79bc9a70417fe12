/*
 * Holds static references to the app's context and Activity, and reads the device identifier from
 * the secure settings' Android ID.
 */
package com.opentok.client;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

/**
 * The device the library runs on.
 */
public class DeviceInfo {
    private static Context applicationContext;
    private static Activity activity;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static String getOpenTokDeviceIdentifier() {
        // setApplicationContext must have run first, or the null context fails here.
        return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
