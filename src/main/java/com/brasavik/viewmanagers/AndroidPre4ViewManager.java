/*
 * Shows the video on a SurfaceView on devices below API 14. initialize adds three views to the
 * Unity content view: a zero-size SurfaceView, a white full-screen container, and the video
 * SurfaceView, centred at the fitted size and drawn above the window. surfaceChanged stores the
 * holder and passes onReady to the listener, after which attachMediaPlayer gives the holder to the
 * player with setDisplay. dispose unhooks the callback and removes the container and the video
 * view.
 */
package com.brasavik.viewmanagers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brasavik.TPIntroVideoPlayer;
import com.brasavik.UnityViewManager;
import com.unity3d.player.UnityPlayer;

public class AndroidPre4ViewManager implements IViewManager, SurfaceHolder.Callback, AnimationListener {
    SurfaceView surfaceView;
    SurfaceHolder holder;
    int height;
    RelativeLayout layout;
    FrameLayout container;
    ViewManagerListener listener;

    /**
     * Returns the screen size in pixels from the default display's DisplayMetrics.
     */
    Point GetScreenSize(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        Point size = new Point();
        size.x = dm.widthPixels;
        size.y = dm.heightPixels ;
        return size;
    }

    @Override
    public void animateOut(int animationTime) {
        if (surfaceView != null) {
            Log.v(TPIntroVideoPlayer.TAG, "AndroidPre4ViewManager.animateOut ");
            // Alpha goes from 1 to 1, so the view stays opaque. The animation only delays
            // onAnimationEnd, and with it the fade callback, by animationTime milliseconds.
            AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
            alpha.setDuration(animationTime);
            alpha.setAnimationListener(this);
            alpha.setFillAfter(true);
            surfaceView.startAnimation(alpha);
        }
    }

    @Override
    public void attachMediaPlayer(MediaPlayer mediaPlayer)
    {
        Log.v(TPIntroVideoPlayer.TAG, "AndroidPre4ViewManager.attachMediaPlayer " + holder);
        // holder is set by surfaceChanged, which is what triggers the onReady that leads here.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void dispose()
    {
        if (surfaceView != null) {
            // The callback is removed before the views, so the removal calls no surfaceDestroyed.
            surfaceView.getHolder().removeCallback(this);
            ((ViewManager)container.getParent()).removeView(container);
            ((ViewManager)surfaceView.getParent()).removeView(surfaceView);
            surfaceView = null;
            listener = null;
        }
    }

    @Override
    public void initialize(int width, int height, boolean isLandscape) {
        Log.v(TPIntroVideoPlayer.TAG, "AndroidPre4ViewManager.initialize " + width + "x" + height);
        FrameLayout contentView = UnityViewManager.GetUnityContentView();
        // zero-sized SurfaceView added before the video surface
        SurfaceView emptySurfaceView = new SurfaceView(contentView.getContext());
        contentView.addView(emptySurfaceView, 0, 0);
        this.height = height;
        Point movieSize = new Point(width, height);
        Point offset = new Point(0, 0);
        Point screenSize = GetScreenSize(UnityPlayer.currentActivity);
        // The screen size is used for fitting the movie and also as the size of the white
        // container.
        ViewUtil.FitSizeToScreen(movieSize, offset, screenSize, isLandscape);
        surfaceView = new SurfaceView(contentView.getContext());
        // This surface type is needed for MediaPlayer output on releases before API 11; later
        // releases set it automatically.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().addCallback(this);
        // The surface is drawn above the window, and so above the Unity view and the white
        // container.
        surfaceView.setZOrderOnTop(true);

        // Gravity.CENTER centres the view, so ViewUtil's offset is not applied here.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                movieSize.x, movieSize.y, Gravity.CENTER);

        container = new FrameLayout(contentView.getContext());
        container.setBackgroundColor(Color.WHITE);
        contentView.addView(container, screenSize.x, screenSize.y);
        contentView.addView(surfaceView, layoutParams);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void setListener(ViewManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Called once the surface exists and again on each size or format change. Each call triggers
     * onReady, which resets the player and continues from the saved position.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TPIntroVideoPlayer.TAG, "AndroidPre4ViewManager.surfaceChanged " + holder);
        this.holder = holder;
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Readiness waits for surfaceChanged, which always follows creation and carries the final
     * size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TPIntroVideoPlayer.TAG, "AndroidPre4ViewManager.surfaceDestroyed " + holder);
        // surfaceChanged reports the surface again when it comes back.
        this.holder = null;
    }


}
