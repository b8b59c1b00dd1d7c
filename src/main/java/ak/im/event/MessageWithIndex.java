/*
 * Pairs a ChatMessage with an int index; the index is not bounds-checked here.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class MessageWithIndex {
    public ChatMessage message;
    public int index;
    public MessageWithIndex(ChatMessage m, int idx){
        message = m;
        index = idx;
    }
}
