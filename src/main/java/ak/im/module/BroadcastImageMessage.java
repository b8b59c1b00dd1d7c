/*
 * Adds a broadcast image's local path to the shared broadcast data.
 */
package ak.im.module;

import java.util.ArrayList;

/**
 * A broadcast image: its local file.
 */
public class BroadcastImageMessage extends BroadcastBaseMessage {
    private String srcPath;

    public BroadcastImageMessage() {
    }

    public BroadcastImageMessage(ArrayList<String> targets, ChatMessageBuilder builder) {
        super(targets, builder);
        // The path is the builder's file path, set after super has copied the shared fields.
        srcPath = builder.getFilePath();
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }
}
