/*
 * Stand-in for PJSUA2's CallOpParam (org.pjsip.pjsua2, native SIP stack with no public artifact):
 * the SIP status code of an answer or hang-up.
 */
package org.pjsip.pjsua2;

public class CallOpParam {
    private int statusCode;

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
