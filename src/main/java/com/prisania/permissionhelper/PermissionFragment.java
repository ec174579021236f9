/*
 * Headless fragment that requests one runtime permission as soon as it is created, turns the
 * answer into "Authorized" or "Denied", hands that to the receiver and then removes itself.
 * GetFragment sets the receiver and permission that onCreate and the result callback read. A
 * denial without rationale is recorded in the SharedPreferences file named after the permission,
 * where PermissionHelper.canRequestPermission looks for it.
 */
package com.prisania.permissionhelper;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class PermissionFragment extends Fragment {
	private PermissionReceiver permissionReceiver;
	private String permission;
	private String[] permissions;
	private static final int PERMISSIONS_REQUEST_CODE = 122655;
	private String result;

	public static PermissionFragment GetFragment(PermissionReceiver permissionReceiver, String permission) {
		PermissionFragment fragment = new PermissionFragment();
		fragment.permissionReceiver = permissionReceiver;
		fragment.permission = permission;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		permissions = new String[1];
		permissions[0] = permission;
		requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Android delivers empty arrays when the request dialog is cancelled; that case and other
		// request codes return without calling the receiver.
		if (requestCode != PERMISSIONS_REQUEST_CODE || permission == null ||  permissions.length == 0 || grantResults == null || grantResults.length == 0)
		{
			return;      
		}

		SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(permissions[0], Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			result = "Authorized";
		}      
		else
		{
			//Check if have ever prompt the user a permission request and determines if the app should show an explanation.
			if (shouldShowRequestPermissionRationale(permissions[0]))
			{
				result = "Denied";
			}
			//The user has denied using never ask again.
			else
			{
				// Only the key's presence is checked later; commit writes it synchronously before
				// the receiver is told.
				editor.putString(permissions[0]+"NeverShownAndDenied", "true");
				editor.commit();
				result = "Denied";
			}
		}
		permissionReceiver.OnRequestPermissionResult(result);
		getFragmentManager().beginTransaction().remove(this).commit();
    }
}
