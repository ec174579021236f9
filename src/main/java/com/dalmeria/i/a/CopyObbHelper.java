/*
 * Extracts the data bundled under assets/ in the app's own APK onto device storage on a background
 * thread, and reports progress to a listener on the main thread. startCopy scans the APK's zip
 * entries once. It writes an assets/infoplay entry to an APK file in the cache, then copies each
 * assets/sdcard/ entry to a path chosen by installer mode and Android version. The worker thread
 * and the main-thread Handler share mCurrentSize, mTotalSize and mIsRunning, and clearing
 * mIsRunning through stopCopy ends each copy loop at its next chunk. On Android 11 and later, obb
 * and data entries go through storage-access helpers, which fall back to plain file writes when
 * one chunk fails to write three times.
 */
package com.dalmeria.i.a;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.core.utils.FileUtils;
import com.dalmeria.core.utils.Logger;
import com.dalmeria.core.utils.SdLogHelper;
import com.dalmeria.i.p.DocumentFileBean;
import com.dalmeria.i.p.DocumentFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class CopyObbHelper {
    private static volatile CopyObbHelper sInstance;
    /**
     * Message codes that the worker thread posts to mMainHandler. Progress messages carry no
     * payload, because the handler reads the shared counters when it runs. The end message carries
     * the infoplay APK path.
     */
    private static final int WHAT_ID_COPY_PROGRESS = 100;
    private static final int WHAT_ID_COPY_END = 101;
    private static final int WHAT_ID_COPY_FAIL = 102;
    /**
     * May be null; every callback site checks it before calling.
     */
    private onCopyProgressListener mOnCopyProgressListener;
    /**
     * Bytes written so far across all entries. Written by the worker thread and read on the main
     * thread when a progress message is handled, so a listener may see a value already ahead of
     * the chunk that posted the message.
     */
    private long mCurrentSize = 0;
    /**
     * Expected total from InstallerHelper, reset at each startCopy and used as the progress
     * denominator.
     */
    private long mTotalSize = 0;
    /**
     * Both the re-entry guard and the cancel flag: startCopy sets it, and stopCopy or the end of
     * the worker clears it. Every read loop checks it before each chunk.
     */
    private volatile boolean mIsRunning = false;

    /**
     * Bound to the main looper so progress, end and fail callbacks run on the UI thread;
     * onCopyStart instead runs on whichever thread calls startCopy.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_ID_COPY_PROGRESS:
                    if (mOnCopyProgressListener != null) {
                        mOnCopyProgressListener.onCopyProgress(mCurrentSize, mTotalSize);
                    }
                    break;
                case WHAT_ID_COPY_END: {
                    if (mOnCopyProgressListener != null) {
                        // A missing or non-String payload yields an empty path, so onCopyEnd never
                        // receives null.
                        String infoApk = "";
                        if (msg.obj instanceof String) {
                            infoApk = (String) msg.obj;
                        }
                        mOnCopyProgressListener.onCopyEnd(infoApk);
                    }
                }
                break;
                case WHAT_ID_COPY_FAIL:
                    if (mOnCopyProgressListener != null) {
                        mOnCopyProgressListener.onCopyFail();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Double-checked locking: the volatile sInstance lets the unsynchronized first check see a
     * fully built instance, and the synchronized second check keeps two racing threads from each
     * creating one.
     */
    public static CopyObbHelper getInstance() {
        if (sInstance == null) {
            synchronized (CopyObbHelper.class) {
                if (sInstance == null) {
                    sInstance = new CopyObbHelper();
                }
            }
        }
        return sInstance;
    }

    public interface onCopyProgressListener {
        void onCopyStart(long totalSize);

        void onCopyProgress(long currentSize, long totalSize);

        void onCopyEnd(String infoApk);

        void onCopyFail();
    }

    /**
     * Returns this for chaining. Because the handler reads the field when each message runs,
     * swapping listeners mid-copy redirects later callbacks.
     */
    public CopyObbHelper setOnCopyProgressListener(onCopyProgressListener onCopyProgressListener) {
        mOnCopyProgressListener = onCopyProgressListener;
        return this;
    }

    /**
     * Only clears the flag, so the worker stops at its next check. It still posts the end message,
     * with an empty path, unless an exception is thrown first.
     */
    public void stopCopy() {
        mIsRunning = false;
    }

    /**
     * Returns {hitObb, hitData}. Index 0 is true if any APK entry path starts with
     * assets/sdcard/Android/obb, and index 1 is true if any starts with
     * assets/sdcard/Android/data. Any error while reading headers is swallowed and the flags found
     * so far are returned.
     */
    public static boolean[] checkAndroid11File(final Context context) {
        boolean hitData = false;
        boolean hitObb = false;
        ZipFile file = new ZipFile(context.getApplicationInfo().sourceDir);
        try {
            for (FileHeader fileHeader : file.getFileHeaders()) {
                String fileName = fileHeader.getFileName();
                if (fileName.startsWith("assets/sdcard/Android/obb")) {
                    hitObb = true;
                } else if (fileName.startsWith("assets/sdcard/Android/data")) {
                    hitData = true;
                }
            }
        } catch (Exception e) {
            //出错时保留已得到的结果
        }
        return new boolean[]{hitObb, hitData};
    }

    /**
     * Keys are bare file names, so two entries with the same name in different folders collide and
     * the later one in header order wins. Throws ZipException if the APK headers cannot be read.
     */
    public static Map<String, FileHeader> getOBBFiles(final Context context) throws ZipException {
        Map<String, FileHeader> obbFiles = new HashMap<>();
        ZipFile file = new ZipFile(context.getApplicationInfo().sourceDir);
        List<FileHeader> headers = file.getFileHeaders();

        for (FileHeader header : headers) {
            String fileName = header.getFileName();
            if (fileName.startsWith("assets/sdcard/")) {
                obbFiles.put(new File(fileName).getName(), header);
            }
        }

        return obbFiles;
    }

    /**
     * Ignores the call while a copy is running. isOrgGameInstaller chooses between mirroring entry
     * paths under external storage and redirecting obb and data entries into this app's own obb
     * and external data directories.
     */
    public void startCopy(final Context context, final boolean isOrgGameInstaller) {
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        mCurrentSize = 0;
        mTotalSize = InstallerHelper.getTotalSize(context);
        if (mOnCopyProgressListener != null) {
            mOnCopyProgressListener.onCopyStart(mTotalSize);
        }
        new Thread() {
            @Override
            public void run() {
                // Lowers the worker's priority so the long copy competes less with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // One 16 KiB buffer is reused for every entry, including inside the Android 11
                    // helpers that receive it.
                    byte[] buffer = new byte[1024 * 16];
                    List<FileHeader> obbFileHeaders = new ArrayList<>();
                    FileHeader infoplayHeader = null;
                    ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
                    // Header scan errors are only printed, and whatever was collected before the
                    // error is still copied. If several infoplay entries exist, the last in header
                    // order wins, and names ending in idsig are skipped.
                    try {
                        for (FileHeader zipEntry : zipFile.getFileHeaders()) {
                            String filePath = zipEntry.getFileName();
                            Logger.i("ZipFile", "fileName:", filePath);
                            if (filePath.startsWith("assets/infoplay") && !filePath.endsWith("idsig")) {
                                infoplayHeader = zipEntry;
                            } else if (filePath.startsWith("assets/sdcard/")) {
                                obbFileHeaders.add(zipEntry);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.d("CopyObbHelper", "copy infoplay " + infoplayHeader);
                    String infoApk = "";
                    if (infoplayHeader != null) {
                        SdLogHelper.getInstance().writeLog("CopyObbHelper", "copy infoplay");
                        String saveDir = getDiskCacheDir(context);
                        File apkfile = new File(saveDir + "/APK", "infoplay.apk");
                        // RandomAccessFile in rw mode does not truncate, so without this delete a
                        // longer old file would keep its trailing bytes.
                        if (apkfile.exists()) {
                            apkfile.delete();
                        }
                        apkfile.getParentFile().mkdirs();
                        // The path is recorded before copying but cleared again if the run is
                        // stopped.
                        infoApk = apkfile.getAbsolutePath();
                        try (InputStream is = zipFile.getInputStream(infoplayHeader);
                             RandomAccessFile fos = new RandomAccessFile(apkfile, "rw")) {
                            int i;
                            // The flag is tested before each read and again after it, so a stop
                            // between read and write discards that chunk. Each written chunk posts
                            // one progress message.
                            while (mIsRunning && (i = is.read(buffer)) > -1) {
                                if (!mIsRunning) {
                                    break;
                                }
                                fos.write(buffer, 0, i);
                                mCurrentSize += i;
                                SdLogHelper.getInstance().writeLog("CopyObbHelper", "infoplay read size:" + i);
                                mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                            }
                        }
                    }
                    Logger.d("CopyObbHelper", "copy obb data");
                    SdLogHelper.getInstance().writeLog("CopyObbHelper", "copy obb data");

                    // Skipped entirely when stopped during the infoplay copy or when no
                    // assets/sdcard/ entries were found.
                    if (mIsRunning && !obbFileHeaders.isEmpty()) {
                        String packageName = context.getPackageName();
                        // Marks entries that belong to this app's own external data folder.
                        String hitKey = "Android/data/" + packageName;

                        Map<String, FileHeader> obbFileHeadersMap = new HashMap<>();
                        for (FileHeader obbFileHeader : obbFileHeaders) {
                            if (!mIsRunning) {
                                break;
                            }
                            Logger.d("CopyObbHelper", "open filePath:" + obbFileHeader.getFileName());
                            SdLogHelper.getInstance().writeLog("CopyObbHelper", "open filePath:" + obbFileHeader.getFileName());
                            // Opened before the target is known; closed below when the entry turns
                            // out to have no target.
                            InputStream obbInputStream = zipFile.getInputStream(obbFileHeader);
                            File targetFile = null;
                            File dataFile = null;
                            int index = -1;
                            // For example, assets/sdcard/Android/obb/foo/main.obb becomes
                            // Android/obb/foo/main.obb.
                            String tempPath = obbFileHeader.getFileName().substring("assets/sdcard/".length());
                            if (isOrgGameInstaller) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    //判断数据包是obb包还是data包
                                    boolean isObb = false;
                                    // This branch leaves targetFile null, so the general copy
                                    // below skips the entry. The helper is handed the full header
                                    // list, not just this entry.
                                    if (tempPath.contains("Android/obb/") || tempPath.contains("Android/data/")) {
                                        //调用SAF进行数据包、obb包数据写入到指定位置
                                        isObb = (tempPath.contains("Android/obb/"));
                                        // Uses the package name held in I.APK_PACKAGE_NAME, not
                                        // this app's package.
                                        copyObbOrDataByAndroidR(context, zipFile, I.APK_PACKAGE_NAME, isObb, obbFileHeaders, buffer);
                                    } else {
                                        targetFile = new File(Environment.getExternalStorageDirectory(), tempPath);
                                    }
                                } else {
                                    targetFile = new File(Environment.getExternalStorageDirectory(), tempPath);
                                }
                            } else {
                                targetFile = new File(Environment.getExternalStorageDirectory(), tempPath);
                                // Example: main.1.com.example.game.obb with package
                                // com.example.app. The first dot is at 4 and the second at 6, so
                                // the key runs from 7 to the start of .obb and is
                                // com.example.game. The result is main.1.com.example.app.obb, and
                                // replace swaps every occurrence of the key.
                                if (tempPath.contains("Android/obb/")) {
                                    String fileName = targetFile.getName();
                                    if (!fileName.contains(packageName)) {
                                        //将obb文件名中第二个"."之后、".obb"之前的包名替换为当前包名
                                        index = fileName.indexOf(".");
                                        if (index > -1) {
                                            index = fileName.indexOf(".", ++index);
                                            if (index > -1) {
                                                int end = fileName.lastIndexOf(".obb");
                                                if (end > -1) {
                                                    int begin = index + 1;
                                                    String packageKey = fileName.substring(begin, end);
                                                    if (!TextUtils.isEmpty(packageKey)) {
                                                        fileName = fileName.replace(packageKey, packageName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Any obb entry lands directly in this app's obb directory,
                                    // whatever subfolder it came from.
                                    targetFile = new File(context.getObbDir(), fileName);
                                } else if (tempPath.contains(hitKey)) {
                                    // Example: Android/data/<pkg>/files/a.dat keeps /files/a.dat.
                                    // That remainder is then joined to the directory two levels
                                    // above getExternalFilesDir("files"), which is the package's
                                    // Android/data folder.
                                    index = tempPath.indexOf(hitKey);
                                    if (index > -1) {
                                        tempPath = tempPath.substring(index + hitKey.length());
                                        // An empty remainder, meaning the entry is the package
                                        // folder itself, leaves targetFile null, so the entry is
                                        // skipped.
                                        if (!TextUtils.isEmpty(tempPath)) {
                                            dataFile = context.getExternalFilesDir("files").getParentFile().getParentFile();
                                            Logger.d("CopyObbHelper", "dataFile: " + dataFile.getAbsolutePath());
                                            Logger.d("CopyObbHelper", "tempPath: " + tempPath);
                                            targetFile = new File(dataFile, tempPath);
                                        }
                                    }
                                }
                            }
                            // Entries with no target still have their stream closed before moving
                            // on.
                            if (targetFile == null) {
                                obbInputStream.close();
                                continue;
                            }
                            // Deleted first for the same reason as the APK file, because rw mode
                            // would otherwise leave stale trailing bytes.
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            //确保父目录存在
                            File file = targetFile.getParentFile();
                            // A regular file sitting where the parent directory should be is
                            // replaced by a directory, so opening the target does not fail.
                            if (file.exists()) {
                                if (file.isFile()) {
                                    file.delete();
                                    file.mkdirs();
                                }
                            } else {
                                file.mkdirs();
                            }
                            // The try-with-resources closes the stream opened earlier along with
                            // the new output file.
                            try (obbInputStream;
                                 RandomAccessFile fos = new RandomAccessFile(targetFile, "rw")) {
                                int i = -1;
                                while (mIsRunning && (i = obbInputStream.read(buffer)) > -1) {
                                    if (!mIsRunning) {
                                        break;
                                    }
                                    fos.write(buffer, 0, i);
                                    mCurrentSize += i;
                                    Logger.d("CopyObbHelper", "read size:" + i);
                                    Logger.d("CopyObbHelper", "mCurrentSize:" + mCurrentSize);
                                    Logger.d("CopyObbHelper", "copy obb:" + targetFile.getAbsolutePath());
                                    mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                                }
                            }
                        }
                    }
                    // A stopped run reports an empty path, so the listener never gets a partly
                    // written APK.
                    if (!mIsRunning) {
                        infoApk = "";
                    }
                    mMainHandler.obtainMessage(WHAT_ID_COPY_END, infoApk).sendToTarget();
                    // Cleared after the end message is posted, which lets a later startCopy run
                    // again.
                    mIsRunning = false;
                } catch (Exception e) {
                    Log.i("CopyObbHelper", "startCopy", e);
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(e.toString())) {
                        Logger.d("CopyObbHelper", "startCopy Exception:" + e.toString());
                        SdLogHelper.getInstance().writeLog("CopyObbHelper", "startCopy Exception:" + e.toString());
                    }
                    mMainHandler.obtainMessage(WHAT_ID_COPY_FAIL).sendToTarget();
                    mIsRunning = false;
                }
            }
        }.start();
    }

    /**
     * Prefers the external cache when external storage is mounted or not removable, and otherwise
     * uses internal cache. Returns an empty string when the external cache directory is null or
     * does not exist.
     */
    private static String getDiskCacheDir(Context context) {
        String path = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File tmpFile = context.getExternalCacheDir();
            if (tmpFile != null && tmpFile.exists()) {
                path = tmpFile.getPath();
            }
        } else {
            path = context.getCacheDir().getPath();
        }
        return path;
    }

    /**
     * Copies every entry in obbFileHeaders to the same relative path under external storage. It
     * writes through a stream that DocumentFileUtils.getFos returns using fileCache, which is
     * first passed to checkAndCollectAndroidRF for the obb or data tree of apkPkg. It does not
     * advance mCurrentSize.
     */
    public void copyObbOrDataByAndroidR(final Context context, final ZipFile zipFile, final String apkPkg, final boolean isObb, final List<FileHeader> obbFileHeaders, byte[] buffer) throws Exception {
        InputStream obbInputStream = null;
        // Wraps the shared read buffer, so bytes read into buffer are written without copying.
        // Position and limit are reset per chunk to cover exactly i bytes.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        boolean writeFailed = false;
        try {
            HashMap<String, DocumentFileBean> fileCache = new HashMap<>();
            DocumentFileUtils.checkAndCollectAndroidRF(context, fileCache, isObb, apkPkg);
            // The stop and empty checks run only after the collection call.
            if (!mIsRunning || obbFileHeaders.isEmpty()) {
                return;
            }
            Iterator<FileHeader> it = obbFileHeaders.iterator();
            copyLoop:
            while (it.hasNext()) {
                FileHeader obbFileHeader = it.next();
                if (!mIsRunning) {
                    break;
                }
                obbInputStream = zipFile.getInputStream(obbFileHeader);
                int copyLast = 0;
                // Handles both prefixes; for example, assets/Android/obb/x.obb and
                // assets/sdcard/Android/obb/x.obb both map to Android/obb/x.obb.
                String tempPath = obbFileHeader.getFileName().startsWith("assets/Android/") ? obbFileHeader.getFileName().substring("assets/".length()) : obbFileHeader.getFileName().substring("assets/sdcard/".length());
                final File targetFile = new File(Environment.getExternalStorageDirectory(), "/" + tempPath);
                if (!targetFile.getParentFile().exists())
                    targetFile.getParentFile().mkdirs();
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                FileOutputStream fos = null;
                FileChannel outChannel = null;
                int i = -1;
                // The read happens before the flag test, so after a stop one chunk is read but not
                // written.
                while ((i = obbInputStream.read(buffer)) != -1 && mIsRunning) {
                    int cnt = 0;
                    //进行三次捕获
                    do {
                        // The retry count restarts for each chunk. Each failure closes the stream
                        // and channel and clears fos, so the next attempt reopens through getFos.
                        // A third failure on the same chunk abandons the whole copy and sets
                        // writeFailed.
                        try {
                            if (fos == null) {
                                fos = DocumentFileUtils.getFos(context, fileCache, targetFile.getAbsolutePath(), true, false, true);
                                outChannel = fos.getChannel();
                            }
                            byteBuffer.position(0);
                            byteBuffer.limit(i);
                            // Writing at the explicit offset copyLast lets a reopened stream
                            // resume where the last good chunk ended instead of at zero.
                            outChannel.position(copyLast);
                            outChannel.write(byteBuffer);
                            copyLast += i;
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileUtils.close(fos);
                            FileUtils.close(outChannel);
                            cnt++;
                            if (cnt == 3) {
                                writeFailed = true;
                                break copyLoop;
                            }
                            fos = null;
                        }
                    } while (true);
                }
                // Closed per entry; the finally block covers the stream of an entry left by a
                // break or an exception.
                obbInputStream.close();
                FileUtils.close(fos);
                FileUtils.close(outChannel);
            }
        } finally {
            FileUtils.close(obbInputStream);
        }
        //SAF连续三次写入失败时改用普通文件方式复制
        if (writeFailed) {
            // The fallback restarts from the first entry of the list, rewriting any files this
            // path already completed. It runs after the finally block has closed the current input
            // stream.
            copyObbOrDataByAndroidN(zipFile, obbFileHeaders, buffer);
        }
    }

    /**
     * Writes the same target paths as copyObbOrDataByAndroidR, but with plain files. It advances
     * mCurrentSize and throttles progress messages.
     */
    public void copyObbOrDataByAndroidN(final ZipFile zipFile, final List<FileHeader> obbFileHeaders, byte[] buffer) throws Exception {
        InputStream obbInputStream = null;
        RandomAccessFile fos = null;
        try {
            if (!mIsRunning || obbFileHeaders.isEmpty()) {
                return;
            }
            Iterator<FileHeader> it = obbFileHeaders.iterator();
            while (true) {
                if (it.hasNext()) {
                    FileHeader obbFileHeader = it.next();
                    if (!mIsRunning) {
                        break;
                    }
                    Logger.i("open filePath:" + obbFileHeader.getFileName());
                    obbInputStream = zipFile.getInputStream(obbFileHeader);
                    final String tempPath = obbFileHeader.getFileName().startsWith("assets/Android/") ? obbFileHeader.getFileName().substring("assets/".length()) : obbFileHeader.getFileName().substring("assets/sdcard/".length());
                    final File targetFile = new File(Environment.getExternalStorageDirectory(), "/" + tempPath);
                    if (!targetFile.getParentFile().exists())
                        targetFile.getParentFile().mkdirs();
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                    fos = new RandomAccessFile(targetFile, "rw");
                    int i = -1;
                    long lastTimestamp = System.currentTimeMillis();
                    while (mIsRunning && (i = obbInputStream.read(buffer)) > -1) {
                        if (!mIsRunning) {
                            break;
                        }
                        fos.write(buffer, 0, i);
                        mCurrentSize += i;
                        long now = System.currentTimeMillis();
                        // Posts at most one message per 750 ms. For example, with a chunk every
                        // 100 ms, a message goes out on roughly every eighth chunk.
                        if (now - lastTimestamp >= 750) {
                            mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                            lastTimestamp = now;
                        } else if (mCurrentSize >= mTotalSize) {
                            mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget();
                            lastTimestamp = now;
                        }
                    }
                    Logger.i("check obb exits =" + targetFile.exists() + ",size = " + targetFile.length());
                    // Closed per entry; the finally block releases the ones still open after an
                    // exception.
                    obbInputStream.close();
                    fos.close();
                } else {
                    break;
                }
            }
        } finally {
            FileUtils.close(obbInputStream);
            FileUtils.close(fos);
        }
    }

}
