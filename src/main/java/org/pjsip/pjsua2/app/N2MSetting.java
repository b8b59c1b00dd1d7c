package org.pjsip.pjsua2.app;

import cn.tee3.avd.MVideo;

/**
 * The video settings of this phone's calls: the camera it sends (the front one).
 */
public class N2MSetting {
    private static final N2MSetting INSTANCE = new N2MSetting();
    private final MVideo.CameraType currCameraType = MVideo.CameraType.front;

    public static N2MSetting getInstance() {
        return INSTANCE;
    }

    public MVideo.CameraType getCurrCameraType() {
        return currCameraType;
    }
}
