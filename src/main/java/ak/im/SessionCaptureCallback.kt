package ak.im

import android.hardware.camera2.CameraCaptureSession

/** Callback of the media record screen's repeating preview request; the preview needs no per-frame handling. */
class SessionCaptureCallback : CameraCaptureSession.CaptureCallback()
