/*
 * Checks DocumentFileUtils, the Storage Access Framework layer for the Android/obb and
 * Android/data trees. It covers the picker requests it starts, how a picker answer becomes a kept
 * grant, its path and URI conversions, and creating, finding and writing package folders and files
 * through a tree. Storage is mounted before each test, and a fresh activity receives the started
 * intents, which Robolectric records instead of showing them.
 */
package com.dalmeria.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.dalmeria.i.p.DocumentFileUtils;

import com.unity3d.player.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentFileUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        Device.mountStorage(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void asksForTheObbTreeThenKeepsTheGrant() {
        DocumentFileUtils.requestAndroidObbPermission(activity);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // The obb request uses code 3000; onActivityResult below acts only on that code.
        assertEquals(3000, request.requestCode);
        // The picker opens at the document primary:Android/obb inside the OBB_URI tree.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(DocumentFileUtils.OBB_URI, "primary:Android/obb"),
                request.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        DocumentFileUtils.requestAndroidDataPermission(activity);
        assertEquals("primary:Android/data", DocumentsContract.getDocumentId(shadowOf(activity)
                .getNextStartedActivityForResult().intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));

        // The picker's answer: the user granted the obb tree.
        Intent answer = new Intent().setData(DocumentFileUtils.OBB_URI)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A one-element array lets the lambda record that it ran.
        boolean[] ran = {false};
        assertFalse(DocumentFileUtils.isGrant(activity, DocumentFileUtils.OBB_URI_STR));
        // Code 1 is not the helper's request code, so the answer is ignored and the callback never
        // runs.
        DocumentFileUtils.onActivityResult(activity, 1, answer, () -> ran[0] = true);
        assertFalse(ran[0]);
        // With code 3000 the tree grant is kept and the callback runs.
        DocumentFileUtils.onActivityResult(activity, 3000, answer, () -> ran[0] = true);
        assertTrue(ran[0]);
        assertTrue(DocumentFileUtils.isGrant(activity, DocumentFileUtils.OBB_URI_STR));
        // Granting the obb tree gives no grant for the data tree.
        assertFalse(DocumentFileUtils.isGrant(activity, DocumentFileUtils.DATA_URI_STR));
    }

    @Test
    public void uriHelpersMapPathsAndTreeUris() {
        // root ends with a separator, since "Android/data" is appended to it directly.
        String root = DocumentFileUtils.root;
        assertEquals(DocumentFileUtils.DATA_URI, DocumentFileUtils.buildSDCardUri(root + "Android/data"));
        // The String and File forms map to the same tree URIs.
        assertEquals(DocumentFileUtils.OBB_URI, DocumentFileUtils.buildSDCardUri(new File(root, "Android/obb")));
        Uri picture = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures/document/primary%3APictures%2Fa.png");
        // Everything after tree/primary: is decoded and appended to root, the document segment
        // included.
        assertEquals(root + "Pictures/document/primary:Pictures/a.png", DocumentFileUtils.changeUriToPath(picture));
        // getName returns what follows the last '/', giving a.png.
        assertEquals("a.png", DocumentFileUtils.getName(picture));
    }

    @Test
    public void packageFoldersInTheTreesAreMadeFoundAndWritten() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The trees' roots must exist before a package folder can be found or created under them.
        new File(storage, "Android/data").mkdirs();
        new File(storage, "Android/obb").mkdirs();
        DocumentFile obb = DocumentFileUtils.getAndroidObb(activity, "com.other.game");
        // getAndroidObb creates the missing package folder on disk.
        assertTrue(new File(storage, "Android/obb/com.other.game").isDirectory());
        assertTrue(DocumentFileUtils.isExists(obb, true));
        // The absolute and relative forms of the same folder; the relative form has no leading
        // slash.
        assertEquals(new File(storage, "Android/obb/com.other.game").getAbsolutePath(), DocumentFileUtils.getAbsolutePath(obb, true));
        assertEquals("Android/obb/com.other.game", DocumentFileUtils.getRelativePath(obb, true));
        // A second call finds the existing folder and returns the same URI instead of creating
        // another.
        assertEquals(obb.getUri(), DocumentFileUtils.getAndroidObb(activity, "com.other.game").getUri());

        DocumentFile data = DocumentFileUtils.getAndroidData(activity, "com.other.game");
        DocumentFile save = data.createFile("*/*", "save.dat");
        try (FileOutputStream out = DocumentFileUtils.openOutputStream(activity, save)) {
            out.write("saved".getBytes());
        }
        // Without the flag the stream writes from the start; with true it appends, so the file
        // ends as "saved!".
        try (FileOutputStream out = DocumentFileUtils.openOutputStream(activity, save, true)) {
            out.write("!".getBytes());
        }
        File saved = new File(storage, "Android/data/com.other.game/save.dat");
        assertEquals("saved!", new String(java.nio.file.Files.readAllBytes(saved.toPath())));
        DocumentFileUtils.openFileDescriptor(activity, save).close();
        // Opening a file descriptor this way leaves the file truncated to 0 bytes.
        assertEquals(0, saved.length());
    }
}
