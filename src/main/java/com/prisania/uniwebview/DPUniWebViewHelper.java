/*
 * Keeps one shared progress dialog over Unity's current activity: showing reuses it and only
 * updates its message, while hiding dismisses and drops it so the next show builds a fresh one.
 */
package com.prisania.uniwebview;

import android.app.ProgressDialog;

import com.unity3d.player.UnityPlayer;

public class DPUniWebViewHelper {

	private static ProgressDialog _progressDialog;

	public static void HideLoadingIndicator()
	{
		if(_progressDialog != null)
		{
			if(_progressDialog.isShowing())
			{
				_progressDialog.dismiss();
				_progressDialog = null;
			}	
		}	
	}

	public static void ShowLoadingIndicator(String message)
	{
		if(_progressDialog == null)
		{
			_progressDialog = new ProgressDialog(UnityPlayer.currentActivity);
			_progressDialog.setCancelable(false);
			_progressDialog.setCanceledOnTouchOutside(false);
		}
		_progressDialog.setMessage(message);
		_progressDialog.show();
	}
}
