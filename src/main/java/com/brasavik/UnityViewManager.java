package com.brasavik;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class UnityViewManager {
    /**
     * Returns the activity's android.R.id.content FrameLayout, which the video views are added
     * into.
     */
    public static FrameLayout GetUnityContentView()
    {
        Window window = UnityPlayer.currentActivity.getWindow();
        View decorView = window.getDecorView();
        FrameLayout contentView = (FrameLayout)decorView.findViewById(android.R.id.content);
        return contentView;
    }
}
