/*
 * Shows only text, the "title" extra and the document's file name and size, where MuPDF's viewer
 * renders the document's pages.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Stand-in for the MuPDF viewer library's Activity, which is not served here: it shows the "title"
 * extra and the file name and size of the document given as the intent's data Uri.
 */
public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        ll.addView(title);
        Uri uri = getIntent().getData();
        File file = new File(uri != null && uri.getPath() != null ? uri.getPath() : "");
        TextView doc = new TextView(this);
        doc.setText(file.getName() + " (" + file.length() + " bytes)");
        ll.addView(doc);
        setContentView(ll);
    }
}
