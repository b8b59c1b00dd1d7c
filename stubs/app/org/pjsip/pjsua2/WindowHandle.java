/*
 * Stand-in for PJSUA2's WindowHandle (org.pjsip.pjsua2, native SIP stack with no public
 * artifact): the platform window (an android.view.Surface, or null) a video window draws into.
 */
package org.pjsip.pjsua2;

public class WindowHandle {
    private Object window;

    public void setWindow(Object window) {
        this.window = window;
    }
}
