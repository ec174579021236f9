/*
 * Static entry points that show a one- or two-button native alert over Unity's current activity
 * and tell the DPUpdater object's OnAlertClosed method how it closed, through UnitySendMessage.
 * The positive button sends "0"; the negative button and the back key send "1". The alert is not
 * cancelable, so an outside touch does nothing and the back key is handled by the key listener.
 */
package com.prisania.dpupdateralert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

public class DPUpdaterAlert
{
    private static final String UnityTargetObject = "DPUpdater";
    private static final String UnityTargetMethod = "OnAlertClosed";

    private static DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Button codes other than positive and negative send nothing.
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    UnityPlayer.UnitySendMessage(UnityTargetObject, UnityTargetMethod, "0");
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    UnityPlayer.UnitySendMessage(UnityTargetObject, UnityTargetMethod, "1");
                    break;
            }
        }
    };

    private static DialogInterface.OnKeyListener KeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                UnityPlayer.UnitySendMessage(UnityTargetObject, UnityTargetMethod, "1");
                dialog.dismiss();
            }
            // Returning false leaves the key event unconsumed after the message is sent and the
            // dialog dismissed.
            return false;
        }
    };

    private static void ShowAlert(String title, String message, String button0, String button1)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(button0,dialogClickListener);

        // A null second label, as passed by the one-button entry, omits the negative button, so
        // only "0" or the back key's "1" can arrive.
        if(button1 != null)
        {
            builder.setNegativeButton(button1,dialogClickListener);
        }

        builder.setOnKeyListener(KeyListener);
        builder.setCancelable(false);
        builder.show();
    }

    public static void _DPUpdaterShowAlertOneButton(String title, String message, String button0)
    {
        ShowAlert(title,message,button0,null);
    }

    public static void _DPUpdaterShowAlertTwoButtons(String title, String message, String button0, String button1)
    {
        ShowAlert(title,message,button0,button1);
    }

}
