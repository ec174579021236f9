/*
 * Covers two sharing paths. For text, static globals set the content and callback, the share
 * activity opens a chooser for result with a broadcast IntentSender, the broadcast names the
 * picked app, and the activity result then reports it to Unity, clears the content and finishes.
 * For content, a requester activity asks for a document tree, files are found by tree Uri or
 * external path and copied into the cache, and files, requests and text go to another app through
 * a link whose scheme is that app's package name.
 */
package com.prisania;

import static com.unity3d.player.Device.sentToUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.prisania.base.nativesharing.DPBaseNativeSharingBroadcastReceiver;
import com.prisania.base.nativesharing.DPBaseNativeSharingGlobalVariables;
import com.prisania.base.nativesharing.DPBaseNativeSharingShareActivity;
import com.prisania.dpappcontentsharing.DPAndroidExternalDirReadAccessRequesterActivity;
import com.prisania.dpappcontentsharing.DPAppContentSharing;
import com.prisania.dpappcontentsharing.DPAppContentSharingUtils;
import com.unity3d.player.Device;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/** Text sharing through the chooser, and content sharing with other apps. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Storage is mounted before the activity is built, so the external-directory paths below
        // are usable.
        Device.mountStorage(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static String base64(String text) {
        // Encodes as the links encode names: URL-safe, no padding, no line breaks, so "save" and
        // "note" can be compared through it.
        return Base64.encodeToString(text.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    @Test
    public void sharesTextAndReportsTheChosenApp() throws Exception {
        // The share activity reads these globals as it starts, so they must be set before it is
        // built.
        DPBaseNativeSharingGlobalVariables.CallbackGameObjectName = "Share";
        DPBaseNativeSharingGlobalVariables.ShareSuccessCallbackMethodName = "OnShared";
        DPBaseNativeSharingGlobalVariables.ShareContentString = "Play with me";
        Activity share = Robolectric.buildActivity(DPBaseNativeSharingShareActivity.class).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A new task would answer the result at once, before the pick.
        assertEquals(0, (chooser.getFlags() | send.getFlags()) & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));

        // The chooser's part: it tells the sender which app was picked, then returns. Since API 35
        // createChooser keeps the sender under this key.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // The system writes the chosen app into the broadcast, so it must be mutable.
        PendingIntent sender = PendingIntent.getBroadcast(share, 0,
                new Intent(share, DPBaseNativeSharingBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE only looks up the existing broadcast PendingIntent to the receiver, and
        // its sender must be the one the chooser carries.
        assertEquals(chosen, sender.getIntentSender());
        assertTrue((shadowOf(sender).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        // Plays the chooser: sends the pick, naming a component in package com.chat.app, through
        // the IntentSender to the receiver.
        chosen.sendIntent(share, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.chat.app", "com.chat.app.Share")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the activity result does the pick reach Unity, as the package name alone, and
        // the content global returns to null.
        shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(List.of("Share.OnShared(com.chat.app)"), sentToUnity());
        assertNull(DPBaseNativeSharingGlobalVariables.ShareContentString);
        assertTrue(share.isFinishing());
    }

    @Test
    public void asksForATreeAndFindsCopiesAndSendsItsFiles() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        // Creates Download/save.dat on external storage as the file to find, copy and send.
        download.mkdirs();
        Files.write(new File(download, "save.dat").toPath(), "saved game".getBytes());

        DPAppContentSharing.getReadAccessToExternalDir("Sharing", "OnDirAccess");
        Intent start = shadowOf(activity).getNextStartedActivity();
        // The requester is built from the intent the helper started, so it carries the callback
        // object and method names.
        Activity requester = Robolectric.buildActivity(DPAndroidExternalDirReadAccessRequesterActivity.class, start).setup().get();
        Intent pick = shadowOf(requester).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/primary%3ADownload";
        shadowOf(requester).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        // A granted tree finishes the requester and sends the tree Uri to Unity; a cancel sends an
        // empty argument instead.
        assertTrue(requester.isFinishing());
        requester = Robolectric.buildActivity(DPAndroidExternalDirReadAccessRequesterActivity.class, start).setup().get();
        shadowOf(requester).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Sharing.OnDirAccess(" + tree + ")", "Sharing.OnDirAccess()"), sentToUnity());

        String found = DPAppContentSharing.findFileFromTreeUri(tree, "save.dat");
        // The document Uri appends /document/ and the encoded path of the file inside the tree to
        // the tree Uri; a missing name gives an empty string.
        assertEquals(tree + "/document/primary%3ADownload%2Fsave.dat", found);
        assertEquals("", DPAppContentSharing.findFileFromTreeUri(tree, "absent.dat"));
        // Lookup by external directory name returns a file Uri, or an empty string when the file
        // is absent.
        assertEquals(Uri.fromFile(new File(download, "save.dat")).toString(), DPAppContentSharing.findFileFromExternalDir("Download", "save.dat"));
        assertEquals("", DPAppContentSharing.findFileFromExternalDir("Download", "absent.dat"));
        assertEquals(Uri.fromFile(download), DPAppContentSharingUtils.getUriOfExternalDir("Download"));
        assertTrue(DPAppContentSharingUtils.hasReadAccessToExternalDir("Download"));
        assertTrue(!DPAppContentSharingUtils.hasReadAccessToExternalDir("Absent"));

        // dupContent copies the document into the activity's cache directory and returns the
        // copy's path; a missing document gives an empty string.
        String copy = DPAppContentSharing.dupContent(found);
        assertEquals("saved game", new String(Files.readAllBytes(new File(copy).toPath())));
        assertEquals(activity.getCacheDir().getPath(), new File(copy).getParent());
        assertEquals("", DPAppContentSharing.dupContent(tree + "/document/primary%3ADownload%2Fabsent.dat"));

        // sendCachedFile takes a name relative to DPAppContentSharing.getCacheDir, so the copy is
        // placed there first.
        File cached = new File(DPAppContentSharing.getCacheDir(), "save.dat");
        Files.copy(new File(copy).toPath(), cached.toPath());
        DPAppContentSharing.sendCachedFile("com.other.game", "save", "save.dat");
        Uri link = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("com.other.game", link.getScheme());
        // substring(2) skips the "//" after the scheme; the query names the sending package and
        // the action, and the content value is read back from the link rather than fixed.
        assertEquals("?accesspoint=DPAppContentSharing&packageName=com.unity3d.player&action=SendFile&contentName="
                + base64("save") + "&content=" + link.getQueryParameter("content"), link.getSchemeSpecificPart().substring(2));
        // The content parameter decodes as URL-safe base64 into a content Uri under this app's
        // file-provider authority, through which the bytes of the copy can be read.
        Uri content = Uri.parse(new String(Base64.decode(link.getQueryParameter("content"), Base64.URL_SAFE)));
        assertEquals("com.unity3d.player.fileprovider", content.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(content)) {
            assertEquals("saved game", new String(in.readAllBytes()));
        }
    }

    @Test
    public void requestsAndSendsTextThroughTheOtherAppsLink() {
        // A request link carries only the encoded name, no content, and is sent as ACTION_VIEW
        // with CATEGORY_BROWSABLE.
        DPAppContentSharing.request("com.other.game", "save");
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, request.getAction());
        assertTrue(request.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("com.other.game://?accesspoint=DPAppContentSharing&packageName=com.unity3d.player&action=Request&contentName="
                + base64("save"), request.getDataString());
        // For SendText the text itself goes into the content parameter, compared here as its
        // encoded literal.
        DPAppContentSharing.sendText("com.other.game", "note", "hi?");
        assertEquals("com.other.game://?accesspoint=DPAppContentSharing&packageName=com.unity3d.player&action=SendText&contentName="
                + base64("note") + "&content=aGk_", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
