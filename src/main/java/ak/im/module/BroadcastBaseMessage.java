package ak.im.module;

import java.util.ArrayList;

/**
 * A message sent to several chats at once (a broadcast), as the broadcast list keeps it: its row
 * id, the chats it went to (sendTargets), when (ms), its burn mode (destroy: "never_burn",
 * "burn_after_read", "antiShot"), the anti-screenshot effect of an image (noShotType), the
 * message type (contentType) and the first message's unique id. Made from the builder the
 * messages were generated from; the no-argument constructors and setters serve reading it back.
 */
public class BroadcastBaseMessage {
    private long id;
    private ArrayList<String> sendTargets = new ArrayList<>();
    private long timestamp;
    private String destroy;
    private String noShotType;
    private String contentType;
    private String uniqueId;

    public BroadcastBaseMessage() {
    }

    public BroadcastBaseMessage(ArrayList<String> targets, ChatMessageBuilder builder) {
        if (targets != null) {
            sendTargets = new ArrayList<>(targets);
        }
        timestamp = builder.getTimestamp() > 0 ? builder.getTimestamp() : System.currentTimeMillis();
        destroy = builder.getDestroy();
        noShotType = builder.getDestroyType();
        contentType = builder.getMessageContentType();
        uniqueId = builder.getUniqueId();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ArrayList<String> getSendTargets() {
        return sendTargets;
    }

    public void setSendTargets(ArrayList<String> sendTargets) {
        this.sendTargets = sendTargets;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDestroy() {
        return destroy;
    }

    public void setDestroy(String destroy) {
        this.destroy = destroy;
    }

    public String getNoShotType() {
        return noShotType;
    }

    public void setNoShotType(String noShotType) {
        this.noShotType = noShotType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + contentType + ", targets=" + sendTargets
                + ", timestamp=" + timestamp + ", destroy=" + destroy + "}";
    }
}
