/*
 * Asks the user to pick a directory through the system document-tree picker and reports the
 * outcome to a Unity game object. The launching intent must carry the callback object and method
 * names under the two public extra keys. onCreate reads these names and starts the picker.
 * onActivityResult persists read access on success and sends the tree URI string, or sends an
 * empty string on cancel or any other result, and then finishes the activity.
 */
package com.prisania.dpappcontentsharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DPAndroidExternalDirReadAccessRequesterActivity extends Activity {
    /**
     * onActivityResult matches the picker result against this code and treats any other request
     * code as failure.
     */
    final private int REQUEST_CODE = 1;

    /**
     * Callback game object name for passing result, put intent extra with this name.
     */
    public static final String CALLBACK_GAME_OBJECT_NAME = "DPAndroidExternalDirReadAccessRequesterActivity.CALLBACK_GAME_OBJECT_NAME";

    /**
     * Callback method name for passing result, put intent extra with this name.
     */
    public static final String CALLBACK_METHOD_NAME = "DPAndroidExternalDirReadAccessRequesterActivity.CALLBACK_METHOD_NAME";

    private String mCallbackGameObjectName;
    private String mCallbackMethodName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        mCallbackGameObjectName = bundle.getString(CALLBACK_GAME_OBJECT_NAME);
        mCallbackMethodName = bundle.getString(CALLBACK_METHOD_NAME);

        Intent intentActionOpenDocumentTree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intentActionOpenDocumentTree.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentActionOpenDocumentTree.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intentActionOpenDocumentTree, REQUEST_CODE);
    }

    private void raiseSuccess(String uriTreeString){
        Log.d("DPAndroidExternalDirReadAccessRequesterActivity", "raiseSuccess, " + uriTreeString);
        UnityPlayer.UnitySendMessage(mCallbackGameObjectName, mCallbackMethodName, uriTreeString);
    }

    private void raiseFailed(){
        Log.d("DPAndroidExternalDirReadAccessRequesterActivity", "raiseFailed");
        UnityPlayer.UnitySendMessage(mCallbackGameObjectName, mCallbackMethodName, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK){
                // Taking the persistable permission keeps read access to the chosen tree after the
                // app restarts, so the URI sent to Unity stays usable later.
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                raiseSuccess(data.getData().toString());
            }
            else
            {
                raiseFailed();
            }
        }
        else{
            raiseFailed();
        }

        // This runs on every path, so the activity lives only for the duration of one pick.
        finish();
    }
}
