/*
 * Connects the share chooser's callback to the static sharing state.
 */
package com.prisania.base.nativesharing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the share chooser's choice and keeps the chosen app's package name.
 */
public class DPBaseNativeSharingBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The system fills EXTRA_CHOSEN_COMPONENT only when the chooser was started with a
        // callback aimed at this receiver. Without it, the previous selection is left in place.
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen != null) {
            DPBaseNativeSharingGlobalVariables.SelectedShareAppNameString = chosen.getPackageName();
        }
    }
}
