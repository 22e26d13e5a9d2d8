/*
 * Renders inline HTML passed in the intent, and provides the static toolbar setup that other
 * screens call with their own toolbar ID and title. The note is loaded as data, so no page is
 * fetched and the progress bar is hidden at once. setupToolbar must run after the caller's
 * setContentView, because it finds the toolbar by ID in the inflated layout.
 */
package com.dratavel.edu;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

/**
 * Shows a note: the extra "name" as title and the extra "uri", the note's text or HTML (not an
 * address), in the web view of the webview layout.
 */
public class NoteviewActivity extends AppCompatActivity {
    private static final String mClass = "NoteviewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");
        String title = getIntent().getStringExtra("name");
        String text = getIntent().getStringExtra("uri");
        logger.info("Title >" + title + "<");

        setContentView(R.layout.webview);
        findViewById(R.id.webprogressBar).setVisibility(View.GONE);
        setupToolbar(this, R.id.wvtoolbar, title);
        WebView wv = findViewById(R.id.webViewField);
        // With a null base URL, relative links in the text have nothing to resolve against;
        // missing text gives an empty page.
        wv.loadDataWithBaseURL(null, text != null ? text : "", "text/html", "utf-8", null);
    }

    /**
     * Colours the toolbar toolbarId of act with the app's navbar colours (grey and black without
     * StartActivity.gAD), titles it and makes its up arrow go back.
     */
    static void setupToolbar(final AppCompatActivity act, int toolbarId, String title) {
        int bg = Color.LTGRAY;
        int fg = Color.BLACK;
        if (StartActivity.gAD != null) {
            bg = StartActivity.gAD.getNavBarColour();
            fg = StartActivity.gAD.getNavBarTextColour();
        }
        act.getWindow().setStatusBarColor(bg);
        Toolbar tb = act.findViewById(toolbarId);
        tb.setBackgroundColor(bg);
        tb.setTitleTextColor(fg);
        tb.setTitle(title);
        StartActivity.applyFontForToolbarTitle(tb, StartActivity.gLato);
        // Installing the toolbar first gives getSupportActionBar below an action bar to return.
        act.setSupportActionBar(tb);
        Drawable upArrow = ContextCompat.getDrawable(act, R.drawable.nui_leftarrow);
        // SRC_ATOP paints the arrow in the text colour, matching the title against the toolbar
        // background.
        upArrow.setColorFilter(fg, PorterDuff.Mode.SRC_ATOP);
        act.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow acts exactly as the back key for whichever activity set up the toolbar.
        tb.setNavigationOnClickListener(v -> act.onBackPressed());
    }
}
