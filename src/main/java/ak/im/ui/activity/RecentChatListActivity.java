/*
 * Lets the user pick a destination chat from the recent-chat list, or open a fuller user list, for
 * forwarding messages, sending an externally shared file or share content, or choosing where a
 * card goes. The purpose string from the launching intent decides which chats are listed, which
 * request code is used and what a pick does. Chats load on an io thread in loadRecentChats, are
 * filtered and then shown on the main thread; typed search text and the Enter key both reload
 * them. A single-mode click passes through handleTransmitTo's read-only checks into
 * transmitToChat, which either hands messages to MessageManager.newTransform or returns a result
 * intent and finishes. Multi-select mode builds targets in UserManager's selected-user list for
 * the confirm button, and picks made in UserListActivity come back through onActivityResult.
 */
package ak.im.ui.activity;

import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.ForwardHelper;
import app.im.task.CreateGroupTask;
import ak.im.ui.view.HorizontalListView;
import ak.im.ui.view.SelectedUserAdapter;
import ak.im.ui.view.RecentChatListAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ak.im.listener.SendResultCallback;
import ak.im.listener.TransformCallback;

import ak.im.utils.UserNameUtils;

import ak.im.event.TransformSuccessEvent;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import ak.im.listener.BaseUserSelectListener;
import ak.im.listener.UserSelectListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ak.im.net.ApiObserver;

import ak.im.R;

public class RecentChatListActivity extends SlideBaseActivity {
    private ListView recentChatListView;
    private TextView selectTargetView;
    private TextView titleBackView;
    /**
     * The adapter is built on this exact list object, so every reload and refresh must clear and
     * refill it in place rather than assign a new list.
     */
    private List<ChatHisBean> recentChats;
    private RecentChatListAdapter adapter;
    /**
     * Read from the "purpose" extra, falling back to the intent's MIME type when that is empty.
     * Every branch compares it by equals against fixed strings, so a null purpose matches none of
     * them and takes the default branches.
     */
    private String purpose; // 特殊用途
    /**
     * Flipped only by toggleMultiSelect. It is also sent to UserListActivity as "is_choose_more"
     * and passed to newTransform.
     */
    boolean multiSelectMode = false;  // 是否多选
    /**
     * Same object that getIntent returns; openUserListForSelection rewrites its target class and
     * extras in place.
     */
    private Intent originalIntent; // 外部调用的原始intent
    /**
     * Set in init only when the purpose is an outside send; otherwise it stays null, which lets
     * handleTransmitTo tell multi-message forwards apart.
     */
    private Uri sharedUri; // 外部分享文件
    private String sharedMimeType; // 外部分享文件类型
    @Nullable
    private ChatMessage transmitMessage;
    private View ensureBtnLayout;
    private TextView chooseStyleView;
    private UserSelectListener userSelectListener;
    private SelectedUserAdapter selectedUserAdapter;
    private TextView confirmBtn;
    private HorizontalListView selectedUserListView;
    /**
     * Null or empty means no name filter; otherwise it is matched case-insensitively as a
     * substring of each chat's display name.
     */
    String searchKey;
    /**
     * Latest load subscription, disposed before each new load so an older, slower result cannot
     * overwrite a newer list.
     */
    private ApiObserver<List<ChatHisBean>> loadObserver;
    private AtomicInteger counter = new AtomicInteger(0);

    private void closeActivity(View view) {
        finish();
    }

