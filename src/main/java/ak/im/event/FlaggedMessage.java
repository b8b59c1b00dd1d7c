/*
 * Pairs a ChatMessage with one boolean flag, both public and set together.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class FlaggedMessage {
    public ChatMessage message;
    public boolean flag;

    public FlaggedMessage(ChatMessage msg, boolean b) {
        message = msg;
        flag = b;
    }
}
