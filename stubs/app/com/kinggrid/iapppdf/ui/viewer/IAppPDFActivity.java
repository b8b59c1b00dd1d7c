/*
 * Stand-in for KingGrid's IAppPDFActivity (com.kinggrid.iapppdf.ui.viewer, no public artifact):
 * the PDF viewer with signing and annotation that the app's PDFPreviewActivity extends. The SDK
 * opens a document only under a valid KingGrid licence (copyRight), and the stand-in accepts no
 * licence: initPDFView shows that the document can't be opened, no page ever loads (so the
 * page-loaded and page-touch listeners never fire), there are no annotations, and the annotation
 * and save calls change nothing. Written from the callers in this project.
 */
package com.kinggrid.iapppdf.ui.viewer;

import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kinggrid.iapppdf.emdev.ui.AbstractActionActivity;
import com.kinggrid.pdfservice.Annotation;
import com.kinggrid.pdfservice.SignaturePosition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IAppPDFActivity extends AbstractActionActivity {
    private static final String TAG = "IAppPDFActivity";

    /** The author name new annotations are written under. */
    public static String userName;
    /** Folder for the SDK's working files (signature images and the like). */
    public static String signaturePath;
    /** Whether form fields can be edited. */
    public static boolean isFieldEdit;

    public interface LoadPageFinishedListener {
        void onLoadPageFinished();
    }

    public interface OnViewTouchAddAnnotListener {
        /** A touch on the page, in page coordinates, while an annotation is being placed. */
        void onTouch(float x, float y);
    }

    /** Tells when a page has finished loading. */
    public static class Controller {
        private LoadPageFinishedListener loadPageFinishedListener;

        public void setLoadPageFinishedListener(LoadPageFinishedListener listener) {
            loadPageFinishedListener = listener;
        }
    }

    /** Page geometry of the open document. */
    public static class PdfEditManager {
        /** The page's bounds in page coordinates; empty while no document is open. */
        public RectF getPageBounds(int pageIndex) {
            return new RectF();
        }
    }

    private final Controller controller = new Controller();
    private final PdfEditManager pdfEditManager = new PdfEditManager();
    private String copyRight;
    private boolean ebenT9;
    private boolean locked;
    private int loadingTextResId;
    private OnViewTouchAddAnnotListener onViewTouchAddAnnotListener;

    public String getCopyRight() {
        return copyRight;
    }

    /** The KingGrid licence the viewer runs under. */
    public void setCopyRight(String copyRight) {
        this.copyRight = copyRight;
    }

    /** Whether the device is an Eben T9 handwriting tablet. */
    public boolean isEbenT9() {
        return ebenT9;
    }

    public void setEbenT9(boolean ebenT9) {
        this.ebenT9 = ebenT9;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Controller getController() {
        return controller;
    }

    public PdfEditManager getPdfEditManager() {
        return pdfEditManager;
    }

    /** The page a touch would place an annotation on. */
    public int getInsertPageNo() {
        return 0;
    }

    /** The text shown while the document loads. */
    public void setLoadingText(int resId) {
        loadingTextResId = resId;
    }

    public void setOnViewTouchAddAnnotListener(OnViewTouchAddAnnotListener listener) {
        onViewTouchAddAnnotListener = listener;
    }

    /**
     * Opens the document in frame under the licence copyRight. The stand-in accepts no licence,
     * so it shows that the document can't be opened.
     */
    public void initPDFView(ViewGroup frame) {
        Log.w(TAG, "KingGrid licence not accepted: the document is not opened");
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("The PDF signing licence was not accepted, so the document can't be opened.");
        frame.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The annotations of author on the open document; none while no document is open. */
    public ArrayList<Annotation> getAnnotationList(String author, int type) {
        return new ArrayList<>();
    }

    public void openTextAnnotation() {
    }

    /** Leaves annotation placing mode. */
    public void setAnnotOpeFalse() {
    }

    public void openHandwriteAnnotation(View layout, PDFHandWriteView handWriteView) {
    }

    public void doCloseHandwriteInfo(View layout, PDFHandWriteView handWriteView) {
    }

    public void doSaveHandwriteInfo(boolean save, boolean close, PDFHandWriteView handWriteView) {
    }

    public void closeAreaHandwrite() {
    }

    public void doSaveSignByPosition(PDFHandWriteView handWriteView, List<SignaturePosition> positions, float scale) {
    }

    public void insertImageByPosWithType(int pageIndex, File image, float x, float y, float width, float height, String type) {
    }

    public void insertVectorAnnotation(int pageIndex, float x, float y, float width, float height, String content,
                                       String author, String createTime, int type, String annotId) {
    }

    public void insertHandWriteAnnotation(int pageIndex, float x, float y, float width, float height, String imagePath,
                                          String author, String createTime, String annotId) {
    }

    public void deleteAnnotWithId(String annotId) {
    }

    public void refreshDocument() {
    }

    public void lockScreen() {
    }

    public void unLockScreen() {
    }

    /** Saves the open document, with its annotations, to path; nothing is open, so nothing is written. */
    public void saveAsDocument(String path) {
        Log.w(TAG, "no document open, nothing saved to " + path);
    }
}
