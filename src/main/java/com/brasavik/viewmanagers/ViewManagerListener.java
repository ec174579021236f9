/*
 * Carries the two events an IViewManager reports back: the surface is ready, and the animation has
 * finished.
 */
package com.brasavik.viewmanagers;

public interface ViewManagerListener {
    /** The surface exists and a MediaPlayer can be attached. */
    void onReady();

    void onAnimationEnd();
}
