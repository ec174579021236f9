/*
 * Swallows any Exception that close throws, so a call in a cleanup block never adds an exception
 * of its own.
 */
package com.dalmeria.core.utils;

import java.io.Closeable;

public class FileUtils {
    /** Closes quietly; null is allowed. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
