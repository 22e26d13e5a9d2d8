/*
 * Gson sets the single field; the class offers only a getter and has no other behaviour.
 */
package com.dratavel.edu;

/**
 * An app with new messages, as listed in a Msgs reply. Filled by Gson, so the fields are the JSON
 * keys.
 */
public class Latest {
    private String appCode;

    public String getAppCode() {
        return appCode;
    }
}
