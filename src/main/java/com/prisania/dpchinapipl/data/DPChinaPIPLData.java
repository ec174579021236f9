/*
 * A mutable bean filled field by field through setters and read back through getters. Until its
 * setter runs, each URL reads null and version reads 0.
 */
package com.prisania.dpchinapipl.data;

/**
 * The legal agreements' data from the server: region, version and the URLs of the documents.
 */
public class DPChinaPIPLData {
    /**
     * region has a setter but no getter, so callers outside the class can store it but never read
     * it back.
     */
    private String region;
    /**
     * An unset version reads as 0, which cannot be told apart from a version that really is 0.
     */
    private int version;
    private String privacyPolicyUrl;
    /**
     * The URL fields are stored exactly as given; no format or null check happens here.
     */
    private String urlGlobal;
    private String urlPermissionDescription;
    private String urlThirdPartySdkList;
    private String urlUserProfileList;
    private String urlAutoRenewAgreement;

    public void setRegion(String region) { this.region = region; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getPrivacyPolicyUrl() { return privacyPolicyUrl; }
    public void setPrivacyPolicyUrl(String privacyPolicyUrl) { this.privacyPolicyUrl = privacyPolicyUrl; }

    public String getUrlGlobal() { return urlGlobal; }
    public void setUrlGlobal(String urlGlobal) { this.urlGlobal = urlGlobal; }

    public String getUrlPermissionDescription() { return urlPermissionDescription; }
    public void setUrlPermissionDescription(String url) { this.urlPermissionDescription = url; }

    public String getUrlThirdPartySdkList() { return urlThirdPartySdkList; }
    public void setUrlThirdPartySdkList(String url) { this.urlThirdPartySdkList = url; }

    public String getUrlUserProfileList() { return urlUserProfileList; }
    public void setUrlUserProfileList(String url) { this.urlUserProfileList = url; }

    public String getUrlAutoRenewAgreement() { return urlAutoRenewAgreement; }
    public void setUrlAutoRenewAgreement(String url) { this.urlAutoRenewAgreement = url; }
}
