package ak.im.module;

import com.asim.protobuf.Akeychat;

/**
 * A notice from another box (server) about interconnection: applied, rejected or cancelled,
 * with that server's id and the notice's content.
 */
public class OtherBoxNotice {
    private final Akeychat.NoticeMessage notice;

    public OtherBoxNotice(Akeychat.NoticeMessage notice) {
        this.notice = notice;
    }

    public Akeychat.NoticeMessage getNotice() {
        return notice;
    }

    @Override
    public String toString() {
        return "OtherBoxNotice{type=" + notice.getNoticeType() + ", serverId=" + notice.getServerId()
                + ", content=" + notice.getContent() + "}";
    }
}
