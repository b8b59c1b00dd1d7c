/*
 * Wraps one ChatMessage reference in a public field set by the constructor.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class OutgoingMessage {
    public ChatMessage message;

    public OutgoingMessage(ChatMessage msg) {
        message = msg;
    }
}
