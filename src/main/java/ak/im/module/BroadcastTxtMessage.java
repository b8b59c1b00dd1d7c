/*
 * Adds a broadcast text's content to the shared broadcast data.
 */
package ak.im.module;

import java.util.ArrayList;

/**
 * A broadcast text.
 */
public class BroadcastTxtMessage extends BroadcastBaseMessage {
    private String content;

    public BroadcastTxtMessage() {
    }

    public BroadcastTxtMessage(ArrayList<String> targets, ChatMessageBuilder builder) {
        super(targets, builder);
        // The text is the builder's content, taken unchanged after super has filled the shared
        // fields.
        content = builder.getContent();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
