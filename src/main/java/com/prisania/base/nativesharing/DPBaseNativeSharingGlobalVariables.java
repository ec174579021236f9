/*
 * Static, unsynchronized fields shared by the sharing classes. Nothing resets them, so a later
 * share sees the last values until they are set again.
 */
package com.prisania.base.nativesharing;

/**
 * Set by the game before it starts DPBaseNativeSharingShareActivity; SelectedShareAppNameString is
 * set by DPBaseNativeSharingBroadcastReceiver.
 */
public class DPBaseNativeSharingGlobalVariables {
    public static String CallbackGameObjectName;
    public static String ShareSuccessCallbackMethodName;
    public static String ShareContentString;
    public static String SelectedShareAppNameString;
}
