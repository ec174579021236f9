/*
 * Launches another installed app from Unity and reports the outcome with a Unity message.
 * Initialize stores the target object and the two method names, and the callbacks read them.
 * LaunchApp asks the package manager for the package's launch intent, starts it on the current
 * activity and calls the success method, or calls the failure method when no intent exists.
 */
package com.prisania.dpmycenter.utilities.applauncher

import android.content.Intent

import com.unity3d.player.UnityPlayer

public class DPMyCenterUtils_AppLauncherHelperAndroid
{
    private var _unityGameObjName : String = ""
    private var _successMethodName : String = ""
    private var _failureMethodName : String = ""

    private fun CallBackToUnity(result : Boolean)
    {
        val methodName = if (result) _successMethodName else _failureMethodName
        UnityPlayer.UnitySendMessage(_unityGameObjName, methodName, "")
    }

    public fun Initialize(unityGameObjName : String, successMethodName : String, failureMethodName : String)
    {
        this._unityGameObjName = unityGameObjName
        this._successMethodName = successMethodName
        this._failureMethodName = failureMethodName
    }

    private fun LaunchApp(packageName : String)
    {
        val activity = UnityPlayer.currentActivity
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which sends control to the failure callback.
        val launchAppIntent = activity.packageManager.getLaunchIntentForPackage(packageName)
        launchAppIntent?.addCategory(Intent.CATEGORY_LAUNCHER)
        if(launchAppIntent != null)
        {
            UnityPlayer.currentActivity.startActivity(launchAppIntent)
            CallBackToUnity(true)
        }
        else
        {
            CallBackToUnity(false)
        }
    }
}
