package ak.im.utils;

import android.media.MediaRecorder;

/** Records a voice message (AMR) and reports its loudness while recording. */
public class SoundMeter {
    private static final String TAG = "SoundMeter";
    private MediaRecorder recorder;
    private volatile boolean recordStarting;
    private volatile boolean stopRequested;

    /**
     * Starts recording to path: 0 when started (or when a stop came first), 1 when the app may not
     * record audio, 4 when the recorder is busy (already recording, or the microphone can't be had).
     */
    public synchronized int start(String path) {
        if (recordStarting) return 4;
        android.content.Context c = ak.application.AKApplication.appContext;
        if (c != null && c.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return 1;
        stopRequested = false;
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            if (stopRequested) {
                release();
                return 0;
            }
            recorder.start();
            recordStarting = true;
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "record start failed:" + e.getMessage());
            release();
            return 4;
        }
    }

    public synchronized void stop() {
        if (recorder != null && recordStarting) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "record stop failed:" + e.getMessage());
            }
        }
        release();
    }

    /** A stop that came before recording had begun: it is recorded and true is returned. */
    public boolean stopBeforeStating() {
        if (recordStarting) return false;
        stopRequested = true;
        return true;
    }

    public boolean isRecordStarting() {
        return recordStarting;
    }

    /** The loudest level since the last call, 0 when not recording. */
    public double getAmplitude() {
        MediaRecorder r = recorder;
        return r != null && recordStarting ? r.getMaxAmplitude() : 0;
    }

    private void release() {
        recordStarting = false;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
