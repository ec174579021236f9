/*
 * Checks small helpers that read or store app-level data, each test acting on a fresh Robolectric
 * activity held in UnityPlayer.currentActivity: the analytics test-mode flag round-trips through
 * storage, two meta-data readers return strings, the target SDK is read, and a text-zoom action
 * applies to a wrapped WebView.
 */
package com.prisania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dralanix.uniwebview.SetTextZoomAction;
import com.dralanix.uniwebview.UniWebViewContainer;
import com.prisania.dpanalytics.DPAnalyticsTestModeHelper;
import com.prisania.dpanalytics.DPAnalyticsUtils;
import com.prisania.dpbase.DPBaseAndroidUtilities;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The small helpers over the app's own data: test mode, meta-data, target SDK, text zoom. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoHelpersTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helpers under test get their context from this static field, so it must point at
        // this activity before any of them is called.
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void keepsTheTestModeFlag() {
        // The flag reads false before anything is saved, then true after saving true, so the
        // stored value outlives the call within one test.
        assertFalse(DPAnalyticsTestModeHelper.RetrieveTestModeEnabledData());
        DPAnalyticsTestModeHelper.SaveTestModeEnabledData(true);
        assertTrue(DPAnalyticsTestModeHelper.RetrieveTestModeEnabledData());
    }

    @Test
    public void readsTheGamesMetaDataAndTargetSdk() {
        // A key absent from the meta-data gives an empty string, not null, and both readers keep
        // this rule; an int entry comes back as its decimal text, so 5 gives "5".
        assertEquals("", DPBaseAndroidUtilities.GetMetaData("game.channel"));
        Bundle metaData = new Bundle();
        metaData.putString("game.channel", "store");
        metaData.putInt("game.build", 5);
        // The bundle replaces the meta-data in the package record Robolectric keeps, so later
        // reads through the package manager see it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("store", DPAnalyticsUtils.GetMetaData("game.channel"));
        assertEquals("5", DPBaseAndroidUtilities.GetMetaData("game.build"));
        assertEquals("", DPAnalyticsUtils.GetMetaData("game.missing"));
        assertEquals("", DPBaseAndroidUtilities.GetMetaData("game.missing"));
        assertEquals(34, DPBaseAndroidUtilities.GetTargetSdkVersion());
    }

    @Test
    public void setsTheWebViewsTextZoom() {
        UniWebViewContainer container = new UniWebViewContainer(new WebView(activity));
        // The value is a percent, as WebSettings.setTextZoom uses, and 150 must reach the WebView
        // settings unchanged.
        new SetTextZoomAction(150).invoke(container);
        assertEquals(150, container.getWebView().getSettings().getTextZoom());
    }
}
