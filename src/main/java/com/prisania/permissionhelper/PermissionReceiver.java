/*
 * One callback that reports the permission request's outcome as a string.
 */
package com.prisania.permissionhelper;

/** Implemented by the game: "Authorized" or "Denied". */
public interface PermissionReceiver {
    void OnRequestPermissionResult(String result);
}
