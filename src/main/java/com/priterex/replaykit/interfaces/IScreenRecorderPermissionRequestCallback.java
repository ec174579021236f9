/*
 * The result of the screen-capture consent request: the consent intent on success, or a text
 * describing the refusal.
 */
package com.priterex.replaykit.interfaces;

import android.content.Intent;

public interface IScreenRecorderPermissionRequestCallback {
    /** data is the consent's result, which the recording service needs for its projection. */
    void onScreenRecordingPermissionGranted(Intent data);

    void onScreenRecordingPermissionDenied(String description);
}
