/*
 * Drives ReplayKit under Robolectric while the test plays the system's side: it answers the
 * permission and screen-capture dialogs with receiveResult, binds the screen-recording service by
 * hand, and supplies a proxy media projection. Every outcome is read back from the messages Unity
 * would have received, through Device.sentToUnity, so each assertion indexes into one list that
 * grows through the test in call order. The Recorder shadow lets a test make the encoder's prepare
 * fail. setUp gives every test mounted storage and a fresh activity as
 * UnityPlayer.currentActivity.
 */
package com.priterex.replaykit;

import static com.unity3d.player.Device.sentToUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;

import com.priterex.replaykit.internal.ScreenRecordingService;
import com.unity3d.player.Device;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Registering the shadow here routes every MediaRecorder created in these tests through Recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReplayKitTest.Recorder.class)
public class ReplayKitTest {
    private Activity activity;

    /** The device's part: an encoder that can refuse the recording's settings. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Static and read from the recorder's own threads, so it outlives a test; the test that
         * sets it puts it back to false at its end.
         */
        static boolean refuses;

        @Implementation
        @Override
        protected void prepare() {
            // The exception is thrown before super.prepare, so the shadow's normal preparation
            // never runs for a refused recording.
            if (refuses) {
                throw new IllegalStateException("video size not supported");
            }
            super.prepare();
        }
    }

    @Before
    public void setUp() {
        Device.mountStorage(false);
        // A new activity per test, so results and started intents from one test never reach the
        // next.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Idling the main looper first runs anything ReplayKit posted to the UI thread, so its
     * startActivityForResult has happened; null comes back when nothing was started.
     */
    private IntentForResult nextRequest() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Waits for the recorder's own threads. */
    private List<String> sentOnceThere(String last) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds; the match is a substring of the
        // comma-joined messages, and the list is returned even on timeout, so the caller's
        // assertion reports what did arrive.
        for (int i = 0; i < 500 && !String.join(",", sentToUnity()).contains(last); i++) {
            Thread.sleep(10);
            // Work that recorder threads post back to the UI thread only runs when the main looper
            // is idled, so each round idles it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sentToUnity();
    }

    @Test
    public void initialiseAsksForTheMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission already granted, initialise reports success.
        ReplayKit.initialise();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ReplayKit.initialise();
        // The denied case must start the permission request as an activity for result, which is
        // how the test gets hold of it.
        IntentForResult request = nextRequest();
        // The system's permission dialog: the user refuses.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two messages: the second initialise sends nothing until the dialog is answered.
        assertEquals(List.of("ReplayKitInternal.OnReplayKitInitialiseSuccess()",
                "ReplayKitInternal.OnReplayKitInitialiseFailed(Permission denied)"), sentToUnity());
    }

    @Test
    public void recordsStopsAndPreviews() throws Exception {
        // The system's part: it binds the service, and the consent carries a screen projection.
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class).create().get();
        // Any bindService call for this component gets this service's binder, as the system would
        // after creating it.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecordingService.class), service.onBind(null));
        Binder token = new Binder();
        // Methods with a primitive return type must be answered here: a proxy returning null for
        // them throws NullPointerException on unboxing, so only object and void methods may fall
        // to the default.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "isValid": case "canProjectVideo": case "canProjectAudio": return true;
                        default: return null;
                    }
                });
        // attachInterface makes queryLocalInterface return the proxy, so
        // IMediaProjection.Stub.asInterface on the token yields it directly instead of a remote
        // call through the bare Binder.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");

        ReplayKit.startRecording(false, "", CamcorderProfile.QUALITY_720P, 0.5f, false);
        IntentForResult consent = nextRequest();
        // The token goes under the extra name that MediaProjectionManager reads when it builds the
        // projection from the consent result.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token));
        assertEquals(List.of("ReplayKitInternal.OnReplayKitRecordingStarted()"),
                sentOnceThere("OnReplayKitRecordingStarted"));

        ReplayKit.stopRecording();
        List<String> sent = sentOnceThere("OnReplayKitRecordingAvailable");
        // Message 0 is the start and 1 the stop; message 2 carries the file's path. For example
        // "ReplayKitInternal.OnReplayKitRecordingAvailable(/x/files/Recordings/17.mp4)" yields
        // "/x/files/Recordings/17.mp4".
        String path = sent.get(2).replaceAll(".*OnReplayKitRecordingAvailable\\((.*)\\)", "$1");
        assertTrue(path, path.matches(activity.getFilesDir() + "/Recordings/\\d+\\.mp4"));
        assertEquals("ReplayKitInternal.OnReplayKitRecordingStopped()", sent.get(1));

        // Unity calls from its own thread, not the UI thread.
        Thread unity = new Thread(ReplayKit::preview);
        unity.start();
        unity.join();
        // join ensures preview has returned; nextRequest then idles the UI thread so whatever
        // preview posted there runs.
        IntentForResult viewer = nextRequest();
        Intent view = viewer.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.unity3d.player.fileprovider/Recordings/" + path.substring(path.lastIndexOf('/') + 1)),
                view.getData());
        shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the viewer adds the closed message right after the opened one, at indices 3 and
        // 4.
        assertEquals(List.of("ReplayKitInternal.OnReplayKitPreviewOpened()", "ReplayKitInternal.OnReplayKitPreviewClosed()"),
                sentToUnity().subList(3, 5));

        ReplayKit.startRecording(true, "", CamcorderProfile.QUALITY_720P, 0.5f, false);
        // A cancelled consent must end in a failure with an empty argument, at index 5.
        shadowOf(activity).receiveResult(nextRequest().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed()", sentToUnity().get(5));

        // The encoder refuses: the failure is reported and the recording thread ends without a crash.
        Throwable[] crash = {null};
        // The default handler catches an exception from any thread without its own handler, so a
        // crash on the recording thread lands in crash[0] instead of only being printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        Recorder.refuses = true;
        ReplayKit.startRecording(false, "", CamcorderProfile.QUALITY_720P, 0.5f, false);
        shadowOf(activity).receiveResult(nextRequest().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token));
        assertEquals("ReplayKitInternal.OnReplayKitRecordingFailed(START_RECORDING_FAILED)",
                sentOnceThere("START_RECORDING_FAILED").get(6));
        // Gives the recording thread time to finish, and to throw if it would, before the handler
        // is removed.
        Thread.sleep(200);
        Recorder.refuses = false;
        // Restored so later tests run with the usual uncaught-exception behaviour.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }
}
