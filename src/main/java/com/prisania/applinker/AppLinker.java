/*
 * Launches other apps from the Unity activity, passes portal data to them as intent extras, and
 * opens store pages. tryOpenApp keys the extras with the target's package name plus a suffix. The
 * launched app reads them back using its own package name, so both sides build the same keys.
 * resetOpennedFromPortal overwrites them with the defaults the getters return when there is no
 * data.
 */
package com.prisania.applinker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AppLinker
{
    private static String UsedPortalString = ".usedPortal";
    private static String TargetSceneIDString = ".targetSceneID";
    private static String SpecialTargetSceneIDString = ".specialTargetSceneID";


    /**
     * A null intent means tryOpenApp found no launch intent, so this returns false without
     * starting anything. FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
     */
    private static boolean startActivity(Intent LIntent)
    {
        boolean LResult = false;
        if (LIntent != null)
        {
            LIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(LIntent);
            LResult = true;
        }
        return LResult;
    }

    public static boolean isAppInstalled(String AApplicationPackage)
    {
        boolean LResult = false;
        PackageManager LPackageManager = UnityPlayer.currentActivity.getPackageManager();
        try {
            // This throws NameNotFoundException when the package is absent, so reaching the next
            // line means the app is installed. Any other exception is logged and also yields
            // false.
            LPackageManager.getPackageInfo(AApplicationPackage, PackageManager.GET_ACTIVITIES);
            LResult = true;
            Log.d("AppLinker", AApplicationPackage + " is installed.");
        }
        catch (PackageManager.NameNotFoundException APackageNotFound)
        {
            Log.d("AppLinker", AApplicationPackage + " is not installed.");
            LResult = false;
        }
        catch (Exception AException)
        {
            Log.e("Exception", "Could not verify if app " + AApplicationPackage + " is installed.");
        }
        return LResult;
    }

    static public boolean tryOpenApp(String AApplicationPackage, int AUsedPortal, int ATargetSceneID)
    {
        Intent LAppIntent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(AApplicationPackage);

        // No launch intent when the app is not installed; startActivity then reports failure
        if (LAppIntent != null)
        {
            LAppIntent.putExtra(AApplicationPackage + UsedPortalString, AUsedPortal);

            // IDs 30800 and 30900 go under the special key instead of the regular one, and
            // getTargetSceneID checks both keys.
            if (ATargetSceneID == 30800 || ATargetSceneID == 30900)
            {
                LAppIntent.putExtra(AApplicationPackage + SpecialTargetSceneIDString, ATargetSceneID);
            }
            else
            {
                LAppIntent.putExtra(AApplicationPackage + TargetSceneIDString, ATargetSceneID);
            }
        }

        return startActivity(LAppIntent);
    }

    //Get the game from which the portal is used
    static public int getSourceGameID()
    {
        // Returns -1 when the app was not opened through a portal, or after
        // resetOpennedFromPortal.
        return UnityPlayer.currentActivity.getIntent().getIntExtra(UnityPlayer.currentActivity.getPackageName() + UsedPortalString, -1);
    }

    static public int getTargetSceneID()
    {
        Intent i = UnityPlayer.currentActivity.getIntent();
        int val = i.getIntExtra(UnityPlayer.currentActivity.getPackageName() + TargetSceneIDString, 0);
        // A missing or non-positive regular ID falls back to the special key; with neither set,
        // the result is 0.
        if (val <= 0)
        {
            val = i.getIntExtra(UnityPlayer.currentActivity.getPackageName() + SpecialTargetSceneIDString, 0);
        }
        return val;
    }

    static public void resetOpennedFromPortal()
    {
        Intent i = UnityPlayer.currentActivity.getIntent();
        // The extras in this activity's own intent are overwritten rather than removed, so later
        // getter calls return -1 and 0.
        i.putExtra(UnityPlayer.currentActivity.getPackageName() + UsedPortalString, -1);
        i.putExtra(UnityPlayer.currentActivity.getPackageName() + TargetSceneIDString, 0);
        i.putExtra(UnityPlayer.currentActivity.getPackageName() + SpecialTargetSceneIDString, 0);
    }

    static public void openGooglePlayStore(String AApplicationPackage)
    {
        Intent LGooglePlayStoreIntent = new Intent(Intent.ACTION_VIEW);
        // Both store methods send ACTION_VIEW for the package's store page and ignore the flag
        // startActivity returns.
        LGooglePlayStoreIntent.setData(Uri.parse("market://details?id=" + AApplicationPackage));
        startActivity(LGooglePlayStoreIntent);
    }

    static public void openAmazonStore(String AApplicationPackage)
    {
        Intent LamazonAppStoreIntent = new Intent(Intent.ACTION_VIEW);
        LamazonAppStoreIntent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + AApplicationPackage));
        startActivity(LamazonAppStoreIntent);
    }
}
