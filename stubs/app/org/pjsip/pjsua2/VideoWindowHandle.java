/*
 * Stand-in for PJSUA2's VideoWindowHandle (org.pjsip.pjsua2, native SIP stack with no public
 * artifact): wraps the WindowHandle given to a video window.
 */
package org.pjsip.pjsua2;

public class VideoWindowHandle {
    private final WindowHandle handle = new WindowHandle();

    public WindowHandle getHandle() {
        return handle;
    }
}
