/*
 * Builds privacy and legal-agreement URLs, and records in default shared preferences whether, and
 * for which version, the user accepted the agreements. The URL getters read the static
 * chinaPIPLData, which starts as a default instance and is replaced by updatePIPLData. That call
 * also sets a static flag that switches the privacy-policy getters from the built-in base URL to
 * the URLs in the supplied data. Because both fields are static, every manager instance shares
 * them. cacheAgreedLegalAgreementsVersion stores chinaPIPLData's current version, so it must run
 * after the data for the accepted version is in place.
 */
package com.prisania.dpchinapipl.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class DPChinaPIPLDataManager {

    private static String CLASS_NAME = "DPChinaPIPLDataManager";
    private static String PrivacyURL = "https://studio.example/privacy/v2";
    private static String PrivacyChildProtectionURL = "https://business.partner.example/privacy/child-protection";
    private static String PrivacyPolicySummaryURL = "https://business.partner.example/privacy/summary";
    private static String PrivacyURLParameters = "?";
    private static String PrivacyURLAnd = "&";
    /**
     * This is the default read when no agreed version is cached, and the value the default data
     * instance's setVersion always stores.
     */
    private static int NoDataVersion = 0;

    private static String PrivacyURLApiVersion = "api-version=";
    private static String PrivacyURLLanguage = "language=";
    private static String PrivacyURLPlatformParam = "platform=";
    private static String PrivacyURLBundleIdentifierParam = "bundle-identifier=";

    private static int ApiVersion = 1;
    private static String AgreedLegalAgreementsKey = "AgreedLegalAgreementsKey";
    private static String AgreedLegalAgreementsVersionKey = "AgreedLegalAgreementsVersionKey";
    /**
     * Only updatePIPLData sets this, and nothing here clears it.
     */
    private static boolean _hasUpdatedPrivacyPolicyData = false;

    public void updatePIPLData(DPChinaPIPLData chinaPIPLData) {
        this.chinaPIPLData = chinaPIPLData;
        _hasUpdatedPrivacyPolicyData = true;
    }

    // Get Privacy Policy URL associated params
    private String GetURLParameters() {
        // The result starts with "?" and ends with "api-version=" followed by ApiVersion. The
        // summary and child-protection URLs both get this suffix.
        StringBuilder sb = new StringBuilder();

        sb.append(PrivacyURLParameters);
        sb.append(PrivacyURLAnd);
        sb.append(PrivacyURLAnd);
        sb.append(PrivacyURLAnd);
        sb.append(PrivacyURLApiVersion + ApiVersion);

        Log.i(CLASS_NAME, "Privacy Policy URL parameters: " + sb);
        return sb.toString();
    }

    /// Get Privacy Policy URL suffix used before PIPL data is updated
    private String BuildPrivacyLocalURL() {
        return PrivacyURLParameters + PrivacyURLAnd;
    }

    // Get Privacy Policy URL
    public String GetPrivacyPolicyURL() {
        StringBuilder privacyPolicyURL = new StringBuilder(PrivacyURL);
        if (_hasUpdatedPrivacyPolicyData) {
            // Clears the base URL the builder was seeded with, so after an update the result is
            // exactly the data's privacy-policy URL with no suffix.
            privacyPolicyURL.setLength(0);
            privacyPolicyURL.append(chinaPIPLData.getPrivacyPolicyUrl());
        } else {
            privacyPolicyURL.append(BuildPrivacyLocalURL());
        }

        Log.i(CLASS_NAME, "Privacy Policy URL: " + privacyPolicyURL);
        return privacyPolicyURL.toString();
    }

    // Get Privacy Policy URL Global
    public String GetPrivacyPolicyURLGlobal() {
        StringBuilder privacyPolicyURL = new StringBuilder(PrivacyURL);
        if (_hasUpdatedPrivacyPolicyData) {
            privacyPolicyURL.setLength(0);
            privacyPolicyURL.append(chinaPIPLData.getUrlGlobal());
        } else {
            privacyPolicyURL.append(BuildPrivacyLocalURL());
        }

        Log.i(CLASS_NAME, "Privacy Policy URL Global: " + privacyPolicyURL);
        return privacyPolicyURL.toString();
    }

    // Get Terms Of Service URL
    public static String GetUrlTermsOfService() {
        return "https://www.partner.example/terms";
    }

    // Get Permission Description URL
    public String GetUrlPermissionDescription() {

        // This is read from chinaPIPLData whether or not an update has arrived, so before
        // updatePIPLData it returns whatever the default instance holds.
        return chinaPIPLData.getUrlPermissionDescription();
    }

    // Get Privacy Policy Summary Url
    public String GetUrlPrivacyPolicySummary() {
        return PrivacyPolicySummaryURL + GetURLParameters();
    }

    public String GetUrlPrivacyChildProtection() {
        return PrivacyChildProtectionURL + GetURLParameters();
    }

    // Get Third-Party SDK list Url
    public String GetUrlThirdPartySdkList() {

        return chinaPIPLData.getUrlThirdPartySdkList();
    }

    // Get User Profile list Url
    public String GetUrlUserProfileList() {

        return chinaPIPLData.getUrlUserProfileList();
    }

    // Get Auto Renew Agreement Url
    public String GetUrlAutoRenewAgreement() {
        return chinaPIPLData.getUrlAutoRenewAgreement();
    }

    // Check if the agreed PIPL version is the latest
    public boolean checkIfAgreedLegalAgreementsIsLatestVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int agreedLegalAgreementsVersion = prefs.getInt(AgreedLegalAgreementsVersionKey, NoDataVersion);
        Log.d(CLASS_NAME, "Agreed Version: " + agreedLegalAgreementsVersion + " | Latest Version: " + chinaPIPLData.getVersion());
        // An equal or newer cached version counts as agreed. For example, cached 2 with latest 3
        // returns false. With nothing cached, the stored value read is 0.
        return (agreedLegalAgreementsVersion >= chinaPIPLData.getVersion());
    }

    // Cache Agreed Legal Agreements
    public void cacheAgreedLegalAgreements(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AgreedLegalAgreementsKey, true);
        // commit writes synchronously, so the flag is persisted before this method returns.
        editor.commit();
        Log.i(CLASS_NAME, "Cache Agreed Legal Agreements");
    }

    // Check if the user accepts legal agreements (only check the isAccept flag)
    public boolean checkIfUserAcceptLegalAgreements(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the accept flag is read here. A user who accepted an older version still gets true,
        // so combine this with the version check.
        return prefs.getBoolean(AgreedLegalAgreementsKey, false); // return "true" or "false"
    }

    // Cache Agreed Legal Agreements Version
    public void cacheAgreedLegalAgreementsVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AgreedLegalAgreementsVersionKey, chinaPIPLData.getVersion());
        editor.commit();
        Log.i(CLASS_NAME, "Cache Agreed Legal Agreements Version: " + chinaPIPLData.getVersion());
    }

    // Chinese PIPL data with some default value
    public static DPChinaPIPLData chinaPIPLData = new DPChinaPIPLData() {
        // These overrides apply to the default instance only. setRegion and setVersion ignore
        // their argument and store "Unknown" and NoDataVersion, while the URL setters pass their
        // values through. updatePIPLData replaces this object, so these rules stop applying after
        // an update.
        @Override
        public void setRegion(String region) {
            super.setRegion("Unknown");
        }

        @Override
        public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
            super.setPrivacyPolicyUrl(privacyPolicyUrl);
        }

        @Override
        public void setVersion(int version) {
            super.setVersion(NoDataVersion);
        }

        @Override
        public void setUrlGlobal(String urlGlobal) {
            super.setUrlGlobal(urlGlobal);
        }
    };
}
