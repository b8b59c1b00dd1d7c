/*
 * Wraps one ChatMessage in a public field assigned by the constructor.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class ReceivedMessage {
    public ChatMessage message;

    public ReceivedMessage(ChatMessage msg) {
        message = msg;
    }
}
