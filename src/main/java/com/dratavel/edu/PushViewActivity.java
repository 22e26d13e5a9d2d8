/*
 * Rewrites its own intent's name and uri extras from the current notification, then leaves all
 * display to NoteviewActivity.
 */
package com.dratavel.edu;

import android.os.Bundle;

import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;

import java.util.Map;

/**
 * Shows the current notification (CacheUtils.getNotificationCurrentEntry()) whole, on the note
 * screen: its title as title, then its date and time above its message HTML. Back returns.
 */
public class PushViewActivity extends NoteviewActivity {
    private static final String mClass = "PushViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger logger = new Logger(mClass, "onCreate");
        Map.Entry<Long, Notification> entry = CacheUtils.getNotificationCurrentEntry();
        if (entry != null && entry.getValue() != null) {
            Notification n = entry.getValue();
            // The extras must be in place before super.onCreate, because NoteviewActivity reads
            // them there.
            getIntent().putExtra("name", n.getTitle());
            // A date D and a time T give "<p>D T</p>" in front of the message HTML.
            getIntent().putExtra("uri", "<p>" + n.getDate() + " " + n.getTime() + "</p>"
                    + StrUtils.stripEscapedQuotes(n.getMessage()));
        } else {
            // Without an entry the extras stay as the launching intent left them; with no uri,
            // NoteviewActivity shows an empty page.
            logger.error("No current notification");
        }
        super.onCreate(savedInstanceState);
    }
}
