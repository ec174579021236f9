/*
 * A single shared instance appends timestamped lines to a text file on external storage, creating
 * the file's folder on every call.
 */
package com.dalmeria.core.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a file on external storage, so that a copy can be followed after the fact.
 */
public class SdLogHelper {
    private static final SdLogHelper INSTANCE = new SdLogHelper();

    public static SdLogHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized on the one instance, so lines from different threads are written whole and one
     * at a time. Each call reopens the file in append mode and writes "time tag: msg" on its own
     * line. A failed write is only logged at debug level and never thrown.
     */
    public synchronized void writeLog(String tag, String msg) {
        File file = new File(Environment.getExternalStorageDirectory(), "dalmeria/log.txt");
        file.getParentFile().mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (Exception e) {
            Logger.d("SdLogHelper", "writeLog " + e);
        }
    }
}
