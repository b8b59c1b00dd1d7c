/*
 * Runs a hold-to-record voice message control: a press on the record button schedules a long-touch
 * check, which plays a start cue and then begins writing audio through a SoundMeter. While
 * recording, a self-rescheduling poll task updates the level meter and countdown, and it ends the
 * recording automatically at the time limit. Releasing the finger either discards, ignores or
 * sends the recording, depending on where it was released and how long it lasted. Shared flags
 * such as touchDown, recordFlag, stopping and voiceName tie the touch handlers, the background
 * start and stop chains and the activity pause/resume dialog together.
 */
package ak.presenter.impl

import ak.application.AKApplication
import ak.im.sdk.manager.AccountManager2
import ak.im.utils.AkeyChatUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.SoundMeter
import ak.im.utils.SoundPlayer
import ak.view.AKeyDialog
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import ak.im.net.ApiObserver
import org.pjsip.pjsua2.app.VoIpManager
import ak.presenter.AudioRecorder
import io.reactivex.Observable
import ak.im.R
import io.reactivex.schedulers.Schedulers
import ak.im.listener.ActivityCallback

/**
 * Every view operation goes through mView.recordAudioView, and sending goes through
 * mView.audioSend; the constructor reads the activity context from it, so the view must already be
 * available when the presenter is built.
 */
