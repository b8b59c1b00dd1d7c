package ak.im.ui.activity;

import ak.im.utils.Log;

import android.media.MediaPlayer;

/**
 * A fragment that plays one audio file at a time (the voice messages of a file list). Leaving the
 * fragment stops it.
 */
public class BaseFragment2 extends BaseFragment {
    private static final String TAG = "BaseFragment2";
    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener completionListener;

    /** Stops what plays and plays path; a listener set with setAudioCompletionListener hears its end. */
    protected void startPlayAudio(String path) {
        stopAudio();
        completionListener = null;
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(this::onPlayCompletion);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "play audio failed," + e.getMessage());
            stopAudio();
        }
    }

    protected void setAudioCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    protected void stopAudio() {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop audio," + e.getMessage());
        }
        player.release();
        player = null;
    }

    private void onPlayCompletion(MediaPlayer mp) {
        if (completionListener != null) completionListener.onCompletion(mp);
        stopAudio();
    }

    @Override
    public void onDestroy() {
        stopAudio();
        super.onDestroy();
    }
}
