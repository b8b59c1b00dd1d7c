/*
 * Stand-in for PJSUA2's VideoWindow (org.pjsip.pjsua2, native SIP stack with no public artifact):
 * the window a call's remote video is drawn into. This build decodes no video; the window given is
 * kept.
 */
package org.pjsip.pjsua2;

public class VideoWindow {
    private VideoWindowHandle handle;

    public void setWindow(VideoWindowHandle handle) {
        this.handle = handle;
    }
}
