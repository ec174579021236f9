/*
 * Asks the user for screen-capture consent through a headless fragment. As soon as the fragment
 * attaches to an activity it starts the system capture-consent screen. On return, it passes the
 * result Intent to the listener or reports a denial, and then removes itself. The listener has to
 * be set before the result arrives.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

public class ScreenRecorderPermissionFragment extends Fragment
{

    private static final int REQUEST_RECORD_PERMISSION_CODE = 1111;
    private MediaProjectionManager mProjectionManager;
    private IScreenRecorderPermissionRequestCallback mListener;

    public ScreenRecorderPermissionFragment() {

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Attaching is the trigger, so adding the fragment alone starts the consent prompt.
        onContextAttached(activity);
    }

    private void onContextAttached(Context context)
    {
        requestRecordingPermission();
    }

    public void setListener(IScreenRecorderPermissionRequestCallback listener)
    {
        this.mListener = listener;
    }

    public void requestRecordingPermission()
    {
        mProjectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The consent screen is started from the fragment so its result comes back to this
        // fragment's onActivityResult.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_RECORD_PERMISSION_CODE);
    }

    public void finish()
    {
        mProjectionManager = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_RECORD_PERMISSION_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if(mListener != null)
                {
                    // The data Intent is what MediaProjectionManager.getMediaProjection needs
                    // later, together with RESULT_OK.
                    mListener.onScreenRecordingPermissionGranted(data);
                }
            }
            else
            {
                if(mListener != null)
                {
                    // A cancel or any result other than RESULT_OK is reported with an empty reason
                    // string.
                    mListener.onScreenRecordingPermissionDenied("");
                }
            }
            finish();
        }
    }
}
