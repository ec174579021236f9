/*
 * Looks up a manifest meta-data entry of the current Unity activity's app and returns it as text,
 * or an empty string when the key is absent or the lookup throws.
 */
package com.prisania.dpanalytics;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DPAnalyticsUtils {
    public static String GetMetaData(String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without meta-data leaves metaData null; the resulting exception is caught
            // below, so the empty default is returned.
            if (appInfo.metaData.containsKey(key)) {
                // String.valueOf renders non-string entries as text, so an integer entry 5 yields
                // "5".
                value = String.valueOf(appInfo.metaData.get(key));
            } else {
                Log.e("SensorsDataUtils", "Doesn't contain Meta Data Key: " + key);
            }
        } catch (Exception e) {
            Log.e("SensorsDataUtils", e.getMessage());
        }
        return value;
    }
}
