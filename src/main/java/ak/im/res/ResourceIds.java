package ak.im.res;

import ak.im.R;

/**
 * Raw resource ids of R: the short sounds the app plays.
 */
public final class ResourceIds {
    public static final int audio_start_record = R.raw.audio_start_record;
    public static final int audio_stop_record = R.raw.audio_stop_record;
    public static final int beep = R.raw.beep;
}
