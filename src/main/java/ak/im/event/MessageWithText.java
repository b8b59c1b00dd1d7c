/*
 * Wraps a ChatMessage; the constructor does not set text, so it starts null.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class MessageWithText {
    public ChatMessage message;
    public String text;

    public MessageWithText(ChatMessage m){
        message = m;
    }
}
