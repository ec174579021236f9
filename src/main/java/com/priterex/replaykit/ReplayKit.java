/*
 * Keeps one static ReplayKit that serves as the callback for every internal step and forwards the
 * results to a single UnityReplayKitListener. A recording goes in this order: startRecording
 * stores the options on the instance and adds a consent fragment. A grant then starts and binds
 * ScreenRecordingService, whose connection hands the stored options to the service. Service events
 * come back through the listener interfaces, and onServiceTaskEnded unbinds. initialise is
 * separate and only reports the microphone permission's outcome. Every entry point reads
 * UnityPlayer.currentActivity, so it must be set before any of them runs.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IPreviewListener;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.RecordingPreviewFragment;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.internal.ScreenRecordingService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

/**
 * The replay kit's entry points for the game. Every event goes to Unity's ReplayKitInternal object
 * through one UnityReplayKitListener.
 */
public class ReplayKit implements IPermissionRequestCallback, IScreenRecorderPermissionRequestCallback,
        IRecordingListener, IServiceTaskStatusListener, IPreviewListener {

    /**
     * Created when the class loads. The static entry points only touch this object, so a second
     * startRecording overwrites the options of the first.
     */
    private static final ReplayKit instance = new ReplayKit();
    private final UnityReplayKitListener listener = new UnityReplayKitListener();
    /**
     * Non-null only between onServiceConnected and either a disconnect or onServiceTaskEnded.
     */
    private ScreenRecordingService service;
    private ServiceConnection connection;
    /**
     * Holds the last path passed in or generated. preview reads it, so a preview before any
     * startRecording passes null.
     */
    private String recordingPath;
    private boolean isMicEnabled;
    private int quality;
    private float bitRateFactor;
    private boolean prioritiseAppAudio;

    /** Asks for the microphone permission. */
    public static void initialise() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        PermissionRequestFragment.requestPermissions(UnityPlayer.currentActivity, permissions, instance);
    }

    /**
     * Asks for the screen-capture consent, then records into filePath, or a new file under the
     * app's Recordings folder when filePath is empty.
     */
    public static void startRecording(boolean isMicEnabled, String filePath, int quality, float bitRateFactor,
                                      boolean prioritiseAppAudio) {
        Activity activity = UnityPlayer.currentActivity;
        if (filePath == null || filePath.isEmpty()) {
            // For example, at 1234 ms the path is <filesDir>/Recordings/1234.mp4. The Recordings
            // folder is not created here.
            filePath = new File(activity.getFilesDir(), "Recordings/" + System.currentTimeMillis() + ".mp4").getPath();
        }
        // The options must be stored before consent is asked, because the service is started
        // later, from the connection in onScreenRecordingPermissionGranted, which reads them back
        // from these fields.
        instance.recordingPath = filePath;
        instance.isMicEnabled = isMicEnabled;
        instance.quality = quality;
        instance.bitRateFactor = bitRateFactor;
        instance.prioritiseAppAudio = prioritiseAppAudio;
        ScreenRecorderPermissionFragment fragment = new ScreenRecorderPermissionFragment();
        fragment.setListener(instance);
        // The fragment is added with container id 0, so it is placed in no view and shows nothing
        // of its own.
        activity.getFragmentManager().beginTransaction().add(0, fragment).commit();
    }

    public static void stopRecording() {
        // The call is ignored before the service is bound and after it has been released.
        if (instance.service != null) {
            instance.service.stopRecording();
        }
    }

    /** Opens the last recording in a video viewer. */
    public static void preview() {
        // This instance is passed as the preview listener, so opening and closing reach the game
        // through onPreviewOpened and onPreviewClosed.
        RecordingPreviewFragment.preview(UnityPlayer.currentActivity, instance.recordingPath, instance);
    }

    @Override
    public void onPermissionGrant() {
        listener.onInitialiseSuccess();
    }

    @Override
    public void onPermissionDeny() {
        // The microphone outcome becomes the initialise result; a denial always carries the fixed
        // text "Permission denied".
        listener.onInitialiseFailed("Permission denied");
    }

    @Override
    public void onScreenRecordingPermissionGranted(final Intent data) {
        final Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, ScreenRecordingService.class);
        // The connection is kept in a field so onServiceTaskEnded can unbind it. A new grant
        // replaces the old one.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to the service's own binder class, which only works while the
                // service runs in this process.
                service = ((ScreenRecordingService.ScreenRecordingServiceBinder) binder).getService();
                // The listeners are set before startRecording, so events raised while recording
                // starts already reach this instance.
                service.setListeners(ReplayKit.this, ReplayKit.this);
                // RESULT_OK is passed because this path runs only after a grant. data is the
                // consent intent captured from the enclosing call.
                service.startRecording(Activity.RESULT_OK, data, recordingPath, isMicEnabled, quality,
                        bitRateFactor, prioritiseAppAudio);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared. The connection stays, so
                // onServiceTaskEnded can still unbind it.
                service = null;
            }
        };
        // Starting the service as well as binding it means that unbinding later does not by itself
        // stop it.
        activity.startService(intent);
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onScreenRecordingPermissionDenied(String description) {
        listener.onRecordingFailed(description);
    }

    @Override
    public void onRecordingStarted() {
        listener.onRecordingStarted();
    }

    @Override
    public void onRecordingStopped() {
        listener.onRecordingStopped();
    }

    @Override
    public void onRecordingAvailable(String path) {
        listener.onRecordingAvailable(path);
    }

    @Override
    public void onRecordingFailed(String error) {
        listener.onRecordingFailed(error);
    }

    @Override
    public void onServiceTaskStarted() {
    }

    /** The recording is over: the service is let go. */
    @Override
    public void onServiceTaskEnded() {
        // The null check makes a repeated end harmless, since unbinding a connection that is no
        // longer bound throws IllegalArgumentException.
        if (connection != null) {
            UnityPlayer.currentActivity.unbindService(connection);
            connection = null;
            service = null;
        }
    }

    @Override
    public void onPreviewOpened() {
        listener.onPreviewOpened();
    }

    @Override
    public void onPreviewClosed() {
        listener.onPreviewClosed();
    }
}
