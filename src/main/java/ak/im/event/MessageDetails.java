/*
 * Bundles a ChatMessage with title, body and url strings, all public and set together by one
 * constructor, none checked for null.
 */
package ak.im.event;

import ak.im.module.ChatMessage;

public class MessageDetails {
    public ChatMessage message;
    public String title;
    public String body;
    public String url;

    public MessageDetails(ChatMessage msg, String title, String body, String url) {
        message = msg;
        this.title = title;
        this.body = body;
        this.url = url;
    }
}
