/*
 * The action sheet's result reaches the game through this one method.
 */
package com.prisania.dpnativeutility;

/** Implemented by the game: the picked option's index, or -1 for a cancel. */
public interface DPNativeActionSheetAndroidCallback {
    void HandleOnActionSelected(int index);
}
