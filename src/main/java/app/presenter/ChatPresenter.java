package app.presenter;

import ak.im.event.ChatMessageFlags;
import ak.im.event.KeyValue;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatTimeStamp;
import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.PullDownList;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import app.presenter.view.IChatView;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The message list of a one-to-one chat: keeps the pool of the chat's messages (read from the
 * database a page at a time), turns it into list rows (a time row before a message that comes
 * more than five minutes after the one before it) and hands the adapter to the chat screen.
 */
public class ChatPresenter extends BasePresenter {
    private static final String TAG = "ChatPresenter";
    /** Messages read from the database per page. */
    private static final int PAGE = 20;
    private static final long TIME_GAP = 5 * 60 * 1000;

    /** Message the first load positions the list on; cleared once shown. */
    public String willPositionMsgId;
    protected final IChatView view;
    protected final IBaseActivity baseActivity;
    protected final String with;
    protected final String chatType;
    /** The chat's messages, oldest first. */
    protected final List<ChatMessage> pool = new ArrayList<>();
    protected final List<ChatMessageItem> items = new ArrayList<>();
    /** How many of the newest messages are shown; pushUpChatRecord shows a page more. */
    protected int shownCount = PAGE;
    protected MessageListAdapter adapter;
    /** The last message this account sent here: a bot's reply to it can be stopped. */
    private ChatMessage bigSendMsg;

    public ChatPresenter(IChatView view, IBaseActivity baseActivity, String with, String chatType) {
        this.view = view;
        this.baseActivity = baseActivity;
        this.with = with;
        this.chatType = chatType;
    }

    /** The object the adapter reads sender names from: the session for one-to-one chats. */
    protected Object adapterOwner() {
        return SessionManager.getInstance().getAKSession(with);
    }

    /** Whether message is shown in the list (the group chat filters by member and attention). */
    protected boolean isVisible(ChatMessage message) {
        return !MessageManager.getInstance().isChatMessageDeleted(message.getUniqueId());
    }

    /** Reads the chat's messages again; toBottom scrolls to the newest. */
    public void loadMessageFromDatabase(boolean toBottom) {
        loadMessageFromDatabase(toBottom, false);
    }

    /** Reads the chat's messages again; init makes the adapter and binds it to the screen. */
    public void loadMessageFromDatabase(boolean toBottom, boolean init) {
        pool.clear();
        for (ChatMessage m : MessageManager.getInstance().getMessagesWith(with)) {
            if (isVisible(m)) pool.add(m);
        }
        pool.sort((a, b) -> Long.compare(a.getmSeqNO(), b.getmSeqNO()));
        if (adapter == null || init) {
            adapter = new MessageListAdapter(baseActivity, items, chatType, adapterOwner(),
                    (PullDownList) baseActivity.getActivity().findViewById(R.id.chat_list));
            buildItems();
            view.bindListViewAdapter(adapter);
        } else {
            displayAllMessageInPool();
        }
        if (!TextUtils.isEmpty(willPositionMsgId)) {
            positionOn(willPositionMsgId);
            willPositionMsgId = null;
        } else if (toBottom) {
            jumpToMessageListBottom();
        }
    }

    private void buildItems() {
        items.clear();
        int from = Math.max(0, pool.size() - shownCount);
        long last = 0;
        for (int i = from; i < pool.size(); i++) {
            ChatMessage m = pool.get(i);
            long time = parseTime(m);
            if (time - last > TIME_GAP) {
                ChatMessageItem t = new ChatMessageItem();
                t.setType("time");
                t.setValue(new ChatTimeStamp(time, DateUtils.getDisplayTime(view.getContext(), String.valueOf(time))));
                items.add(t);
            }
            last = time;
            ChatMessageItem item = new ChatMessageItem();
            item.setType(m.getType());
            item.setValue(m);
            items.add(item);
        }
    }

