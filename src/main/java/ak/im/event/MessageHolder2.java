package ak.im.event;

import ak.im.module.ChatMessage;

public class MessageHolder2 {
    public ChatMessage message;
    /**
     * Stores the given message reference unchanged; null is accepted.
     */
    public MessageHolder2(ChatMessage m){
        message = m;
    }
}
