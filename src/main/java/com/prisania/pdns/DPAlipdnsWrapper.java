/*
 * Static bridge to the DNSResolver library: init hands it the application context and credentials,
 * the setters forward configuration flags and limits unchanged, and the lookups either return the
 * resolver's single string or join its IP array into one semicolon-separated string. The six array
 * lookups return an empty string instead of null when nothing resolves, so callers across the
 * bridge only need to parse text. No state is kept here; every call goes straight to the resolver.
 */
package com.prisania.pdns;

import android.content.Context;
import android.util.Log;

import com.alibaba.pdns.DNSResolver;

public class DPAlipdnsWrapper {
	public static void init(Context ctx, String accountId, String secretKey, String aesSecretKey) {
		Log.d("init", accountId);
		// Passing the application context rather than ctx keeps the resolver from holding on to
		// whichever activity made the call.
		DNSResolver.Init(ctx.getApplicationContext(), accountId, secretKey, aesSecretKey);
	}

	public static void setEnableShort(boolean enableShort) {
		DNSResolver.setEnableShort(enableShort);
	}

	public static void setEnableIPv6(boolean enableIPv6) {
		DNSResolver.setEnableIPv6(enableIPv6);
	}

	public static void setIspEnable(boolean ispEnable) {
		DNSResolver.setIspEnable(ispEnable);
	}

	public static void setEnableCache(boolean enableCache) {
		DNSResolver.setEnableCache(enableCache);
	}

	public static void setEnableLogger(boolean enableLogger) {
		DNSResolver.setEnableLogger(enableLogger);
	}

	public static void setEnableSpeedTest(boolean enableSpeedTest) {
		DNSResolver.setEnableSpeedTest(enableSpeedTest);
	}

	public static void setMaxTtlCache(int maxTtlCache) {
		DNSResolver.setMaxTtlCache(maxTtlCache);
	}

	public static void setMaxNegativeCache(int maxNegativeCache) {
		DNSResolver.setMaxNegativeCache(maxNegativeCache);
	}

	public static void setSchemaType(String schemaType) {
		DNSResolver.setSchemaType(schemaType);
	}

	public static void setSpeedPort(int speedPort) {
		DNSResolver.setSpeedPort(speedPort);
	}

	public static void setMaxCacheSize(int maxCacheSize) {
		// Unlike the other setters, this one goes through the resolver instance instead of a
		// static method.
		DNSResolver.getInstance().setMaxCacheSize(maxCacheSize);
	}

	public static void setKeepAliveDomains(String domains) {
		// String.split drops trailing empty entries, so "a.com;b.com;" yields two domains; a null
		// argument throws NullPointerException here.
		String[] domainArr = domains.split(";");
		// The check only logs; the array is handed to the resolver whatever its length.
		if (domainArr == null || domainArr.length == 0) {
			Log.d("setKeepAliveDomains", "setKeepAliveDomains fail");
		}
		DNSResolver.setKeepAliveDomains(domainArr);
	}

	public static void preLoadDomains(String domains) {
		// Same splitting as setKeepAliveDomains, but the domains go to the instance preload, and
		// again the length check only logs.
		String[] domainArr = domains.split(";");
		if (domainArr == null || domainArr.length == 0) {
			Log.d("preLoadDomains", "preLoadDomains fail");
		}
		DNSResolver.getInstance().preLoadDomains(domainArr);
	}

	public static String getIPV6ByHost(String host) {
		// Returns the resolver's string as is, with no empty-string substitution, unlike the array
		// lookups below.
		return DNSResolver.getInstance().getIPV6ByHost(host);
	}

	public static String getIPV4ByHost(String host) {
		return DNSResolver.getInstance().getIPV4ByHost(host);
	}

