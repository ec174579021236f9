/*
 * Records the screen to an MP4 file as a bound service. Clients get the instance from the binder,
 * call setListeners, then startRecording with the capture-consent result. A worker thread builds a
 * RecorderProfile, obtains a MediaProjection and prepares a MediaRecorder. It then mirrors the
 * screen into the recorder's input surface through a virtual display and starts recording.
 * stopRecording, recorder errors and projection stops all end in cleanup, which releases
 * everything, tells the task listener, and stops the service.
 */
package com.priterex.replaykit.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.unity3d.player.R;
import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecordingService extends Service {

    private final String TAG = "ScreenRecordingService";

    private MediaRecorder mMediaRecorder;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    /**
     * Local binder; getService hands back this instance, so clients call methods on it directly.
     */
    private ScreenRecordingServiceBinder mBinder = new ScreenRecordingServiceBinder();
    private IRecordingListener mRecordingListener;
    private IServiceTaskStatusListener mServiceTaskStatusListener;

    /**
     * Set during recorder setup and reported by stopRecording; null before the first setup.
     */
    private String mRecordingPath;

    private final String NOTIFICATION_CHANNEL_ID = "Screen Recording Service Channel Id";
    private final String NOTIFICATION_CHANNEL_NAME = "Screen Recording Service Channel";
    private final int FOREGROUND_SERVICE_ID = 111;


    @Override
    public void onCreate() {
        super.onCreate();

        // From API Q a media-projection foreground service must be in the foreground with that
        // service type before a projection is obtained, so this runs at creation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(FOREGROUND_SERVICE_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG,"Destroying service");
    }


    // Sets the recording and service task listeners
    public void setListeners(IRecordingListener recordingListener, IServiceTaskStatusListener serviceTaskStatusListener)
    {
        this.mRecordingListener = recordingListener;
        this.mServiceTaskStatusListener = serviceTaskStatusListener;
    }


    /**
     * All setup runs on a new thread, so the listeners are called off the main thread. Setup order
     * matters: the recorder must be prepared before its surface can feed the virtual display, and
     * start comes only after the display exists.
     */
    public void startRecording(final int resultCode, final Intent captureIntent,
                               final String filePath,
                               final boolean isMicEnabled,
                               final int quality,
                               final float bitRateFactor,
                               final boolean prioritiseAppAudio)
    {
        final ScreenRecordingService context = this;

        Runnable recordingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                RecorderProfile recorderProfile = RecorderProfile.getRecorderProfile(context, quality, bitRateFactor);
                // resultCode and captureIntent are the consent result from the system capture
                // screen.
                setupMediaProjection(resultCode, captureIntent);
                setupMediaRecorder(recorderProfile, filePath, isMicEnabled, prioritiseAppAudio);
                // A failed setup has already reported the failure and cleaned up.
                if (mMediaRecorder == null) {
                    return;
                }

                int displayDensity = Helper.getDensityDpi(context);

                Log.d(TAG, "setVirtualDisplay width: " + recorderProfile.width + " height: " + recorderProfile.height);
                setupVirtualDisplay(recorderProfile.width, recorderProfile.height, displayDensity);
                // onServiceTaskStarted fires only after recording has actually started.
                startRecording();
                if (mServiceTaskStatusListener != null) {
                    mServiceTaskStatusListener.onServiceTaskStarted();
                }
            }
        };

        Thread recordingThread = new Thread(recordingRunnable);
        recordingThread.start();
    }

    private void setupMediaProjection(int resultCode, Intent captureIntent)
    {
        Log.d(TAG, "Setup media projection");
        mMediaProjectionCallback = new MediaProjectionCallback();
        // getMediaProjection consumes the consent Intent.
        mMediaProjection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, captureIntent);
        // The stop callback runs on the main looper, so a projection stop triggers cleanup there.
        mMediaProjection.registerCallback(mMediaProjectionCallback, new Handler(Looper.getMainLooper()));
    }

    private void setupMediaRecorder(RecorderProfile recorderProfile,
                                    String filePath,
                                    boolean isMicEnabled,
                                    boolean prioritiseAppAudio)
    {
        Log.d(TAG, "Setup media recorder");

        // A new recorder is created per start; cleanup releases and clears it, and
        // startRecording's runnable uses that null as its failure signal.
        mMediaRecorder = new MediaRecorder();

        try
        {
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Log.e("ScreenRecorderFragment", "onInfo - what : " + what + " extra : " + extra);
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // Reaching a maximum duration goes through the normal stop path, so
                        // listeners still receive the recording path.
                        stopRecording();
                    }
                }
            });

            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.e("ScreenRecorderFragment", "onError - what : " + what + " extra : " + extra);
                    // Any recorder error stops, notifies onRecordingFailed and cleans up.
                    onRecordingFailed("UNKNOWN");
                }
            });

            // Helper prepares the path, and it is saved before any further recorder call so
            // stopRecording can report it.
            Helper.makePathValid(filePath);
            mRecordingPath = filePath;

            mMediaRecorder.setOutputFile(filePath);

            // With the mic off no audio source or encoder is set, so the file holds video only.
            if (isMicEnabled)
            {
                if (prioritiseAppAudio)
                {
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                }
                else
                {
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
            }

            // Sources come before setOutputFormat. Size, encoders, bit rate and frame rate come
            // after it, and prepare comes last, since MediaRecorder rejects calls out of this
            // order.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            try {
                mMediaRecorder.setVideoFrameRate(30);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Exception while setting framerate : " + e);
            }

            Log.d(TAG, "setVideoSize width: " + recorderProfile.width + " height: " + recorderProfile.height);
            mMediaRecorder.setVideoSize(recorderProfile.width, recorderProfile.height);

            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (isMicEnabled)
            {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            mMediaRecorder.setVideoEncodingBitRate(recorderProfile.videoBitRate);
            // This replaces the fixed 30 fps set above with the profile's rate.
            mMediaRecorder.setVideoFrameRate(recorderProfile.videoFrameRate);

            mMediaRecorder.prepare();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception : " + e);
            e.printStackTrace();
            // Failing here cleans up and nulls mMediaRecorder, which ends the recording thread
            // early.
            onRecordingFailed("START_RECORDING_FAILED");
        }
    }

    private void setupVirtualDisplay(int width, int height, int densityDpi) {

        Log.d(TAG, "Setup virtual display");
        // The virtual display draws a mirror of the screen into the recorder's surface at the
        // profile size and the device density. The surface exists only after prepare.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording",
                width,
                height,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                mMediaRecorder.getSurface(), null, null);

    }

    private void startRecording()
    {
        Log.d(TAG, "Start recording");

        // onRecordingStarted is called on the worker thread after start returns.
        mMediaRecorder.start();

        if (mRecordingListener != null)
        {
            mRecordingListener.onRecordingStarted();
        }
    }

    public void stopRecording()
    {
        Log.d(TAG, "Stop recording");

        Runnable stopRunnable = new Runnable()
        {
            @Override
            public void run() {
                // Stopping runs on its own thread too. The listener gets stopped and then
                // available with the path before cleanup releases resources.
                stopRecordingInternal();
                if (mRecordingListener != null)
                {
                    mRecordingListener.onRecordingStopped();
                    mRecordingListener.onRecordingAvailable(mRecordingPath);
                }
                cleanup();
            }
        };

        Thread stopRunnableThread = new Thread(stopRunnable);
        stopRunnableThread.start();
    }

    public String getRecordedPath()
    {
        return mRecordingPath;
    }

    private void stopRecordingInternal()
    {
        if (mMediaRecorder != null)
        {
            try
            {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded; it
                // is logged and cleanup still goes on.
                mMediaRecorder.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The recorder is stopped first so any data written so far is finalised. The listener is told,
     * then resources are freed.
     */
    private void onRecordingFailed(String errorDescription)
    {
        stopRecordingInternal();
        if (mRecordingListener != null) {
            mRecordingListener.onRecordingFailed(errorDescription);
        }
        cleanup();
    }

    private void cleanup()
    {
        Log.d(TAG, "Screen recording cleanup");

        // The display and projection are released only together with the recorder. A second
        // cleanup, for example from the projection's onStop, finds the recorder null and skips
        // them.
        if(mMediaRecorder != null)
        {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (mMediaProjection != null) {
                // The callback is unregistered before stop() so stopping the projection does not
                // route back into cleanup through onStop.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }

        // This runs on every cleanup, so the task listener can get more than one end notice for a
        // session.
        if(mServiceTaskStatusListener != null) {
            mServiceTaskStatusListener.onServiceTaskEnded();
        }

        // Removing the notification and stopping the service ends the session; a new recording
        // needs the service bound and started again.
        stopForeground(true);
        stopSelf();

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification createNotification() {
        // IMPORTANCE_MIN keeps the required foreground notification low-key, and
        // VISIBILITY_PRIVATE hides its details on the lock screen.
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.navigation_empty_icon)
                    .setContentTitle("Recording in progress")
                    .build();
        }
        // Reached only when no NotificationManager is available.
        return null;
    }

    private class MediaProjectionCallback extends MediaProjection.Callback
    {
        @Override
        public void onStop()
        {
            Log.d(TAG, "Media recorder stopped");
            // Called when the projection is stopped from outside, such as by the system; it
            // releases resources without sending onRecordingStopped.
            cleanup();
        }
    }

    public class ScreenRecordingServiceBinder extends Binder
    {
        /**
         * Works only for clients in the same process, since it returns the service object itself.
         */
        public ScreenRecordingService getService() { return  ScreenRecordingService.this; }
    }
}