    /**
     * The original intent is reused, so every extra from the caller travels on to UserListActivity
     * next to the ones added here. The request code depends on purpose; onActivityResult handles
     * only 26, 27 and 30 specially and returns any other result straight to this activity's
     * caller.
     */
    private void openUserListForSelection(View view){
        Intent g1 = this.originalIntent;
        g1.setClass(this.context, UserListActivity.class);
        g1.putExtra("is_from_recent",true);
        g1.putExtra("is_choose_more", multiSelectMode); //是否多选
        if("select_a_target_send_card".equals(purpose)){
            g1.putExtra("purpose", "select_a_target_send_card");
            startActivityForResult(g1, 26);
        } else if (AkeyChatUtils.isOutsideSend(purpose)) { //外部发送文件到akey
            g1.putExtra("purpose", "outside_send");
            startActivityForResult(g1, 27);
        } else if ("me.akey.boxtalk.ak_share_action".equals(purpose)) {
            g1.putExtra("purpose", purpose);
            // Share-action content is carried on as the raw "ak-data" string from the launching
            // intent.
            g1.putExtra("ak-data", getIntent().getStringExtra("ak-data"));
            startActivityForResult(g1, 30);
        } else if("send_card_select_a_target".equals(purpose)) {
            g1.putExtra("purpose", "send_card_select_a_target");
            startActivityForResult(g1,54);
        }else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
            g1.putExtra("purpose", purpose);
            // The article info parcel is forwarded under the same "a-m-k" key that transmitToChat
            // later reads for channel and bot targets.
            g1.putExtra("a-m-k", (IMMessage.ArticleMsgInfo)getIntent().getParcelableExtra("a-m-k"));
            startActivityForResult(g1,29);
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            g1.putExtra("purpose", purpose);
            g1.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
            startActivityForResult(g1, 31);
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            g1.putExtra("purpose", purpose);
            startActivityForResult(g1, 19);
        } else {
            g1.putExtra("purpose", purpose);
            g1.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
            startActivityForResult(g1, 31);
        }
    }

    /**
     * Enter applies the trimmed text at once, while the text-change stream in init applies
     * untrimmed text. Returning false leaves the key event unconsumed so the EditText still
     * handles it.
     */
    private boolean onSearchKey(EditText editText, View v, int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
            searchKey = editText.getText().toString().trim();
            reloadRecentChats();
        }
        return false;
    }

    private void onConfirmClick(View view) {
        transmitCurrentMessages(view, null);
    }

    private void onSelectedUserClick(AdapterView<?> parent, View view, int position, long id) {
        // The avatar view's tag holds the selected object; reporting it with isSelected false goes
        // through the overridden callback in init, which also refreshes the confirm button.
        Object obj = view.findViewById(R.id.avatar_img).getTag();
        this.userSelectListener.callback(obj, false);
    }

    /**
     * Switches the label texts, confirm-bar visibility and adapter choice mode as a set, then
     * flips the flag. The branch tests the old value, so the true branch is the switch back to
     * single choice.
     */
    private void toggleMultiSelect(View view) {
        if (this.multiSelectMode) {
            this.chooseStyleView.setText(ResourceUtils.getString(this.context, R.string.multi_select));
            this.ensureBtnLayout.setVisibility(View.GONE);
            this.adapter.setSingleChoose(true);
            this.selectTargetView.setText(ResourceUtils.getString(this.context, R.string.create_new_chat));
        } else {
            this.selectTargetView.setText(ResourceUtils.getString(this.context, R.string.more_contacts));
            this.chooseStyleView.setText(ResourceUtils.getString(this.context, R.string.vote_type_single));
            this.ensureBtnLayout.setVisibility(View.VISIBLE);
            this.adapter.setSingleChoose(false);
        }
        this.multiSelectMode = !this.multiSelectMode;
        // The same entries are put back in the same order, so the list content does not change;
        // notifyDataSetChanged then redraws every row under the new choice mode.
        ArrayList<ChatHisBean> arrayList = new ArrayList<>(this.recentChats);
        this.recentChats.clear();
        this.recentChats.addAll(arrayList);
        this.adapter.notifyDataSetChanged();
    }

    private void onRecentChatClick(AdapterView<?> parent, View view, int position, long id) {
        ChatHisBean chatHisBean = this.recentChats.get(position);
        // In multi-select mode a click only toggles selection in the adapter; nothing is sent
        // until the confirm button.
        if (!this.adapter.isSingleChoose()) {
            // A false return means the selection was refused; the toast appears only when 50 or
            // more targets are already selected, and other refusals end silently.
            if (!this.adapter.updateSelection(chatHisBean)) {
                if (this.selectedUserAdapter.getCount() >= 50) {
                    getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.new_transform_1)); //超过50个应该提示不能选择
                }
                return;
            }
            ArrayList<ChatHisBean> arrayList = new ArrayList<>(this.recentChats);
            this.recentChats.clear();
            this.recentChats.addAll(arrayList);
            this.adapter.notifyDataSetChanged();
            refreshConfirmButton();
        } else if ("feedback".equals(chatHisBean.getChatType()) && AccountManager2.getInstance().canDealFeedback()) {
            Intent intent = new Intent(this,FeedSessionListActivity.class);
            intent.putExtra("me.akey.boxtalk.ak_share_action",true);
            startActivityForResult(intent,27);
        }  else {
            // The row view's tag under transform_view is the target's display name, used in the
            // read-only prompts and forward confirmation.
            handleTransmitTo(chatHisBean,(String)view.getTag(R.id.transform_view));
        }
    }

    /**
     * Filters the recent chats in one pass by recording indexes to drop, then removes them all
     * afterwards. Checks run in a fixed order: null beans, self for card picking, the assistant
     * for card forwards, chat type and membership, security mode, empty name, then the search key.
     * Emits the filtered list once and completes.
     */
    private void loadRecentChats(ObservableEmitter<List<ChatHisBean>> e) throws Exception {
        List<ChatHisBean> chatHisBeans = MessageManager.getInstance().getRecentChat();

        int size = chatHisBeans.size();
        // Each slot starts at -1 as an "unused" marker; dropped indexes are written from slot 0
        // upward in ascending order, which the removal loop below depends on.
        int[] removeIndexes = new int[size];
        for (int i = 0; i < size; i++) { //初始化
            removeIndexes[i] = -1;
        }
        int removeIndexCount = 0;   //将需要删除的数组标记上
        for(int i = 0; i < chatHisBeans.size(); ++i) {
            String displayName = null;
            ChatHisBean bean = chatHisBeans.get(i);
            if (bean == null) {
                Log.w("RecentChatListActivity","chat his bean is null"+i);
                removeIndexes[removeIndexCount] = i;
                ++removeIndexCount;
                continue;
            }
            String with = bean.getWith();
            String chatType = bean.getChatType();

            String msgDest = "";
            String msgType = "";
            // Without a temporary message both values stay empty, so the card check below never
            // matches.
            if (transmitMessage != null) {
                msgDest = transmitMessage.getDestroy();
                msgType = transmitMessage.getType();
            }
            if (!TextUtils.isEmpty(msgDest)) {
                "never_burn".equals(msgDest);
            }
            if ("select_a_target_send_card".equals(purpose)) { //选择名片无法是自身
                if (UserManager.getInstance().isUserMebyJID(with)) {
                    Log.w("RecentChatListActivity","filter customer service:"+with);
                    removeIndexes[removeIndexCount] = i;
                    ++removeIndexCount;
                    continue;
                }
            }

            //检测有无小助手
            if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                // When a single card message is forwarded, assistant sessions are dropped from the
                // list.
                if ("card".equals(msgType)) { //如果发送的消息是卡片消息
                    if (AkeyChatUtils.isAKeyAssistant(with)) { //如果session里有小助手，移除
                        Log.w("RecentChatListActivity","filter customer service:"+with);
                        removeIndexes[removeIndexCount] = i;
                        ++removeIndexCount;
                        continue;
                    }
                }
            }

            // A single chat survives only if the peer is a contact or the user's own account; any
            // other peer is dropped.
            if("single".equals(chatType)){
                boolean contacts = UserManager.getInstance().contactersContainsKey(with);
                boolean myself = UserManager.getInstance().isUserMebyJID(with);
                if (contacts || myself) {
                    String userName = UserManager.getInstance().getUserNameByJid(with);
                    // Own-account row: it is normally kept, and its continue skips the security,
                    // name and search checks, so it is listed even when the search key would not
                    // match.
                    if (AccountManager2.getInstance().getUsername().equals(userName)){
                        if (getMessagesToTransmit().size()>0) {
                            ChatMessage cm = getMessagesToTransmit().get(0);
                            User me = UserManager.getInstance().getUserMe();
                            if (cm !=null&&("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) || "dHJhbnNtaXRfbXNncw==".equals(purpose))) {
                                // When forwarding a message whose sender and chat are both the
                                // user's own account, the own-account row is hidden.
                                if ((me.getJID().equals(cm.getFrom()))&&(me.getJID().equals(cm.getWith()))) {
                                    //转发的是自己发给自己的消息时，不显示自己
                                    removeIndexes[removeIndexCount] = i;
                                    ++removeIndexCount;
                                    continue;
                                }
                            }
                        }
                        continue;
                    }
                    User contact = UserManager.getInstance().getContacterByUserName(userName);
                    if (contact != null) {
                        // Display name comes from the contact record; a missing record leaves it
                        // null and the row is dropped at the empty-name check.
                        displayName = UserNameUtils.getUserDisplayNameWithoutOrgGroup(contact);
                    }
                } else {
                    Log.w("RecentChatListActivity","filter not in friends list user:"+with);
                    removeIndexes[removeIndexCount] = i;
                    ++removeIndexCount;
                    continue;
                }
            } else if("group".equals(chatType)){
                boolean groupEx = GroupManager.getInstance().groupExists(with);
                if (groupEx) {
                    // The lookup uses the part before '@', for example "g1@host" gives "g1"; a
                    // null group leaves the name null and the row is dropped later.
                    Group group = GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]);
                    if (group != null) {
                        displayName = group.getNickName();
                    }
                } else {
                    Log.w("RecentChatListActivity","filter not in groups list group:"+with);
                    removeIndexes[removeIndexCount] = i;
                    ++removeIndexCount;
                    continue;
                }
            } else if ("channel".equals(chatType)) {
                // Channel and bot rows are always dropped here, as are rows of any other type
                // below.
                removeIndexes[removeIndexCount] = i;
                ++removeIndexCount;
                continue;
            } else if ("bot".equals(chatType)) {
                removeIndexes[removeIndexCount] = i;
                ++removeIndexCount;
                continue;
            } else {
                Log.w("RecentChatListActivity","other type remove it:"+chatType);
                removeIndexes[removeIndexCount] = i;
                ++removeIndexCount;
                continue;
            }

            // Outside security mode only the assistant's chat is kept; every other chat that
            // passed the type checks is dropped.
            if (!(AKeyManager.isSecurity() || AkeyChatUtils.isAKeyAssistant(with))) {//非密聊模式下只保留小助手
                removeIndexes[removeIndexCount] = i;
                ++removeIndexCount;
                continue;//未配置密聊 移除
            }

            if (TextUtils.isEmpty(displayName)) { //如果为空名字要移除
                Log.w("RecentChatListActivity","display name is empty so remove it:"+with);
                removeIndexes[removeIndexCount] = i;
                ++removeIndexCount;
                continue;
            }

            // Kept when there is no search key or the name contains it ignoring case; for example
            // key "Ann" keeps "Joanna".
            if (TextUtils.isEmpty(searchKey) || displayName.toLowerCase().contains(searchKey.toLowerCase())){
                continue;
            }
            removeIndexes[removeIndexCount] = i;
            ++removeIndexCount;
        }

        // Each earlier removal shifts later items left by one, so index minus count finds the
        // item. Example: dropping 1 and 3 from five items removes position 1, then position 3-1=2,
        // which is the original item 3.
        int count = 0; //记录目前一共删除了几个元素
        for (int i = 0; i < size; i++) { //从beans中去掉这些元素
            int index = removeIndexes[i];
            if (-1 != index) {
                chatHisBeans.remove(index-count);
                ++count;
            }
        }
        e.onNext(chatHisBeans);
        e.onComplete();
    }

    /**
     * Wrappers returning Unit so they can be passed where ForwardHelper expects a Kotlin function.
     */
    private Unit transmitAfterDialog(ChatHisBean bean,String msgType,Intent nextStepIntent,String chatType){
        return transmitToChat(bean,msgType,nextStepIntent,chatType);
    }

    /**
     * Runs when the transmit button of the read-only prompt is pressed.
     */
    private void onTransmitDialogConfirm(final AKeyDialog dlg, List<ChatMessage> aim, List<ChatMessage> fliter, String userNameByJid, ChatHisBean bean, String msgType, Intent nextStepIntent, String chatType,
                                         View v){
        dlg.dismiss();
        // Drops the messages that cannot be previewed from the list passed in as aim, in place.
        // From handleTransmitTo that is the list returned by getWaitingForTransmit, and only what
        // is left goes on to forwardConfirm.
        aim.removeAll(fliter);
        ForwardHelper.forwardConfirm(getIBaseActivity(), userNameByJid, purpose, transmitMessage,()-> transmitAfterDialog(bean, msgType, nextStepIntent, chatType));

    }

    private Unit transmitAfterForwardConfirm(ChatHisBean bean, String msgType, Intent nextStepIntent,String chatType){
        return transmitToChat(bean,msgType,nextStepIntent,chatType);
    }

    private static void dismissHintDialog(final AKeyDialog dlg, View v){
        dlg.dismiss();
    }

    private static void dismissOkDialog(AKeyDialog dlg,View view){
        dlg.dismiss();
    }

    private static void dismissCancelDialog(AKeyDialog dlg, View view){
       dlg.dismiss();
    }

    /**
     * Replaces any load still running, then runs loadRecentChats on an io thread and applies the
     * result on the main thread.
     */
    private void reloadRecentChats() {
        if (loadObserver != null){
            loadObserver.dispose();
        }
        loadObserver = new ApiObserver<List<ChatHisBean>>() {
            @Override
            public void onComplete() {
                Log.i("RecentChatListActivity","load chat session complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w("RecentChatListActivity","load recent chat session error:"+e.getMessage());
            }

            @Override
            public void onNext(List<ChatHisBean> data) {
                RecentChatListActivity.this.recentChats.clear();
                // For outside sends with feedback support, the first recent feedback chat is added
                // as the second row, or as the only row. Example: [A,B] plus feedback F gives
                // [A,F,B]. A feedback-login account sees only F.
                if (AkeyChatUtils.isOutsideSend(purpose) && AccountManager2.getInstance().supportFeedback()) {
                    List<ChatHisBean> list  = SessionManager.getInstance().getRecentFeedbackChatHisBean();
                    Log.i("RecentChatListActivity","recentFeedbackChatHisBean size is "+ list.size());
                    if (AccountManager2.getInstance().isLoginByFeedBack()) {
                        data.clear();
                    }
                    if (list.size() > 0) {
                        if (data.size() > 0) {
                            data.add(1, list.get(0));
                        }else {
                            data.add(list.get(0));
                        }
                    }
                }
                // Filling the shared list in place is what the adapter sees when it is notified.
                RecentChatListActivity.this.recentChats.addAll(data);
                RecentChatListActivity.this.adapter.notifyDataSetChanged();
            }
        };
        Observable.create((ObservableEmitter<List<ChatHisBean>> e)-> loadRecentChats(e)
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loadObserver);
    }

    /**
     * Decides whether a picked chat needs a read-only prompt before forwarding. Special handling
     * applies only when the target is the user's own account or a read-only session; otherwise, or
     * when no prompt ends the method early, it reaches ForwardHelper.forwardConfirm at the end,
     * which calls transmitToChat once confirmed.
     */
    private void handleTransmitTo(ChatHisBean bean,String targetName){
        final String msgType;
        // msgType matters later only for the group audio-only checks in transmitToChat.
        if(originalIntent!= null){
            msgType = originalIntent.getStringExtra("message_type");
        }else{
            msgType = null;
        }
        Intent intent = new Intent();
        String chatType = bean.getChatType();
        AKSessionBean session = SessionManager.getInstance().getAKSession(bean.getWith());
        boolean isMe = UserManager.getInstance().isUserMebyJID(bean.getWith());
        boolean isMeOrAssistant = UserManager.getInstance().isMeOrAssistant(bean.getWith());

        try {
            // No single message and no shared file means the waiting list of several messages is
            // being forwarded.
            if(null == transmitMessage && this.sharedUri == null){
                //多条转发：只有发给自己或只读会话时需要特殊处理
                if (isMe || (session != null && session.isReadStatus())) {
                    List<ChatMessage> waitingForTransmit = MessageManager.getInstance().getWaitingForTransmit();
                    if (waitingForTransmit != null) {
                        boolean hasFile = false;
                        boolean canSendReadOnly = true;
                        List<ChatMessage> notAllowedMsg = new ArrayList<>();
                        // Goes through every waiting message with an attachment and records which
                        // cannot be previewed and whether all of them may be sent read-only.
                        for(ChatMessage me :waitingForTransmit){
                            Attachment at = me.getAttachment();
                            if (at != null) {
                                hasFile = true;
                                String fileName = at.getFilename();
                                // An attachment with an empty file name still counts as a file but
                                // is not checked for preview or read-only sending.
                                if (TextUtils.isEmpty(fileName)){
                                    continue;
                                }
                                // Preview checks go by file name extension, so images and videos
                                // get a suffix added; for example image "abc" becomes "abc.jpg".
                                if ("image".equals(me.getType())) {
                                    fileName += ".jpg";
                                } else if ("video".equals(me.getType())) {
                                    fileName += ".mp4";
                                }
                                boolean isDirectory = "directory".equals(at.getAkcType());
                                boolean canReview = FileUtil.judgeCanReviewByFileName(fileName,isDirectory);
                                if(!canReview){
                                    notAllowedMsg.add(me);
                                }
                                // Stays true only while every checked attachment is previewable
                                // and marked send-read-only; once false it stays false. Example: a
                                // previewable read-only image followed by a non-previewable file
                                // ends as false.
                                if (canSendReadOnly && canReview && at.isSendReadOnly()) {
                                    canSendReadOnly = true;
                                }else {
                                    canSendReadOnly = false;
                                }
                            }
                        }
                        //只能发送可预览消息时 判断不可预览的是否可转
                        if (AccountManager2.getInstance().isOnlyReadSession()) {
                            AKeyDialog dlg = new AKeyDialog(this);
                            // If some messages can be previewed, the user may cancel or transmit
                            // the rest through TransmitConfirmListener; if none can, only an OK
                            // button closes the dialog. The positive button carries the cancel
                            // label and the negative one the transmit label.
                            if (notAllowedMsg.size() != waitingForTransmit.size()) {
                                dlg.setTitle(ResourceUtils.getString(this.context, R.string.transForm_dialog_hint_title));
                                dlg.setMessage(ResourceUtils.getString(this.context, R.string.transForm_dialog_hint_content2));
                                String message1 = ResourceUtils.getString(this.context, R.string.cancel);
                                dlg.setPositiveButton(message1, (v)-> dismissCancelDialog(dlg,v));
                                String message2 = ResourceUtils.getString(this.context, R.string.transmit);
                                dlg.setNegativeButton(message2, new TransmitConfirmListener(this,dlg,waitingForTransmit,notAllowedMsg,targetName,bean,msgType,intent,chatType));
                            } else {
                                dlg.setTitle(ResourceUtils.getString(this.context, R.string.transForm_dialog_hint_title));
                                dlg.setMessage(ResourceUtils.getString(this.context, R.string.transForm_dialog_hint_content1));
                                String message = ResourceUtils.getString(this.context, R.string.ok);
                                dlg.setPositiveButton(message, (v)->dismissOkDialog(dlg,v));
                            }

                            dlg.show();
                            return;
                        }

                        //只读会话 判断所有消息是否可转
                        if (hasFile && session != null && session.isReadStatus() && !isMeOrAssistant) {
                            String tip;
                            if (canSendReadOnly) {
                                tip = ResourceUtils.getString(this.context, R.string.only_read_send_one, targetName);
                            } else {
                                tip = ResourceUtils.getString(this.context, R.string.only_read_send_two);
                            }
                            showTransmitAlert(tip, bean, msgType, intent, chatType);
                            return;
                        }
                    }
                }
            } else if (session != null && session.isReadStatus()) {
                //单条消息或外部分享文件转发到只读会话
                Uri uri = this.sharedUri;
                boolean canPreview;
                String fn;
                Attachment at = null;
                if (uri != null) {
                    // For shared files the name comes from the resolved file path; for a message
                    // it comes from its attachment with the same image and video suffixes as
                    // above.
                    fn = FileUtil.getPath(this, uri);
                }else {
                    at = transmitMessage.getAttachment();
                    fn = null;
                    if (at != null) {
                        fn = at.getFilename();
                        if ("image".equals(transmitMessage.getType())) {
                            fn += ".jpg";
                        } else if ("video".equals(transmitMessage.getType())) {
                            fn += ".mp4";
                        }
                    }
                }
                // With no usable name there is no read-only prompt; the method goes on to
                // forwardConfirm below.
                if (TextUtils.isEmpty(fn)) {
                    Log.i("RecentChatListActivity", "readstatus filename is null or "+fn);
                } else {
                    boolean isDirectory = at != null && "directory".equals(at.getAkcType());
                    canPreview = FileUtil.judgeCanReviewByFileName(fn,isDirectory);
                    // On read-only-only accounts a file that cannot be previewed is refused with
                    // an OK-only dialog, worded for sharing or forwarding.
                    if (AccountManager2.getInstance().isOnlyReadSession() && !canPreview) {
                        AKeyDialog dlg = new AKeyDialog(this);
                        dlg.setTitle(ResourceUtils.getString(this.context, R.string.transForm_dialog_hint_title));
                        if (this.sharedUri != null) {
                            dlg.setMessage(ResourceUtils.getString(this.context, R.string.send_dialog_hint_content1));
                        }else {
                            dlg.setMessage(ResourceUtils.getString(this.context, R.string.transForm_dialog_hint_content1));
                        }
                        String message = ResourceUtils.getString(this.context, R.string.ok);
                        dlg.setPositiveButton(message, (v)-> dismissHintDialog(dlg,v));
                        dlg.show();
                        return;
                    }
                    String forwardTip;
                    // The alert text says the file will be sent read-only when it can be previewed
                    // or its attachment is marked send-read-only, and uses the other text
                    // otherwise.
                    boolean needConfirm = canPreview || (at != null && at.isSendReadOnly());
                    if (!needConfirm) {
                        forwardTip = ResourceUtils.getString(this.context, R.string.only_read_send_two);
                    }else {
                        forwardTip = ResourceUtils.getString(this.context, R.string.only_read_send_one, targetName);
                    }
                    showTransmitAlert(forwardTip, bean, msgType, intent, chatType);
                    return;
                }
            }
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
        // Reached when no special case applied or a check failed; confirming runs transmitToChat
        // with the same values.
        ForwardHelper.forwardConfirm(getIBaseActivity(), targetName, purpose, transmitMessage, ()->transmitAfterForwardConfirm(bean, msgType, intent, chatType));
    }

    private void transmitCurrentMessages(View v, ArrayList<Object> list) {
        transmitWithSelection(v, list, getMessagesToTransmit());
    }

    private void transmitWithSelection(View view, ArrayList<Object> targets, List<ChatMessage> a) {
        // Multi-select and direct sends never treat the target as the feedback operator.
        doNewTransform(view,targets,a,false);
    }

    /**
     * 转发消息使用
     */
    private void doNewTransform(View view, ArrayList<Object> listTarget, List<ChatMessage> a, boolean isSendCardToOp){
        MessageManager.getInstance().newTransform(this, a, new Object[]{sharedMimeType,sharedUri,originalIntent}, new TransformCallback() {
            @Override
            public void onSuccess() {
                // The success and failure handlers post their work with runOnUiThread, so toasts
                // and finishing run on the main thread whichever thread calls back.
                runOnUiThread(()-> {
                    getIBaseActivity().showToast(ResourceUtils.getString(RecentChatListActivity.this.context, R.string.new_transform_8));
                    EventBusUtils.sendEvent(new TransformSuccessEvent());
                    // Only for feedback sends: if the first target is the User named "operator",
                    // the feedback screen opens and this activity is left open.
                    if (isSendCardToOp) { //如果是发送给小助手
                        Object obj = listTarget.get(0);
                        User user;
                        if (obj instanceof User) {
                            user = (User) obj;
                            if ("operator".equals(user.getName())) {
                                AkeyChatUtils.startFeedBackActivity(RecentChatListActivity.this, user.getName(), "", null);
                                return;
                            }
                        }
                    }
                    RecentChatListActivity.this.finish();
                });
            }

            @Override
            public void onFailed() {
                runOnUiThread(() -> { getIBaseActivity().showToast("转发失败"); });
            }
        },listTarget,multiSelectMode);
    }

    /**
     * Like transmitWithSelection but lets the caller set the operator flag; only the feedback
     * branch of transmitToChat passes true.
     */
    private void transmitWithFlag(View view,ArrayList<Object> obj, boolean isSendCardToOp) {
        doNewTransform(view, obj, getMessagesToTransmit(), isSendCardToOp);
    }

    /**
     * Updates the confirm label and state from UserManager's shared selected-user list. Example:
     * three selected shows confirm_x formatted with 3; none shows the plain confirm text.
     */
    private void refreshConfirmButton() {
        this.selectedUserAdapter.setmTargets(UserManager.getInstance().getSelectedUserList());
        int i = this.selectedUserAdapter.getCount();
        if (i > 0){
            this.confirmBtn.setText(String.format(ResourceUtils.getString(this.context, R.string.confirm_x), new Object[]{Integer.valueOf(i) }));
        } else {
            this.confirmBtn.setText(ResourceUtils.getString(this.context, R.string.confirm));
        }
        // The create_group purpose keeps the button enabled even with nothing selected; every
        // other purpose disables it and dims it to 0.7 alpha at zero.
        if ("create_group".equals(this.purpose)) {
            this.confirmBtn.setClickable(true);
            this.confirmBtn.setAlpha(1.0f);
        } else {
            if(i == 0) {
                this.confirmBtn.setClickable(false);
                this.confirmBtn.setAlpha(0.7f);
            } else {
                this.confirmBtn.setClickable(true);
                this.confirmBtn.setAlpha(1.0f);
            }
        }
        this.selectedUserAdapter.notifyDataSetChanged();
    }

    /**
     * Header and back-button styling follows the current security mode; onResume calls this so the
     * header always shows the present mode.
     */
    private void updateTitleStyle(){
        View rk = findViewById(R.id.main_head);
        if(AKeyManager.isSecurity()){
            rk.setBackgroundResource(R.drawable.sec_title_selector);
            this.titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        }else {
            rk.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));//@color/unsec_title_unpress
            this.titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * The send button forwards to the picked chat before the alert is dismissed; cancel only
     * dismisses it.
     */
    private void showTransmitAlert(String content, ChatHisBean bean, String msgType, Intent nextStepIntent, String chatType){
        getIBaseActivity().showAlertDialog(content,
                ResourceUtils.getString(context, R.string.send),
                ResourceUtils.getString(context, R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        transmitToChat(bean, msgType, nextStepIntent, chatType);
                        getIBaseActivity().dismissAlertDialog();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getIBaseActivity().dismissAlertDialog();
                    }
                });
    }

    /**
     * Carries out the send or result for the picked chat, depending on its chat type and purpose.
     * Forwarding purposes go through transmitCurrentMessages with the target in a list,
     * card-picking purposes return a result intent and finish, and channel and bot targets use
     * AkeyChatUtils helpers. Returns Unit for use as a Kotlin callback.
     */
    private Unit transmitToChat(ChatHisBean bean, String msgType, Intent intent, String chatType) {
        ArrayList<Object> list = new ArrayList<>();
        if ("group".equals(chatType)) { //如果是发送群聊消息
            String groupName = GroupManager.getInstance().getSimpleNameByGroupname(bean.getWith());
            Group groupBySimpleName = GroupManager.getInstance().getGroupBySimpleName(groupName);
            // The group is added even when the lookup returns null.
            list.add(groupBySimpleName);
            if ("select_a_target_send_card".equals(purpose)) {
                transmitToGroup(bean);
            } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                transmitCurrentMessages(new View(this), list);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                IMMessage msg = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                String destroy = msg.getDestroy();
                // A missing destroy value counts as not burn-after-read.
                if(destroy == null) { destroy = "";}
                if (destroy.equals("burn_after_read")) {
                    if (groupBySimpleName != null && groupBySimpleName.isForbiddenBurn()) {
                        getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.unsupport_burn_msg),groupBySimpleName.getNickName()));
                        return Unit.INSTANCE;
                    }
                }
                // Card messages are refused in groups that forbid cards unless the user is the
                // group owner or a manager.
                if (groupBySimpleName != null && !groupBySimpleName.isAllowSendCard() && msg.getType().equals("card")) {
                    if (!groupBySimpleName.isOwnerOrManager(UserManager.getInstance().getUserMe().getName())) {
                        getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.forbidden_send_card));
                        return Unit.INSTANCE;
                    }
                }

                transmitCurrentMessages(new View(this), list);

            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                List<ChatMessage> msgs = MessageManager.getInstance().getWaitingForTransmit();
                // Each waiting message is checked the same way; the first one that breaks a group
                // rule stops the whole forward, so nothing is sent.
                for(ChatMessage msg : msgs) {
                    if ("burn_after_read".equals(msg.getDestroy())) {
                        if (groupBySimpleName != null && groupBySimpleName.isForbiddenBurn()) {
                            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.unsupport_burn_msg),groupBySimpleName.getNickName()));
                            return Unit.INSTANCE;
                        }
                    }
                    if (groupBySimpleName != null && !groupBySimpleName.isAllowSendCard() && msg.getType().equals("card")) {
                        if (!groupBySimpleName.isOwnerOrManager(UserManager.getInstance().getUserMe().getName())) {
                            getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.forbidden_send_card));
                            return Unit.INSTANCE;
                        }
                    }
                }

                transmitCurrentMessages(new View(this), list);

            } else {
                // Default purpose: the group must be known locally before its speaking rules are
                // checked.
                if(groupBySimpleName == null) {
                    getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.not_in_this_chat)); //不在本群聊天中
                    return Unit.INSTANCE;
                }
                //只听模式
                if (groupBySimpleName.isOnlyOwnerVoice()) {
                    if (!groupBySimpleName.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                        getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.group_banned_select_mode)); //该群已开启只听群主发言模式!
                    } else {  //如果为群管理禁言只听模式，只能发送语音消息
                        if (groupBySimpleName.isOnlyAudio()) {
                            if (!"audio".equals(msgType)){
                                getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.group_audio_select_mode)); //该群目前是群语模式,只能发送语音消息
                            }else {
                                transmitToGroup(bean);
                            }
                        } else {
                            transmitToGroup(bean);
                        }
                    }
                }else {
                    //群语模式只能发送语音消息
                    if (groupBySimpleName.isOnlyAudio()) {
                        if (!"audio".equals(msgType)) {
                            getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.group_audio_select_mode));
                        }else {
                            transmitToGroup(bean);
                        }
                    }else { //非禁言模式
                        transmitToGroup(bean);
                    }
                }

            }
        } else if ("single".equals(bean.getChatType())) {
            String userNameByJid = UserManager.getInstance().getUserNameByJid(bean.getWith());
            User user = UserManager.getInstance().getUserInfoByName(userNameByJid);
            // Card target picking returns the user name under "ucg-n", while the branch below
            // returns the full chat id under the same key.
            if ("select_a_target_send_card".equals(purpose)) {
                User contacterByName = UserManager.getInstance().getUserIncontacters(userNameByJid);
                // An assistant that is also a contact cannot be picked as a card target; the
                // method returns without a result or finishing.
                if (AkeyChatUtils.isAKeyAssistant(userNameByJid) && contacterByName != null) {
                    return Unit.INSTANCE;
                }else {
                    intent.putExtra("ucg-n",userNameByJid);
                    intent.putExtra("select_a_chat","single");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if ("send_card_select_a_target".equals(purpose)) {
                User contacterByName = UserManager.getInstance().getUserIncontacters(userNameByJid);
                if (AkeyChatUtils.isAKeyAssistant(userNameByJid) && contacterByName != null) {
                    return Unit.INSTANCE;
                }else {
                    intent.putExtra("ucg-n",bean.getWith());
                    intent.putExtra("select_a_chat","single");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if (AkeyChatUtils.isOutsideSend(purpose)|| "me.akey.boxtalk.ak_share_action".equals(purpose)  || "dHJhbnNtaXQtYQ==".equals(purpose)|| "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) || "dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                // Forwarding purposes send to the user record looked up by name.
                list.add(user);
                transmitCurrentMessages(new View(this),list);
            } else {
                // Default purpose returns the chat id in "aim_user_list" when the peer is a
                // contact or self; otherwise it shows a toast and cancels. Both paths finish.
                if (UserManager.getInstance().contactersContainsKey(bean.getWith())
                        || UserManager.getInstance().isUserMebyJID(bean.getWith())) {
                    ArrayList<String> users = new ArrayList<>();
                    users.add(bean.getWith());
                    intent.putExtra("aim_user_list",users);
                    setResult(RESULT_OK,intent);
                } else {
                    getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.not_in_this_chat)); //不在本聊天中
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        } else if ("feedback".equals(bean.getChatType())) {
            // Feedback masters pick a specific feedback session first with request code 27; other
            // users send straight to the feedback user, but only for outside sends and share
            // actions.
            if(AccountManager2.getInstance().isFeedBackMaster()){
                Intent intent1 = new Intent(this,FeedSessionListActivity.class);
                intent1.putExtra("me.akey.boxtalk.ak_share_action",true);
                startActivityForResult(intent1,27);
            }else {
                User feedBackUser = UserManager.getInstance().loadFeedBackUser();
                if (AkeyChatUtils.isOutsideSend(purpose) || "me.akey.boxtalk.ak_share_action".equals(purpose)) {
                    list.add(feedBackUser);
                    transmitWithFlag(new View(this),list,true);
                }
            }
        } else if ("channel".equals(chatType)) {
            // Channels and bots support only the three forwarding purposes; any other purpose does
            // nothing for them.
            if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                AkeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo)getIntent().getParcelableExtra("a-m-k"),bean.getWith(),this,chatType);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                AkeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key")),bean.getWith(),this,chatType,false);
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                AkeyChatUtils.doTransmitMessages(MessageManager.getInstance().getWaitingForTransmit(),bean.getWith(),
                        getIBaseActivity(),chatType);
            }
        } else if ("bot".equals(chatType)) {
            if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                AkeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo)getIntent().getParcelableExtra("a-m-k"),bean.getWith(),this,chatType);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                AkeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key")),bean.getWith(),this,chatType,false);
            }else  if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                AkeyChatUtils.doTransmitMessages(MessageManager.getInstance().getWaitingForTransmit(),bean.getWith(),
                        getIBaseActivity(),chatType);
            }
        }
        else {
            Log.w("RecentChatListActivity","not supported chat type");
        }
        return Unit.INSTANCE;
    }

    /**
     * Must run after setContentView, since it looks up views. It reads purpose and shared-file
     * data before any loading, wires search, selection and the list, then starts the first load.
     */
    private void init() {
        this.originalIntent = getIntent();
        if (this.originalIntent != null) {
            this.purpose = this.originalIntent.getStringExtra("purpose");
            if (TextUtils.isEmpty(this.purpose)) {
                this.purpose = this.originalIntent.getType();
            }
        }
        Log.i("RecentChatListActivity", AkeyChatUtils.isOutsideSend(this.purpose) + " pur is:" + this.purpose);
        // Shared URI and MIME type come from the standard send-intent stream extra and the intent
        // type.
        if (AkeyChatUtils.isOutsideSend(this.purpose)) {
            this.sharedUri = (Uri)this.originalIntent.getParcelableExtra("android.intent.extra.STREAM");
            this.sharedMimeType = this.originalIntent.getType();
        }
        if ("select_a_target_send_card".equals(this.purpose)) {
            // Card picking starts with an empty waiting-transmit list.
            MessageManager.getInstance().clearWaitingTransmitList();
        }
        // transmitMessage must be set before loadRecentChats runs, since the filters read it.
        initData();
        this.titleBackView = (TextView)findViewById(R.id.tv_title_back);
        this.titleBackView.setOnClickListener(this::closeActivity);
        this.selectTargetView = (TextView)findViewById(R.id.select_a_user_or_group);
        if(AccountManager2.getInstance().isLoginByFeedBack()){
            selectTargetView.setVisibility(View.GONE);
        }
        if("dHJhbnNtaXQtbmV3LW1zZw==".equals(this.purpose) || AkeyChatUtils.isOutsideSend(this.purpose) || "dHJhbnNtaXRfbXNncw==".equals(this.purpose)){
            this.selectTargetView.setText(ResourceUtils.getString(this.context, R.string.create_new_chat)); //修改文字描述
        }
        this.selectTargetView.setOnClickListener(this::openUserListForSelection);
        EditText editText_if_butterknife = (EditText)findViewById(R.id.et_search);
        if (AccountManager2.getInstance().isLoginByFeedBack()) {
            findViewById(R.id.search_layout).setVisibility(View.GONE);
        }
        editText_if_butterknife.setOnKeyListener((View.OnKeyListener)(v, keyCode, event) -> onSearchKey(editText_if_butterknife, v, keyCode, event));
        // textChanges emits the current text on subscribe and on each change; throttleLast passes
        // only the last value in each 300 ms window, so fast typing triggers at most one reload
        // per window. The first emission causes a second load after the one at the end of init.
        RxTextView.textChanges(editText_if_butterknife)
                .throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new ApiObserver<CharSequence>() {
                    @Override
                    public void onNext(CharSequence textChanged) {
                        if (textChanged == null) {
                            searchKey = null;
                        } else {
                            searchKey = textChanged.toString();
                        }
                        reloadRecentChats();
                    }
                });
        this.ensureBtnLayout = findViewById(R.id.ensure_btn_layout);
        // Wraps the base listener so every selection change also refreshes the confirm button.
        this.userSelectListener = new BaseUserSelectListener(this, false) {
            @Override
            public void callback(Object obj, boolean isSelected) {
                super.callback(obj, isSelected);
                RecentChatListActivity.this.refreshConfirmButton();
            }
        };
        this.confirmBtn = (TextView)findViewById(R.id.confirm_btn);
        this.confirmBtn.setOnClickListener(this::onConfirmClick);
        // The button starts disabled and dimmed until a selection is made.
        this.confirmBtn.setClickable(false);
        this.confirmBtn.setAlpha(0.7f);
        this.selectedUserListView = (HorizontalListView)findViewById(R.id.selected_user_list);
        this.selectedUserAdapter = new SelectedUserAdapter(this,UserManager.getInstance().getSelectedUserList());
        this.selectedUserListView.setAdapter(this.selectedUserAdapter);
        this.selectedUserListView.setOnItemClickListener(this::onSelectedUserClick);
        // Registering in the UserManager list means finishAndClearSelectedData also reaches this
        // listener; onDestroy unregisters it.
        UserManager.getInstance().registerUserSelectListener(this.userSelectListener);
        this.chooseStyleView = (TextView)findViewById(R.id.choose_style);
        // The single/multi toggle is shown only for forwarding and outside-send purposes, and
        // never for feedback-login accounts.
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(this.purpose) || "dHJhbnNtaXRfbXNncw==".equals(purpose)
                || AkeyChatUtils.isOutsideSend(this.purpose)
                || "dHJhbnNtaXQtYQ==".equals(this.purpose) ) {
            this.chooseStyleView.setVisibility(View.VISIBLE);
        } else {
            this.chooseStyleView.setVisibility(View.GONE);
        }
        if(AccountManager2.getInstance().isLoginByFeedBack()){
            this.chooseStyleView.setVisibility(View.GONE);
        }
        this.chooseStyleView.setOnClickListener(this::toggleMultiSelect);
        this.recentChatListView = (ListView)findViewById(R.id.recent_chat_list);
        // The existing list is cleared rather than replaced, keeping one list object for the
        // adapter.
        if (this.recentChats == null) {
            this.recentChats = new ArrayList<>();
        } else {
            this.recentChats.clear();
        }
        this.adapter = new RecentChatListAdapter(this.context, this.recentChats);
        // The read-only icon is hidden on rows when picking a card target.
        this.adapter.setNeedHideOnlyReadIcon(isSendCardMode());
        this.recentChatListView.setAdapter(this.adapter);
        this.recentChatListView.setOnItemClickListener(this::onRecentChatClick);
        reloadRecentChats();
    }

    private void initData(){
        // Null when nothing is stored under the key.
        this.transmitMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
    }

    /**
     * Builds the messages for newTransform by purpose: one temporary message, the waiting-transmit
     * list, or one share message made from the original intent. Any other purpose gives an empty
     * list.
     */
    private List<ChatMessage> getMessagesToTransmit() {
        List<ChatMessage> list = new ArrayList<>();
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) { //转发消息
            list.add(MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key")));
        }else if("dHJhbnNtaXRfbXNncw==".equals(purpose)){
            // The list returned by getWaitingForTransmit is used directly here instead of a new
            // one.
            list = MessageManager.getInstance().getWaitingForTransmit();
        }else if ("me.akey.boxtalk.ak_share_action".equals(purpose)) {
            ChatMessage chatMessage = AkeyChatUtils.generateAKShareMsgByIntent(UserManager.getInstance().getUserMe().getJID(), "single", this.originalIntent);
            list.add(chatMessage);
        }
        return list;
    }

    /**
     * For forwarding purposes the group becomes the sole target, or none when it cannot be found.
     * Card-picking purposes return the group and finish; any other purpose returns the group id
     * with "message_forwarding" set and finishes.
     */
    private void transmitToGroup(ChatHisBean bean){
        Intent intent = new Intent();
        String with = bean.getWith();
        String groupName = GroupManager.getInstance().getSimpleNameByGroupname(bean.getWith());
        Group groupBySimpleName = GroupManager.getInstance().getGroupBySimpleName(groupName);
        ArrayList<Object> list = new ArrayList<>();
        if (AkeyChatUtils.isOutsideSend(this.purpose) || "me.akey.boxtalk.ak_share_action".equals(purpose)
                || "dHJhbnNtaXQtYQ==".equals(purpose) || "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) || "dHJhbnNtaXRfbXNncw==".equals(purpose)) { //如果外部分享到当前选中群里
            if (groupBySimpleName != null) {
                list.add(groupBySimpleName);
            }
            transmitCurrentMessages(new View(this), list);
        } else if("select_a_target_send_card".equals(purpose)) {
            // "ucg-n" takes the part before '@', for example "g1@host" gives "g1", while
            // "aim_group" keeps the full id.
            intent.putExtra("ucg-n",with.split("@")[0]);
            intent.putExtra("select_a_chat","group");
            intent.putExtra("aim_group",with);
            setResult(-1, intent);
            finish();
        } else if ("send_card_select_a_target".equals(purpose)){
            intent.putExtra("ucg-n",with.split("@")[0]);
            intent.putExtra("select_a_chat","group");
            intent.putExtra("aim_group",with);
            setResult(-1, intent);
            finish();
        }else {
            intent.putExtra("message_forwarding",true);
            intent.putExtra("aim_group",with);
            setResult(-1,intent);
            finish();
        }
    }

    private boolean isSendCardMode() {
        return "select_a_target_send_card".equals(purpose);
    }

    /**
     * Closes the keyboard, then calls finishActivityAndClearSelectedData on every listener
     * registered with UserManager, including the one registered in init.
     */
    public void finishAndClearSelectedData() {
        getIBaseActivity().closeInput();
        ArrayList<UserSelectListener> userSelectListeners = UserManager.getInstance().getUserSelectListeners();
        if (userSelectListeners != null) {
            for (UserSelectListener dc : userSelectListeners) {
                dc.finishActivityAndClearSelectedData();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            // When a card target name came back, it and its chat type are passed up to the caller;
            // a missing name falls through to the general handling.
            if (requestCode == 26 && data != null) {
                String userNameByJid = data.getStringExtra("ucg-n");
                if(!TextUtils.isEmpty(userNameByJid)){
                    Intent intent = new Intent();
                    intent.putExtra("ucg-n",userNameByJid);
                    intent.putExtra("select_a_chat",data.getStringExtra("select_a_chat"));
                    setResult(-1,intent);
                    finishAndClearSelectedData();
                    return;
                }
            }
            ArrayList<String> users = null;
            if (data != null) {
                users = data.getStringArrayListExtra("aim_user_list");
            }
            String groupId = null;
            if(data != null){
                groupId = data.getStringExtra("aim_group");
            }
            // Used only after CreateGroupTask makes a group for several targets; the two-argument
            // success sends to that group with an empty message list.
            SendResultCallback resultCallback = new SendResultCallback() {
                @Override
                public void onSuccess(@NotNull Group group) {
                }

                @Override
                public void onSuccess(@NotNull Group group, @NotNull ChatMessage message_create) {
                    ArrayList<Object> objects = new ArrayList<>();
                    objects.add(group);
                    transmitWithSelection(new View(RecentChatListActivity.this),objects,new ArrayList<>());
                }

                @Override
                public void onFailed() {

                }
            };
            String typeSendTo = "single";
            if (27 == requestCode) {
                if (users != null) {
                    int size = users.size();
                    // Outside security mode a send is refused unless the first picked user is the
                    // assistant.
                    if (!AKeyManager.isSecurity()) {
                        if (size > 0) {
                            Log.w("RecentChatListActivity", "plain mode forbidden send chat message");
                            if (!AkeyChatUtils.isAKeyAssistant(users.get(0))) { //只能发送到小助手
                                getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.no_sec_mode_forbidden_send_msg));
                                return;
                            }
                        }
                    }
                    // One target sends directly, as "feedback" when the id contains "feedback" and
                    // as "single" otherwise; any other count creates a group through
                    // CreateGroupTask.
                    if (size==1){
                        //外部发送分享文件而已 是发送特殊文件还是普通密聊会话
                        String aimId = users.get(0);
                        AkeyChatUtils.sendAkeyIMMessage(this, aimId, this.sharedUri, this.sharedMimeType, aimId.contains("feedback") ? "feedback" : "single", originalIntent, AccountManager2.getInstance().isSupportFileSend());
                    } else {
                        CreateGroupTask cgt = new CreateGroupTask(getIBaseActivity(), users, this.sharedUri, this.sharedMimeType, false, this.originalIntent);
                        // setDontGo(true) is set with the result listener before execute, and the
                        // task is started with the "outside-send-file" argument.
                        cgt.setDontGo(true);
                        cgt.setListener(resultCallback);
                        cgt.execute(new String[]{"outside-send-file"});
                    }
                } else if (!TextUtils.isEmpty(groupId)) {
                    // A picked group is refused outside security mode, with no assistant
                    // exception.
                    if (!AKeyManager.isSecurity()) {
                        getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.no_sec_mode_forbidden_send_msg));
                        return;
                    }
                    AkeyChatUtils.sendAkeyIMMessage(this, groupId, this.sharedUri, this.sharedMimeType, "group", originalIntent, AccountManager2.getInstance().isSupportFileSend());
                }
            } else if (requestCode == 30) {
                if (users != null) {
                    int size = users.size();
                    if (!AKeyManager.isSecurity()) {
                        if (size > 0) {
                            Log.w("RecentChatListActivity", "plain mode forbidden send chat message1");
                            if (!AkeyChatUtils.isAKeyAssistant(users.get(0))) { //只能发送到小助手
                                getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.no_sec_mode_forbidden_send_msg));
                                return;
                            }
                        }
                    }
                    if (size == 1) { //发送分享内容到单个聊天中
                        String aimId = users.get(0);
                        AkeyChatUtils.sendAKShareContent(this, aimId, aimId.contains("feedback") ? "feedback" : typeSendTo, originalIntent);
                    } else {
                        CreateGroupTask cgt = new CreateGroupTask(getIBaseActivity(), users, "me.akey.boxtalk.ak_share_action", false, this.originalIntent);
                        cgt.setDontGo(true);
                        cgt.setListener(resultCallback);
                        cgt.execute(new String[]{"ak-share"});
                    }
                } else if (!TextUtils.isEmpty(groupId)) {
                    if (!AKeyManager.isSecurity()) {
                        getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.no_sec_mode_forbidden_send_msg));
                        return;
                    }
                    AkeyChatUtils.sendAKShareContent(this, groupId, "group", originalIntent);
                }
            } else {
                // Other request codes pass the returned data on unchanged as this activity's
                // result.
                setResult(-1, data);
                finish();
            }
        }else if (resultCode == -2) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Feature 1 is Window.FEATURE_NO_TITLE; window features must be requested before content
        // is set, so this precedes setContentView.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_chat_list);
        init();
    }

    @Override
    protected void onDestroy() {
        // The selected-user list lives in UserManager, so it is cleared here along with
        // unregistering the listener to keep later screens from seeing these picks.
        UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
        UserManager.getInstance().clearSelectedUserList();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        getIBaseActivity().closeInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitleStyle();
        // In multi-select mode the shared selected-user list may differ on return, so the strip
        // and confirm button are redrawn.
        if(this.multiSelectMode){
            this.selectedUserAdapter.notifyDataSetChanged();
            refreshConfirmButton();
        }
    }

    /**
     * Static bridge that lets TransmitConfirmListener call the private confirm handler on the
     * given activity.
     */
    public static void confirmTransmitDialog(RecentChatListActivity atc,final AKeyDialog dlg, List<ChatMessage> aim, List<ChatMessage> fliter, String userNameByJid, ChatHisBean bean,String msgType,Intent nextStepIntent,String chatType,
                                              View v){
        atc.onTransmitDialogConfirm(dlg,aim,fliter,userNameByJid,bean,msgType,nextStepIntent,chatType,v);

    }

    /**
     * Holds everything the read-only prompt's transmit button needs, captured when the dialog is
     * built, and passes it to the confirm handler when clicked.
     */
    class TransmitConfirmListener implements View.OnClickListener{
        List<ChatMessage> aim;
        List<ChatMessage> fliter;
        String userNameByJid;
        ChatHisBean bean;
        String msgType;
        Intent nextStepIntent;
        String chatType;
        AKeyDialog dlg;
        RecentChatListActivity recentChatListActivity;
        TransmitConfirmListener(RecentChatListActivity recentChatListActivity,final AKeyDialog dlg, List<ChatMessage> aim, List<ChatMessage> fliter, String userNameByJid, ChatHisBean bean,String msgType,Intent nextStepIntent,String chatType){
            this.aim = aim;
            this.fliter = fliter;
            this.userNameByJid = userNameByJid;
            this.bean = bean;
            this.msgType = msgType;
            this.nextStepIntent = nextStepIntent;
            this.chatType = chatType;
            this.dlg = dlg;
            this.recentChatListActivity = recentChatListActivity;
        }

        @Override
        public void onClick(View v) {
            confirmTransmitDialog(recentChatListActivity,this.dlg,this.aim,this.fliter,this.userNameByJid,this.bean,this.msgType,this.nextStepIntent,this.chatType,v);
        }
    }

}
