/*
 * Gives scan feedback: a quiet beep from a raw resource when the ringer is in normal mode, plus a
 * 200 ms vibration on every call. The MediaPlayer is built lazily by updateBeepState, rewound
 * after each play so it can be reused, rebuilt after a recoverable playback error and released by
 * close. Methods touching the player are synchronized so the callbacks and playBeepSoundAndVibrate
 * share one consistent player reference.
 */
package app.scan.beep;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import ak.im.R;

import java.io.Closeable;
import java.io.IOException;

public class BeepManager implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

    private static final String TAG = BeepManager.class.getSimpleName();

    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        updateBeepState();
    }

    /**
     * Returns a prepared player, or null if the resource cannot be read or prepared; on failure
     * the half-built player is released first.
     */
    private MediaPlayer buildMediaPlayer(Context activity) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // The descriptor can be closed once setDataSource has taken it.
                file.close();
            }
            // One tenth of full volume on both channels.
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            mediaPlayer.release();
            return null;
        }
    }

    private static boolean shouldBeep(SharedPreferences prefs, Context activity) {
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return (audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
    }

    private synchronized void updateBeepState() {
        // Runs from the constructor and after errors; an existing player is kept rather than
        // rebuilt.
        playBeep = shouldBeep(PreferenceManager.getDefaultSharedPreferences(activity), activity);
        vibrate = true;
        if(playBeep) {
            if(mediaPlayer == null) {
                // Hardware volume keys then adjust the music stream the beep plays on.
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mediaPlayer = buildMediaPlayer(activity);
            }
        }
    }

    @Override
    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds so the next start replays from the beginning.
        mp.seekTo(0);
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int arg2) {
        // If the media server died the whole activity finishes; any other error drops the player
        // and tries to build a new one. Returning true marks the error handled.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            activity.finish();
        } else {
            mp.release();
            mediaPlayer = null;
            updateBeepState();
        }
        return true;
    }

    public synchronized void playBeepSoundAndVibrate() {
        // playBeep alone is not enough, because building may have failed and left the player null.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

}
