/*
 * Opens a recorded MP4 in an external video viewer and reports when that viewer opens and closes.
 * preview adds a headless fragment to the activity and wraps the file in a FileProvider content
 * URI. It then launches a chooser from that fragment, so the viewer's result comes back to its
 * onActivityResult. That callback reports the close and removes the fragment.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.interfaces.IPreviewListener;
import com.priterex.replaykit.utils.Helper;

import java.io.File;

public class RecordingPreviewFragment extends Fragment {

    private static final String TAG = "RecordingPreviewFragment";
    private static final int REQUEST_CODE_PREVIEW_CLOSED = 0x3000;

    /**
     * Assigned directly by preview; onActivityResult reads it to report the close.
     */
    private IPreviewListener mListener;

    public static void preview(final Context context, final String filePath, final IPreviewListener listener)
    {
        Log.d(TAG, "preview " + filePath);
        final RecordingPreviewFragment thisFragment = new RecordingPreviewFragment();
        thisFragment.mListener = listener;
        Activity activity = (Activity) context;

        // Add fragment to stack to receive events for preview close state.
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(0, thisFragment);
        transaction.commit();

        File recordingFile = new File(filePath);
        // The authority from Helper must match a FileProvider declared for the app, and the file
        // must sit under a path that provider exposes, or getUriForFile throws.
        final Uri videoURI = FileProvider.getUriForFile(
                context,
                Helper.getFileProviderAuthorityName(context),
                recordingFile
        );

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoURI,"video/mp4");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lets the user pick among viewers; FLAG_GRANT_READ_URI_PERMISSION lets the
        // chosen app read the content URI.
        final Intent chooser = Intent.createChooser(intent,"");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onPreviewOpened();
                // Launching from the fragment rather than the activity routes the result to this
                // fragment's onActivityResult. The listener is called without a null check, so
                // preview needs a non-null listener.
                thisFragment.startActivityForResult(chooser, REQUEST_CODE_PREVIEW_CLOSED);
            }
        });
    }

    public RecordingPreviewFragment()
    {

    }

    private void finish()
    {
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        if(requestCode == REQUEST_CODE_PREVIEW_CLOSED) {
            if(mListener != null) {
                mListener.onPreviewClosed();
            }
        }
        // The fragment is removed for any result, not only the preview request code.
        finish();
    }
}
