/*
 * Tells the caller when the recording preview is shown and when it goes away.
 */
package com.priterex.replaykit.interfaces;

public interface IPreviewListener {
    void onPreviewOpened();

    void onPreviewClosed();
}
