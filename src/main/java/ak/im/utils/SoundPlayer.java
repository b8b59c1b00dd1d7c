/*
 * Wraps one SoundPool: load stores under each name the sample id the pool returns, play looks that
 * id up, and release frees the pool and forgets all names.
 */
package ak.im.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/** Short sounds loaded under a name and played by it. */
public class SoundPlayer {
    private final SoundPool pool;
    private final Map<String, Integer> sounds = new HashMap<>();
    private int ringtoneType;

    public SoundPlayer(int streamType, int maxStreams) {
        pool = new SoundPool.Builder().setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                .build();
    }

    /** The kind of ringtone these sounds stand for (RingtoneManager's types). */
    public SoundPlayer setRingtoneType(int type) {
        this.ringtoneType = type;
        return this;
    }

    public SoundPlayer load(Context context, String name, int rawResId) {
        // Loading is asynchronous; a name loaded again points to the new sample, and the old one
        // stays in the pool until release.
        sounds.put(name, pool.load(context, rawResId, 1));
        return this;
    }

    public void play(String name, boolean loop) {
        Integer id = sounds.get(name);
        // An unknown name plays nothing; loop passes -1 to repeat until stopped, otherwise 0 to
        // play once.
        if (id != null) pool.play(id, 1f, 1f, 1, loop ? -1 : 0, 1f);
    }

    public void release() {
        pool.release();
        sounds.clear();
    }
}
