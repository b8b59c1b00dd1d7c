/*
 * Holds a list of ChatMessage; with no constructor, messages starts null.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

import java.util.List;

public class MessageBatch {
    public List<ChatMessage> messages;

}
