/*
 * Keeps a broadcast file's local path with the shared broadcast data and derives the file's name
 * from it.
 */
package ak.im.module;

import java.util.ArrayList;

/**
 * A broadcast file: its local file; fileName is the file's name.
 */
public class BroadcastFileMessage extends BroadcastBaseMessage {
    private String srcPath;

    public BroadcastFileMessage() {
    }

    public BroadcastFileMessage(ArrayList<String> targets, ChatMessageBuilder builder) {
        super(targets, builder);
        srcPath = builder.getFilePath();
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getFileName() {
        // new File(null) would throw, so a null path returns null. Otherwise only the last path
        // part is kept, e.g. "/a/b/report.pdf" gives "report.pdf".
        if (srcPath == null) {
            return null;
        }
        return new java.io.File(srcPath).getName();
    }
}
