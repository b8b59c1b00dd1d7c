/*
 * Stand-in for MuPDF's DocumentActivity (com.artifex.mupdf.viewer, not served on Maven Central):
 * the viewer the app opens PDF, XPS and EPUB files in (the file's Uri is the intent's data). This
 * build carries no MuPDF renderer, so the stand-in only names the file and says it can't be shown.
 */
package com.artifex.mupdf.viewer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class DocumentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String name = uri != null ? uri.getLastPathSegment() : null;
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText((name != null ? name + "\n\n" : "") + "This document viewer is not part of this build.");
        setContentView(text);
    }
}
