/*
 * Recording lifecycle events: start, stop, the file being ready with its path, or a failure with
 * its text.
 */
package com.priterex.replaykit.interfaces;

public interface IRecordingListener {
    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingAvailable(String path);

    void onRecordingFailed(String error);
}
