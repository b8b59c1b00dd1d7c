/*
 * Carries one ChatMessage, held by reference and exposed as a public field.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class BurnOneMessageEvent {
    public ChatMessage message;

    public BurnOneMessageEvent(ChatMessage msg) {
        message = msg;
    }
}
