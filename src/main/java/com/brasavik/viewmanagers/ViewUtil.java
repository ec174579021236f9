/*
 * Scales a movie size to the screen while keeping its aspect ratio, and computes the offset that
 * centres it, writing both results back into the given Points.
 */
package com.brasavik.viewmanagers;

import android.graphics.Point;

public class ViewUtil {
    /**
     * Landscape fills the screen width; portrait uses 1.2 times the width, so the sides are cut
     * off. For a 1280x720 movie on a 1920x1080 landscape screen, the ratio is 0.5625, the size
     * becomes 1920x1080 and the offset is 0,0. On a 1080x1920 portrait screen, the size becomes
     * 1296x729 and the offset is -108,596. A movie width of 0 gives a ratio of infinity (NaN for
     * 0x0), which the int cast turns into Integer.MAX_VALUE or 0.
     */
    public static void FitSizeToScreen(Point movieSize, Point offset, Point screenSize, boolean isLandscape) {
        float ratio = (float) movieSize.y / movieSize.x;
        if (isLandscape)
        {
            movieSize.x = screenSize.x;
            movieSize.y = (int) (movieSize.x * ratio);
        } else {
            movieSize.x = (int) (screenSize.x * 1.2F);
            movieSize.y = (int) (movieSize.x * ratio);
        }
        offset.x = (screenSize.x / 2) - (movieSize.x / 2);
        offset.y = (screenSize.y / 2) - (movieSize.y / 2);

    }
}
