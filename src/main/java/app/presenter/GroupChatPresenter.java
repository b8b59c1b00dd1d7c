package app.presenter;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.SignManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.Log;
import app.presenter.view.IChatView;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The message list of a group chat: a ChatPresenter that can show only one member's messages or
 * only the messages of the members under special attention, marks messages for attention,
 * points out unread messages that mention (@) this account, and signs in for the group.
 */
public class GroupChatPresenter extends ChatPresenter {
    private static final String TAG = "GroupChatPresenter";
    private final BaseChatActivity chat;
    private final Group group;
    /** When set, only this member's messages are shown. */
    private String onlyWatchSomebody;
    /** "spec_attn_on": only the messages of members under special attention are shown. */
    private String mSpecialAttentionSwitch = "spec_attn_off";

    public GroupChatPresenter(IChatView view, BaseChatActivity chat, IBaseActivity baseActivity, Group group) {
        super(view, baseActivity, group.getName(), "group");
        this.chat = chat;
        this.group = group;
    }

    @Override
    protected Object adapterOwner() {
        return group;
    }

    @Override
    protected boolean isVisible(ChatMessage message) {
        if (!super.isVisible(message)) return false;
        String sender = message.getFrom() == null ? "" : message.getFrom().split("@")[0];
        if (!TextUtils.isEmpty(onlyWatchSomebody) && !onlyWatchSomebody.split("@")[0].equals(sender)) return false;
        return !"spec_attn_on".equals(mSpecialAttentionSwitch) || group.isMemberInAttentionList(sender);
    }

    /** The list read again: an unread mention (or attention message) among it shows above the list. */
    @Override
    public void loadMessageFromDatabase(boolean toBottom, boolean init) {
        super.loadMessageFromDatabase(toBottom, init);
        checkAtMessage(false);
    }

    public void setOnlyWatchSomebody(String key) {
        onlyWatchSomebody = key;
        loadMessageFromDatabase(true);
    }

    public void setmSpecialAttentionSwitch(String state) {
        mSpecialAttentionSwitch = state;
        loadMessageFromDatabase(true);
    }

    /** The attention mark of the message with seq changed: shows its new state. */
    public void modifyAttentionMsg(long seq, String with, boolean attention) {
        if (!this.with.equals(with)) return;
        for (ChatMessage m : pool) {
            if (m.getmSeqNO() == seq) {
                m.setmAttention(attention ? "attention" : "");
                justReplaceThisMsg(m);
                return;
            }
        }
    }

    /**
     * Shows the newest unread message that mentions this account (or an attention message) above the list, or clears the
     * hint when there is none. fromTop: the check follows a refresh of the top message.
     */
    public void checkAtMessage(boolean fromTop) {
        User me = UserManager.getInstance().getUserMe();
        if (me == null) return;
        ChatMessage at = null;
        for (ChatMessage m : pool) {
            if ((m.getmBeAtJidsList() != null && m.getmBeAtJidsList().contains(me.getJID()) || "attention".equals(m.getmAttention()))
                    && !"read".equals(m.getReadStatus())) {
                at = m;
            }
        }
        if (at != null) chat.generateAtTextView(at);
        else chat.clearAtMessageHint();
        Log.d(TAG, "at message checked, from top " + fromTop);
    }

    /** Signs in for the group (the group signs in automatically); the answer is a toast. */
    public void autoSign() {
        Observable.fromCallable(() -> SignManager.getInstance().signIn(group.getName(), false) != null)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    if (ok) baseActivity.showToast(view.getContext().getString(ak.im.R.string.group_sign_in_success));
                }, Throwable::printStackTrace);
    }
}
