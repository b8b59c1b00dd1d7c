package ak.im.module;

/**
 * One entry of a message's long-press menu: the operation it stands for (mOpType, e.g. 3 delete
 * cache, 5 forward, 6 delete, 13 move to a classification) and the text shown.
 */
public class MsgLongClickMenuItem {
    private final int mOpType;
    private final String content;

    public MsgLongClickMenuItem(int opType, String content) {
        this.mOpType = opType;
        this.content = content;
    }

    public int getmOpType() {
        return mOpType;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MsgLongClickMenuItem{mOpType=" + mOpType + ", content=" + content + "}";
    }
}
