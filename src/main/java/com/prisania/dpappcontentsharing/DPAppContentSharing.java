/*
 * Exposes static helpers that Unity calls to exchange content with another app through
 * custom-scheme view links. Each outgoing link puts the target package name in the URI scheme and
 * adds this app's package, an action (Request, SendFile or SendText) and URL-safe Base64 values in
 * the query. Files to send must already sit in the AppContentSharing cache subfolder that
 * getCacheDir creates. The receiving app gets temporary read access to those files through a
 * FileProvider URI. Other helpers copy incoming content URIs into the cache or look up files, and
 * report failure to Unity as an empty string.
 */
package com.prisania.dpappcontentsharing;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DPAppContentSharing {
    /**
     * read returns -1 at end of stream, which ends the loop. Each chunk holds up to 1024 bytes.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Copies the content behind a URI into a uniquely named file in the app cache root and returns
     * its path. It returns "" on any failure.
     */
    public static String dupContent(String uriStr) {
        File tmpf = null;
        try {
            Uri uri = Uri.parse(uriStr);

            try (InputStream in =
                    UnityPlayer.currentActivity.getContentResolver().openInputStream(uri)) {

                // With an empty suffix the temp name is the prefix, a generated number and no
                // extension.
                tmpf = File.createTempFile("DPAppContentSharing", "",
                        UnityPlayer.currentActivity.getCacheDir());
                // The nested try-with-resources blocks close the output before the input, so the
                // copy is complete on disk before the path is returned.
                try (OutputStream out = new FileOutputStream(tmpf)) {
                    copyStream(in, out);

                    out.flush();
                }
            }

            return tmpf.getPath();
        }
        catch (Exception e)
        {
            Log.e("DPAppContentSharing", e.toString());
            // A partial copy is not left in the cache.
            if (tmpf != null) {
                tmpf.delete();
            }
        }

        return "";
    }

    public static String findFileFromExternalDir(String dirName, String fileName)
    {
        Uri fileUri = DPAppContentSharingUtils.findFileFromExternalDir(dirName, fileName);

        // Returns "" rather than null when there is no match, the same failure signal the other
        // methods use.
        if (fileUri != null) {
            return fileUri.toString();
        }

        return "";
    }

    public static String findFileFromTreeUri(String treeUriStr, String fileName)
    {
        Uri fileUri = DPAppContentSharingUtils.findFileFromTreeUri(
                UnityPlayer.currentActivity, treeUriStr, fileName);

        if (fileUri != null) {
            return fileUri.toString();
        }

        return "";
    }

    /**
     * Creates the AppContentSharing subfolder on demand. sendCachedFile looks for files to send in
     * this same folder.
     */
    public static String getCacheDir() {
        try {
            File cacheDir =
                    new File(UnityPlayer.currentActivity.getCacheDir(), "AppContentSharing");

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            return cacheDir.getPath();
        }
        catch (Exception e)
        {
            Log.e("DPAppContentSharing", e.toString());
        }

        return "";
    }

    /**
     * Hands the callback object and method names to the requester activity as extras, so it can
     * report its outcome to Unity itself.
     */
    public static void getReadAccessToExternalDir(
            String callbackGameObjectName, String callbackMethodName) {
        Intent intent = new Intent(UnityPlayer.currentActivity, DPAndroidExternalDirReadAccessRequesterActivity.class);

        intent.putExtra(DPAndroidExternalDirReadAccessRequesterActivity.CALLBACK_GAME_OBJECT_NAME,
                        callbackGameObjectName);

        intent.putExtra(DPAndroidExternalDirReadAccessRequesterActivity.CALLBACK_METHOD_NAME,
                callbackMethodName);

        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Asks the target app for content by name. contentName becomes URL-safe Base64 with no padding
     * or line breaks so it fits in a query value. For example, "a" (byte 0x61) encodes to "YQ"
     * instead of "YQ==".
     */
    public static void request(String packageName, String contentName)
    {
        String myPackageName = UnityPlayer.currentActivity.getPackageName();

        String contentNameBase64 = "";

        try {
            contentNameBase64 = Base64.encodeToString(
                    contentName.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        }
        catch (Exception e)
        {
            Log.e("DPAppContentSharing", e.toString());
            // If encoding fails, nothing is launched.
            return;
        }

        // The target package name is used as the URI scheme, so the target must register that
        // scheme for this link to resolve.
        Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(packageName + "://?accesspoint=DPAppContentSharing" +
                        "&packageName=" + myPackageName +
                        "&action=Request" +
                        "&contentName=" + contentNameBase64));

        // DEFAULT and BROWSABLE match activities whose intent filters accept view links of this
        // scheme.
        launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        UnityPlayer.currentActivity.startActivity(launchIntent);
    }

    public static void sendCachedFile(String packageName, String contentName, String fileName)
    {
        String myPackageName = UnityPlayer.currentActivity.getPackageName();

        File cacheDir = new File(UnityPlayer.currentActivity.getCacheDir(), "AppContentSharing");

        File file = new File(cacheDir, fileName);

        // Only files already placed in the cache subfolder can be sent. A missing file is logged
        // and nothing is launched.
        if (!file.exists())
        {
            Log.e("DPAppContentSharing", file.getPath() + " not found");
            return;
        }

        // The authority is this package name plus ".fileprovider". FileProvider throws if no
        // provider with that authority covers the file.
        Uri contentPathUri =
                FileProvider.getUriForFile(UnityPlayer.currentActivity, myPackageName + ".fileprovider", file);

        String contentNameBase64 = "";
        String contentPathUriBase64 = "";

        try {
            contentNameBase64 = Base64.encodeToString(
                    contentName.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            // The content URI is itself Base64-encoded so that its colons and slashes do not break
            // the outer query string.
            contentPathUriBase64 = Base64.encodeToString(
                    contentPathUri.toString().getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        }
        catch (Exception e)
        {
            Log.e("DPAppContentSharing", e.toString());
            return;
        }

        // Read access is granted before the launch so the target app can open the content URI when
        // it handles the link.
        UnityPlayer.currentActivity.grantUriPermission(
                packageName, contentPathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(packageName + "://?accesspoint=DPAppContentSharing" +
                        "&packageName=" + myPackageName +
                        "&action=SendFile" +
                        "&contentName=" + contentNameBase64 +
                        "&content=" + contentPathUriBase64));

        launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        UnityPlayer.currentActivity.startActivity(launchIntent);
    }

    /**
     * Sends the text inline in the link as Base64, so the whole text must fit in the URI.
     */
    public static void sendText(String packageName, String contentName, String content)
    {
        String myPackageName = UnityPlayer.currentActivity.getPackageName();

        String contentNameBase64 = "";
        String contentBase64 = "";

        try {
            contentNameBase64 = Base64.encodeToString(
                    contentName.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            contentBase64 = Base64.encodeToString(
                    content.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        }
        catch (Exception e)
        {
            Log.e("DPAppContentSharing", e.toString());
            return;
        }

        Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(packageName + "://?accesspoint=DPAppContentSharing" +
                        "&packageName=" + myPackageName +
                        "&action=SendText" +
                        "&contentName=" + contentNameBase64 +
                        "&content=" + contentBase64));

        launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        UnityPlayer.currentActivity.startActivity(launchIntent);
    }
}