class IRecordAudioViewPresenterImpl (var mView: ActivityCallback) : AudioRecorder {
    /**
     * Seconds recorded when the activity was paused mid-recording, or -1 when there is nothing to
     * ask about; handleActivityOnResume shows the send dialog only when this is not -1.
     */
    private var recordTime: Int = -1
    /**
     * Recording state flag: the long-touch task sets it to 2 just before startRecord, and each
     * end-of-recording path in handleRecordUpEvent sets it back to 1; the startRecord callbacks
     * only go on when it is still 2.
     */
    private var recordFlag: Int = 1
    /**
     * Timestamp of the latest press; a pending LongTouchTask compares it with its own trigger
     * time, so a task from an earlier press cannot start a recording.
     */
    private var touchDownTime: Long = 0L
    /**
     * Each constant's event name is also the key under which its tone is loaded into and played
     * from the SoundPlayer.
     */
    enum class RecordEvent(private val eventName: String){
        START_EVENT("start_record"),
        STOP_EVENT("stop_record");
        fun getRecordEventName():String{
            return eventName
        }
    }
    /**
     * Posted 200 ms after a press; if the same press is still held, it plays the start cue and
     * then waits 600 ms before recording, so recording begins about 800 ms after the finger goes
     * down.
     */
    inner class LongTouchTask(private val triggerTime: Long) :Runnable{
        override fun run() {
            // Both checks are needed: touchDown alone would still be true if the user released and
            // pressed again, but the new press has a different touchDownTime.
            if (isTouchDown() && touchDownTime == triggerTime) {
                Log.d(TAG, "long touch. start recording")
                try{
                    // An ongoing VoIP call blocks recording; a failure while querying the call
                    // state is only printed, and recording then continues.
                    if(VoIpManager.getInstance().getmCurrentCall()!=null){
                        mView.recordAudioView.iBaseActivity().showToast(R.string.isusing_mediarecode)
                        return
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
                // The cue is played before the delay so that the tone itself is not captured in
                // the recording.
                playEventTone(RecordEvent.START_EVENT)
                // Pause after the start tone before recording begins.
                handler.postDelayed({
                    // The hold is checked again after the delay, because the user may have let go
                    // while the tone was playing.
                    if (isTouchDown() && touchDownTime == triggerTime) {
                        assignStartRecordTime(Calendar.getInstance().timeInMillis)
                        // recordFlag must be 2 before startRecord, since startRecord's result
                        // callback stops the meter when the flag is anything else.
                        recordFlag = 2
                        mView.recordAudioView.displayRecordPopView()
                        startRecord()
                    }
                }, 600)
            } else {
                Log.i(TAG, "short touch. do nothing.")
            }
        }

    }
    companion object {
        private const val TAG = "IRecordAudioViewPresenterImpl"
    }
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var tooShort: Boolean = false
    private var cancelled: Boolean = false
    private var overFlow: Boolean = false
    private var nearTimeLimit: Boolean = false
    private var touchDown: Boolean = false
    /**
     * Generated name of the current audio file, relative to the temp user audio path; it is set on
     * a background thread in startRecord and cleared in stopRecord's send path.
     */
    private lateinit var voiceName: String
    /**
     * Guards stopRecord against running twice for one recording; startRecord and the resume
     * dialog's send button clear it.
     */
    private var stopping: Boolean = false
    /**
     * Observer of the pending stop chain, kept in a field so destroy can dispose it; it is
     * lateinit, so destroy checks isInitialized before the first stop.
     */
    private lateinit var stopRecordAudio: ApiObserver<String>
    private var longTouchTask:LongTouchTask?=null
    /**
     * True from a press on the record button until the release is handled; the view reads it
     * through keyDownOff() and can change it with setKeyDownOff.
     */
    private var keyDownOff: Boolean = false
    private var context: Context? = null
    private var audioManager: AudioManager?
    private var soundPlayer: SoundPlayer? = null
    /**
     * Kotlin runs initializers in the order they are declared, so this block runs before
     * soundMeter, handler and pollTask further down are assigned; code added here must not use
     * them.
     */
    init {
        context=mView.recordAudioView.iBaseActivity().context
        audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Loads both cue sounds once, under the RecordEvent names, so that playCustomRingtone can
        // later play them by name.
        soundPlayer = SoundPlayer(AudioManager.STREAM_RING,3)
                .setRingtoneType(4)
                .load(context,RecordEvent.START_EVENT.getRecordEventName(),R.raw.audio_start_record)
                .load(context,RecordEvent.STOP_EVENT.getRecordEventName(),R.raw.audio_stop_record)
    }
    /**
     * Picks the feedback from the ringer mode: normal plays the tone for either event, vibrate
     * only vibrates on start, and silent only logs. When audioManager is null, no branch matches
     * and nothing happens.
     */
    private fun playEventTone(event:RecordEvent){
        if(event == RecordEvent.START_EVENT && audioManager?.ringerMode == AudioManager.RINGER_MODE_NORMAL){
            playCustomRingtone(RecordEvent.START_EVENT)
        }else if(event == RecordEvent.START_EVENT && audioManager?.ringerMode == AudioManager.RINGER_MODE_VIBRATE){
            vibrate()
        }else if(event == RecordEvent.START_EVENT && audioManager?.ringerMode == AudioManager.RINGER_MODE_SILENT){
            Log.d(TAG,"record start and the device is in silent")
        }else if(event == RecordEvent.STOP_EVENT && audioManager?.ringerMode == AudioManager.RINGER_MODE_NORMAL){
            playCustomRingtone(RecordEvent.STOP_EVENT)
        }else if(event == RecordEvent.STOP_EVENT && audioManager?.ringerMode == AudioManager.RINGER_MODE_VIBRATE){
            // The stop event gives no feedback in vibrate mode.
        }else if(event == RecordEvent.STOP_EVENT && audioManager?.ringerMode == AudioManager.RINGER_MODE_SILENT){
            Log.d(TAG,"record end and the device is in silent")
        }
    }
    private fun playCustomRingtone(event: RecordEvent) {
        try{
            // Errors from the player are logged and swallowed, so a missing tone never stops the
            // recording flow.
            soundPlayer?.play(event.getRecordEventName(),false)
        } catch(e:Exception) {
            Log.w(TAG,"Error while trying to play custom-ringtone!")
        }
    }
    /**
     * Cancels only the most recently scheduled long-touch task; a press that has not reached its
     * 200 ms check will then never start recording.
     */
    private fun removeLongTouchTask(){
        longTouchTask?.let { handler.removeCallbacks(it) }
    }
    private fun vibrate(){
        // On API 26 and higher this is a 60 ms one-shot at amplitude 30; older devices get a plain
        // 100 ms vibration.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(60, 30))
        } else {
            vibrator?.vibrate(100)
        }
    }
    override fun assignEndRecordTime(time: Long) {
        this.endTime = time
    }

    override fun assignStartRecordTime(time: Long) {
        this.startTime = time
    }

    /**
     * Hit-tests the touch against the record view's window rectangle and stores the result in
     * cancelled. For example, with the view at (100, 1500) and a size of 200x100, a touch at (150,
     * 1550) is inside, so the result is true.
     */
    override fun checkIsCancel(event: MotionEvent): Boolean {
        var flag = false
        val location = IntArray(2)
        mView.recordAudioView.getRecordView().getLocationInWindow(location)
        val left = location[0]
        val top = location[1]
        val right = left + mView.recordAudioView.getRecordView().width
        val bottom = top + mView.recordAudioView.getRecordView().height
        val x = event.x
        val y = event.y
        // The comparisons are strict, so a touch exactly on an edge counts as outside.
        if (x > left && x < right && y > top && y < bottom) {
            flag = true
        }
        this.cancelled = flag
        return flag
    }

    /**
     * Disposes the stop chain, drops every pending runnable on the handler (the poll task and
     * long-touch tasks included), stops the meter and frees the sound pool.
     */
    override fun destroy() {
        if(::stopRecordAudio.isInitialized) {
            stopRecordAudio.dispose()
        }
        // A null token makes removeCallbacksAndMessages remove every callback and message on this
        // handler.
        handler.removeCallbacksAndMessages(null)
        soundMeter.stop()
        soundPlayer?.release()
    }

    override fun endRecordTime(): Long {
        return endTime
    }

    override fun getAudioFileName(): String {
        return voiceName
    }

    /**
     * Whole seconds between the stored start and end times, truncated. For example, start 10,000
     * and end 12,750 give 2750 ms, which becomes 2; anything under 1000 ms gives 0, which callers
     * treat as too short.
     */
    override fun getRecordTimeLen(): Int {
        val endRecord = this.endTime
        val startRecord = this.startTime
        val delta = endRecord - startRecord
        Log.i("lwxtime", "end is $endRecord ,start is $startRecord," + (delta / 1000).toInt())
        return (delta / 1000).toInt()
    }

    override fun getSoundMeter(): SoundMeter {
        return soundMeter
    }

    /**
     * If the meter is recording when the activity pauses, the elapsed seconds are saved for the
     * resume dialog; otherwise -1 means there is nothing to ask.
     */
    override fun handleActivityOnPause() {
        recordTime = if(soundMeter.isRecordStarting){
            assignEndRecordTime(Calendar.getInstance().timeInMillis)
            getRecordTimeLen()
        }else{
            -1
        }
        mView.recordAudioView.hideRecordPopView()
    }

    /**
     * Asks whether to send the recording that was interrupted by the pause; cancel stops without
     * sending, and send does the same but sends the file.
     */
    override fun handleActivityOnResume() {
        if(recordTime != -1){
            val context = mView.recordAudioView.iBaseActivity().context
            val builder = AKeyDialog(context)
            builder.setTip(R.string.whether_to_send_record)
                    .setNegativeButton(ResourceUtils.getString(context,R.string.cancel), {
                        stopRecord(false,false)
                        builder.dismiss()
                    })
                    .setPositiveButton(ResourceUtils.getString(context,R.string.send),{
                        // stopping is cleared first, so the send still goes through even if an
                        // earlier stop already set the guard.
                        stopping = false
                        stopRecord(true,false)
                        builder.dismiss()
                    })
                    .setOnDismissListener {
                        // Any way the dialog closes resets the marker, so the question is asked
                        // only once per pause.
                        recordTime = -1
                    }
                    .show()
        }
    }

    /**
     * The level passed to the view is the integer part of the amplitude when it lies in 0..6 and 6
     * otherwise; for example 3.8 gives 3, and 9.2 or -1 gives 6.
     */
    override fun handleAmplitudeChanged(amplitude:Double){
        Log.w(TAG,"check amplitude:".plus(amplitude))
        mView.recordAudioView.levelChanged(if(amplitude.toInt() in 0..6) amplitude.toInt() else 6)
    }
    /**
     * A press counts only when it lands inside the record image. The x and y limits are exclusive
     * on the left and top edges and inclusive on the right and bottom edges.
     */
    override fun handleRecordDownEvent(event: MotionEvent) {
        val btnRecordLoc = IntArray(2)
        mView.recordAudioView.recordImage().getLocationInWindow(btnRecordLoc)
        val btnRecordHeight = mView.recordAudioView.recordImage().height
        val btnRecordWidth = mView.recordAudioView.recordImage().width
        val btnRecordLocY = btnRecordLoc[1]
        val btnRecordLocX = btnRecordLoc[0]
        // if we hold the voice record view.
        if (event.y > btnRecordLocY && event.y <= btnRecordLocY + btnRecordHeight && event.x > btnRecordLocX && event.x <= btnRecordLocX + btnRecordWidth) {
            // Marks the press and schedules the long-touch check with the current time as the
            // press identity.
            keyDownOff =true
            touchDown = true
            prepareRecord(Calendar.getInstance().timeInMillis)
        }

    }

    override fun handleRecordTimeChanged(residual:Int,timeLen:Int){
        mView.recordAudioView.setTime(residual,timeLen)
    }

    override fun handleRecordUpEvent(event: MotionEvent) {
        Log.w(TAG, "handle up event")
        // Clearing touchDown and removing the task here is what stops a pending long-touch from
        // starting a recording after a short tap.
        touchDown = false
        keyDownOff = false
        removeLongTouchTask()
        // Only a release during an active recording does more than hide the popup.
        if (recordFlag == 2) {
            // After an automatic stop at the time limit the poll task has already played the stop
            // cue, so it is not played again here.
            if(!overFlow) playEventTone(RecordEvent.STOP_EVENT)
            AkeyChatUtils.muteAudioFocus(mView.recordAudioView.iBaseActivity().context, false)
            mView.recordAudioView.recordImage().setImageResource(R.drawable.ic_recording_unpress)
            // Release inside the cancel area: stop without sending, then delete the partly written
            // file if a name was generated.
            if (checkIsCancel(event)) {
                // The file is removed from the temp user audio path after the stop is requested.
                keyDownOff=false
                stopRecord(false,false)
                recordFlag = 1
                // The path is forced non-null, so a null temp audio path throws here.
                val filepath = FileUtil.getTempUserAudioPath()!!
                val filename = if (::voiceName.isInitialized) "$filepath${getAudioFileName()}" else ""
                val file = File(filename)
                if (file.exists()) {
                    Log.d(TAG,"cancel send voice message manually.")
                    file.delete()
                }
                cancelled = false
            } else if(soundMeter.stopBeforeStating()){
                Log.d(TAG,"stop before recordStarting")
                keyDownOff = false
                recordFlag = 1
            }else{
                assignEndRecordTime(Calendar.getInstance().timeInMillis)
                recordFlag = 1
                keyDownOff=false
                // Releases under one second are dropped: the too-short state is shown and the
                // recording is stopped without sending.
                if(getRecordTimeLen()<1){
                    handleTooShort()
                    stopRecord(false,false)
                    return
                }
                removeLongTouchTask()
                mView.recordAudioView.hideRecordPopView()
                stopRecord(true,false)
            }
        }
        mView.recordAudioView.hideRecordPopView()
    }

    /**
     * Shows the too-short state for 777 ms; while tooShort is true, pollTask and handleTouchEvent
     * skip their view updates so the popup is not redrawn.
     */
    override fun handleTooShort() {
        tooShort = true
        mView.recordAudioView.refreshView(3)
        removeLongTouchTask()
        // The delayed hide is posted on the record image rather than on the handler, so destroy's
        // removeCallbacksAndMessages does not cancel it.
        mView.recordAudioView.recordImage().postDelayed({
            mView.recordAudioView.hideRecordPopView()
            tooShort = false
        }, 777)
    }

    override fun handleTouchEvent(event: MotionEvent): Boolean {
        // startTime stays 0 until the long-touch task starts a recording, and it is reset to 0
        // after a send, so moves at other times are consumed without a change.
        if(startTime<1){
            Log.w(TAG, "not really start do not continue")
            return true
        }
        if (checkIsCancel(event)) {
            cancelled = true
            mView.recordAudioView.refreshView(2)
        } else {
            cancelled = false
            // While the too-short popup is showing, the normal recording state is not redrawn over
            // it.
            if(tooShort) return true
            mView.recordAudioView.refreshView(if(nearTimeLimit)4 else 1)
        }
        return true
    }

    override fun keyDownOff(): Boolean {
        return keyDownOff
    }

    override fun isOverFlow(): Boolean {
        return overFlow
    }
    override fun isTouchDown():Boolean{
        return touchDown
    }
    /**
     * Each press replaces longTouchTask, so removeLongTouchTask can cancel only this latest one.
     */
    override fun prepareRecord(touchTime: Long) {
        touchDownTime = touchTime
        longTouchTask = LongTouchTask(touchTime)
        handler.postDelayed(longTouchTask!!,200L)
    }
    override fun recordFlag(): Int {
        return recordFlag
    }
     override fun recordTime():Int{
        return recordTime
    }

    override fun setKeyDownOff(keyDownOff: Boolean) {
        this.keyDownOff=keyDownOff
    }

    override fun setRecordFlag(recordFlag: Int) {
        this.recordFlag = recordFlag
    }

    override fun setRecordTime(record:Int){
        this.recordTime = record
    }

    override fun setTouchDown(down: Boolean) {
        this.touchDown = down
    }
    /**
     * Declared after the init block, so it is assigned only after init has run.
     */
    private var soundMeter = SoundMeter()
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the presenter, so
     * every delayed task here runs on that thread.
     */
    private var handler = Handler()
    /**
     * Cleared when the meter's start result is a failure code; stopRecord then keeps the file but
     * does not send it.
     */
    private var sendable = true
    /**
     * Runs every 80 ms while the meter is recording, pushing the amplitude, the elapsed time and
     * the remaining time to the view, and stopping with a send at the 300-second limit.
     */
    private var pollTask: Runnable = object : Runnable {
        override fun run() {
            // While the too-short state is showing, the task returns without rescheduling itself,
            // so polling ends for that recording.
            if(tooShort) return
            if (getSoundMeter().isRecordStarting) {
                val amp = getSoundMeter().amplitude
                handleAmplitudeChanged(amp)
                val currentTime = Calendar.getInstance().timeInMillis
                // Whole seconds since startTime, and the remaining seconds out of a 300-second
                // limit; for example, at 291 s elapsed, 9 s remain.
                val timeSpend = (currentTime-startTime)/1000
                val remainTime = 300-timeSpend
                Log.i(TAG,"remain len:$remainTime,current time:$currentTime")
                // True once fewer than 11 seconds remain, for example 9, which switches the view
                // to the near-limit state.
                nearTimeLimit =  remainTime < 11
                // At 0 or fewer seconds remaining, the recording is ended and sent right here, and
                // the task is not rescheduled.
                if(remainTime<1){
                    assignEndRecordTime(currentTime)
                    mView.recordAudioView.faceLayout().requestDisallowInterceptTouchEvent(false)
                    mView.recordAudioView.recordImage().setImageResource(R.drawable.ic_recording_unpress)
                    playEventTone(RecordEvent.STOP_EVENT)
                    stopRecord(true,false)
                    // Set after stopRecord, which itself clears overFlow, so the flag stays true
                    // and the later release skips a second stop cue.
                    overFlow = true
                    return
                }
                if(cancelled) {
                    mView.recordAudioView.refreshView( 2)
                }else{
                    handleRecordTimeChanged(remainTime.toInt(),timeSpend.toInt())
                    mView.recordAudioView.refreshView( if(nearTimeLimit) 4 else 1)
                }
                // The task keeps rescheduling itself every 80 ms while the meter reports recording
                // and the limit is not reached. It stops when the meter stops, at the limit, or
                // when stopRecord's callback removes it.
                handler.postDelayed(this, 80)
            }else{
                Log.d(TAG,"Recoding is stopped, stop mPollTask")
            }
        }
    }
    /**
     * Resets the per-recording flags and then starts the meter on an io thread, either right away
     * when RECORD_AUDIO is already granted, or after asking for it. The start result is handled on
     * the main thread.
     */
    @SuppressLint("CheckResult")
    override fun startRecord() {
        stopping = false
        sendable = true
        overFlow = false
        mView.recordAudioView.faceLayout().hideVoiceHint()
        // Its result only decides whether the runtime permission request below may be shown when
        // the permission is not yet granted.
        var allowPermission = AkeyChatUtils.handlePermissionDenied(mView.recordAudioView.iBaseActivity(), ResourceUtils.getString(mView.recordAudioView.iBaseActivity(),R.string.boxtalk_request_audio,
                AKApplication.getAppName())
                , Manifest.permission.RECORD_AUDIO,true)
        if(AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)){
            Observable.just("start-record")
                    .map {
                        try {
                            val vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            val builder = AudioAttributes.Builder()
                            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            val attributes = builder.build()
                            vibrator.vibrate(longArrayOf(0, 300, 0, 0), -1, attributes)
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                        // The temp path is forced non-null, so a null path throws inside map and
                        // goes to the observer's error handling instead of onNext.
                        val recordPath = FileUtil.getTempUserAudioPath()!!
                        FileUtil.createDir(File(recordPath))
                        voiceName = FileUtil.genCaptureAudioName()
                        val filename = "$recordPath$voiceName"
                        // The integer returned by start becomes the result code handled in onNext:
                        // 0 begins polling, and 1, 4 or any other value marks the recording as not
                        // sendable and shows a toast.
                        soundMeter.start(filename)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiObserver<Int>() {
                        override fun onNext(result: Int) {
                            // If the user released or the state changed while the meter was
                            // starting on the io thread, the new recording is stopped instead of
                            // shown.
                            if (getSoundMeter().isRecordStarting && recordFlag == 2) {
                                when(result){
                                    0 -> {
                                        mView.recordAudioView.recordImage().setImageResource(R.drawable.ic_recording_pressed)
                                        mView.recordAudioView.displayRecordPopView()
                                        handler.postDelayed(pollTask, 80)
                                    }
                                    1 -> {
                                        sendable = false
                                        mView.recordAudioView.iBaseActivity().showToast(R.string.permission_denied_in_media_record)
                                    }
                                    4 -> {
                                        sendable = false
                                        mView.recordAudioView.iBaseActivity().showToast(R.string.media_record_busy)
                                    }
                                    else -> {
                                        sendable = false
                                        mView.recordAudioView.iBaseActivity().showToast(R.string.media_record_err_unknow)
                                        Log.d(TAG,"media recorder encounter other exception,result:$result")

                                    }
                                }
                            } else {
                                getSoundMeter().stop()
                            }
                        }
                    })
        }else if(allowPermission){
            // Same start sequence as above but without the vibration. A denial stores false under
            // the RECORD_AUDIO key in MMKV.
            mView.recordAudioView.iBaseActivity().rxPermissions.request(Manifest.permission.RECORD_AUDIO)
                    .subscribe { aBoolean ->
                        when(aBoolean!!){
                            true->{
                                Observable.just("start-record")
                                        .map {
                                            val recordPath = FileUtil.getTempUserAudioPath()!!
                                            FileUtil.createDir(File(recordPath))
                                            voiceName = FileUtil.genCaptureAudioName()
                                            val filename = "$recordPath$voiceName"
                                            soundMeter.start(filename)
                                        }
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(object : ApiObserver<Int>() {
                                            override fun onNext(result: Int) {
                                                if (getSoundMeter().isRecordStarting && recordFlag == 2) {
                                                    when(result){
                                                        0 -> {
                                                            mView.recordAudioView.recordImage().setImageResource(R.drawable.ic_recording_pressed)
                                                            mView.recordAudioView.displayRecordPopView()
                                                            handler.postDelayed(pollTask, 80)
                                                        }
                                                        1 -> {
                                                            sendable = false
                                                            mView.recordAudioView.iBaseActivity().showToast(R.string.permission_denied_in_media_record)
                                                        }
                                                        4 -> {
                                                            sendable = false
                                                            mView.recordAudioView.iBaseActivity().showToast(R.string.media_record_busy)
                                                        }
                                                        else -> {
                                                            sendable = false
                                                            mView.recordAudioView.iBaseActivity().showToast(R.string.media_record_err_unknow)
                                                            Log.d(TAG,"media recorder encounter other exception,result:$result")

                                                        }
                                                    }
                                                } else {
                                                    getSoundMeter().stop()
                                                }
                                            }
                                        })
                            }
                            else->AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO,false)
                        }
                    }
        }
    }

