/*
 * Holds a public ChatMessage list that stays null until a caller assigns it.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

import java.util.List;

public class MessageQueue {

    public List<ChatMessage> messages;
}
