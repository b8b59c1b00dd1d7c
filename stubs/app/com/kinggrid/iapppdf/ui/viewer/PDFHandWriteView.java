/*
 * Stand-in for KingGrid's PDFHandWriteView (com.kinggrid.iapppdf.ui.viewer, no public artifact):
 * the pad a signature or comment is handwritten on. It works only under a KingGrid licence given
 * through setCopyRight, and the stand-in accepts no licence: the pad takes no strokes, so there is
 * never anything to save.
 */
package com.kinggrid.iapppdf.ui.viewer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PDFHandWriteView extends View {
    private int penSize;
    private int penColor;
    private int penType;

    public PDFHandWriteView(Context context) {
        super(context);
    }

    public PDFHandWriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Gives the pad the licence; the stand-in refuses every licence. */
    public void setCopyRight(Activity activity, String copyRight) {
        Log.w("PDFHandWriteView", "KingGrid licence not accepted: handwriting is off");
        setEnabled(false);
    }

    public void setPenInfo(int size, int color, int type) {
        penSize = size;
        penColor = color;
        penType = type;
    }

    /** Whether there are strokes to save; never, as the pad takes none without a licence. */
    public boolean canSave() {
        return false;
    }

    /** Wipes the strokes. */
    public void doClearHandwriteInfo() {
        invalidate();
    }
}
