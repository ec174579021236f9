/*
 * Callers are expected to go in this order: initialize, wait for onReady, attach the player, then
 * animate out and dispose.
 */
package com.brasavik.viewmanagers;

import android.media.MediaPlayer;

/**
 * The views that show the intro video over Unity's content view. initialize adds them; the
 * listener's onReady follows once their surface exists.
 */
public interface IViewManager {
    void initialize(int width, int height, boolean isLandscape);

    void setListener(ViewManagerListener listener);

    void attachMediaPlayer(MediaPlayer mediaPlayer);

    void animateOut(int animationTime);

    void dispose();
}
