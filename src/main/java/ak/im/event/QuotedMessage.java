/*
 * Wraps one ChatMessage reference in a public field set at construction.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class QuotedMessage {
    public ChatMessage message;
    public QuotedMessage(ChatMessage msg){
        message = msg;
    }
}
