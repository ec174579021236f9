/*
 * Finds files and checks directories either by a path under primary external storage or through a
 * document tree URI, using DocumentFile for the tree and directory cases. Path lookups resolve
 * dirPath relative to the external storage root. Both find methods return null when nothing
 * matches.
 */
package com.prisania.dpappcontentsharing;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class DPAppContentSharingUtils {
    /**
     * Returns a file URI only if the file exists. A SecurityException from the check is logged,
     * and the method returns null.
     */
    public static Uri findFileFromExternalDir(String dirPath, String fileName)
    {
        File rootDir = Environment.getExternalStorageDirectory();

        File dir = new File(rootDir, dirPath);
        File file = new File(dir, fileName);

        try {
            if (file.exists()) {
                return Uri.fromFile(file);
            }
        }
        catch (SecurityException e) {
            Log.e("DPAppContentSharingUtils", "cannot read file " + file.getAbsolutePath());
        }

        return null;
    }

    public static Uri findFileFromTreeUri(Context context, String dirUriStr, String fileName)
    {
        DocumentFile dirDocFile =
                DocumentFile.fromTreeUri(context, Uri.parse(dirUriStr));

        // findFile matches only direct children of the tree by display name.
        DocumentFile fileDocFile = dirDocFile.findFile(fileName);

        if (fileDocFile != null) {
            return fileDocFile.getUri();
        }

        return null;
    }

    private static DocumentFile getDocumentFileFromExternalDir(String dirPath)
    {
        File rootDir = Environment.getExternalStorageDirectory();
        // fromFile wraps a plain filesystem path. It does not go through a document provider.
        return DocumentFile.fromFile(new File(rootDir, dirPath));
    }

    public static Uri getUriOfExternalDir(String dirPath)
    {
        return getDocumentFileFromExternalDir(dirPath).getUri();
    }

    public static boolean hasReadAccessToExternalDir(String dirPath)
    {
        DocumentFile d = getDocumentFileFromExternalDir(dirPath);

        // The directory must both exist and be readable for this to return true.
        return d.exists() && d.canRead();
    }
}
