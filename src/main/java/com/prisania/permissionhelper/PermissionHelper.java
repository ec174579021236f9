/*
 * Static permission utilities acting on UnityPlayer.currentActivity: opening the app's settings
 * page, checking a grant, starting a request through PermissionFragment, and deciding whether
 * asking again can still show a dialog. That decision uses two per-permission SharedPreferences
 * flags, FirstTime written here and NeverShownAndDenied written by PermissionFragment.
 */
package com.prisania.permissionhelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionHelper {
	//Show the Android application settings page (mainly for permissions)
	public static void showAppSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
		intent.setData(uri);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	//use to check if has a specific permission
	public static boolean hasPermission(String permission)
	{
		// Only PERMISSION_GRANTED counts as held; any other result from
		// checkCallingOrSelfPermission gives false.
		return UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ;
	}

	//request a permission
	public static void requestPermission(String permission, PermissionReceiver permissionReceiver)
	{
		PermissionFragment permissionFragment = PermissionFragment.GetFragment(permissionReceiver, permission);
		// Container id 0 attaches the fragment without a view; its onCreate issues the request and
		// the result reaches permissionReceiver later.
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(0, permissionFragment).commit();
	}

	//read to check if you can request a permission
	public static boolean canRequestPermission(String permission) {
		SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(permission, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		String firstTimeAsk = sharedPreferences.getString(permission+"FirstTime", null);
		String alreadyShown = sharedPreferences.getString(permission+"NeverShownAndDenied", null);

		// Example: FirstTime set, permission not granted, no NeverShownAndDenied flag returns
		// true; with that flag it returns false.
		if (firstTimeAsk != null) {
			if (UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				Log.d("PermissionHelper", permission + " Permission is granted");
			}
			else
			{
				if (alreadyShown != null)
				{
					//already shown and denied.
					Log.d("PermissionHelper", "Toggle never shown and denied option " + permission);
					return false;
				}
				else
				{
					Log.d("PermissionHelper", "Not toggle never shown and denied option " + permission);
					return true;
				}
			}
		}
		else
		{
			Log.d("PermissionHelper","shouldShowRequestPermissionRationale: "+UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission));
			if (hasPermission(permission)) {
				Log.d("PermissionHelper", "Can't request permission already has permission " + permission);
				return false;
			}

			// The first call without the permission marks FirstTime and returns true, so later
			// calls take the branch above.
			editor.putString(permission+"FirstTime", "true");
			editor.commit();
			return true;
		}
		// Reached only when FirstTime is set and the permission is already granted.
		return false;
	}
}
