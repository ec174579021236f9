/*
 * Opens three native dialogs on an AppCompat activity and drives them as a user would. The action
 * sheet is a bottom-sheet fragment that reports the picked index, or -1 on cancel, through its
 * callback and then removes itself; an empty cancel label hides the cancel button. The updater
 * alert sends the pressed button's index to Unity, with the back key reporting the same index as
 * the negative button. The loading indicator keeps one ProgressDialog while shown, updating its
 * message, and creates a new one after being hidden.
 */
package com.prisania;

import static com.unity3d.player.Device.sentToUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prisania.dpnativeutility.DPBottomSheetFragment;
import com.prisania.dpupdateralert.DPUpdaterAlert;
import com.prisania.uniwebview.DPUniWebViewHelper;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The native dialogs that the game opens: action sheet, updater alert, loading indicator. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /** The game's own activity, with a Material theme. */
    public static class GameActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate, and bottom sheets need a Material theme
            // to inflate their attributes.
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The dialog helpers take their host activity from this static field.
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Shows a sheet with three options and returns its dialog; idling the main looper runs the
     * pending fragment transaction, so the dialog exists before getDialog is called.
     */
    private Dialog showSheet(String cancel, List<Integer> picked) {
        DPBottomSheetFragment sheet = new DPBottomSheetFragment(activity, "Share", "Pick one", cancel,
                new ArrayList<>(Arrays.asList("Photos", "Chat", "Mail")));
        // Each pick or cancel appends one int to the shared list, so its order records the
        // sequence across several sheets.
        sheet.SetCallbackHandler(picked::add);
        sheet.show(activity.getSupportFragmentManager(), DPBottomSheetFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        return sheet.getDialog();
    }

    @Test
    public void actionSheetReportsThePickOrACancel() {
        List<Integer> picked = new ArrayList<>();
        Dialog dialog = showSheet("Cancel", picked);
        assertEquals("Share", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Pick one", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        ListView options = dialog.findViewById(R.id.listViewOptions);
        // Index 1 holds "Chat", so the click below reports 1.
        assertEquals("Chat", options.getAdapter().getItem(1));
        shadowOf(options).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // After a pick the fragment dismisses itself and leaves the fragment manager.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        Button cancel = showSheet("Cancel", picked).findViewById(R.id.cancel_button);
        assertEquals("Cancel", cancel.getText().toString());
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        // The pick gave 1 and the cancel gave -1, in that order.
        assertEquals(Arrays.asList(1, -1), picked);

        // An empty cancel label hides the button with GONE instead of showing it blank.
        assertEquals(View.GONE, showSheet("", picked).findViewById(R.id.cancel_button).getVisibility());
    }

    @Test
    public void updaterAlertSendsTheButtonsIndex() {
        DPUpdaterAlert._DPUpdaterShowAlertTwoButtons("Update", "A new version is out", "Update", "Later");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update", shadowOf(alert).getTitle().toString());
        assertEquals("A new version is out", shadowOf(alert).getMessage().toString());
        assertEquals("Later", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button reports index 1, the first message asserted at the end.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DPUpdaterAlert._DPUpdaterShowAlertOneButton("Update", "Required", "Update");
        alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The one-button form hides the negative button with GONE, and its positive button reports
        // 0.
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DPUpdaterAlert._DPUpdaterShowAlertOneButton("Update", "Required", "Update");
        alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back dismisses the alert and reports 1, the same index as the negative button.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(alert.isShowing());
        assertEquals(Arrays.asList("DPUpdater.OnAlertClosed(1)", "DPUpdater.OnAlertClosed(0)",
                "DPUpdater.OnAlertClosed(1)"), sentToUnity());
    }

    @Test
    public void loadingIndicatorShowsOnceAndHides() {
        DPUniWebViewHelper.ShowLoadingIndicator("Loading");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        DPUniWebViewHelper.ShowLoadingIndicator("Still loading");
        // A second show while one is visible reuses the same dialog and only updates its message.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("Still loading", shadowOf(progress).getMessage().toString());
        DPUniWebViewHelper.HideLoadingIndicator();
        assertFalse(progress.isShowing());
        DPUniWebViewHelper.ShowLoadingIndicator("Again");
        // After hiding, the next show builds a new dialog rather than reopening the old one.
        assertTrue(ShadowDialog.getLatestDialog() != progress);
    }
}
