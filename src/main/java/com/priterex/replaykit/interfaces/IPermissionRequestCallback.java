/*
 * Receives the permission request's outcome as either a grant or a denial.
 */
package com.priterex.replaykit.interfaces;

public interface IPermissionRequestCallback {
    void onPermissionGrant();

    void onPermissionDeny();
}
