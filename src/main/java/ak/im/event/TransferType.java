package ak.im.event;

import ak.im.module.ChatMessage;

/**
 * Progress (0 to 100) of a file being moved for a message; type is one of the constants below.
 */
public class TransferType {
    public static final String PROGRESS = "progress";
    public static final String UPLOAD = "upload";
    public static final String ENCRYPT = "encrypt";

    public final String type;
    public final int progress;
    public final ChatMessage message;

    public TransferType(String type, int progress, ChatMessage message) {
        this.type = type;
        this.progress = progress;
        this.message = message;
    }
}
