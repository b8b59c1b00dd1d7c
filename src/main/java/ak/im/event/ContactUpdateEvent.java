package ak.im.event;

import ak.im.module.ChatMessage;

/**
 * The message has changed and its views should be refreshed.
 */
public class ContactUpdateEvent {
    public final ChatMessage message;

    public ContactUpdateEvent(ChatMessage message) {
        this.message = message;
    }
}
