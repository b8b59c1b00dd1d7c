package ak.im.blue.intface;

import androidx.annotation.NonNull;

/**
 * Where a step ends up: a chat screen takes the recorded voice message (sendAudioMessage), a
 * Bluetooth key screen runs its deferred step once the key is open (run). Each implementer
 * overrides the one it serves.
 */
public interface AudioSendTarget {
    /** Runs the step that waited for the Bluetooth key to be open. */
    default void run() {
    }

    /** Sends the recorded voice file audioPath of length seconds. */
    default void sendAudioMessage(@NonNull String audioPath, int length) {
    }
}
