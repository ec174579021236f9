/*
 * Stateless helpers that read display, permission and path information from a Context.
 */
package com.priterex.replaykit.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

import java.io.File;

public class Helper {
    /** The whole display in pixels, system bars included. */
    public static Point getRawScreenSize(Context context) {
        // Returns a new Point on each call. It follows the current rotation, so width and height
        // swap between portrait and landscape.
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static boolean isLandscape(Context context) {
        // ORIENTATION_UNDEFINED and ORIENTATION_SQUARE both count as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDensityDpi(Context context) {
        // Returns the screen's density bucket in dots per inch, for example 480 on an xxhdpi
        // screen.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is not granted. An empty array returns true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The app's FileProvider, declared in the manifest with @xml/file_provider_paths. */
    public static String getFileProviderAuthorityName(Context context) {
        // For example, the package com.example.game gives com.example.game.fileprovider. This must
        // equal the authority the manifest declares.
        return context.getPackageName() + ".fileprovider";
    }

    /** Creates the file's missing parent folders. */
    public static void makePathValid(String filePath) {
        File parent = new File(filePath).getParentFile();
        // A bare file name has no parent, so nothing is created. A failure in mkdirs is not
        // reported.
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
