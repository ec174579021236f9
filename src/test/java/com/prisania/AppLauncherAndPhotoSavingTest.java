/*
 * Drives two MyCenter helpers that report to Unity by name: each is initialized with a GameObject
 * name plus a success and a failure method, and every outcome then arrives as one message in
 * sentToUnity. The launcher test first fails on a package that is not installed, installs it
 * through AppLinkerTest.install, and then succeeds. The photo test saves one real file into the
 * camera folder, then makes two saves that must fail.
 */
package com.prisania;

import static com.unity3d.player.Device.sentToUnity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.prisania.dpmycenter.utilities.applauncher.DPMyCenterUtils_AppLauncherHelperAndroid;
import com.prisania.dpmycenter.utilities.photosaving.DPMyCenterUtils_PhotoSavingHelperAndroid;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherAndPhotoSavingTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void launchesAnInstalledAppOrReportsFailure() throws Exception {
        DPMyCenterUtils_AppLauncherHelperAndroid launcher = new DPMyCenterUtils_AppLauncherHelperAndroid();
        // The three strings are the receiving object and the method names for success and failure,
        // matching the messages asserted at the end.
        launcher.Initialize("MyCenter", "OnLaunched", "OnLaunchFailed");
        // The game reaches the private method through JNI, which ignores access.
        Method launchApp = launcher.getClass().getDeclaredMethod("LaunchApp", String.class);
        launchApp.setAccessible(true);
        // The package is not installed yet, so this call produces no launch, only the
        // OnLaunchFailed message.
        launchApp.invoke(launcher, "com.other.game");
        // Reuses AppLinkerTest's setup, which registers a launcher activity the launch intent can
        // resolve to.
        AppLinkerTest.install(activity, "com.other.game");
        launchApp.invoke(launcher, "com.other.game");
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.other.game", launch.getComponent().getPackageName());
        assertEquals(List.of("MyCenter.OnLaunchFailed()", "MyCenter.OnLaunched()"), sentToUnity());
    }

    @Test
    public void savesAPhotoIntoTheCameraFolder() throws Exception {
        File source = new File(activity.getCacheDir(), "shot.png");
        // Fills 5000 bytes with i cast to byte, which wraps so 256 becomes 0; a copy that drops or
        // reorders bytes then fails the array comparison.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(source.toPath(), bytes);
        DPMyCenterUtils_PhotoSavingHelperAndroid saver = new DPMyCenterUtils_PhotoSavingHelperAndroid();
        saver.Initialize("Photos", "OnSaved", "OnSaveFailed");
        saver.SaveImage(source.getPath(), "shot.png");
        // Names a subfolder that does not exist under the camera folder, and the next call names a
        // source file that does not exist; each gives one OnSaveFailed.
        saver.SaveImage(source.getPath(), "missing/shot.png");
        saver.SaveImage(new File(activity.getCacheDir(), "absent.png").getPath(), "absent.png");

        // The successful save must land as DCIM/Camera/shot.png, byte for byte equal to the
        // source.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/shot.png");
        org.junit.Assert.assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        // The first broadcast must be a media-scanner request for exactly the saved file's Uri.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertEquals(List.of("Photos.OnSaved()", "Photos.OnSaveFailed()", "Photos.OnSaveFailed()"), sentToUnity());
    }
}
