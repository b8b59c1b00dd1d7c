/*
 * Stand-in for the 3tee video SDK's MAudio (cn.tee3.avd, no public artifact): the audio of a
 * room, one object per room. This build carries no media engine: the microphone, mute and
 * hands-free switches are kept as state and each open/close is answered with result 0 on the
 * listener; no sound is captured or played. Written from the callers in this project.
 */
package cn.tee3.avd;

import java.util.Map;
import java.util.WeakHashMap;

public class MAudio {
    public interface Listener {
        void onOpenMicrophoneResult(int result);

        void onCloseMicrophoneResult(int result);

        void onAudioLevelMonitorNotify(AudioInfo info);

        void onMicrophoneStatusNotify(Device.DeviceStatus status, String fromUserId);
    }

    /** Audio levels of a room's speakers. */
    public static class AudioInfo {
    }

    private static final Map<Room, MAudio> audios = new WeakHashMap<>();

    private Listener listener;
    private boolean microphoneOpen;
    private boolean microphoneMuted;
    private boolean handFree;

    private MAudio() {
    }

    public static synchronized MAudio getAudio(Room room) {
        MAudio audio = audios.get(room);
        if (audio == null) {
            audio = new MAudio();
            audios.put(room, audio);
        }
        return audio;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isOpenMicrophone() {
        return microphoneOpen;
    }

    public void openMicrophone() {
        microphoneOpen = true;
        if (listener != null) listener.onOpenMicrophoneResult(0);
    }

    public void closeMicrophone() {
        microphoneOpen = false;
        if (listener != null) listener.onCloseMicrophoneResult(0);
    }

    public boolean ismuteMicrophone() {
        return microphoneMuted;
    }

    public void muteMicrophone() {
        microphoneMuted = true;
    }

    public void unmuteMicrophone() {
        microphoneMuted = false;
    }

    public boolean isHandFree() {
        return handFree;
    }

    public void setHandFree(boolean handFree) {
        this.handFree = handFree;
    }
}
