/*
 * Stand-in for KingGrid's SignaturePosition (com.kinggrid.pdfservice, no public artifact): where a
 * signature goes: page number (as text), x, y, width and height in page coordinates.
 */
package com.kinggrid.pdfservice;

public class SignaturePosition {
    private String signature_page_num;
    private float signature_x;
    private float signature_y;
    private float signature_width;
    private float signature_height;

    public String getSignature_page_num() {
        return signature_page_num;
    }

    public void setSignature_page_num(String pageNum) {
        this.signature_page_num = pageNum;
    }

    public float getSignature_x() {
        return signature_x;
    }

    public void setSignature_x(float x) {
        this.signature_x = x;
    }

    public float getSignature_y() {
        return signature_y;
    }

    public void setSignature_y(float y) {
        this.signature_y = y;
    }

    public float getSignature_width() {
        return signature_width;
    }

    public void setSignature_width(float width) {
        this.signature_width = width;
    }

    public float getSignature_height() {
        return signature_height;
    }

    public void setSignature_height(float height) {
        this.signature_height = height;
    }
}
