/*
 * Stand-in for PJSUA2's VidDevManager (org.pjsip.pjsua2, native SIP stack with no public artifact):
 * the video devices. This build has no camera capture; the orientation asked for is kept.
 */
package org.pjsip.pjsua2;

public class VidDevManager {
    private int captureOrient;

    public void setCaptureOrient(int devId, int orient, boolean keep) {
        captureOrient = orient;
    }

    public int getCaptureOrient() {
        return captureOrient;
    }
}
