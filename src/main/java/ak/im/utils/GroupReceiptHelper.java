package ak.im.utils;

public class GroupReceiptHelper {

    /** Read receipts of sent messages are shown in group chats. */
    public static boolean isShowGroupReceipt(String chatType) {
        return "group".equals(chatType);
    }
}
