/*
 * Relays each replay-recording event to the Unity object ReplayKitInternal by calling that event's
 * Unity method with a string payload, logging every message first. Events without data send an
 * empty string, and the shared flag is sent as "true" or "false".
 */
package com.priterex.replaykit;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IReplayKitListener;

public class UnityReplayKitListener implements IReplayKitListener{

    final static String NativeGameObjectName = "ReplayKitInternal";
    private final String TAG = "UnityReplayKitListener";

    private void SendMessage(String methodName , String message)
    {
        Log.d(TAG , "[Method : " + methodName + "] [Message : " + message + "]");
        UnityPlayer.UnitySendMessage(NativeGameObjectName , methodName , message);
    }

    @Override
    public void onInitialiseFailed(String error) {
        // A null initialise error is sent as an empty string so Unity receives text rather than
        // null.
        SendMessage("OnReplayKitInitialiseFailed" , error == null ? "" : error);
    }

    @Override
    public void onInitialiseSuccess() {
        SendMessage("OnReplayKitInitialiseSuccess" , "");
    }

    @Override
    public void onPreviewClosed() {
        SendMessage("OnReplayKitPreviewClosed" , "");
    }

    @Override
    public void onPreviewOpened() {
        SendMessage("OnReplayKitPreviewOpened" , "");
    }

    @Override
    public void onPreviewSaveFailed(String error) {
        // The error and url payloads of save failures and available recordings are passed through
        // as received, with no null default.
        SendMessage("OnReplayKitPreviewSaveFailed" , error);
    }

    @Override
    public void onPreviewSaveSuccess() {
        SendMessage("OnReplayKitPreviewSaveSuccess" , "");
    }

    @Override
    public void onPreviewShared(boolean shared) {
        SendMessage("OnReplayKitPreviewShared" , shared ? "true" : "false");
    }

    @Override
    public void onRecordingAvailable(String url) {
        SendMessage("OnReplayKitRecordingAvailable" , url);
    }

    @Override
    public void onRecordingFailed(String error) {
        // A null recording error is replaced by "Unknown Error" rather than an empty string.
        SendMessage("OnReplayKitRecordingFailed" , error == null ? "Unknown Error" : error);
    }

    @Override
    public void onRecordingStarted() {
        SendMessage("OnReplayKitRecordingStarted" , "");
    }

    @Override
    public void onRecordingStopped() {
        SendMessage("OnReplayKitRecordingStopped" , "");
    }
}
