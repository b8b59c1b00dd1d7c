package org.pjsip.pjsua2.app;

import android.view.TextureView;

/**
 * Shows this phone's own camera of a call in a TextureView while videoPreviewActive is set. The
 * SIP stand-in captures no camera, so the view stays as the layout draws it.
 */
public class VideoPreviewHandler {
    public volatile boolean videoPreviewActive;
    final SipCall call;
    final TextureView view;

    public VideoPreviewHandler(SipCall call, TextureView view) {
        this.call = call;
        this.view = view;
    }
}
