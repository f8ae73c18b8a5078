/*
 * Plain Gson model of app and developer details, filled from matching snake_case keys and read
 * only through getters. It has no setters or constructor, so parsing is the only way its values
 * get set.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of GET app-profile, a bare object with no success/data envelope. Any key the server
 * leaves out stays null.
 */
public class AppProfile {

    @SerializedName("app_name")
    private String appName;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("app_description")
    private String appDescription;

    @SerializedName("developer_name")
    private String developerName;

    @SerializedName("developer_email")
    private String developerEmail;

    @SerializedName("developer_phone")
    private String developerPhone;

    /**
     * Held apart from email and phone as its own free-text key; nothing here checks or combines
     * the three.
     */
    @SerializedName("developer_contact")
    private String developerContact;

    /**
     * Returned exactly as received; nothing here checks that it is a valid URL.
     */
    @SerializedName("website_url")
    private String websiteUrl;

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getDeveloperEmail() {
        return developerEmail;
    }

    public String getDeveloperPhone() {
        return developerPhone;
    }

    public String getDeveloperContact() {
        return developerContact;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }
}
