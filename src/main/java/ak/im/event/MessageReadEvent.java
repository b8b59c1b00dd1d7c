/*
 * Wraps one ChatMessage reference, public and set by the constructor.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class MessageReadEvent {
    public ChatMessage message;
    public MessageReadEvent(ChatMessage m){
        message = m;
    }
}
