/*
 * Pairs a ChatMessage with a NotificationBean and a tag string; the constructor stores all three
 * exactly as given.
 */
package ak.im.event;

import ak.im.module.ChatMessage;
import ak.im.module.NotificationBean;

public class MessageNotification {
    public ChatMessage message;
    public NotificationBean notification;
    public String tag;

    public MessageNotification(ChatMessage msg, NotificationBean b, String t) {
        message = msg;
        notification = b;
        tag = t;
    }
}
