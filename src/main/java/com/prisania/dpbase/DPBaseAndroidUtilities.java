/*
 * Reads values from this app's own package info through the Unity activity, returning a fallback
 * value instead of throwing.
 */
package com.prisania.dpbase;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DPBaseAndroidUtilities {
    /**
     * Converts the meta-data value with String.valueOf, so an integer entry comes back as its
     * decimal text. A missing key or any exception gives an empty string.
     */
    public static String GetMetaData(String AKey){
        String LResult = "";

        try {
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager()
                .getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData.containsKey(AKey)){
                LResult = String.valueOf(ai.metaData.get(AKey));
            }else{
                Log.e("DPBaseAndroidUtilities", "Doesn't contain Meta Data Key: " + AKey);
            }
        } catch (Exception ex) {
            Log.e("GetMetaData = ", ex.getMessage());
        }

        return LResult;
    }

    public static int GetTargetSdkVersion(){
        // Stays 0 if the package lookup throws.
        int targetSdkVersion = 0;
        try {
            ApplicationInfo packageInfo = UnityPlayer.currentActivity.getPackageManager()
                .getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), 0);

            targetSdkVersion = packageInfo.targetSdkVersion;
        }
        catch (Exception ex)
        {
            Log.e("GetTargetSdkVersion = ", ex.getMessage());
        }

        return targetSdkVersion;
    }
}
