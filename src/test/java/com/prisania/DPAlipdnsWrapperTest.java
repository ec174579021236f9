package com.prisania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisania.pdns.DPAlipdnsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DPAlipdnsWrapperTest {
    @Test
    public void resolvesThroughTheResolverWithItsSettings() {
        DPAlipdnsWrapper.init(RuntimeEnvironment.getApplication(), "account-7", "secret", "aes");
        DPAlipdnsWrapper.setEnableCache(true);
        DPAlipdnsWrapper.setMaxTtlCache(60);
        DPAlipdnsWrapper.setMaxCacheSize(10);
        DPAlipdnsWrapper.setEnableIPv6(false);
        DPAlipdnsWrapper.setEnableSpeedTest(false);

        assertEquals("127.0.0.1", DPAlipdnsWrapper.getIpsByHost("localhost"));
        assertEquals("127.0.0.1", DPAlipdnsWrapper.getIPsV4ByHost("localhost"));
        assertEquals("127.0.0.1", DPAlipdnsWrapper.getIPV4ByHost("localhost"));
        // Answered from the cache, which the speed-test setting leaves on.
        assertEquals("127.0.0.1", DPAlipdnsWrapper.getIpv4ByCacheWithDomain("localhost", false));
        assertEquals("127.0.0.1", DPAlipdnsWrapper.getIpsByCacheWithDomain("localhost", false));
        // A name never resolved gives an empty string from the cache lookup, just as a failed live
        // lookup does below.
        assertEquals("", DPAlipdnsWrapper.getIpsByCacheWithDomain("not-cached.invalid", false));
        assertEquals("", DPAlipdnsWrapper.getIpsByHost("no-such-host.invalid"));
        assertEquals("", DPAlipdnsWrapper.getIPsV4ByHost("no-such-host.invalid"));
        assertTrue(DPAlipdnsWrapper.getRequestReportInfo(), DPAlipdnsWrapper.getRequestReportInfo().contains("\"accountId\":\"account-7\""));

        DPAlipdnsWrapper.setEnableCache(false);
        // With caching off the cache lookup gives an empty string, while passing true as the
        // second argument still yields the address.
        assertEquals("", DPAlipdnsWrapper.getIpsByCacheWithDomain("localhost", false));
        assertEquals("127.0.0.1", DPAlipdnsWrapper.getIpsByCacheWithDomain("localhost", true));
        // The wrapper's settings are static, so caching is switched back on to keep later tests
        // from inheriting the off state.
        DPAlipdnsWrapper.setEnableCache(true);
    }
}
