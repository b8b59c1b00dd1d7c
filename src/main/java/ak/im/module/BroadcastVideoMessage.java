/*
 * Adds a broadcast video's local file path and thumbnail path to the shared broadcast data.
 */
package ak.im.module;

import java.util.ArrayList;

/**
 * A broadcast video: its local file and thumbnail.
 */
public class BroadcastVideoMessage extends BroadcastBaseMessage {
    private String srcPath;
    private String thumbPath;

    public BroadcastVideoMessage() {
    }

    public BroadcastVideoMessage(ArrayList<String> targets, ChatMessageBuilder builder) {
        super(targets, builder);
        // Both paths come from the builder after super has filled the shared fields; neither is
        // checked, so each holds whatever the builder held.
        srcPath = builder.getFilePath();
        thumbPath = builder.getThumbPath();
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }
}
