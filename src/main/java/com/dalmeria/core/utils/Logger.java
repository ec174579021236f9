/*
 * Thin wrappers over android.util.Log at info and debug level.
 */
package com.dalmeria.core.utils;

import android.util.Log;

import java.util.Arrays;

public class Logger {
    private static final String TAG = "Logger";

    /** With more than one part, the first is the tag and the rest make the message. */
    public static void i(String... parts) {
        // A single part is logged under the fixed "Logger" tag. For example, i("Net", "up", "ok")
        // logs "up ok" under the tag "Net".
        if (parts.length == 1) {
            Log.i(TAG, parts[0]);
        } else {
            Log.i(parts[0], String.join(" ", Arrays.copyOfRange(parts, 1, parts.length)));
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
