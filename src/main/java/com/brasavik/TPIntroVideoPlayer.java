/*
 * Plays an intro video over the Unity activity and reports back to a Unity game object through
 * UnityPlayer.UnitySendMessage. The static entry points called from Unity (PlayVideo, AnimateOut,
 * SeekTo, Dispose) keep their arguments in static fields and post their work to the UI thread.
 * PlayVideo creates an instance, and that instance picks a view manager by SDK level. When the
 * view manager calls onReady, initMediaPlayer opens the asset from the APK or the expansion zip,
 * attaches the player to the view's surface and prepares it. onPrepared then seeks, starts
 * playback and sets state to PLAYING. Completion, player errors and failed loads all end in
 * OnCompleted, and the end of the fade animation sends fadeCompleteCallback.
 */
package com.brasavik;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brasavik.viewmanagers.Android4ViewManager;
import com.brasavik.viewmanagers.AndroidPre4ViewManager;
import com.brasavik.viewmanagers.IViewManager;
import com.brasavik.viewmanagers.ViewManagerListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Each PlayVideo call creates one instance. It is the prepared and completion listener of its own
 * MediaPlayer and the listener of its view manager, which reports surface readiness and the end of
 * the fade.
 */
public class TPIntroVideoPlayer implements OnPreparedListener, OnCompletionListener, ViewManagerListener {

    static enum State {
        UNINITIALIZED,
        INITIALIZING,
        PLAYING
    }

    /**
     * Set to INITIALIZING by PlayVideo, to PLAYING only in onPrepared and back to UNINITIALIZED by
     * Dispose. SeekTo acts only in PLAYING.
     */
    static State state = State.UNINITIALIZED;

    /**
     * Created on the first onReady and reused by later ones, which reset it instead of making a
     * new player.
     */
    MediaPlayer mediaPlayer;
    /**
     * The current instance, set on the UI thread by InternalPlay and cleared by Dispose; the
     * static Unity entry points reach the player only through it.
     */
    static TPIntroVideoPlayer videoPlayer;
    /**
     * The PlayVideo arguments are kept here for the UI-thread code that runs later; each PlayVideo
     * call overwrites them.
     */
    static String url;
    static boolean urlInOBB;
    static boolean isLandscape;
    static int width;
    static int height;
    static String gameObjectName;
    static String videoCompleteCallback;
    static String fadeCompleteCallback;
    /**
     * Stays -1 from the static block until PlayVideo passes a value. It is used as the main
     * expansion file version, with patch version 0.
     */
    static int obbVersion;
    static boolean touched = false;
    /**
     * Written by AnimateOut and read inside its posted Runnable instead of the method parameter.
     */
    static int animationTime;

    IViewManager viewManager;

    /**
     * The position passed to seekTo in onPrepared, in milliseconds. It starts at 1. When
     * initMediaPlayer runs again on the same player, it first copies the current position here, so
     * playback continues from that point on the new surface.
     */
    int position = 1;

    public static final String TAG = "VideoPlayerActivity";

    static
    {
        obbVersion = -1;
    }

