/*
 * Keeps a broadcast card's details next to the shared broadcast data. The builder constructor
 * fills them when a card is broadcast, and the no-argument constructor with the setters lets a
 * kept card be put back together.
 */
package ak.im.module;

import java.util.ArrayList;

/**
 * A broadcast card of a user ("single") or group ("group"): its name, nickname, avatar and id.
 */
public class BroadcastCardMessage extends BroadcastBaseMessage {
    private String cardType;
    private String name;
    private String nickname;
    private String avatarUrl;
    private String akeyId;

    public BroadcastCardMessage() {
    }

    public BroadcastCardMessage(ArrayList<String> targets, ChatMessageBuilder builder) {
        // super runs first and takes the targets, time, burn mode, type and unique id. The five
        // card values are then copied from the builder unchanged, with no defaults for any value
        // the builder lacks.
        super(targets, builder);
        cardType = builder.getCardType();
        name = builder.getCardName();
        nickname = builder.getCardNickname();
        avatarUrl = builder.getCardAvatarUrl();
        akeyId = builder.getCardAKeyID();
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }
}
