package ak.im.event;

import ak.im.module.ChatMessage;

public class MessageEnvelope2 {
    public ChatMessage message;

    /**
     * Stores the given message reference; null is accepted.
     */
    public MessageEnvelope2(ChatMessage msg) {
        message = msg;
    }
}
