/*
 * Requests Android runtime permissions through a headless fragment added to the caller's activity
 * and reports the outcome to a callback. The static requestPermissions stores the permission list
 * in the fragment's arguments and adds the fragment. onCreate then asks the system, or reports
 * success at once if everything is already granted. onRequestPermissionsResult reports grant or
 * deny, and finish removes the fragment and drops the listener.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment
{

    private static final String PERMISSION_LIST = "PERMISSION_LIST";
    private static final int PERMISSIONS_REQUEST_CODE = 1112;
    /**
     * Set only through setListener, not through the arguments bundle; every call is null-checked
     * because finish clears it.
     */
    private IPermissionRequestCallback mListener;

    public PermissionRequestFragment()
    {

    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // The arguments must have been set by the static requestPermissions, or getArguments
        // returns nothing to read here.
        String[] permissions = getArguments().getStringArray(PERMISSION_LIST);

        //Ask for permission if not granted
        if (Helper.hasPermissions(this.getActivity(), permissions) == false)
        {
            // Below API M no request is made and no callback fires here; the static entry point
            // already answers those versions before adding the fragment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                this.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
            }
        }
        else
        {
            //permission already granted
            if(mListener != null)
            {
                mListener.onPermissionGrant();
            }
            // The fragment removes itself right after answering, so each instance serves one
            // request.
            finish();
        }
    }

    public void setListener(IPermissionRequestCallback listener)
    {
        this.mListener = listener;
    }

    public void finish()
    {
        // Clearing the listener first means a later stray result cannot call back into the caller.
        mListener = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    private boolean verifyPermissions(int[] grantResults)
    {
        // At least one result must be checked.
        if (grantResults.length < 1)
        {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == PERMISSIONS_REQUEST_CODE)
        {
            // A single denied permission makes the whole request count as denied.
            if (verifyPermissions(grantResults))
            {
                if(mListener != null)
                {
                    mListener.onPermissionGrant();
                }
            } else
            {
                if(mListener != null)
                {
                    mListener.onPermissionDeny();
                }
            }

            finish();
        }
    }

    /**
     * Context must be an Activity, since it is cast below to reach the fragment manager.
     */
    public static void requestPermissions(Context context, ArrayList<String> permissionList, IPermissionRequestCallback listener)
    {
        // With no permissions to ask for, or on versions with install-time permissions, the
        // listener is told at once that access is granted, with no fragment involved.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionList.size() == 0)
        {
            if(listener != null)
            {
                listener.onPermissionGrant();
            }
            return;
        }

        PermissionRequestFragment permissionFragment = new PermissionRequestFragment();
        permissionFragment.setListener(listener);

        Activity activity = (Activity) context;

        Bundle bundle = new Bundle();
        String[] permissionArray = permissionList.toArray(new String[permissionList.size()]);
        bundle.putStringArray(PERMISSION_LIST, permissionArray);
        permissionFragment.setArguments(bundle);

        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Container id 0 adds the fragment with no view, so it only takes part in the permission
        // flow.
        transaction.add(0, permissionFragment);
        transaction.commit();

    }
}
