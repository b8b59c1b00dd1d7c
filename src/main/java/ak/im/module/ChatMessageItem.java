package ak.im.module;

/**
 * A row of a chat's message list: its type (the message type, or "time" for a time row) and
 * what it shows (the ChatMessage, or a ChatTimeStamp for a time row).
 */
public class ChatMessageItem {
    private String type;
    private Object value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
