package ak.im.module;

import java.util.ArrayList;

/**
 * A broadcast voice message: its local file and length (s); playing is whether the list is playing it now (not kept).
 */
public class BroadcastAudioMessage extends BroadcastBaseMessage {
    private String srcPath;
    private int timeLen;
    private transient boolean playing;

    public BroadcastAudioMessage() {
    }

    public BroadcastAudioMessage(ArrayList<String> targets, ChatMessageBuilder builder) {
        super(targets, builder);
        srcPath = builder.getFilePath();
        timeLen = builder.getAudioLength();
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public int getTimeLen() {
        return timeLen;
    }

    public void setTimeLen(int timeLen) {
        this.timeLen = timeLen;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
