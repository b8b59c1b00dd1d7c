/*
 * Records a short video with the camera2 API into a cache MP4, lets the user play it back and
 * scrub it, and returns the video path and a thumbnail path to the caller. The activity opens a
 * camera whose state callback starts a preview-only capture session on the texture view. Recording
 * replaces that session with one that feeds both the preview and a MediaRecorder surface, while an
 * Rx ticker counts seconds. Stopping tears down the session, recorder and camera and swaps in a
 * TextureView backed by a MediaPlayer. The currentStatus, timer and flag fields carry state
 * between the click handlers, and those handlers must run on the main thread because they touch
 * views.
 */
package ak.im

import ak.im.ui.view.CustomTextView
import ak.im.utils.AutoSizeUtils2
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ak.im.utils.ValueConvertUtils
import com.jakewharton.rxbinding2.view.RxView
import ak.im.utils.ViewUtils
import io.reactivex.disposables.Disposable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NewMediaRecordActivity : AppCompatActivity() {
    var mCameraDevice: CameraDevice? = null
    var cameraManager: CameraManager? = null
    var mCameraDeviceStateCallback: CameraDevice.StateCallback? = null
    var mPreviewCaptureRequest: CaptureRequest.Builder? = null
    var mSessionStateCallback: CameraCaptureSession.StateCallback? = null
    var mCameraCaptureSession: CameraCaptureSession? = null
    var mSessionCaptureCallback: CameraCaptureSession.CaptureCallback? = null
    var mChildHandler: Handler? = null
    var mMediaRecorder: MediaRecorder? = null
    /**
     * After each successful switchFlashLight call this holds whether the torch is on: false leads
     * the next flash click to request TORCH, and true leads it to request OFF.
     */
    var toOpenFlashLight: Boolean = false
    var isPausePlay = false
    var bitmap: Bitmap? = null
    var playView: TextureView? = null
    /**
     * Playback position in milliseconds. onPlayPrepared seeks to it, and the seek bar and
     * completion handler overwrite it.
     */
    var currentSeek = 0
    /*是否已经加载完成可以播放*/
    var videoPrepare = false

    /*当前页面的状态，0，未录制。1，录制中。2，录制完成可播放、可发送*/
    var currentStatus = 0
    /**
     * Set when playback reaches the end. A later seek-bar release then restarts the progress
     * timer, because onPlayCompletion cancelled it.
     */
    var isPlayComplete = false
    var currentRecordTime = "00:00"
    /**
     * Whole seconds recorded so far. countRecordSecond increments it, and resetRecordState clears
     * it after copying it into videoTime.
     */
    var timerCount = 0
    /**
     * Subscription of the recording ticker. It is disposed when recording stops or when the tick
     * limit is passed.
     */
    var timer: Disposable? = null
    var videoTime = "00:00"
    /**
     * A java.util.Timer cannot schedule again once cancelled, so every cancel in this class is
     * followed by a fresh Timer.
     */
    var timerSeek = Timer()
    /**
     * Evaluated once per activity instance, so the video and its thumbnail share the same cache
     * base name and differ only by extension.
     */
    val constPath = FileUtil.getGlobalCachePath() + DateUtils.getRightTime()
    val path = constPath + ".mp4"
    val thumbPath = constPath + ".jpg"
    /**
     * Buffer size for the preview surface. onOpened overwrites it with getMatchingSize, which
     * falls back to 640x480.
     */
    var cameraSize = Size(640, 480)
    /**
     * Camera id handed to openCamera. switchCamera toggles it between the two ids below, and
     * selectFrontCamera can replace it with any id the manager lists.
     */
    var mCurrentSelectCamera = BACK_ID
    /**
     * Replaced, not reused, in preparePlayer. The old instance is released only after the new one
     * has been created.
     */
    var mediaPlayer = MediaPlayer()

    /**
     * Camera ids as strings, because CameraManager.openCamera takes a string id. prepareRecorder
     * also uses BACK_ID to choose the orientation hint.
     */
    companion object {
        private val BACK_ID = "1"
        private val FRONT_ID = "0"

        val backId: String
            get() = BACK_ID
        val frontId: String
            get() = FRONT_ID
    }

    private fun createMediaRecorder() {
        mMediaRecorder = MediaRecorder()
    }

    private fun createSurfaceTextureListener(toPlay: Boolean = false): TextureView.SurfaceTextureListener {
        return PlayerSurfaceListener(toPlay, this)
    }

    //录制点击
    private fun onRecordSwitchClick(o: Any?) {
        // The status is set to recording before anything else, so that onPause sees status 1 and
        // simulates a stop click if the activity is paused mid-recording.
        currentStatus = 1
        showRecordingUi()
        startRecording()
        var surfaceTextureListener = findViewById<TextureView>(R.id.texture)
        // Grabs a reduced preview frame for the thumbnail and the post-recording poster, e.g. a
        // 1080x2340 screen gives a 108x234 bitmap.
        bitmap = surfaceTextureListener.getBitmap(AutoSizeUtils2.getScreenWidth(this) / 10, AutoSizeUtils2.getScreenHeight(this) / 10)
    }
    //停止录制点击

    private fun onRecordStopClick(view: View) {
        // Recordings under two counted seconds are rejected with a toast, and recording continues
        // because nothing below is run.
        if (timerCount < 2) {
            Toast.makeText(this, ResourceUtils.getString(this@NewMediaRecordActivity, R.string.shoot_time_error), Toast.LENGTH_SHORT).show()
            return
        }
        currentStatus = 2
        stopRecording()
        showRecordedPreview()
        if (playView != null) {
            playView = null
        }
        playView = TextureView(this)
        // Gives the playback view a 3:4 box, e.g. a 1080-pixel-wide screen yields 1080 * 4/3 =
        // 1440 pixels tall.
        var playViewHeight = (AutoSizeUtils2.getScreenWidth(this) * (4 / 3.0)).toInt()
        var lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playViewHeight)
        lp.topMargin = ValueConvertUtils.dipToPX(this, 24f)
        playView?.setLayoutParams(lp)
        playView?.setOnClickListener { v ->
            toggleBottomBar(v)
        }
        findViewById<LinearLayout>(R.id.content).addView(playView)
        // A fresh TextureView is created on each stop, and its listener is built with toPlay set
        // to true, unlike the camera preview listener set in onCreate.
        playView?.surfaceTextureListener = createSurfaceTextureListener(true)
    }

    private fun toggleBottomBar(v: View?) {
        // Tapping the playback view shows or hides the play controls bar.
        findViewById<RelativeLayout>(R.id.back_bottom_play).visibility = if (findViewById<RelativeLayout>(R.id.back_bottom_play).visibility == View.GONE) View.VISIBLE else View.GONE
    }

    private fun onFlashClick(view: View) {
        // Passes the current torch state, so switchFlashLight turns the torch off when it is on
        // and on when it is off.
        switchFlashLight(toOpenFlashLight)
        findViewById<ImageView>(R.id.flashIcon).setImageResource(if (toOpenFlashLight) R.drawable.flash else R.drawable.no_flash)
    }

    private fun onChangeSwitchClick(view: View) {
        switchCamera()
    }

    private fun onCancelClick(view: View) {
        // 取消录制
        if (FileUtil.isFileExist(path))
            // Discards any partly or fully written recording before closing without a result.
            FileUtil.deleteFile(path)
        finish()
    }

    private fun onPlayClick(view: View) {
        // Play and pause are ignored until onPlayPrepared has marked the player ready.
        if (!videoPrepare)
            return
        if (mediaPlayer.isPlaying) {//播放中 ，暂停播放
            findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_play)
            findViewById<CustomTextView>(R.id.play_txt).setText(getText(R.string.play))
            mediaPlayer.pause()
            isPausePlay = true
            // Pausing stops the progress updates. The timer is recreated so that startPlayTimer
            // can schedule on it again.
            timerSeek.cancel()
            timerSeek = Timer()
        } else {//暂停播放。开始播放
            findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_stop)
            findViewById<CustomTextView>(R.id.play_txt).setText(getText(R.string.stop))
            mediaPlayer.start()
            // Each start schedules a new progress task on timerSeek. The pause branch cancels the
            // timer first, so only one task runs at a time.
            startPlayTimer()
        }

    }

    private fun onCancelPlayClick(view: View) {
        if (playView != null) {
            findViewById<LinearLayout>(R.id.content).removeView(playView)
        }
        mediaPlayer.stop()
        resetPlayUi()
        // Going back to the camera picks the first back-facing lens before reopening, so the
        // preview always returns to a back camera after playback.
        selectFrontCamera()
        openCamera()
        isPausePlay = false
        isPlayComplete = false
    }

    private fun onSendClick(view: View) {
        sendRecord()
    }


    @SuppressLint("MissingPermission")
    fun openCamera() {
        try {
            // Requires mCameraDeviceStateCallback to exist, which onCreate guarantees by calling
            // createCameraStateCallback. The result arrives asynchronously in onOpened.
            cameraManager?.openCamera(mCurrentSelectCamera, mCameraDeviceStateCallback!!, mChildHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Takes the texture of a surface and binds the recorded file at path to a new MediaPlayer that
     * draws into it. On any exception videoPrepare stays false, so the play and seek handlers do
     * nothing.
     */
    fun preparePlayer(texture: SurfaceTexture) {
        try {
            mediaPlayer.reset()
            val oldPlayer = mediaPlayer
            // MediaPlayer.create prepares synchronously from the file URI, so path must already
            // hold a finished recording.
            mediaPlayer = MediaPlayer.create(this@NewMediaRecordActivity, Uri.parse(path))
            oldPlayer.release()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer.setSurface(Surface(texture))
            mediaPlayer.setOnPreparedListener { mp -> onPlayPrepared(mp) }
            mediaPlayer.setOnCompletionListener { mp -> onPlayCompletion(mp) }
        } catch (e: Exception) {
            this@NewMediaRecordActivity.videoPrepare = false
            e.printStackTrace()
        }
    }
    //播放完成

    private fun onPlayCompletion(mp: MediaPlayer) {
        // Rewinds to the start, so the next play click begins again from 0. The seek bar is still
        // pinned at 100 to show completion.
        currentSeek = 0
        timerSeek.cancel()
        timerSeek = Timer()
        mediaPlayer.seekTo(currentSeek)
        findViewById<SeekBar>(R.id.progress).progress = 100
        findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_play)
        findViewById<CustomTextView>(R.id.play_txt).setText(getText(R.string.play))
        isPlayComplete = true
        // Shows the full duration in the elapsed label at the end, instead of a value from the
        // last timer tick.
        findViewById<CustomTextView>(R.id.startTime).text = findViewById<CustomTextView>(R.id.endTime).text
    }

    private fun onPlayPrepared(p: MediaPlayer) {
        Log.i("lwxxxx", "t")

        // Hides the thumbnail poster once the player is ready to draw frames itself.
        ViewUtils.gone(findViewById<ImageView>(R.id.img))
        p.seekTo(currentSeek)
        // Start then pause is used to render the frame at currentSeek without playing audio.
        // videoPrepare then opens up the play and seek controls.
        p.start()
        p.pause()
        videoPrepare = true
    }

    /**
     * Despite the name, this scans the camera ids in order and stops at the first one whose lens
     * faces back. If none matches, mCurrentSelectCamera keeps its old value.
     */
    fun selectFrontCamera() {
        try {
            cameraManager?.cameraIdList!!.forEach { s ->
                cameraManager?.getCameraCharacteristics(s)?.get(CameraCharacteristics.LENS_FACING)?.apply {
                    if (this == CameraCharacteristics.LENS_FACING_BACK) {
                        mCurrentSelectCamera = s
                        // This non-local return leaves selectFrontCamera itself, not just the
                        // forEach lambda, so later ids are not checked.
                        return
                    }
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }


    //发送录像
    private fun sendRecord() {
        // The thumbnail is written off the main thread, and the result is then delivered and the
        // activity finished on the UI thread. If no bitmap was grabbed, the thumb path is returned
        // without a file being written.
        doAsync {
            Log.i("lwxx", "size is ${File(path).length()}")
            if (bitmap != null)
                ImageUtil.saveImage(bitmap!!, thumbPath)
            uiThread {
                val intent = Intent()
                intent.putExtra("video_path_key", path)
                intent.putExtra("video_thumb_key", thumbPath)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }


    private fun createSessionStateCallback() {
        mSessionStateCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // This callback serves both the preview-only session and the recording session, so
                // the field always refers to the newest configured session.
                mCameraCaptureSession = session
                try {
                    // The request is built from the builder at this moment, so flags such as the
                    // torch mode set on the builder before configuration still take effect.
                    mCameraCaptureSession?.setRepeatingRequest(mPreviewCaptureRequest!!.build(), mSessionCaptureCallback, mChildHandler)
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {}
        }

    }

    private fun createSessionCaptureCallback() {
        mSessionCaptureCallback = SessionCaptureCallback()
    }


    //开始播放video Play
    private fun startPlayTimer() {
        var progressTimerTask = object : TimerTask() {
            override fun run() {
                // Fraction of the clip played, e.g. 3000 ms of 6000 ms gives 0.5 and a progress of
                // 50. It is read on the timer thread, and only the view updates are posted to the
                // UI thread.
                var d = mediaPlayer.currentPosition.toDouble() / mediaPlayer.duration
                Log.i("lwxpro", "$d***" + (d * 100).toInt() + "***" + mediaPlayer.currentPosition + "***" + mediaPlayer.duration.toDouble())
                runOnUiThread {
                    // Elapsed label in whole seconds, e.g. 3700 ms floors to 3 and shows "00:03".
                    findViewById<CustomTextView>(R.id.startTime).setText(formatTime(Math.floor(mediaPlayer.currentPosition.toDouble() / 1000).toInt(), false))
                    findViewById<SeekBar>(R.id.progress).progress = (d * 100).toInt()
                }
            }
        }
        // Runs immediately and then every 500 ms until timerSeek is cancelled.
        timerSeek.schedule(progressTimerTask, 0, 500)
    }

    /**
     *录制视频
     */
    private fun startRecording() {
        videoTime = "00:00"
        // The recording session is requested here, and the recorder is started right after,
        // without waiting for onConfigured.
        createRecordSession()
        mMediaRecorder?.start()
        startRecordTimer()
    }

    //录制时定时器
    private fun startRecordTimer() {
        // Emits every second and maps each tick through countRecordSecond on an io thread, so the
        // displayed value comes from timerCount and not from the tick index.
        timer = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map { t -> countRecordSecond(t) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { second -> onRecordTick(second) }
    }

    //计时
    private fun countRecordSecond(t: Long): Int {
        Thread.sleep(1000)
        // Sleeps a full second on the io thread before counting, then returns the new timerCount
        // value that onRecordTick displays.
        return ++timerCount // 每一秒记一次数。
    }

    //计时滴答
    private fun onRecordTick(integer: Int) {
        // Past 120 counted seconds the count is stepped back to 120, so it shows "02:00".
        // Recording is then stopped through the same path as a user click, and the ticker is
        // disposed.
        if (integer > 120) {
            timerCount--
            findViewById<CustomTextView>(R.id.record_time).setText(formatTime(timerCount, false))
            findViewById<ImageView>(R.id.recordStop).performClick()
            timer?.dispose()
        } else {
            // Passes need as true, so from 110 seconds the label shows the remaining-seconds text
            // instead of the elapsed time.
            findViewById<CustomTextView>(R.id.record_time).setText(formatTime(integer, true))
        }
    }

    private fun stopRecording() {
        try {
            // The session is closed before the recorder stops, so no more frames reach the
            // recorder surface.
            mCameraCaptureSession?.stopRepeating()
            mCameraCaptureSession?.close()
            mCameraCaptureSession = null
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        mMediaRecorder?.stop()
        mMediaRecorder?.reset()
        // The recorder is released and nulled, so the next recording builds a new one in
        // createRecordSession.
        mMediaRecorder?.release()
        mMediaRecorder = null
        resetRecordState()
        releaseCamera()
    }

    private fun resetRecordState() {
        timer?.dispose()
        // videoTime must be taken before timerCount is zeroed, or the end-time label in
        // showRecordedPreview would read "00:00".
        videoTime = formatTime(timerCount)
        findViewById<CustomTextView>(R.id.record_time).setText("00:00")
        timerCount = 0
        //stop count tiem.
    }

    // 切换摄像头。
    private fun switchCamera() {
        // The old device is closed before the new id is opened. The new device's onOpened builds a
        // fresh preview request without the torch, so the flag and icon are reset to off.
        mCameraDevice?.close()
        mCurrentSelectCamera = if (mCurrentSelectCamera == BACK_ID) FRONT_ID else BACK_ID
        openCamera()
        toOpenFlashLight = false
        findViewById<ImageView>(R.id.flashIcon).setImageResource(if (toOpenFlashLight) R.drawable.flash else R.drawable.no_flash)
    }

    //开启闪光灯
    private fun switchFlashLight(z: Boolean) {
        // Cameras that do not report a flash unit get a toast, and the flag is left unchanged.
        if (cameraManager?.getCameraCharacteristics(mCurrentSelectCamera)?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true) {
            Toast.makeText(this, ResourceUtils.getString(this, R.string.flash_light_error), Toast.LENGTH_SHORT).show()
            return
        }

        try {
            if (z) {
                mPreviewCaptureRequest?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            } else {
                mPreviewCaptureRequest?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            }
            val request = mPreviewCaptureRequest
            if (request != null) {
                // If no session exists yet, only the builder is changed, and onConfigured applies
                // the torch mode when the session comes up.
                mCameraCaptureSession?.setRepeatingRequest(request.build(), null, null)
            }
            // The state is flipped only after the request was accepted. On an exception the icon
            // is redrawn from the unchanged flag.
            toOpenFlashLight = !z
        } catch (e: Exception) {
            findViewById<ImageView>(R.id.flashIcon).setImageResource(if (toOpenFlashLight) R.drawable.flash else R.drawable.no_flash)
            e.printStackTrace()
            Toast.makeText(this, ResourceUtils.getString(this, R.string.flash_light_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Switches the screen from recording controls to playback controls and shows the grabbed frame
     * over the area. The camera texture is hidden only when a frame exists to stand in for it.
     */
    private fun showRecordedPreview() {
        ViewUtils.gone(findViewById<ImageView>(R.id.recordStop))
        ViewUtils.gone(findViewById<LinearLayout>(R.id.top_background))
        ViewUtils.gone(findViewById<CustomTextView>(R.id.record_time))
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.back_bottom))
        ViewUtils.gone(findViewById<ImageView>(R.id.flashIcon))
        findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_play)
        findViewById<CustomTextView>(R.id.play_txt).setText(getText(R.string.play))
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.back_bottom_play))
        ViewUtils.visible(findViewById<ImageView>(R.id.img))
        if (bitmap != null) {
            findViewById<ImageView>(R.id.img).setImageBitmap(bitmap)
            findViewById<TextureView>(R.id.texture).visibility = View.GONE
        }
        findViewById<CustomTextView>(R.id.endTime).setText(videoTime)
        // Recording closed the camera, which ends any torch, so the flag and icon are reset to
        // off.
        toOpenFlashLight = false
        findViewById<ImageView>(R.id.flashIcon).setImageResource(if (toOpenFlashLight) R.drawable.flash else R.drawable.no_flash)

    }

    private fun showRecordingUi() {
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.back_bottom))
        ViewUtils.gone(findViewById<ImageView>(R.id.flashIcon))
        ViewUtils.visible(findViewById<ImageView>(R.id.recordStop))
        // Marks the elapsed-time label red while recording. resetPlayUi sets it back to
        // transparent.
        findViewById<CustomTextView>(R.id.record_time).setBackgroundColor(this.getResources().getColor(R.color.red))
    }

    /**
     * Undoes showRecordedPreview and showRecordingUi, bringing back the camera texture and the
     * pre-recording controls.
     */
    private fun resetPlayUi() {
        findViewById<CustomTextView>(R.id.startTime).setText("00:00")
        findViewById<SeekBar>(R.id.progress).progress = 0
        ViewUtils.gone(findViewById<RelativeLayout>(R.id.back_bottom_play))
        ViewUtils.gone(findViewById<ImageView>(R.id.img))

        ViewUtils.visible(findViewById<LinearLayout>(R.id.top_background))
        ViewUtils.visible(findViewById<ImageView>(R.id.flashIcon))
        ViewUtils.visible(findViewById<RelativeLayout>(R.id.back_bottom))
        ViewUtils.visible(findViewById<TextureView>(R.id.texture))
        ViewUtils.visible(findViewById<CustomTextView>(R.id.record_time))
        findViewById<CustomTextView>(R.id.record_time).setBackgroundColor(this.getResources().getColor(R.color.transparent))
    }


    private fun releaseCamera() {
        mCameraDevice?.close()
    }

    /**
     * Replaces the preview-only session with one that feeds both the preview texture and the
     * recorder. The recorder must be prepared before its surface is read, because MediaRecorder
     * only exposes a surface after prepare.
     */
    private fun createRecordSession() {
        try {
            mCameraCaptureSession?.stopRepeating()
            mCameraCaptureSession?.close()
            mCameraCaptureSession = null
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        if (mMediaRecorder == null) {
            createMediaRecorder()
        }

        prepareRecorder()
        var surfaceTexture = findViewById<TextureView>(R.id.texture).surfaceTexture
        surfaceTexture?.setDefaultBufferSize(cameraSize!!.getWidth(), cameraSize!!.getHeight())
        var previewSurface = Surface(surfaceTexture)
        // Throws if prepareRecorder left the recorder null. After the null check and creation
        // above, it is non-null here.
        val recorderSurface = mMediaRecorder!!.surface
        try {
            mPreviewCaptureRequest = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            mPreviewCaptureRequest?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            mPreviewCaptureRequest?.addTarget(previewSurface)
            mPreviewCaptureRequest?.addTarget(recorderSurface)
            // Both surfaces must be declared to the session and also added as targets of the
            // request, or frames will not reach the recorder.
            mCameraDevice?.createCaptureSession(listOf(previewSurface, recorderSurface), mSessionStateCallback!!, mChildHandler)
            if (toOpenFlashLight) {
                // If the torch was on, passing false asks switchFlashLight for TORCH on the new
                // builder, so the torch survives the session swap.
                switchFlashLight(!toOpenFlashLight)
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    /**
     * Configures a recorder for one MP4 at path, with AAC audio and H.264 video at 640x480, 20 fps
     * and a 2 MiB/s bit rate. The setters are called in the order MediaRecorder requires: sources,
     * output format, encoders, then the video parameters.
     */
    private fun prepareRecorder() {
        var out = File(this@NewMediaRecordActivity.path!!)
        if (out.exists())
            // Any earlier recording at the same path is deleted, so a re-record starts from an
            // empty file.
            out.delete()
        mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        mMediaRecorder?.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mMediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mMediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mMediaRecorder?.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mMediaRecorder?.setVideoEncodingBitRate(2 * 1024 * 1024)
        mMediaRecorder?.setVideoFrameRate(20)
        mMediaRecorder?.setVideoSize(640, 480)
        // Caps the file at 121 seconds, just above the 120-second limit that onRecordTick enforces
        // through the stop button.
        mMediaRecorder?.setMaxDuration(121000)
        // The orientation hint is written into the MP4 so that players rotate the video: 270
        // degrees for BACK_ID and 90 degrees for any other id.
        var degree = if (mCurrentSelectCamera == BACK_ID) 270 else 90
        mMediaRecorder?.setOrientationHint(degree)
        var surfaceHolder = findViewById<TextureView>(R.id.texture).surfaceTexture
        var surface = Surface(surfaceHolder)
        mMediaRecorder?.setPreviewDisplay(surface)
        mMediaRecorder?.setOutputFile(out.absolutePath)
        try {
            mMediaRecorder?.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Chooses a JPEG output size from FRONT_ID's stream map by matching the size's height to the
     * screen width, treating sizes as landscape against a portrait screen. Differences within 200
     * pixels count as a tie, and ties go to the width closest to the screen height. Any exception
     * or empty list falls back to 640x480.
     */
    private fun getMatchingSize(): Size? {
        var size: Size? = null
        try {
            var map = cameraManager?.getCameraCharacteristics(FRONT_ID)?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            var previewSizeList = map?.getOutputSizes(ImageFormat.JPEG)
            var displayMetrics = this@NewMediaRecordActivity.getResources().getDisplayMetrics()
            var offsetWith = displayMetrics.widthPixels
            var offsetHeight = displayMetrics.heightPixels
            Log.e("NewMediaRecordActivity", "getMatchingSize2: " + "屏幕密度宽度=" + offsetWith)
            Log.e("NewMediaRecordActivity", "getMatchingSize2: " + "屏幕密度高度=" + offsetHeight)

            var totalOffset = offsetWith
            for (itemSize in previewSizeList!!) {
                Log.i("NewMediaRecordActivity", "current itemSize w=" + itemSize.width + "h=" + itemSize.height)
                // Worked case: screen 1080x2340 and size 1920x1080 give ratioOffset 0. The
                // starting totalOffset of 1080 differs by more than 200, so this size is taken.
                var ratioOffset = Math.abs(offsetWith - itemSize.height)
                if (Math.abs(totalOffset - ratioOffset) > 200) {
                    if (totalOffset > ratioOffset) {
                        totalOffset = ratioOffset
                        size = itemSize
                    }
                } else {
                    if (size == null) {
                        totalOffset = ratioOffset
                        size = itemSize
                    } else {
                        // Continuing that case, a later 1440x1080 also has ratioOffset 0, which
                        // ties. Its |2340 - 1440| = 900 loses to |2340 - 1920| = 420, so 1920x1080
                        // is kept.
                        if (Math.abs(offsetHeight - itemSize.width) < Math.abs(offsetHeight - size.width)) {
                            totalOffset = ratioOffset
                            size = itemSize
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (size == null) {
            Log.e("NewMediaRecordActivity", "something wrong ,camera choosed failed ,use default")
            size = Size(640, 480)
        }

        Log.e("NewMediaRecordActivity", "getMatchingSize2: " + "选择的分辨率宽度=" + size!!.width)
        Log.e("NewMediaRecordActivity", "getMatchingSize2: " + "选择的分辨率高度=" + size.height)
        return size
    }

    /**
     * Formats seconds as mm:ss for 0 to 129, e.g. 65 gives "01:05" and 75 gives "01:15". Any value
     * outside that range gives "00:00".
     */
    private fun formatTime(time: Int, need: Boolean = false): String {
        if (time in 0..9) {
            return "00:0$time"
        } else if (time in 10..59) {
            return "00:$time"
        } else if (time in 60..69) {
            return "01:0${time - 60}"
        } else if (time in 70..119) {
            // With need set, 110 to 119 seconds show the part of the time_remain_x_second string
            // before the full-width comma, filled with 120 minus the time.
            return if (need && time >= 110) {
                var string = ResourceUtils.getString(this, R.string.time_remain_x_second, 120 - time)
                string.split("，").get(0)
            } else "01:${time - 60}"
        } else if (time in 120..129) {
            // During recording, need is true, so 120 to 129 show an empty label. Otherwise they
            // format as "02:0x".
            return if (need) "" else "02:0${time - 120}"
        } else
            return "00:00"
    }

    private fun createCameraStateCallback() {
        mCameraDeviceStateCallback = object : CameraDevice.StateCallback() {
            // Runs on every successful openCamera, after switching cameras and after returning
            // from playback. It always starts a preview-only session, and recording later replaces
            // it.
            override fun onOpened(camera: CameraDevice) {
                try {
                    mCameraDevice = camera
                    // getMatchingSize never returns null because of its fallback, so this check
                    // always passes and the size is computed twice.
                    if (getMatchingSize() != null) {
                        cameraSize = getMatchingSize()!!
                    }
                    val surfaceTexture = findViewById<TextureView>(R.id.texture).surfaceTexture
                    surfaceTexture?.setDefaultBufferSize(cameraSize!!.getWidth(), cameraSize!!.getHeight())
                    var previewSurface = Surface(surfaceTexture)
                    mPreviewCaptureRequest = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    mPreviewCaptureRequest?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    mPreviewCaptureRequest?.addTarget(previewSurface)
                    mCameraDevice?.createCaptureSession(listOf(previewSurface), mSessionStateCallback!!, mChildHandler)

                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                }

            }

            override fun onError(camera: CameraDevice, error: Int) {}
            override fun onDisconnected(camera: CameraDevice) {}
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_media_record)
        // Callbacks and the recorder are created before any camera open, because openCamera and
        // createCaptureSession dereference the callbacks with !!.
        val cm = getSystemService(Context.CAMERA_SERVICE)
        cameraManager = cm as CameraManager
        createMediaRecorder()
        findViewById<TextureView>(R.id.texture).setSurfaceTextureListener(createSurfaceTextureListener())
        createCameraStateCallback()
        createSessionStateCallback()
        createSessionCaptureCallback()
        // Rapid repeat taps on the record button are throttled, so only the first click in each
        // window starts a recording.
        RxView.clicks(findViewById<LinearLayout>(R.id.record_switch))
                .throttleFirst(1000L, TimeUnit.MICROSECONDS)
                .subscribe { o -> onRecordSwitchClick(o) }
        findViewById<ImageView>(R.id.recordStop).setOnClickListener { v -> onRecordStopClick(v) }
        findViewById<FrameLayout>(R.id.flash_switch).setOnClickListener { v -> onFlashClick(v) }
        findViewById<LinearLayout>(R.id.change_switch).setOnClickListener { v -> onChangeSwitchClick(v) }
        findViewById<LinearLayout>(R.id.cancel_switch).setOnClickListener { v -> onCancelClick(v) }
        findViewById<LinearLayout>(R.id.play_switch).setOnClickListener { v -> onPlayClick(v) }
        findViewById<LinearLayout>(R.id.cancel_switch_play).setOnClickListener { v -> onCancelPlayClick(v) }
        findViewById<SeekBar>(R.id.progress).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (videoPrepare) {
                    mediaPlayer.pause()
                    // Maps the bar position to milliseconds, e.g. progress 50 on a 6000 ms clip
                    // seeks to 3000. Releasing the bar always resumes playback.
                    currentSeek = (seekBar.progress.toDouble() / 100 * mediaPlayer.duration).toInt()
                    mediaPlayer.seekTo(currentSeek)
                    mediaPlayer.start()
                    if (seekBar.progress < 100) {
                        findViewById<ImageView>(R.id.play_img).setImageResource(R.drawable.video_stop)
                        findViewById<CustomTextView>(R.id.play_txt).setText(getText(R.string.stop))
                    }
                    // The progress timer is restarted only when it was stopped by a pause or by
                    // completion, so a seek during playback does not schedule a second task.
                    if (isPausePlay) {
                        startPlayTimer()
                        isPausePlay = !isPausePlay
                    }
                    if (isPlayComplete) {
                        startPlayTimer()
                        isPlayComplete = !isPlayComplete
                    }
                }

            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }
        })
        findViewById<LinearLayout>(R.id.send_switch).setOnClickListener { v -> onSendClick(v) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The session is closed before the camera device. The player is released and the timer
        // cancelled, so no progress task touches views after destruction.
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession?.close()
            mCameraCaptureSession = null
        }
        releaseCamera()
        timerSeek.cancel()
        mediaPlayer.release()
        bitmap = null
        cameraManager = null
        mCameraDeviceStateCallback = null
    }

    override fun onPause() {
        super.onPause()
        // When the activity is paused, playback is paused and a running recording is stopped by
        // simulating the same clicks a user would make. A recording under two seconds is not
        // stopped, because the stop handler rejects it.
        if (mediaPlayer.isPlaying) {
            findViewById<LinearLayout>(R.id.play_switch).performClick()
        }
        if (mMediaRecorder != null && currentStatus == 1) {
            findViewById<ImageView>(R.id.recordStop).performClick()
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

}
