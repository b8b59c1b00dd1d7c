package org.pjsip.pjsua2.app;

import android.view.TextureView;

/**
 * The preview of this phone's own camera in a call: its TextureView and whether the preview is on
 * (videoPreviewActive).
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
