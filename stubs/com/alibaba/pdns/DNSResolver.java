/*
 * Unlike Alibaba's SDK, which asks Alibaba Cloud's DNS servers, this class answers from
 * InetAddress.getAllByName with its own cache and expiry.
 */
package com.alibaba.pdns;

import android.content.Context;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Alibaba Cloud's public DNS SDK (not served): the members that DPAlipdnsWrapper
 * calls. Names are resolved by this machine's resolver (java.net.InetAddress); answers are cached
 * for maxTtlCache seconds, failures for maxNegativeCache seconds, at most maxCacheSize names.
 * Keep-alive names are refreshed in the background when their entry expires. With the speed test
 * on, addresses are ordered by the time a TCP connect to speedPort takes.
 */
public class DNSResolver {
    private static final DNSResolver INSTANCE = new DNSResolver();
    private static final String TAG = "DNSResolver";

    static String accountId;
    static boolean enableShort, enableIPv6, ispEnable, enableLogger, enableSpeedTest;
    static boolean enableCache = true;
    static int maxTtlCache = 60, maxNegativeCache = 30, speedPort = 80;
    static String schemaType = "http";
    static Set<String> keepAliveDomains = new HashSet<>();

    private int maxCacheSize = 100;
    private int requests, cacheHits, failures;
    private final Map<String, Entry> cache = new LinkedHashMap<>();

    private static class Entry {
        final InetAddress[] addresses;
        final long expiresAt;

        Entry(InetAddress[] addresses, int ttlSeconds) {
            this.addresses = addresses;
            this.expiresAt = System.currentTimeMillis() + ttlSeconds * 1000L;
        }
    }

    /**
     * The context and both keys are ignored and nothing is contacted; the SDK uses the keys to
     * authenticate its queries.
     */
    public static void Init(Context context, String accountId, String secretKey, String aesSecretKey) {
        DNSResolver.accountId = accountId;
    }

    public static DNSResolver getInstance() {
        return INSTANCE;
    }

    /**
     * setEnableShort, setIspEnable and setSchemaType only store their value; nothing in this class
     * reads them, so they change no answer.
     */
    public static void setEnableShort(boolean enable) { enableShort = enable; }
    public static void setEnableIPv6(boolean enable) { enableIPv6 = enable; }
    public static void setIspEnable(boolean enable) { ispEnable = enable; }
    public static void setEnableCache(boolean enable) { enableCache = enable; }
    public static void setEnableLogger(boolean enable) { enableLogger = enable; }
    public static void setEnableSpeedTest(boolean enable) { enableSpeedTest = enable; }
    public static void setMaxTtlCache(int seconds) { maxTtlCache = seconds; }
    public static void setMaxNegativeCache(int seconds) { maxNegativeCache = seconds; }
    public static void setSchemaType(String type) { schemaType = type; }
    public static void setSpeedPort(int port) { speedPort = port; }

    public static void setKeepAliveDomains(String[] domains) {
        keepAliveDomains = new HashSet<>(Arrays.asList(domains));
    }

    public synchronized void setMaxCacheSize(int size) {
        maxCacheSize = size;
    }

    public void preLoadDomains(final String[] domains) {
        new Thread(() -> {
            for (String domain : domains) {
                resolve(domain);
            }
        }).start();
    }

    public String getIPV4ByHost(String host) {
        String[] ips = getIPsV4ByHost(host);
        return ips.length > 0 ? ips[0] : null;
    }

    public String getIPV6ByHost(String host) {
        String[] ips = getIPsV6ByHost(host);
        return ips.length > 0 ? ips[0] : null;
    }

    /** IPv4 addresses, then IPv6 ones when IPv6 is enabled. */
    public String[] getIpsByHost(String host) {
        InetAddress[] addresses = lookup(host, true);
        return enableIPv6 ? toStrings(addresses, InetAddress.class) : toStrings(addresses, Inet4Address.class);
    }

    public String[] getIPsV4ByHost(String host) {
        return toStrings(lookup(host, true), Inet4Address.class);
    }

    public String[] getIPsV6ByHost(String host) {
        return toStrings(lookup(host, true), Inet6Address.class);
    }

    /** From the cache; on a miss, null at once (the name is resolved in the background) unless isNeedWait. */
    public String[] getIpsByHostFromCache(String host, boolean isNeedWait) {
        InetAddress[] addresses = lookup(host, isNeedWait);
        return addresses == null ? null : toStrings(addresses, enableIPv6 ? InetAddress.class : Inet4Address.class);
    }

    public String[] getIpv4ByHostFromCache(String host, boolean isNeedWait) {
        InetAddress[] addresses = lookup(host, isNeedWait);
        return addresses == null ? null : toStrings(addresses, Inet4Address.class);
    }

    public String[] getIpv6ByHostFromCache(String host, boolean isNeedWait) {
        InetAddress[] addresses = lookup(host, isNeedWait);
        return addresses == null ? null : toStrings(addresses, Inet6Address.class);
    }

    public synchronized String getRequestReportInfo() {
        return "{\"accountId\":\"" + accountId + "\",\"requests\":" + requests + ",\"cacheHits\":" + cacheHits
                + ",\"failures\":" + failures + ",\"cached\":" + cache.size() + "}";
    }

    private InetAddress[] lookup(final String host, boolean wait) {
        Entry entry;
        synchronized (this) {
            requests++;
            entry = enableCache ? cache.get(host) : null;
            if (entry != null && (entry.expiresAt > System.currentTimeMillis() || keepAliveDomains.contains(host))) {
                cacheHits++;
                if (entry.expiresAt <= System.currentTimeMillis()) {
                    new Thread(() -> resolve(host)).start();
                }
                return entry.addresses;
            }
        }
        if (!wait) {
            new Thread(() -> resolve(host)).start();
            return null;
        }
        return resolve(host);
    }

    private InetAddress[] resolve(String host) {
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
            if (enableSpeedTest) {
                addresses = sortBySpeed(addresses);
            }
        } catch (Exception e) {
            addresses = new InetAddress[0];
        }
        synchronized (this) {
            if (addresses.length == 0) {
                failures++;
            }
            if (enableLogger) {
                Log.d(TAG, host + " -> " + Arrays.toString(addresses));
            }
            if (enableCache) {
                cache.remove(host);
                cache.put(host, new Entry(addresses, addresses.length == 0 ? maxNegativeCache : maxTtlCache));
                while (cache.size() > maxCacheSize) {
                    cache.remove(cache.keySet().iterator().next());
                }
            }
        }
        return addresses;
    }

    private static InetAddress[] sortBySpeed(InetAddress[] addresses) {
        final Map<InetAddress, Long> time = new LinkedHashMap<>();
        for (InetAddress address : addresses) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, speedPort), 1000);
                time.put(address, System.nanoTime() - start);
            } catch (Exception e) {
                time.put(address, Long.MAX_VALUE);
            }
        }
        InetAddress[] sorted = addresses.clone();
        Arrays.sort(sorted, Comparator.comparing(time::get));
        return sorted;
    }

    private static String[] toStrings(InetAddress[] addresses, Class<? extends InetAddress> type) {
        List<String> ips = new ArrayList<>();
        for (InetAddress address : addresses) {
            if (type.isInstance(address)) {
                ips.add(address.getHostAddress());
            }
        }
        return ips.toArray(new String[0]);
    }
}
