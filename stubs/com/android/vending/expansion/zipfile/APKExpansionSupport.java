package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the APK expansion zip library (no artifact is served): opens the app's expansion
 * files, main.VERSION.PACKAGE.obb and patch.VERSION.PACKAGE.obb, from its obb folder.
 */
public class APKExpansionSupport {
    /**
     * Reads ctx.getObbDir() without checking that external storage is mounted, unlike the library.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        ZipResourceFile zip = new ZipResourceFile();
        String packageName = ctx.getPackageName();
        if (mainVersion > 0) {
            zip.addPatchFile(new File(ctx.getObbDir(), "main." + mainVersion + "." + packageName + ".obb"));
        }
        if (patchVersion > 0) {
            zip.addPatchFile(new File(ctx.getObbDir(), "patch." + patchVersion + "." + packageName + ".obb"));
        }
        return zip;
    }
}
