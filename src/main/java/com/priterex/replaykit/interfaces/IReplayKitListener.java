/*
 * The game-facing events, following the flow: initialise, recording, then preview with its share
 * and save outcomes. Each failure carries a message string.
 */
package com.priterex.replaykit.interfaces;

/** Every replay-kit event that reaches the game. */
public interface IReplayKitListener {
    void onInitialiseSuccess();

    void onInitialiseFailed(String error);

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingFailed(String error);

    void onRecordingAvailable(String url);

    void onPreviewOpened();

    void onPreviewClosed();

    void onPreviewShared(boolean shared);

    void onPreviewSaveSuccess();

    void onPreviewSaveFailed(String error);
}
