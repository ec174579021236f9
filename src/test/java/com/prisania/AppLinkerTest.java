/*
 * Covers AppLinker, which opens installed apps with portal values in launch extras and opens store
 * pages. The install helper gives Robolectric's package manager a package with a MAIN/LAUNCHER
 * activity, which both the installed check and the launch rely on. The main test also launches
 * this app itself, builds a new activity from the captured intent and makes it
 * UnityPlayer.currentActivity, so the getters read the portal values from that incoming intent
 * until resetOpennedFromPortal clears them.
 */
package com.prisania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.prisania.applinker.AppLinker;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppLinkerTest {
    private Activity activity;

    /** Installs a package whose launcher activity is Main. */
    static void install(Activity activity, String packageName) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // A launch intent for a package is found through an activity matching ACTION_MAIN with
        // CATEGORY_LAUNCHER, which these lines register.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void opensAnInstalledAppWhichReadsThePortalUntilReset() {
        assertFalse(AppLinker.isAppInstalled("com.other.game"));
        // A missing package makes tryOpenApp return false; 7 is the source game id and 30800 the
        // target scene id, as the extras below show.
        assertFalse(AppLinker.tryOpenApp("com.other.game", 7, 30800));
        install(activity, "com.other.game");
        assertTrue(AppLinker.isAppInstalled("com.other.game"));

        assertTrue(AppLinker.tryOpenApp("com.other.game", 7, 30800));
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.other.game", launch.getComponent().getPackageName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Extra keys are the target package name followed by ".usedPortal" and
        // ".specialTargetSceneID".
        assertEquals(7, launch.getIntExtra("com.other.game.usedPortal", 0));
        assertEquals(30800, launch.getIntExtra("com.other.game.specialTargetSceneID", 0));

        // This app opened the same way by another one.
        install(activity, activity.getPackageName());
        AppLinker.tryOpenApp(activity.getPackageName(), 7, 30800);
        // The captured launch intent becomes the starting intent of a new activity that plays the
        // receiving app, and the getters read whatever activity UnityPlayer.currentActivity holds.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(7, AppLinker.getSourceGameID());
        assertEquals(30800, AppLinker.getTargetSceneID());
        AppLinker.resetOpennedFromPortal();
        // After the reset the getters give -1 for the game id and 0 for the scene id, though the
        // current activity and its intent are unchanged.
        assertEquals(-1, AppLinker.getSourceGameID());
        assertEquals(0, AppLinker.getTargetSceneID());

        // Switching back is needed so the next launch is captured from the original activity; the
        // fresh receiver then shows scene id 12 is read again after the earlier reset.
        UnityPlayer.currentActivity = activity;
        AppLinker.tryOpenApp(activity.getPackageName(), 3, 12);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(12, AppLinker.getTargetSceneID());
    }

    @Test
    public void opensTheStores() {
        AppLinker.openGooglePlayStore("com.other.game");
        assertEquals("market://details?id=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());
        AppLinker.openAmazonStore("com.other.game");
        Intent amazon = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, amazon.getAction());
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.other.game", amazon.getDataString());
    }
}
