/*
 * Test helpers shared across the suite: messages are recovered from Robolectric's log under the
 * tag the UnityPlayer class writes to, mountStorage resets every static storage cache before a
 * test, and zip builds archive fixtures from name and content pairs.
 */
package com.unity3d.player;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalmeria.i.p.DocumentFileUtils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device's and Unity's part in the tests: mounted storage, the documents provider, zips, and
 * the messages that reached the Unity stand-in.
 */
public class Device {
    /**
     * Robolectric clears ShadowLog between tests, so the list holds only this test's messages, in
     * the order they were logged.
     */
    public static List<String> sentToUnity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static void mountStorage(boolean withDocumentsProvider) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // One process per device: statics that keep storage paths are read once per process, so
        // each test gives them this test's storage.
        DocumentFileUtils.root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        DocumentFileUtils.getIns().mDocumentFileMap.clear();
        try {
            // FileProvider caches its path configuration per authority in this static map;
            // clearing it makes it read the current test's files folder instead of a path from an
            // earlier test.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once, since stale paths would otherwise
            // give confusing URIs.
            throw new AssertionError(e);
        }
        // The documents provider is registered only on request, so tests without it see no
        // provider for that authority.
        if (withDocumentsProvider) {
            ProviderInfo info = new ProviderInfo();
            info.authority = DocumentFileUtils.AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        }
    }

    /** A zip whose entries are name, content, name, content... */
    public static File zip(File file, ZipParameters parameters, String... entries) throws Exception {
        // Entries come in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the last
        // name; parameters is reused and left holding the last entry's name.
        ZipFile zip = new ZipFile(file);
        for (int i = 0; i < entries.length; i += 2) {
            parameters.setFileNameInZip(entries[i]);
            // getBytes uses the platform's default charset for the content.
            zip.addStream(new ByteArrayInputStream(entries[i + 1].getBytes()), parameters);
        }
        return file;
    }
}
