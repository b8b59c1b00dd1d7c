/*
 * Stand-in for PJSUA2's AccountVideoConfig (org.pjsip.pjsua2, native SIP stack with no public
 * artifact): the video settings of an account.
 */
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    private int defaultCaptureDevice = -1;
    private boolean autoTransmitOutgoing;

    public int getDefaultCaptureDevice() {
        return defaultCaptureDevice;
    }

    public void setDefaultCaptureDevice(int dev) {
        defaultCaptureDevice = dev;
    }

    public void setAutoTransmitOutgoing(boolean on) {
        autoTransmitOutgoing = on;
    }
}
