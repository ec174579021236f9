/*
 * Stores and reads one analytics test-mode flag in a private SharedPreferences file, using the
 * current Unity activity's application context. Both methods open the same preferences file and
 * key, so a value saved by one is what the other returns.
 */
package com.prisania.dpanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class DPAnalyticsTestModeHelper {
    private final static String DPAnalyticsTestModeHelperDataKey = "DPAnalyticsTestModeHelperData";
    private final static String TestModeEnabledKey = "TestModeEnabled";

    public static boolean RetrieveTestModeEnabledData() {
        SharedPreferences sharedPreferences =
                UnityPlayer.currentActivity.getApplicationContext()
                        .getSharedPreferences(DPAnalyticsTestModeHelperDataKey, Context.MODE_PRIVATE);

        // The value defaults to false when nothing has been saved yet.
        boolean testModeEnabled = sharedPreferences.getBoolean(TestModeEnabledKey, false);

        return testModeEnabled;
    }

    public static void SaveTestModeEnabledData(boolean testModeEnabled) {
        SharedPreferences sharedPreferences =
                UnityPlayer.currentActivity.getApplicationContext()
                        .getSharedPreferences(DPAnalyticsTestModeHelperDataKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(TestModeEnabledKey, testModeEnabled);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }
}
