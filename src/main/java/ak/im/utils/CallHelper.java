/*
 * Starts an audio or video call to one user from a host screen after checking permissions: video
 * needs the camera and the microphone, audio only the microphone. When both are held the call is
 * prepared at once; otherwise the host's RxPermissions requests them and the call is prepared only
 * on grant.
 */
package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.User;
import ak.im.R;
import ak.im.ui.activity.IBaseActivity;

import android.Manifest;

/** Starts a call to a user from a screen, asking for the microphone (and camera) first. */
public class CallHelper {
    /** An audio call. */
    public static final int TYPE_AUDIO = 1;
    /** A video call. */
    public static final int TYPE_VIDEO = 2;

    private final IBaseActivity host;
    private final User user;
    private final int type;

    public CallHelper(IBaseActivity host, User user, int type) {
        this.host = host;
        this.user = user;
        this.type = type;
    }

    public void makeCall() {
        if (user == null) return;
        boolean video = type == TYPE_VIDEO;
        String permission = video ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
        int hintRes = video ? R.string.boxtalk_request_camera : R.string.boxtalk_request_audio;
        String hint = ResourceUtils.getString(host.getContext(), hintRes, AKApplication.getAppName());
        // When this returns false and a permission is missing, neither branch below runs and no
        // call is made.
        boolean ask = AkeyChatUtils.handlePermissionDenied(host, hint, permission, true);
        String[] needed = video ? new String[]{permission, Manifest.permission.RECORD_AUDIO} : new String[]{permission};
        // For an audio call both checks test RECORD_AUDIO, so this is one microphone check.
        if (AkeyChatUtils.judgeThePermission(permission) && AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
            AkeyChatUtils.prepareAVCall(host.getActivity(), user.getName(), video, true);
        } else if (ask) {
            host.getRxPermissions().request(needed).subscribe(granted -> {
                // granted is true only when every requested permission was granted; one denial
                // drops the call.
                if (granted) AkeyChatUtils.prepareAVCall(host.getActivity(), user.getName(), video, true);
            });
        }
    }
}
