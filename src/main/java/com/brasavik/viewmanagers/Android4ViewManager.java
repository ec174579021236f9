/*
 * Shows the video on a TextureView on API 14 and later. initialize adds a full-screen
 * mainContainer to the Unity content view, holding a full-size container and a TextureView sized
 * and positioned by ViewUtil. When the texture becomes available, it is wrapped in a Surface and
 * the listener's onReady is called; attachMediaPlayer then points the player at that Surface.
 * animateOut fades mainContainer, with its children, from opaque to transparent and reports the
 * end through onAnimationEnd. dispose removes the three views and releases the Surface.
 */
package com.brasavik.viewmanagers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;

import com.brasavik.TPIntroVideoPlayer;
import com.brasavik.UnityViewManager;
import com.unity3d.player.UnityPlayer;

public class Android4ViewManager implements IViewManager, SurfaceTextureListener, AnimationListener  {

    FrameLayout mainContainer;
    TextureView textureView;
    Surface surface;
    View container;
    ViewManagerListener listener;
    /**
     * True on API 23 and lower. Only then are white backgrounds set on the texture view, the
     * container and the Unity content view.
     */
    boolean hasSupportTextureViewBackground;
    /**
     * getRealSize measures the whole display, including areas used by system bars. The fitted size
     * and offset come back in movieSize and offset.
     */
    public void FitSizeToScreen(Point movieSize, Point offset, Activity activity, boolean isLandscape) {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        ViewUtil.FitSizeToScreen(movieSize, offset, screenSize, isLandscape);
    }

    @Override
    public void animateOut(int animationTime)
    {
        // Does nothing before initialize or after dispose, because textureView is null then.
        // setFillAfter keeps the views transparent after the animation ends.
        if (textureView != null) {
            Log.v(TPIntroVideoPlayer.TAG, "TPIntroVideoPlayer.fadeOutInternal ");
            AlphaAnimation alpha = new AlphaAnimation(1F, 0F);
            alpha.setDuration(animationTime);
            alpha.setAnimationListener(this);
            alpha.setFillAfter(true);
            mainContainer.startAnimation(alpha);
        }
    }

    @Override
    public void attachMediaPlayer(MediaPlayer mediaPlayer) {
        Log.v(TPIntroVideoPlayer.TAG, "AndroidPre4ViewManager.attachMediaPlayer " + mediaPlayer);
        // surface is created in onSurfaceTextureAvailable. This method is reached only through
        // initMediaPlayer, after onReady.
        mediaPlayer.setSurface(surface);
    }

    /**
     * Each view is removed from its own parent. Clearing the listener makes late animation or
     * surface callbacks do nothing.
     */
    public void dispose() {
        Log.v(TPIntroVideoPlayer.TAG, "TPVideoViewManager.dispose");
        if (textureView != null) {
            ((ViewManager) textureView.getParent()).removeView(textureView);
            ((ViewManager) container.getParent()).removeView(container);
            ((ViewManager) mainContainer.getParent()).removeView(mainContainer);
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        if (surface != null) {
            surface.release();
        }
        listener = null;
    }



    /**
     * Children added later draw above earlier ones, so the TextureView sits on top of the
     * container inside mainContainer.
     */
    public void initialize(int width, int height, boolean isLandscape) {
        Log.v(TPIntroVideoPlayer.TAG, "TPVideoViewManager.initialize size: " + width + "x" + height);
        hasSupportTextureViewBackground = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M;
        FrameLayout contentView = UnityViewManager.GetUnityContentView();

        Point movieSize = new Point(width, height);
        Point offset = new Point(0, 0);
        FitSizeToScreen(movieSize, offset, UnityPlayer.currentActivity, isLandscape);

        textureView = new TextureView(contentView.getContext());
        // The listener is set before the view is attached, so the availability callback is not
        // missed.
        textureView.setSurfaceTextureListener(this);
        if (hasSupportTextureViewBackground) {
            textureView.setBackgroundColor(Color.WHITE);
            textureView.setDrawingCacheBackgroundColor(Color.WHITE);
        }
        mainContainer = new FrameLayout(contentView.getContext());
        contentView.addView(mainContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if(hasSupportTextureViewBackground) {
            contentView.setBackgroundColor(Color.WHITE);
        }
        container = new FrameLayout(contentView.getContext());
        if(hasSupportTextureViewBackground) {
            container.setBackgroundColor(Color.WHITE);
        }
        container.setFocusable(false);
        mainContainer.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setY(0);
        // The offset can be negative in portrait, because ViewUtil makes the movie wider than the
        // screen; the edges are then cut off.
        textureView.setX(offset.x);
        textureView.setY(offset.y);
        textureView.setFocusable(false);
        // The view gets the fitted size, for example 1296x729 for a 1280x720 movie on a 1080x1920
        // portrait screen.
        mainContainer.addView(textureView, movieSize.x, movieSize.y);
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
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.v(TPIntroVideoPlayer.TAG, "TPVideoViewManager.onSurfaceTextureAvailable " + surface);
        // Every availability creates a fresh Surface and calls onReady, and initMediaPlayer then
        // moves the player onto it.
        this.surface = new Surface(surface);
        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The view releases the texture; a new one comes through onSurfaceTextureAvailable.
        this.surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void setListener(ViewManagerListener listener) {
        this.listener = listener;
    }

}
