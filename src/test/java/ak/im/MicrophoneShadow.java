package ak.im;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the device microphone under Robolectric (robolectric.properties names it): MediaRecorder as
 * Robolectric shadows it, except that a sound recording (no video source) leaves its output file, an AMR file of
 * silence ("#!AMR\n", then one empty frame per 20 ms recorded).
 */
@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputPath() == null || getVideoSource() != 0) return; // the microphone alone, into a named file
        byte[] frames = new byte[(int) Math.max(1, (System.nanoTime() - startedAt) / 20_000_000L)];
        Arrays.fill(frames, (byte) 0x7C);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            out.write(frames);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