    /**
     * The callback name and time are stored before the null check, so onAnimationEnd can send the
     * callback later. With no current player nothing animates and Unity gets no fade message. The
     * animation is started on the UI thread because views may only be touched there.
     */
    public static void AnimateOut(int animationTime, String fadeCompleteCallback)
    {
        Log.v(TAG, "TPIntroVideoPlayer call from Unity: FadeOut");
        TPIntroVideoPlayer.fadeCompleteCallback = fadeCompleteCallback;
        TPIntroVideoPlayer.animationTime = animationTime;
        if(videoPlayer != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    videoPlayer.viewManager.animateOut(TPIntroVideoPlayer.animationTime);
                }
            });
        }
    }

    /**
     * The null check runs on the calling thread. Releasing the player and views, clearing
     * videoPlayer and resetting state all happen later on the UI thread, in that order.
     */
    public static void Dispose()
    {
        Log.v(TAG, "TPIntroVideoPlayer call from Unity: Dispose");
        if(videoPlayer != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    videoPlayer.dispose();
                    videoPlayer = null;
                    state = State.UNINITIALIZED;
                }
            });
        }
    }

    /**
     * Releases the player, if one was made, then removes the views. Both fields end null, so an
     * instance is disposed once.
     */
    private void dispose()
    {
        Log.v(TAG, "TPIntroVideoPlayer.dispose ");
        if(mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        viewManager.dispose();
        viewManager = null;
    }

    /**
     * Load and player failures take the same path as normal completion, so Unity receives
     * videoCompleteCallback rather than a separate error message.
     */
    private void ErrorOccurred() {
        Log.e(TAG, "Error occurred");
        OnCompleted();
    }

    /**
     * The Unity activity's content FrameLayout. It supplies the Context for asset access and the
     * view whose focus is logged in onPrepared.
     */
    private FrameLayout GetUnityContentView()
    {
        return UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * The url argument is only logged; the instance reads the static url when the surface is
     * ready. Only the views are built here, and playback waits for onReady.
     */
    public static void InternalPlay(String url)
    {
        Log.v(TAG, "TPIntroVideoPlayer.InternalPlay " + url);
        videoPlayer = new TPIntroVideoPlayer();
        videoPlayer.CreateVideoView();
    }

    /**
     * The message is sent with an empty string argument. A null callback name means Unity is not
     * notified at all.
     */
    private void OnCompleted() {
        if (videoCompleteCallback != null)
        {
            UnityPlayer.UnitySendMessage(gameObjectName, videoCompleteCallback, "");
        }
    }

    /**
     * state becomes INITIALIZING on the calling thread right away, so SeekTo returns false until
     * onPrepared runs. The instance itself is created afterwards on the UI thread.
     */
    public static void PlayVideo(String url, boolean urlInOBB, int width, int height, boolean isLandscape, String gameObjectName, String videoCompleteCallback, int obbVersion) {
        Log.v(TAG, "TPIntroVideoPlayer call from Unity: Play " + url + " " + width + "x" + height + "isLandscape" + isLandscape + " " + gameObjectName + " " + videoCompleteCallback);
        TPIntroVideoPlayer.url = url;
        TPIntroVideoPlayer.urlInOBB = urlInOBB;
        TPIntroVideoPlayer.width = width;
        TPIntroVideoPlayer.height = height;
        TPIntroVideoPlayer.isLandscape = isLandscape;
        TPIntroVideoPlayer.gameObjectName = gameObjectName;
        TPIntroVideoPlayer.videoCompleteCallback = videoCompleteCallback;
        TPIntroVideoPlayer.obbVersion = obbVersion;
        state = State.INITIALIZING;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                InternalPlay(TPIntroVideoPlayer.url);
            }
        });
    }

    /**
     * Runs on every onReady, meaning each time the view manager reports a usable surface, and
     * rebuilds the data source each time.
     */
    private void initMediaPlayer() {

            Log.v(TAG, "TPIntroVideoPlayer.initMediaPlayer ");
        try {
            AssetFileDescriptor afd = getAssetFileDescriptor(url);
            // getAssetFileDescriptor catches its own exceptions and returns null, so a missing
            // asset is reported here as completion.
            if (afd == null) {
                ErrorOccurred();
                return;
            }
            if(mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                OnErrorListener oel = new OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(TAG, "MediaPlayerError" + Integer.toString(what) + Integer.toString(extra));
                        OnCompleted();
                        // Returning true keeps MediaPlayer from also calling onCompletion, so the
                        // completion message is sent once.
                        return true;
                    }
                };
                mediaPlayer.setOnErrorListener(oel);
            } else {
                // The position must be read before reset(), which puts the player back into the
                // idle state that setDataSource requires.
                position = mediaPlayer.getCurrentPosition();
                mediaPlayer.reset();
            }
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // setDataSource has already taken the descriptor, so it can be closed at once.
            afd.close();
            mediaPlayer.setLooping(false);
            // The surface is attached before prepare so that decoded frames have somewhere to go.
            viewManager.attachMediaPlayer(mediaPlayer);
            // prepare() is synchronous and blocks the UI thread until the media is ready.
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e1) {
            ErrorOccurred();
            Log.d(TAG, e1.getMessage());
        } catch (SecurityException e2) {
            ErrorOccurred();
            Log.d(TAG, e2.getMessage());
        } catch (IllegalStateException e3) {
            ErrorOccurred();
            Log.d(TAG, e3.getMessage());
        } catch (IOException e4) {
            ErrorOccurred();
            Log.d(TAG, e4.getMessage());
        }
    }

    /**
     * Only logs; nothing is resumed here.
     */
    public static void Resume() {
        Log.v(TAG, "TPIntroVideoPlayer call from Unity: Resume ");
    }

    /**
     * Runs on the caller's thread. The result reports only whether the state is PLAYING. During
     * INITIALIZING or after Dispose it returns false. In PLAYING it returns true even when the
     * player is paused or finished and no seek happens.
     */
    public static boolean SeekTo(int seekPosition) {
        Log.v(TAG, "TPIntroVideoPlayer call from Unity: SeekTo " + seekPosition);
        boolean result = false;
        if(state == State.PLAYING) {
            if (videoPlayer.mediaPlayer.isPlaying()) {
                videoPlayer.mediaPlayer.seekTo(seekPosition);
            }
            result = true;
        }
        return result;
    }

    /**
     * API 14 and later get the TextureView-based manager; older devices get the SurfaceView-based
     * one. The listener is set before initialize adds the views, so the surface callbacks they
     * trigger find it.
     */
    protected void CreateVideoView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            viewManager = new Android4ViewManager();
        } else {
            viewManager = new AndroidPre4ViewManager();
        }
        viewManager.setListener(this);
        viewManager.initialize(width, height, isLandscape);
    }

    /**
     * Opens either an entry of the expansion zip or an APK asset and returns null on any
     * exception. For example, url "intro.mp4" with urlInOBB set looks up "assets/intro.mp4" in the
     * main expansion file of version obbVersion; without it, AssetManager opens "intro.mp4"
     * directly.
     */
    AssetFileDescriptor getAssetFileDescriptor(String url)
    {
        Log.v(TAG, "TPIntroVideoPlayer.getAssetFileDescriptor: " + url + " " + urlInOBB);
        AssetFileDescriptor afd = null;
        FrameLayout contentView =  GetUnityContentView();
        try {
            if(urlInOBB) {
                ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(contentView.getContext(), obbVersion, 0);
                String assetName = "assets/" + url;
                afd = expansionFile.getAssetFileDescriptor(assetName);
            }else {
                AssetManager assetManager = contentView.getContext().getAssets();
                afd = assetManager.openFd(url);
            }
        } catch (Exception exception) {
            Log.d(TAG, "TPIntroVideoPlayer.getAssetFileDescriptor exception: " + exception.getMessage());
        }
        return afd;
    }

    /**
     * Called by the view manager when the fade ends; the message to Unity is sent from the UI
     * thread.
     */
    @Override
    public void onAnimationEnd() {
        Log.v(TAG, "TPIntroVideoPlayer.onAnimationEnd ");
        if (fadeCompleteCallback != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    UnityPlayer.UnitySendMessage(gameObjectName, fadeCompleteCallback, "");
                }
            });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "TPIntroVideoPlayer.onCompletion " + mp);
        OnCompleted();

    }

    /**
     * The seek uses the saved position, which is 1 on a first play. Only here does state become
     * PLAYING, which is what allows SeekTo to act.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        View contentView = GetUnityContentView();
        Log.v(TAG, "TPIntroVideoPlayer.onPrepared: " + mp + " " + contentView.isFocusable() + " " + contentView.isFocused());
        mediaPlayer.seekTo(position);
		mediaPlayer.start();
        Log.v(TAG, "TPIntroVideoPlayer.onPrepared after requestFocus: " + contentView.isFocusable() + " " + contentView.isFocused());
        state = State.PLAYING;
    }

    /**
     * Called by the view manager each time its surface becomes available or changes. Every call
     * reinitialises the player.
     */
    @Override
    public void onReady() {
        Log.v(TAG, "TPIntroVideoPlayer.onReady");
        initMediaPlayer();
    }
}
