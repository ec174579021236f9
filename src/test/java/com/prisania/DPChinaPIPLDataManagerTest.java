/*
 * Tests DPChinaPIPLDataManager's URL getters and its cached consent. Before any server data the
 * getters return built-in defaults, and the permission-description URL is null. updatePIPLData
 * replaces the data seen by every manager instance. Consent is cached per Context: acceptance is a
 * flag, and the accepted version is compared with the current data's version, so a newer version
 * makes the cached one stale until it is cached again.
 */
package com.prisania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prisania.dpchinapipl.data.DPChinaPIPLData;
import com.prisania.dpchinapipl.data.DPChinaPIPLDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DPChinaPIPLDataManagerTest {
    @Test
    public void urlsAndAgreementsBeforeAndAfterTheServersData() {
        Context context = RuntimeEnvironment.getApplication();
        DPChinaPIPLDataManager manager = new DPChinaPIPLDataManager();
        // The defaults keep their trailing "?&" and "&&&api-version=1" query pieces, and the test
        // pins them character for character.
        assertEquals("https://studio.example/privacy/v2?&", manager.GetPrivacyPolicyURL());
        assertEquals("https://studio.example/privacy/v2?&", manager.GetPrivacyPolicyURLGlobal());
        assertEquals("https://business.partner.example/privacy/summary?&&&api-version=1", manager.GetUrlPrivacyPolicySummary());
        assertEquals("https://business.partner.example/privacy/child-protection?&&&api-version=1", manager.GetUrlPrivacyChildProtection());
        assertEquals("https://www.partner.example/terms", DPChinaPIPLDataManager.GetUrlTermsOfService());
        // Unlike the other defaults this one is null, so callers must handle a null URL.
        assertNull(manager.GetUrlPermissionDescription());
        // The default data keeps no version.
        DPChinaPIPLDataManager.chinaPIPLData.setVersion(5);
        assertEquals(0, DPChinaPIPLDataManager.chinaPIPLData.getVersion());

        // Nothing is accepted in a fresh context; caching the agreement flips the check to true.
        assertFalse(manager.checkIfUserAcceptLegalAgreements(context));
        manager.cacheAgreedLegalAgreements(context);
        assertTrue(manager.checkIfUserAcceptLegalAgreements(context));
        // The current version is still 0 here, so once the data moves to version 2 this cached
        // value is stale.
        manager.cacheAgreedLegalAgreementsVersion(context);

        DPChinaPIPLData data = new DPChinaPIPLData();
        data.setVersion(2);
        data.setPrivacyPolicyUrl("https://cn.example/privacy");
        data.setUrlGlobal("https://global.example/privacy");
        data.setUrlPermissionDescription("https://cn.example/permissions");
        data.setUrlThirdPartySdkList("https://cn.example/sdks");
        data.setUrlUserProfileList("https://cn.example/profile");
        data.setUrlAutoRenewAgreement("https://cn.example/renew");
        manager.updatePIPLData(data);
        assertEquals("https://cn.example/privacy", manager.GetPrivacyPolicyURL());
        // A fresh manager already sees the new global URL, so the data lives in shared static
        // state rather than in the instance.
        assertEquals("https://global.example/privacy", new DPChinaPIPLDataManager().GetPrivacyPolicyURLGlobal());
        assertEquals("https://cn.example/permissions", manager.GetUrlPermissionDescription());
        assertEquals("https://cn.example/sdks", manager.GetUrlThirdPartySdkList());
        assertEquals("https://cn.example/profile", manager.GetUrlUserProfileList());
        assertEquals("https://cn.example/renew", manager.GetUrlAutoRenewAgreement());

        // Version 2 is newer than the cached 0, so the check is false until the version is cached
        // again.
        assertFalse(manager.checkIfAgreedLegalAgreementsIsLatestVersion(context));
        manager.cacheAgreedLegalAgreementsVersion(context);
        assertTrue(manager.checkIfAgreedLegalAgreementsIsLatestVersion(context));
    }
}
