package ak.im

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * Texture listener of the media record screen: once the texture is there, it shows the camera
 * preview, or with toPlay the recorded video.
 */
class PlayerSurfaceListener(private val toPlay: Boolean, private val activity: NewMediaRecordActivity) :
    TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (toPlay) activity.preparePlayer(surface) else activity.openCamera()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
