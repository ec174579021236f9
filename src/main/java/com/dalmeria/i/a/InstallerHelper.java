/*
 * Turns the size string returned by I.getITotalSize into a number.
 */
package com.dalmeria.i.a;

import android.content.Context;

public class InstallerHelper {
    /** The installer's total size in bytes, from I; 0 when it is no number. */
    public static long getTotalSize(Context context) {
        try {
            // Only NumberFormatException is caught, so null or "12MB" both yield 0.
            return Long.parseLong(I.getITotalSize());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
