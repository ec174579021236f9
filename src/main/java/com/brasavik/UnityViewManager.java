/*
 * Gives the view managers the Unity activity's content FrameLayout, the android.R.id.content view
 * of its window, to which they add the video views.
 */
package com.brasavik;

import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class UnityViewManager {
    public static FrameLayout GetUnityContentView()
    {
        return UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
    }
}
