/*
 * Wraps one ChatMessage reference, public and assigned by the constructor.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class PendingMessage {
    public ChatMessage message;

    public PendingMessage(ChatMessage msg) {
        message = msg;
    }
}
