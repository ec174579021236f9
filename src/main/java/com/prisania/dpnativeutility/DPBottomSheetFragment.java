/*
 * Shows a Material bottom sheet listing string options under an optional title and message, with
 * an optional cancel button, and reports the outcome through a callback. A tapped option stores
 * its index and dismisses the dialog. The cancel button, back key or an outside touch dismiss it
 * with the index still at -1. onDismiss is where the result is handed on, so the callback must be
 * set with SetCallbackHandler before the sheet closes, and Dispose stops any later report.
 */
package com.prisania.dpnativeutility;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class DPBottomSheetFragment extends BottomSheetDialogFragment {
    public static final String TAG = "DPBottomSheetFragment";
    private String _title;
    private String _message;
    private ArrayList<String> _options;
    private String _cancelText;
    private Dialog _dialog;
    /**
     * Index of the chosen option, or -1 while none has been picked; onDismiss passes it to the
     * callback unchanged.
     */
    private int _selectedAction = -1;

    private DPNativeActionSheetAndroidCallback _callback;
    /**
     * Only stores the texts and the options list; the views that show them are built later in
     * onCreateDialog and onCreateView.
     */
    public DPBottomSheetFragment(Activity context, String title, String message, String cancelText, ArrayList<String> options){
        this._title = title;
        this._message = message;
        this._options = options;
        this._cancelText = cancelText;
    }

    /**
     * Clearing the callback makes a later onDismiss skip its report, so no selection reaches the
     * caller after this call.
     */
    public void Dispose() {
        _callback = null;
    }

    public void SetCallbackHandler(DPNativeActionSheetAndroidCallback callbacks) {
        _callback = callbacks;
    }

    /**
     * Cancelling by back key or outside touch dismisses the dialog, which leads to onDismiss
     * reporting the current index, -1 if nothing was tapped.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is kept in a field so the list and cancel button handlers can dismiss it.
        _dialog = super.onCreateDialog(savedInstanceState);
        _dialog.setCanceledOnTouchOutside(true);
        _dialog.setCancelable(true);
        if(_title != null && _title.isEmpty() == false) {
            _dialog.setTitle(_title);
        }
        // Runs once the sheet is on screen and its layout exists: it opens the sheet fully, turns
        // off swipe-to-hide and snaps back to expanded on any drag, so it closes only by an item,
        // the cancel button, back or an outside touch.
        final BottomSheetDialog.OnShowListener showListener = shownDialog -> {
            final BottomSheetDialog d = (BottomSheetDialog) shownDialog;
            final FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            final BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setHideable(false);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Keep the sheet fully expanded when the user tries to drag it
                    if(newState == BottomSheetBehavior.STATE_DRAGGING){
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        };
        _dialog.setOnShowListener(showListener);
        return _dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.bottom_sheet_modal, container, false);
        // Each option string is rendered into the listview_item_text view of a listview_layout
        // row, in list order, so a row's position equals its index in _options.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(UnityPlayer.currentActivity.getApplicationContext(), R.layout.listview_layout, R.id.listview_item_text, _options);
        ListView listView =  view.findViewById(R.id.listViewOptions);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only records the choice; the callback fires later from onDismiss. Tapping the
                // third option stores 2, and the dismiss then reports 2.
                _selectedAction = position;
                Log.d(TAG, "onItemClickPos: " + position);
                Log.d(TAG, "onItemClickName: " + _options.get(position));
                _dialog.dismiss();
            }
        });
        listView.setAdapter(adapter);
        Button button = view.findViewById(R.id.cancel_button);
        // With no cancel text the button is removed, leaving back or an outside touch as the ways
        // to close without choosing.
        if(_cancelText != null && _cancelText.isEmpty() == false) {
            button.setText(_cancelText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _dialog.dismiss();
                }
            });
        }
        else
        {
            button.setVisibility(View.GONE);
        }
        TextView titleText = view.findViewById(R.id.title);
        if(_title != null && _title.isEmpty() == false) {
            titleText.setText(_title);
        }
        else
        {
            titleText.setVisibility(View.GONE);
        }
        TextView messageText = view.findViewById(R.id.message);
        if(_message != null && _message.isEmpty() == false) {
            messageText.setText(_message);
        }
        else
        {
            messageText.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base dismissal runs first, then the stored index goes to the callback if one is set;
        // without one the result is dropped.
        super.onDismiss(dialog);
        if(_callback != null) {
            Log.d(TAG, "Dialog dismissed, selection action = " + _selectedAction);
            _callback.HandleOnActionSelected(_selectedAction);
        }
    }
}
