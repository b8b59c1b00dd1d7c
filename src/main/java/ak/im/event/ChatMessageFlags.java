/*
 * Attaches muted, hidden and pinned flags to a ChatMessage; each constructor fills only some
 * flags.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class ChatMessageFlags {
    public ChatMessage message;
    public boolean muted;
    public boolean hidden;
    public boolean pinned;
    /**
     * hidden is not assigned here, so it keeps its default of false.
     */
    public ChatMessageFlags(ChatMessage msg, boolean m, boolean p){
        message = msg;
        muted = m;
        pinned = p;
    }

    /**
     * Sets only hidden from the argument; muted and pinned are forced to false.
     */
    public ChatMessageFlags(ChatMessage msg, boolean h){
        message = msg;
        muted = false;
        hidden = h;
        pinned = false;
    }
}
