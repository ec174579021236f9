/*
 * Launches the system share chooser for plain text and reports back to Unity when it closes. The
 * text to share is read from the shared ShareContentString field, and the chooser is given an
 * IntentSender for a broadcast to DPBaseNativeSharingBroadcastReceiver, so it can signal which app
 * was picked. When the chooser returns, the activity sends SelectedShareAppNameString to the Unity
 * callback, clears the shared content and closes itself.
 */
package com.prisania.base.nativesharing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class DPBaseNativeSharingShareActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The message is sent for any resultCode, including a cancelled chooser, and carries
        // whatever app name is stored in the shared field at that moment.
        UnityPlayer.UnitySendMessage(
                DPBaseNativeSharingGlobalVariables.CallbackGameObjectName,
                DPBaseNativeSharingGlobalVariables.ShareSuccessCallbackMethodName,
                DPBaseNativeSharingGlobalVariables.SelectedShareAppNameString);

        // Cleared so the next share must set fresh content before launching.
        DPBaseNativeSharingGlobalVariables.ShareContentString = null;

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        Intent intentForSelectedShareApp = new Intent(this, DPBaseNativeSharingBroadcastReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, and
        // FLAG_MUTABLE lets the system add the chosen component to the broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentForSelectedShareApp,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        intent.putExtra(Intent.EXTRA_TEXT, DPBaseNativeSharingGlobalVariables.ShareContentString);

        // Request code 0. The result comes back through onActivityResult above.
        startActivityForResult(Intent.createChooser(intent, null, pendingIntent.getIntentSender()), 0);
    }
}