	public static String getIpsByCacheWithDomain(String domain, boolean isNeedWait) {
		// isNeedWait is passed straight through to the cache lookup.
		String[] ips = DNSResolver.getInstance().getIpsByHostFromCache(domain, isNeedWait);
		// Null and empty results both become "", so an empty string is the only failure signal for
		// this and the other five array lookups.
		if (ips == null || ips.length == 0) {
			Log.d("getIpsByHostFromCache", "getIpsByHostFromCache fail");
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < ips.length; i++) {
			builder.append(ips[i]);
			if (i != ips.length - 1) {
				builder.append(";");
			}
		}
		String ipsStr = builder.toString();
		Log.d("getIpsByHostFromCache ", "getIpsByHostFromCache resolver is: " + ipsStr);
		return ipsStr;
	}

	public static String getIpsByHost(String domain) {
		// Same null-or-empty handling and joining as getIpsByCacheWithDomain, but without the
		// cache flag.
		String[] ips = DNSResolver.getInstance().getIpsByHost(domain);
		if (ips == null || ips.length == 0) {
			Log.d("getIpsByHost", "getIpsByHost fail");
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < ips.length; i++) {
			builder.append(ips[i]);
			if (i != ips.length - 1) {
				builder.append(";");
			}
		}
		String ipsStr = builder.toString();
		Log.d("getIpsByHost ", "getIpsByHost resolver is: " + ipsStr);
		return ipsStr;
	}

	public static String getIPsV6ByHost(String domain) {
		String[] ips = DNSResolver.getInstance().getIPsV6ByHost(domain);
		if (ips == null || ips.length == 0) {
			Log.d("getIPsV6ByHost", "getIPsV6ByHost fail");
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < ips.length; i++) {
			builder.append(ips[i]);
			if (i != ips.length - 1) {
				builder.append(";");
			}
		}
		String ipsStr = builder.toString();
		Log.d("getIPsV6ByHost ", "getIPsV6ByHost resolver is: " + ipsStr);
		return ipsStr;
	}

	public static String getIPsV4ByHost(String domain) {
		String[] ips = DNSResolver.getInstance().getIPsV4ByHost(domain);
		if (ips == null || ips.length == 0) {
			Log.d("getIPsV4ByHost", "getIPsV4ByHost fail");
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < ips.length; i++) {
			builder.append(ips[i]);
			if (i != ips.length - 1) {
				builder.append(";");
			}
		}
		String ipsStr = builder.toString();
		Log.d("getIPsV4ByHost ", "getIPsV4ByHost resolver is: " + ipsStr);
		return ipsStr;
	}

	public static String getIpv6ByCacheWithDomain(String domain, boolean isNeedWait) {
		// Cache-only IPv6 variant; isNeedWait goes through unchanged and the joined format matches
		// the other lookups.
		String[] ips = DNSResolver.getInstance().getIpv6ByHostFromCache(domain, isNeedWait);
		if (ips == null || ips.length == 0) {
			Log.d("getIpv6ByHostFromCache", "getIpv6ByHostFromCache fail");
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < ips.length; i++) {
			builder.append(ips[i]);
			if (i != ips.length - 1) {
				builder.append(";");
			}
		}
		String ipsStr = builder.toString();
		Log.d("getIpv6ByHostFromCache ", "getIpv6ByHostFromCache resolver is: " + ipsStr);
		return ipsStr;
	}

	public static String getIpv4ByCacheWithDomain(String domain, boolean isNeedWait) {
		String[] ips = DNSResolver.getInstance().getIpv4ByHostFromCache(domain, isNeedWait);
		if (ips == null || ips.length == 0) {
			Log.d("getIpv4ByHostFromCache", "getIpv4ByHostFromCache fail");
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < ips.length; i++) {
			builder.append(ips[i]);
			if (i != ips.length - 1) {
				builder.append(";");
			}
		}
		String ipsStr = builder.toString();
		Log.d("getIpv4ByHostFromCache ", "getIpv4ByHostFromCache resolver is: " + ipsStr);
		return ipsStr;
	}

	public static String getRequestReportInfo() {
		// The report string is returned as the resolver produces it.
		return DNSResolver.getInstance().getRequestReportInfo();
	}
}
