/*
 * Stand-in for an annotation of KingGrid's PDF SDK (no public artifact), as
 * IAppPDFActivity.getAnnotationList returns them: the fields the app reads back from the
 * annotation JSON (annotId, pageNo, X, Y, width, height, annotContent, annotSignature, createTime).
 */
package com.kinggrid.pdfservice;

public class Annotation {
    private final String annotId;
    private final String pageNo;
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private final String annotContent;
    private final String annotSignature;
    private final String createTime;

    public Annotation(String annotId, String pageNo, float x, float y, float width, float height,
                      String annotContent, String annotSignature, String createTime) {
        this.annotId = annotId;
        this.pageNo = pageNo;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.annotContent = annotContent;
        this.annotSignature = annotSignature;
        this.createTime = createTime;
    }

    public String getAnnotId() {
        return annotId;
    }

    public String getPageNo() {
        return pageNo;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getAnnotContent() {
        return annotContent;
    }

    public String getAnnotSignature() {
        return annotSignature;
    }

    public String getCreateTime() {
        return createTime;
    }
}
