/*
 * Drives CopyObbHelper's copy of entries out of the app's own APK. apk writes a zip with the given
 * name/content pairs and points the application's sourceDir at it. copy starts the helper and
 * polls until an end or fail has been recorded. The listener turns callbacks into one compact
 * string such as "start N,progress,end path", folding runs of progress into a single entry, so
 * each test compares one string. Each test calls Device.mountStorage with false or true to set up
 * the storage it needs; the tree-based test uses true.
 */
package com.dalmeria.i;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.dalmeria.i.a.CopyObbHelper;
import com.dalmeria.i.a.I;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import com.unity3d.player.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CopyObbHelperTest {
    /**
     * The entry names another package. With isOrgGameInstaller false the tests expect it in this
     * app's obb folder, renamed to main.3.com.unity3d.player.obb.
     */
    static final String OBB = "assets/sdcard/Android/obb/com.other.game/main.3.com.other.game.obb";
    /**
     * A data entry. It is expected under the app's external data folder, with the
     * assets/sdcard/Android/data/<package>/ prefix removed.
     */
    static final String DATA = "assets/sdcard/Android/data/com.unity3d.player/files/save.dat";
    private Application app;
    private final List<String> calls = new ArrayList<>();
    /**
     * When set, onCopyStart stops the copy straight away.
     */
    private boolean stopAtStart;

    private final CopyObbHelper.onCopyProgressListener listener = new CopyObbHelper.onCopyProgressListener() {
        public void onCopyStart(long totalSize) {
            calls.add("start " + totalSize);
            if (stopAtStart) {
                CopyObbHelper.getInstance().stopCopy();
            }
        }

        public void onCopyProgress(long currentSize, long totalSize) {
            // Adds "progress" only if the last recorded call is not already one. This relies on
            // onCopyStart having recorded an entry first, since an empty list would make get fail.
            if (!calls.get(calls.size() - 1).equals("progress")) {
                calls.add("progress");
            }
        }

        public void onCopyEnd(String infoApk) {
            calls.add("end " + infoApk);
        }

        public void onCopyFail() {
            calls.add("fail");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void apk(ZipParameters parameters, String... entries) throws Exception {
        File apk = new File(app.getCacheDir(), "base.apk");
        // Each call starts from a fresh base.apk. Changing sourceDir is what makes the helper find
        // this zip as the app's APK.
        apk.delete();
        app.getApplicationInfo().sourceDir = Device.zip(apk, parameters, entries).getPath();
    }

    private String copy(boolean isOrgGameInstaller) throws Exception {
        CopyObbHelper.getInstance().setOnCopyProgressListener(listener).startCopy(app, isOrgGameInstaller);
        // Gives the copy up to 500 rounds of 10 ms, about 5 s in all. Each round idles the main
        // looper so callbacks posted there are delivered, and the loop stops at the first end or
        // fail.
        for (int i = 0; i < 500 && !String.join(",", calls).matches(".*(end|fail).*"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return String.join(",", calls);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void copiesInfoplayObbAndDataFromTheApk() throws Exception {
        Device.mountStorage(false);
        apk(new ZipParameters(), "assets/infoplay.apk", "info apk", OBB, "obb bytes", DATA, "save bytes");
        File infoplay = new File(app.getExternalCacheDir(), "APK/infoplay.apk");

        // The start total is the same figure in every test whatever the entries hold. end carries
        // the absolute path of the extracted infoplay.apk.
        assertEquals("start 365928272,progress,end " + infoplay.getAbsolutePath(), copy(false));
        assertEquals("info apk", read(infoplay));
        assertEquals("obb bytes", read(new File(app.getObbDir(), "main.3.com.unity3d.player.obb")));
        // Two getParentFile steps climb from <data>/<package>/files/files to <data>/<package>,
        // where files/save.dat is expected.
        File dataDir = app.getExternalFilesDir("files").getParentFile().getParentFile();
        assertEquals("save bytes", read(new File(dataDir, "files/save.dat")));
    }

    @Test
    public void aStopEndsWithNoPathAndAnUnreadableApkFails() throws Exception {
        Device.mountStorage(false);
        apk(new ZipParameters(), "assets/infoplay.apk", "info apk", OBB, "obb bytes");
        File obb = new File(app.getObbDir(), "main.3.com.unity3d.player.obb");
        // Deleted first, so the assertion below shows the stop prevented the write rather than
        // finding a leftover file.
        obb.delete();
        stopAtStart = true;
        // A stop still reports end, with an empty path, and never fail.
        assertEquals("start 365928272,end ", copy(false));
        assertFalse(obb.exists());

        calls.clear();
        stopAtStart = false;
        ZipParameters encrypted = new ZipParameters();
        encrypted.setEncryptFiles(true);
        // An entry encrypted with a password the helper does not have cannot be read, so only fail
        // follows start.
        encrypted.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File apk = new File(app.getCacheDir(), "locked.apk");
        new net.lingala.zip4j.ZipFile(apk, "secret".toCharArray()).addStream(
                new java.io.ByteArrayInputStream("x".getBytes()), withName(encrypted, "assets/infoplay.apk"));
        app.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("start 365928272,fail", copy(false));
    }

    private static ZipParameters withName(ZipParameters parameters, String name) {
        parameters.setFileNameInZip(name);
        return parameters;
    }

    @Test
    public void writesThroughTheGrantedTreeOnAndroid11ThenFallsBackToPlainFiles() throws Exception {
        Device.mountStorage(true);
        // With I.APK_PACKAGE_NAME set, the obb goes to that package's folder under external
        // storage.
        I.APK_PACKAGE_NAME = "com.other.game";
        File storage = Environment.getExternalStorageDirectory();
        File obb = new File(storage, "Android/obb/com.other.game/main.3.com.other.game.obb");
        apk(new ZipParameters(), OBB, "obb bytes");
        assertEquals("start 365928272,end ", copy(true));
        assertEquals("obb bytes", read(obb));

        // The data entry lies outside the obb tree: three failed writes, then plain files.
        calls.clear();
        apk(new ZipParameters(), OBB, "new obb", DATA, "save bytes");
        // The data file still lands in place, and in this mode end is reported with an empty path.
        assertEquals("start 365928272,end ", copy(true));
        assertEquals("new obb", read(obb));
        assertEquals("save bytes", read(new File(storage, "Android/data/com.unity3d.player/files/save.dat")));

        // An obb entry after a plain one leaves the plain file as it was.
        calls.clear();
        apk(new ZipParameters(), "assets/sdcard/notes/a.txt", "notes", OBB, "obb bytes");
        // This copy records a progress entry, while the earlier copies in this mode recorded none.
        assertEquals("start 365928272,progress,end ", copy(true));
        assertEquals("notes", read(new File(storage, "notes/a.txt")));
    }

    @Test
    public void reportsTheApksObbAndDataEntries() throws Exception {
        apk(new ZipParameters(), "assets/infoplay.apk", "info apk", OBB, "obb bytes");
        // checkAndroid11File returns {has an obb entry, has a data entry}, as the two cases here
        // show.
        assertArrayEquals(new boolean[]{true, false}, CopyObbHelper.checkAndroid11File(app));
        apk(new ZipParameters(), DATA, "save bytes");
        assertArrayEquals(new boolean[]{false, true}, CopyObbHelper.checkAndroid11File(app));
        Map<String, ?> files = CopyObbHelper.getOBBFiles(app);
        // The map is keyed by file name; with only the data entry present, the only key is
        // save.dat.
        assertEquals("[save.dat]", files.keySet().toString());
    }
}
