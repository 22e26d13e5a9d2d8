/*
 * Serializable holder for one app's settings: codes, names, a badge, server addresses, a prefix,
 * notes, a picker license, an update type and an AppDefaults object. Every setter stores its
 * argument as given, with no checks, and every getter returns the stored field. toString prints
 * most fields under short labels and leaves out the defaults and the picker license.
 */
package com.dratavel.edu;

import java.io.Serializable;

public class AppSummary implements Serializable {

    /**
     * A fixed serialVersionUID lets streams written earlier be read again as long as the class
     * stays compatible. Changing this number makes those older streams fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3881288423613376889L;
    private String mAppCode;
    private String mPhoneId;
    private String mAppName;
    private String mAppBadge;
    private String mWebServer;
    private String mPrefix;
    private String mNotes;
    private String mServerRoot;
    private int mUpdateType;
    /**
     * This field is serialized along with the summary, so a non-null AppDefaults must itself be
     * Serializable, or writing throws NotSerializableException.
     */
    private AppDefaults mDefaults;
    private String mEditBase;

    private String mPickerLicense;

    public void setServerRoot(final String pServerRoot) {
        this.mServerRoot=pServerRoot;
    }
    public String getServerRoot() {
        return mServerRoot;
    }

    public final void setAppCode(final String appCode) {
        this.mAppCode=appCode;
    }

    public final String getAppCode() {
        return this.mAppCode;
    }

    public final String getAppName() {
        return mAppName;
    }

    public final void setAppName(final String mAppName) {
        this.mAppName = mAppName;
    }

    public String getAppBadge() {
        return mAppBadge;
    }

    public final void setAppBadge(final String mAppBadge) {
        this.mAppBadge = mAppBadge;
    }

    public final String getPrefix() {
        return mPrefix;
    }

    public final void setPrefix(final String mPrefix) {
        this.mPrefix = mPrefix;
    }
    public final void setNotes(final String pNotes) { this.mNotes=pNotes; }
    public final String getNotes() { return this.mNotes; }
    public final void setPickerLicense(final String pickerLicense) { this.mPickerLicense=pickerLicense; }
    public final String getPickerLicense() { return this.mPickerLicense; }

    public final String getWebServer() {
        return mWebServer;
    }

    public final void setWebServer(final String pWebServer) {
        this.mWebServer=pWebServer;
    }

    public final void setPhoneId(final String pPhoneId) {
        this.mPhoneId=pPhoneId;
    }

    public final String getPhoneId() {
        return this.mPhoneId;
    }

    /**
     * There is no range check here, and a summary whose update type was never set reports 0.
     */
    public final void setUpdateType(final int type) {
        this.mUpdateType=type;
    }

    public final int getUpdateType() {
        return this.mUpdateType;
    }

    public final AppDefaults getDefaults() {
        return this.mDefaults;
    }

    public final void setDefaults(final AppDefaults defaults) {
        this.mDefaults=defaults;
    }

    public final String getEditBase() {
        return mEditBase;
    }

    public final void setEditBase(final String mEditBase) {
        this.mEditBase = mEditBase;
    }

    /**
     * Fields that were never set print as the text null. Because the method is final, subclasses
     * keep this format.
     */
    public final String toString() {
        return "AppSummary{" +
                "AC='" + mAppCode +
                "', PID='" + mPhoneId + '\'' +
                ", AN='" + mAppName + '\'' +
                ", AB='" + mAppBadge + '\'' +
                ", WS='" + mWebServer + '\'' +
                ", PFX='" + mPrefix + "'" +
                ", mNotes='" + mNotes + "'" +
                ", UT=" + mUpdateType +
                ", SR='" + mServerRoot + "'" +
                ", EB='" + mEditBase + "'" +
                "}";
    }
}
