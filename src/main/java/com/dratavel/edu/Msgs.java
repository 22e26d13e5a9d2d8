/*
 * Gson populates the fields and callers read them through getters. There are no setters or checks,
 * so a key missing from the reply leaves its list or string null and licenseEnabled false.
 */
package com.dratavel.edu;

import java.util.List;

/**
 * The reply to a messages request (code 10). Filled by Gson, so the fields are the JSON keys; the
 * server sends its flags as strings.
 */
public class Msgs {
    private List<Notification> msgs;
    private List<AppSummary> apps;
    private String phoneId;
    private String hasProfile;
    private String registerNeeded;
    private String sendEnabled;
    private List<Latest> appCodesWithNewMsgs;
    /**
     * Unlike the string flags, this one arrives as a JSON boolean.
     */
    private boolean licenseEnabled;

    public List<Notification> getMsgs() {
        return msgs;
    }

    public List<AppSummary> getApps() {
        return apps;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public String getHasProfile() {
        return hasProfile;
    }

    public String getRegisterNeeded() {
        return registerNeeded;
    }

    /**
     * Despite the "is" prefix, this returns the raw string, so callers must compare text rather
     * than test a boolean.
     */
    public String isSendEnabled() {
        return sendEnabled;
    }

    public List<Latest> getAppCodesWithNewMsgs() {
        return appCodesWithNewMsgs;
    }

    public boolean isLicenseEnabled() {
        return licenseEnabled;
    }
}
