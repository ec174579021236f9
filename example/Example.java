/*
 * Runs several plugin entry points inside Robolectric the way the Unity side would. It builds an
 * activity and publishes it as UnityPlayer.currentActivity, then calls the analytics, app-linker,
 * DNS, updater-alert, intro-video and replay-kit entry points in turn, printing what the
 * synchronous ones return. The activity must be published first, because entry points such as
 * ReplayKit.initialise read it from UnityPlayer.currentActivity. Dialog clicks, the video surface
 * and the permission answer are then driven by hand, since nothing renders or answers by itself
 * here.
 */
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import com.brasavik.TPIntroVideoPlayer;
import com.prisania.applinker.AppLinker;
import com.prisania.dpanalytics.DPAnalyticsTestModeHelper;
import com.prisania.dpupdateralert.DPUpdaterAlert;
import com.prisania.pdns.DPAlipdnsWrapper;
import com.priterex.replaykit.ReplayKit;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Unity's part: owns the activity, calls a few entry points and prints what they return;
 * the Unity stand-in prints each UnitySendMessage. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        DPAnalyticsTestModeHelper.SaveTestModeEnabledData(true);
        System.out.println("RetrieveTestModeEnabledData: " + DPAnalyticsTestModeHelper.RetrieveTestModeEnabledData());
        System.out.println("isAppInstalled(" + activity.getPackageName() + "): " + AppLinker.isAppInstalled(activity.getPackageName()));
        System.out.println("tryOpenApp(com.example.absent): " + AppLinker.tryOpenApp("com.example.absent", 7, 30800));

        DPAlipdnsWrapper.init(activity, "example-account", "", "");
        System.out.println("getIpsByHost(localhost): " + DPAlipdnsWrapper.getIpsByHost("localhost"));

        DPUpdaterAlert._DPUpdaterShowAlertTwoButtons("Update", "A new version is out", "Update", "Later");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Presses the shown dialog's negative button, as a user would, so the alert's click
        // handling runs.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The asset is not in this app: the player reports the end at once.
        TPIntroVideoPlayer.PlayVideo("intro_missing.mp4", false, 1280, 720, true, "IntroVideo", "OnVideoComplete", -1);
        // The video views are the last child added to the content view, and the TextureView is
        // their second child. Its listener is called directly with a new surface so the player can
        // go on to its end.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup videoViews = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        TextureView textureView = (TextureView) videoViews.getChildAt(1);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);

        // The system's permission dialog: the user allows the microphone.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ReplayKit.initialise();
        // Runs the work queued on the main looper, so anything the permission request posted is
        // delivered before the method returns.
        ShadowLooper.idleMainLooper();
    }
}