    private static long parseTime(ChatMessage m) {
        try {
            return Long.parseLong(m.getTimestamp());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Rebuilds the rows from the pool and shows them. */
    public void displayAllMessageInPool() {
        buildItems();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void jumpToMessageListBottom() {
        PullDownList list = baseActivity.getActivity().findViewById(R.id.chat_list);
        if (list != null && !items.isEmpty()) list.scrollToPosition(items.size() - 1);
    }

    private void positionOn(String uniqueId) {
        PullDownList list = baseActivity.getActivity().findViewById(R.id.chat_list);
        for (int i = 0; i < items.size(); i++) {
            Object v = items.get(i).getValue();
            if (v instanceof ChatMessage && uniqueId.equals(((ChatMessage) v).getUniqueId())) {
                if (list != null) list.scrollToPosition(i);
                return;
            }
        }
        jumpToMessageListBottom();
    }

    /** Shows a page of older messages (pull down on the list). */
    public void pushUpChatRecord() {
        if (shownCount >= pool.size()) return;
        shownCount += PAGE;
        displayAllMessageInPool();
    }

    /** After all sessions were synced: reads the messages that came meanwhile. */
    public void handleSyncAllFinishEvent() {
        loadMessageFromDatabase(true);
    }

    /** A message just sent or received: added at the end, and the list goes to it. */
    public void addMessageIntoMessagePool(ChatMessage message) {
        if (getOneMessageByUid(message.getUniqueId()) != null) {
            justReplaceThisMsg(message);
            return;
        }
        if ("send_message".equals(message.getDir())) bigSendMsg = message;
        pool.add(message);
        shownCount++;
        displayAllMessageInPool();
        jumpToMessageListBottom();
    }

    /** Puts message in place of the pooled message with its id (a new state of it). */
    public void justReplaceThisMsg(ChatMessage message) {
        for (int i = 0; i < pool.size(); i++) {
            if (pool.get(i).getUniqueId().equals(message.getUniqueId())) {
                pool.set(i, message);
                break;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            Object v = items.get(i).getValue();
            if (v instanceof ChatMessage && ((ChatMessage) v).getUniqueId().equals(message.getUniqueId())) {
                items.get(i).setValue(message);
                if (adapter != null) adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    public ChatMessage getBigSendMsg() {
        return bigSendMsg;
    }

    public ChatMessage getOneMessageByUid(String uniqueId) {
        for (ChatMessage m : pool) {
            if (m.getUniqueId().equals(uniqueId)) return m;
        }
        return null;
    }

    public void removeMessage(ChatMessage message) {
        ChatMessage m = getOneMessageByUid(message.getUniqueId());
        if (m == null) return;
        pool.remove(m);
        displayAllMessageInPool();
    }

    /** Shows message's new read state. */
    public void refreshMessageReadStatus(ChatMessage message) {
        message.setReadStatus("read");
        justReplaceThisMsg(message);
    }

    /**
     * Before saving or forwarding message's file: false (and a toast) when the file is gone, or,
     * with needDownloaded, not downloaded yet.
     */
    public boolean beforeOpCheckMessageAttach(ChatMessage message, boolean needDownloaded) {
        if (message.getAttachment() == null) return true;
        String src = message.getAttachment().getSrcUri();
        boolean present = !TextUtils.isEmpty(src) && new File(src).exists();
        if (!present && (needDownloaded || !TextUtils.isEmpty(src))) {
            baseActivity.showToast(view.getContext().getString(ak.im.R.string.msg_is_deleted_or_remote_destroied));
            return false;
        }
        return true;
    }

    /** The session was destroyed remotely (key: its JID): its messages are gone. */
    public void handleSessionRemoteDestroy(KeyValue event) {
        if (event == null || !with.equals(event.key)) return;
        pool.clear();
        displayAllMessageInPool();
    }

    /** A message's flags changed: a null message reads the whole list again. */
    public void handleRefreshEvent(ChatMessageFlags event) {
        if (event == null || event.message == null) {
            loadMessageFromDatabase(false);
        } else if (event.hidden) {
            removeMessage(event.message);
        } else {
            justReplaceThisMsg(event.message);
        }
        Log.d(TAG, "refresh " + with);
    }
}
