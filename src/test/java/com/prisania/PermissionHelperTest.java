/*
 * Tests PermissionHelper's request flow against the platform permission dialog as Robolectric
 * models it: the request shows up as an ACTION_REQUEST_PERMISSIONS activity started for result,
 * and the answer comes back through receiveResult. Each answer yields one result string to the
 * callback. A denial while no rationale is shown marks the permission as no longer requestable. No
 * helper fragment is left once every request is answered.
 */
package com.prisania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.prisania.permissionhelper.PermissionHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Activity activity;
    /**
     * Collects the callback strings in order across every answer in a test.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /** The system's permission dialog answers the fragment's request. */
    private void answer(int grant, boolean showRationale) {
        // Each call starts a new request, so every answer runs the whole flow from request to
        // callback.
        PermissionHelper.requestPermission(CAMERA, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        // The rationale flag is set before the result is delivered, because whether the permission
        // stays requestable depends on what it reports when the answer arrives.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, showRationale);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        // Delivering the result on the captured request intent answers it; idling the looper then
        // runs the callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsAPermissionAndRemembersNeverAskAgain() {
        assertFalse(PermissionHelper.hasPermission(CAMERA));
        assertTrue(PermissionHelper.canRequestPermission(CAMERA));
        answer(PackageManager.PERMISSION_DENIED, true);
        // A denial while the rationale would be shown keeps the permission requestable.
        assertTrue(PermissionHelper.canRequestPermission(CAMERA));
        answer(PackageManager.PERMISSION_DENIED, false);
        // A denial with no rationale counts as never ask again, so requesting is no longer
        // possible.
        assertFalse(PermissionHelper.canRequestPermission(CAMERA));
        // The grant is set on the application first, because hasPermission reads the real grant
        // state, not the dialog's answer.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        answer(PackageManager.PERMISSION_GRANTED, false);
        assertTrue(PermissionHelper.hasPermission(CAMERA));
        assertEquals(List.of("Denied", "Denied", "Authorized"), results);
        // Zero fragments shows each request's fragment was removed after its answer.
        assertEquals(0, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void opensTheAppsSettings() {
        PermissionHelper.showAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens for this test app's package, com.unity3d.player.
        assertEquals("package:com.unity3d.player", settings.getDataString());
    }
}
