/*
 * Stand-in for LibreOffice Viewer's LOActivity (org.libreoffice.androidlib, no public artifact):
 * the viewer the app opens Word, Excel and PowerPoint files in (the file's Uri is the intent's
 * data). This build carries no LibreOffice core, so the stand-in only names the file and says it
 * can't be shown.
 */
package org.libreoffice.androidlib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class LOActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String name = uri != null ? uri.getLastPathSegment() : null;
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText((name != null ? name + "\n\n" : "") + "This office viewer is not part of this build.");
        setContentView(text);
    }
}
