/*
 * Gson fills the fields from the reply, and only status can change afterwards, through setStatus,
 * which is how a deleted mark is kept. Implementing Serializable lets the whole object, status
 * included, be written to disk and read back.
 */
package com.dratavel.edu;

import java.io.Serializable;

/**
 * One push message of an app. Filled by Gson from the Msgs reply, so the fields are the JSON keys,
 * and written to disk with the other notifications by CacheUtils.
 */
public class Notification implements Serializable {

    /**
     * Kept fixed so that notifications written earlier still read back; changing it makes them
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private long msgId;
    private String title;
    private String message;
    private String date;
    private String time;
    private String endDate;
    private int status;

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The HTML body; "" when the server sent none.
     */
    public String getMessage() {
        return message != null ? message : "";
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    /**
     * The last day the message is shown, as "dd-MM-yy".
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * 2 marks a message the user deleted.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String toPartialString() {
        // Leaves out the message body and the end date, which keeps log lines short.
        return "msgId " + msgId + " title >" + title + "< date " + date + " " + time + " status " + status;
    }
}