    override fun startRecordTime(): Long {
        return startTime
    }

    /**
     * Stops the meter 300 ms later on an io thread, then on the main thread removes the poll task
     * and, when send is true, sends the file if it exists, lasted at least one second and is still
     * sendable.
     */
    override fun stopRecord(send:Boolean,newThread:Boolean) {
        // Only the first call after a start does anything; later calls return until startRecord or
        // the resume dialog's send button clear stopping.
        if (stopping) {
            Log.w(TAG,"is handled")
            return
        }
        stopping = true
        overFlow = false
        mView.recordAudioView.faceLayout().displayVoiceHint()
        stopRecordAudio = object : ApiObserver<String>() {
            override fun onNext(result: String) {
                handler.removeCallbacks(pollTask)
                // With send false, the callback only stops polling, and the file is left for the
                // caller to delete.
                if(send){
                    try {
                        val filename = FileUtil.getTempUserAudioPath()!! + voiceName
                        if(FileUtil.isFileExist(filename)){
                            Log.d(TAG,"we start send voice message after record audio end,filename:$filename,exists")
                            removeLongTouchTask()
                            mView.recordAudioView.hideRecordPopView()
                            val timelen: Int
                            val recordLen = getRecordTimeLen()
                            // The length comes from the stored end time, so callers must call
                            // assignEndRecordTime before stopRecord(true, ...) or the length is
                            // measured against an old end time.
                            if(recordLen<1){
                                handleTooShort()
                            }else{
                                if(sendable){
                                    // With newThread true, the length is measured from startTime
                                    // to now instead of the stored end time; for example, now
                                    // minus start of 4,900 ms gives 4.
                                    timelen = if(newThread){
                                        (Calendar.getInstance().timeInMillis-startRecordTime()).toInt() / 1000
                                    }else{
                                        recordLen
                                    }
                                    mView.audioSend.sendAudioMessage(filename, timelen)
                                    // Resetting the times makes handleTouchEvent ignore moves
                                    // until the next recording starts.
                                    startTime = 0L
                                    endTime = 0L
                                    handleRecordTimeChanged(0,0)
                                }else{
                                    Log.w(TAG,"for other excp we can't send audio message")
                                }
                            }
                        }else{
                            Log.i(TAG,"we start send voice message after record audio end,filename:$filename,doesn't exist.")
                            mView.recordAudioView.iBaseActivity().showToast(R.string.media_record_no_right)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // The name is cleared whether or not the send worked, so this recording's
                        // file is not sent twice.
                        voiceName = ""
                    }

                }
            }
        }
        // This local value shadows the stopRecordAudio field; the subscribe call below passes the
        // field observer in by using this.
        val stopRecordAudio = Observable.timer(300, TimeUnit.MILLISECONDS, Schedulers.io())
                        .map {
                            soundMeter.stop()
                            "stop-over"
                        }
                        .observeOn(AndroidSchedulers.mainThread())
        // The timer runs on Schedulers.io(), so soundMeter.stop runs off the main thread, and
        // onNext runs on the main thread.
        stopRecordAudio.subscribe(this.stopRecordAudio)
    }

}
