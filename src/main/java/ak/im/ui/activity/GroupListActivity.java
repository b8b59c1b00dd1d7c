/*
 * Shows the account's groups and lets the user pick one group, or several in broadcast mode, as
 * targets; the "purpose" and "is_choose_more" intent extras, read once in init, decide how.
 * onResume registers a receiver and reloads the list from GroupManager, refreshGroupList filters
 * it by the search keyword, and buildGroupItems turns it into section headers plus sorted groups
 * for GroupsAdapter. A tap runs onGroupItemClick, which may warn about read-only sessions before
 * ForwardHelper's confirmation leads to onGroupChosen. That method returns the group to the
 * caller, toggles it in the selection that UserManager shares, or forwards messages through
 * newTransForm and MessageManager.newTransform.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.ForwardHelper;
import app.im.task.CreateGroupTask;
import ak.im.ui.view.HorizontalListView;
import ak.im.ui.view.GroupsAdapter;
import ak.im.ui.view.SelectedUserAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.GroupComparator;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import ak.im.event.TransformSuccessEvent;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.R;
import ak.im.res.ActionConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ak.im.listener.TransformCallback;

import kotlin.Unit;

import ak.im.listener.UserSelectListener;
import ak.im.listener.BaseUserSelectListener;

/**
 * 群组列表
 */
public class GroupListActivity extends SlideBaseActivity {

    /**
     * Shown in place of groupList when the filtered list is empty; it stays null until init runs,
     * which is why onResume checks it for null.
     */
    private LinearLayout noGroupsLayout = null;
    private ListView groupList;
    private GroupsAdapter adapter;
    private Context activityContext;
    private TextView emptyView;//无群组时显示的提示
    /**
     * Each refreshGroupList replaces this with GroupManager's groups, minus those filtered out by
     * the keyword. It starts empty, so the adapters built in init start with no rows, and
     * onSelectAllClick walks only the groups that are currently listed.
     */
    private ArrayList<Group> groups = new ArrayList<>();
    /**
     * 返回和标题
     */
    private TextView titleBackView = null;
    /**
     * 列表头部的搜索
     */
    private TextView searchTxt = null;
    /**
     * Comes from the "purpose" extra and is forced to "broadcast" when chooseMore is set. Several
     * methods also take a local or parameter named purpose, read from "message_type", which is a
     * different value from this field.
     */
    private String purpose;
    /**
     * Only created when purpose is "broadcast"; refreshConfirmButton and onConfirmClick use it
     * without a null check.
     */
    private SelectedUserAdapter selectedUserAdapter = null;
    private HorizontalListView selectedUserList = null;
    private EditText searchEdit;
    private View searchHeader;
    private TextView confirmButton;

    private TextView selectAllView = null;
    /**
     * Toggled only by onSelectAllClick and decides whether the next press selects or deselects.
     */
    boolean allSelected = false;
    private boolean chooseMore = false;//是否是选择多人
    private View.OnClickListener itemClickListener;
    /**
     * Set by the Enter key or by the throttled text stream; null or empty means no filtering.
     */
    String searchKeyword;
    /**
     * Registered with UserManager in broadcast mode only, and removed again in onDestroy.
     */
    UserSelectListener userSelectListener;

    /**
     * Registered in onResume and unregistered in onPause; either of the two actions in its filter
     * causes a full reload of the list.
     */
    private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroupList();
        }
    };

    /**
     * 返回按钮 被点击
     *
     * @param view 视图view
     */
    private void onBackClick(View view) {
        // The caller receives RESULT_CANCELED, meaning no group was chosen.
        finish();
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * 关闭提示对话框
     *
     * @param dialog dialog view
     * @param arg0   arg0
     */
    private static void dismissDialog(AKeyDialog dialog, View arg0) {
        dialog.dismiss();
    }

    /**
     * 搜索按钮点击
     *
     * @param view view
     */
    private void onSearchClick(View view) {
        // Both search entry points open the same search screen with the "group_search" key.
        AkeyChatUtils.startSearchActivity(GroupListActivity.this, "group_search", true);
    }

    /**
     * 搜索框直接被点击
     *
     * @param view view
     */
    private void onSearchViewClick(View view) {
        AkeyChatUtils.startSearchActivity(GroupListActivity.this, "group_search", true);
    }

    /**
     * 确认按钮被点击
     *
     * @param view view
     */
    private void onConfirmClick(View view) {
        // In multi-choose mode this forwards at once with a null target list and chooseMore passed
        // along. Otherwise it hands the selected JIDs back in "aim_user_list" and closes with no
        // transition animation.
        if (chooseMore) {
            newTransForm(null);
        } else {
            Intent intent = new Intent();
            ArrayList<String> stringArrayList = selectedUserAdapter.getSelectedJids();
            intent.putExtra("aim_user_list", stringArrayList);
            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * 列表item点击事件,
     *
     * @param arg0 arg0
     * @param view view view
     * @param arg2 arg2
     * @param arg3 arg3
     */
    private void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
        // Handles taps on the horizontal strip of selected items; the Group sits in the avatar
        // view's tag. A Group is toggled in the adapter and the new state is broadcast; any other
        // tagged item is reported with false, which deselects it.
        View view2 = view.findViewById(R.id.avatar_img);
        Object item = view2.getTag();
        boolean flag = false;
        if (item instanceof Group) {
            Group group = (Group) item;
            flag = adapter.switchSelectedState(group);
        }
        notifySelectChanged(item, flag);
    }

    /**
     * 搜索框,键盘按了回车键
     *
     * @param view    view
     * @param keyCode keyCode
     * @param event   事件
     * @return false
     */
    private boolean onSearchKey(View view, int keyCode, KeyEvent event) {
        // Reacts only to ACTION_DOWN of Enter, so a key press filters once; returning false lets
        // the EditText still handle the key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            searchKeyword = searchEdit.getText().toString().trim();
            refreshGroupList();
        }
        return false;
    }

    /**
     * 搜索内容变化
     *
     * @param text 搜索内容
     * @throws Exception exception
     */
    private void onSearchTextChanged(CharSequence text) throws Exception {
        // Runs on the main thread through observeOn in init; a null text clears the filter.
        if (text == null) {
            searchKeyword = null;
        } else {
            searchKeyword = text.toString();
        }
        refreshGroupList();
    }

    private static void dismissConfirmDialog(AKeyDialog dialog, View v) {
        //确定
        dialog.dismiss();
    }

    private static void dismissCancelDialog(AKeyDialog dialog, View v) {
        //取消转发
        dialog.dismiss();
    }

    /**
     * Gives ForwardHelper's confirmation callback a Unit result; it only delegates to
     * onGroupChosen.
     */
    private Unit selectGroupForForward(Group group, String purpose) {
        return onGroupChosen(group, purpose);
    }

    /**
     * Removes the entries that cannot be previewed from the list passed in, which is the one
     * returned by MessageManager.getWaitingForTransmit, and then confirms as usual. ForwardHelper
     * gets the field purpose, while onGroupChosen gets the message_type value.
     */
    private void transmitAfterConfirm(AKeyDialog dialog, List<ChatMessage> messages, List<ChatMessage> notTransmitList, Group group, ChatMessage tmpMsg, String purpose, View v) {
        //确定转发
        dialog.dismiss();
        //去除不可转发的消息
        messages.removeAll(notTransmitList);
        ForwardHelper.forwardConfirm(getIBaseActivity(), group.getNickName(), this.purpose, tmpMsg, () -> selectGroupForForward(group, purpose));
    }

    private static void dismissSendDialog(AKeyDialog dialog, View v) {
        //无法使用传来的文件
        dialog.dismiss();
    }

    /**
     * Same delegation as selectGroupForForward, used by the normal path at the end of
     * onGroupItemClick.
     */
    private Unit selectGroupForSend(Group group, String purpose) {
        return onGroupChosen(group, purpose);
    }

    /**
     * 群组中item的点击,转发跳转到消息转发确认界面
     *
     * @param v v
     */
    private void onGroupItemClick(View v) {
        // The row's group_name view carries the Group as its tag.
        View tagTV = v.findViewById(R.id.group_name);
        Group item = (Group) tagTV.getTag();
        //多选时,当前用户不是群主或管理员,返回
        if (!item.isOwnerOrManager(AccountManager2.getInstance().getUsername()) && chooseMore) {
            return;
        }
        //如果当前组不在选择列表中,并且已选人数已达限制,返回
        if (!UserManager.getInstance().isUserSelected(item)
                && selectedUserAdapter.getCount() >= 50
                && chooseMore) {
            getIBaseActivity().showToast(ResourceUtils.getString(context,
                    R.string.new_transform_1));
            return;
        }
        // This local value, from "message_type", is later checked against "audio" in
        // onGroupChosen.
        String purpose = getIntent().getStringExtra("message_type");
        final String msgKey = getIntent().getStringExtra("message.im.key");
        ChatMessage tmpMsg = MessageManager.getTmpMsg(msgKey);
        // The read-only checks below only apply when choosing a single target and the group's
        // session is marked read-only.
        AKSessionBean aks = SessionManager.getInstance().getAKSession(item.getName());
        //如果会话为只读且非多选
        if (aks != null && aks.isReadStatus() && !chooseMore) {
            try {
                if (tmpMsg != null) {
                    Attachment attach = tmpMsg.getAttachment();
                    if (attach != null) {
                        String filename = attach.getFilename();
                        if (!TextUtils.isEmpty(filename)) {
                            // A type suffix is added before the preview check, so an image
                            // attachment "abc" is checked as "abc.jpg" and a video as "abc.mp4";
                            // other types are checked as they are.
                            if ("image".equals(tmpMsg.getType())) {
                                filename = filename + ".jpg";
                            } else if ("video".equals(tmpMsg.getType())) {
                                filename = filename + ".mp4";
                            }
                            boolean canPreview = FileUtil.judgeCanReviewByFileName(filename, "directory".equals(attach.getAkcType()));
                            //如果是只读模式,而且文件无法预览,弹出对话框
                            if (AccountManager2.getInstance().isOnlyReadSession() && !canPreview) {
                                final AKeyDialog akd = new AKeyDialog(GroupListActivity.this);
                                akd.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                akd.setMessage(ResourceUtils.getString(context,
                                        R.string.transForm_dialog_hint_content1));
                                akd.setPositiveButton(ResourceUtils.getString(context, R.string.ok), (v1) -> dismissDialog(akd, v1));
                                akd.show();
                                return;
                            }
                            String description = ResourceUtils.getString(context, R.string.only_read_send_two);
                            // The wording that names the group is used only when the file can be
                            // previewed and the attachment is flagged as sent read-only; otherwise
                            // the generic wording is shown.
                            if (canPreview && attach.isSendReadOnly()) {//只读属性
                                description = ResourceUtils.getString(context, R.string.only_read_send_one, item.getNickName());
                            }
                            showConfirmDialog(description, item, purpose);
                            return;
                        } else {
                            // An empty filename ends the read-only handling, and the tap falls
                            // through to the normal confirmation at the end.
                            Log.i("GroupListActivity", "readstatus filename is null or " + filename);
                        }
                    } else {
                        Log.i("GroupListActivity", "readstatus attachment is null or " + attach);
                    }
                } else {//处理合并转发的逻辑
                    // With no single temporary message, the batch of messages waiting to be
                    // forwarded is checked instead.
                    List<ChatMessage> waitingForTransmit = MessageManager.getInstance().getWaitingForTransmit();
                    // Stays true only while every message that has a filename is both previewable
                    // and flagged send-read-only. Messages with no attachment or no filename never
                    // change it and are never put in notTransmitList.
                    boolean onlyResend = true;
                    if (waitingForTransmit != null) {
                        List<ChatMessage> notTransmitList = new ArrayList<>();
                        for (ChatMessage message : waitingForTransmit) {
                            Attachment attach = message.getAttachment();
                            if (attach == null) {
                                continue;
                            }
                            String filename = attach.getFilename();
                            if (!TextUtils.isEmpty(filename)) {
                                if ("image".equals(message.getType())) {
                                    filename = filename + ".jpg";
                                } else if ("video".equals(message.getType())) {
                                    filename = filename + ".mp4";
                                }
                                boolean canPreview = FileUtil.judgeCanReviewByFileName(filename, "directory".equals(attach.getAkcType()));
                                if (!canPreview) {
                                    notTransmitList.add(message);
                                }
                                if (onlyResend && (!canPreview || !attach.isSendReadOnly())) {
                                    onlyResend = false;
                                }
                            }
                        }
                        if (AccountManager2.getInstance().isOnlyReadSession()) {
                            final AKeyDialog akd = new AKeyDialog(GroupListActivity.this);
                            // Compares counts, so messages without attachments count as
                            // forwardable. For example, 3 waiting messages, one of them plain text
                            // and two unpreviewable files, give 2 ≠ 3, so the partial dialog
                            // appears.
                            if (notTransmitList.size() == waitingForTransmit.size()) {//全部不可转发
                                akd.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                akd.setMessage(ResourceUtils.getString(context,
                                        R.string.transForm_dialog_hint_content1));
                                akd.setPositiveButton(ResourceUtils.getString(context, R.string.ok), (v1) -> dismissConfirmDialog(akd, v1));
                            } else {//部分可以转发
                                akd.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                akd.setMessage(ResourceUtils.getString(context,
                                        R.string.transForm_dialog_hint_content2));
                                // In this dialog the positive button cancels and the negative
                                // button forwards the remaining messages.
                                akd.setPositiveButton(ResourceUtils.getString(context, R.string.cancel), (v1) -> dismissCancelDialog(akd, v1));
                                akd.setNegativeButton(ResourceUtils.getString(context,
                                        R.string.transmit), (v1) -> transmitAfterConfirm(akd, waitingForTransmit, notTransmitList, item, tmpMsg, purpose, v1));
                            }
                            akd.show();
                            return;
                        }
                        String description = ResourceUtils.getString(context, R.string.only_read_send_two);
                        if (onlyResend) {
                            //只读属性
                            description = ResourceUtils.getString(context, R.string.only_read_send_one, item.getNickName());
                        }
                        showConfirmDialog(description, item, purpose);
                        return;
                    } else {//处理外部的转发
                        // Content shared from outside arrives as EXTRA_STREAM. If the file cannot
                        // be previewed the flow stops with a dialog; a null URI or a previewable
                        // file falls through to the normal confirmation.
                        Uri data = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        //从文件转发时
                        if (data != null && !FileUtil.judgeCanReviewByFileName(FileUtil.getPath(this, data), false)) {
                            final AKeyDialog akd = new AKeyDialog(GroupListActivity.this);
                            akd.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                            akd.setMessage(ResourceUtils.getString(context,
                                    R.string.send_dialog_hint_content1));
                            akd.setPositiveButton(ResourceUtils.getString(context, R.string.ok), (v1) -> dismissSendDialog(akd, v1));
                            akd.show();
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the read-only checks is only logged, and the flow still goes on
                // to the forward confirmation below.
                AkeyChatUtils.logException(e);
            }
        }
        // Normal path, also reached after every read-only branch that did not return: confirm,
        // then run onGroupChosen.
        ForwardHelper.forwardConfirm(getIBaseActivity(), item.getNickName(), this.purpose, tmpMsg, () -> selectGroupForSend(item, purpose));
    }

    /**
     * 全选按钮被点击
     *
     * @param view view
     */
    private void onSelectAllClick(View view) {
        // Selects only the groups where the user is not muted and either is owner or manager, or
        // the group does not limit speaking to its owner. Deselecting reports false for every
        // listed group.
        if (!allSelected) {
            allSelected = true;
            selectAllView.setText(ResourceUtils.getString(this, R.string.deselect_all));
            for (Object obj : groups) {
                Group group = (Group) obj;
                if (!group.isMemberBanSpeak(AccountManager2.getInstance().getUsername())
                        && (group.isOwnerOrManager(AccountManager2.getInstance().getUsername()) || !group.isOnlyOwnerVoice())) {
                    //被禁言了不可以加入已选,如果只有群主可以说话的话,只有群主或管理员可以选择
                    notifySelectChanged(obj, true);
                }
            }
            adapter.selectAll();
        } else {
            allSelected = false;
            selectAllView.setText(ResourceUtils.getString(this, R.string.select_all));
            for (Object obj : groups) {
                notifySelectChanged(obj, false);
            }
            adapter.deselectAll();
        }
    }

    /**
     * 刷新群列表
     */
    private void refreshGroupList() {
        // Groups whose nickname does not contain the keyword are removed in place; the match is
        // case-sensitive. isFilter turns true only when something was removed. So keyword "x" that
        // matches nothing shows the "not found" text, while an account with no groups shows
        // no_group_tips even with a keyword set.
        groups = GroupManager.getInstance().getAllGroup();
        boolean isFilter = false;
        if (!TextUtils.isEmpty(searchKeyword)) {
            Iterator<Group> it = groups.iterator();
            while (it.hasNext()) {
                Group group = it.next();
                if (!group.getNickName().contains(searchKeyword)) {
                    it.remove();
                    isFilter = true;
                }
            }
        }
        if (!groups.isEmpty()) {
            adapter.refreshList(buildGroupItems(groups));
            noGroupsLayout.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
        } else {
            noGroupsLayout.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
            if (isFilter) {
                emptyView.setText(ResourceUtils.getString(context, R.string.not_find_specified_nickname_s_group, searchKeyword));
            } else {
                emptyView.setText(ResourceUtils.getString(context, R.string.no_group_tips));
            }
            Log.i("GroupListActivity", "groupList is emp1ty.");
        }
        // The title colours are reapplied on every refresh, so a switch of security mode shows up
        // after the next reload.
        refreshTitleStyle();
    }

    /**
     * With 3 selected, the button shows confirm_x formatted with 3. Outside "create_group" it is
     * disabled and dimmed to 0.7 alpha at zero; both adapters are redrawn so the strip and the
     * list checkmarks stay in step.
     */
    private void refreshConfirmButton() {
        int selectedNumber = selectedUserAdapter.getCount();
        if (selectedNumber > 0) {
            confirmButton.setText(String.format(ResourceUtils.getString(context, R.string.confirm_x), selectedNumber));
        } else {
            confirmButton.setText(ResourceUtils.getString(context, R.string.confirm));
        }
        //创建群组时,已选列表为空时,也可继续
        if ("create_group".equals(purpose)) {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1.0f);
        } else {
            if (selectedNumber == 0) {
                confirmButton.setClickable(false);
                confirmButton.setAlpha(0.7f);
            } else {
                confirmButton.setClickable(true);
                confirmButton.setAlpha(1.0f);
            }
        }
        selectedUserAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * 切换安芯模式的时候,需要重新刷新,
     */
    private void refreshTitleStyle() {
        // AKeyManager.isSecurity picks the colour and selector pair for the header and the back
        // button.
        View head = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {//安芯模式下标题栏处理
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * 显示dialog
     *
     * @param description 描述
     * @param group       群
     * @param purpose     目的
     */
    private void showConfirmDialog(String description, Group group, String purpose) {
        // Send goes straight to onGroupChosen with the given group and purpose; cancel only
        // dismisses the dialog.
        getIBaseActivity().showAlertDialog(description, ResourceUtils.getString(context, R.string.send),
                ResourceUtils.getString(context, R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {//发送按钮
                        onGroupChosen(group, purpose);

                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        getIBaseActivity().dismissAlertDialog();
                    }
                });
    }

    /**
     * 初始化界面
     */
    private void init() {
        // chooseMore overrides any "purpose" extra with "broadcast", which turns on select-all,
        // the selected strip and the confirm button below.
        Intent intent = getIntent();
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
            chooseMore = intent.getBooleanExtra("is_choose_more", false);
            if (chooseMore) {
                purpose = "broadcast";
            }
        }
        getIBaseActivity().setBackText(R.string.user_group);
        //无群时显示的布局
        noGroupsLayout = findViewById(R.id.no_groups_layout);
        emptyView = findViewById(R.id.mTVEmpty);

        noGroupsLayout.setBackgroundColor(getResources().getColor(R.color.white6));
        //返回的标题
        titleBackView = findViewById(R.id.tv_title_back);
        selectAllView = findViewById(R.id.tvSelectAll);

        titleBackView.setOnClickListener(this::onBackClick);

        itemClickListener = this::onGroupItemClick;
        if ("broadcast".equals(purpose)) {//群聊群发,显示全选框
            selectAllView.setVisibility(View.VISIBLE);
            selectAllView.setOnClickListener(this::onSelectAllClick);
        }

        groupList = findViewById(R.id.groups_list);
        //搜索头部
        searchHeader = LayoutInflater.from(context).inflate(R.layout.search_header,
                null);
        // The tappable search header is added only for "normal_group_list_preview"; it opens the
        // search screen rather than filtering in place.
        if ("normal_group_list_preview".equals(purpose)) {//普通群列表显示的时候显示头部搜索布局
            groupList.addHeaderView(searchHeader);
            searchTxt = searchHeader.findViewById(R.id.search_txt);
            searchTxt.setHint(ResourceUtils.getString(context, R.string.search_group));
            searchTxt.setOnClickListener(this::onSearchClick);
            View searchView = searchHeader.findViewById(R.id.search_view);
            searchView.setOnClickListener(this::onSearchViewClick);
        }
        if ("broadcast".equals(purpose)) {
            // Built from the still-empty groups list; rows appear once refreshGroupList runs from
            // onResume.
            adapter = new GroupsAdapter(activityContext, buildGroupItems(groups), (short) 1, chooseMore);
            selectedUserList = findViewById(R.id.selected_user_list);
            confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(this::onConfirmClick);

            View view = findViewById(R.id.view_select_targets);
            view.setVisibility(View.VISIBLE);
            // The strip is backed by UserManager's shared selected list, so selections held there
            // also show up here.
            selectedUserAdapter = new SelectedUserAdapter(this, UserManager.getInstance().getSelectedUserList());
            selectedUserList.setAdapter(selectedUserAdapter);
            refreshConfirmButton();
            // Runs the base handling first and then redraws the strip, so it reflects the change
            // at once.
            userSelectListener = new BaseUserSelectListener(this, false) {
                @Override
                public void callback(Object obj, boolean selected) {
                    super.callback(obj, selected);
                    selectedUserAdapter.notifyDataSetChanged();
                }
            };
            UserManager.getInstance().registerUserSelectListener(userSelectListener);
            selectedUserList.setOnItemClickListener(this::onItemClick);
        } else {
            adapter = new GroupsAdapter(activityContext, buildGroupItems(groups));
        }

        adapter.setOnClickListener(itemClickListener);
        groupList.setAdapter(adapter);
        searchEdit = findViewById(R.id.et_search);
        //搜索内容长度最大限制
        InputFilter iFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Caps the search text at 128 characters. With 120 characters present and 20
                // pasted, 140 > 128, so a toast appears and only the first 8 pasted characters are
                // kept. dlen counts the whole current text, including any span being replaced.
                int dlen = searchEdit.getText().length();
                int slen = source.length();
                if (slen + dlen > 128) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context,
                            R.string.code_login_10, 128));
                    source = source.subSequence(0, Math.max(0, 128 - dlen));
                }
                return source;
            }
        };
        InputFilter[] filters = {iFilter};
        searchEdit.setFilters(filters);
        searchEdit.setOnKeyListener(this::onSearchKey);
        // throttleLast passes on at most the latest text in each 300 ms window, so fast typing
        // triggers few reloads; the subscription is kept in clickDispoable.
        clickDispoable = RxTextView.textChanges(searchEdit)
                .toFlowable(BackpressureStrategy.LATEST)
                .throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSearchTextChanged);
        // The read-only icon is shown or hidden depending on this screen's purpose, as decided by
        // SessionManager.
        adapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
    }

    /**
     * 生成list
     *
     * @param groups 群
     * @return list
     */
    private ArrayList<Object> buildGroupItems(ArrayList<Group> groups) {
        // Splits the groups into those the user owns or manages and all others, sorts each with
        // GroupComparator, and puts a header string before each part. For example, owner A plus
        // member groups B and C give [own header, A, joined header, B, C]. An empty part gets no
        // header, and an empty input gives an empty list.
        GroupComparator comperator = new GroupComparator();
        ArrayList<Group> ownerGroups = null;
        ArrayList<Group> otherGroups = null;
        String userJid = AccountManager2.getInstance().getUsername();
        for (Group group : groups) {
            if (group.isOwnerOrManager(userJid)) {
                if (null == ownerGroups) {
                    ownerGroups = new ArrayList<>();
                }
                ownerGroups.add(group);
            } else {
                if (null == otherGroups) {
                    otherGroups = new ArrayList<>();
                }
                otherGroups.add(group);
            }
        }
        ArrayList<Object> items = new ArrayList<>(groups.size() + 2);
        if (null != ownerGroups) {
            Collections.sort(ownerGroups, comperator);
            items.add(ResourceUtils.getString(context, R.string.contacts_groups_own));
            items.addAll(ownerGroups);
        }
        if (null != otherGroups) {
            Collections.sort(otherGroups, comperator);
            items.add(ResourceUtils.getString(context, R.string.contacts_groups_in));
            items.addAll(otherGroups);
        }
        return items;
    }

    /**
     * 获取转发消息,
     *
     * @return 待转发消息数组
     */
    private List<ChatMessage> getTransmitMessages() {
        // In multi-choose mode the temporary message is used if present, otherwise the waiting
        // batch. The other branches depend on the field purpose, and for the share action a
        // message is built from the intent; an unmatched purpose yields an empty list.
        List<ChatMessage> list = new ArrayList<>();
        if (chooseMore) {
            final String msgKey = getIntent().getStringExtra("message.im.key");
            ChatMessage chatMessage = MessageManager.getTmpMsg(msgKey);
            if (chatMessage != null) {
                list.add(chatMessage);
            } else {
                list = MessageManager.getInstance().getWaitingForTransmit();
            }
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            final String msgKey = getIntent().getStringExtra("message.im.key");
            ChatMessage chatMessage = MessageManager.getTmpMsg(msgKey);
            list.add(chatMessage);
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            list = MessageManager.getInstance().getWaitingForTransmit();
        } else if ("me.akey.boxtalk.ak_share_action".equals(purpose)) {
            ChatMessage awm = AkeyChatUtils.generateAKShareMsgByIntent(UserManager.getInstance().getUserMe().getJID(), "single", getIntent());
            list.add(awm);
        }
        return list;
    }

    /**
     * 已选取联系人变化的通知
     *
     * @param obj      obj
     * @param selected 选择
     */
    private void notifySelectChanged(Object obj, boolean selected) {
        // Every registered listener is told, this screen's own included, and then the confirm
        // button count is refreshed.
        for (UserSelectListener userSelectListener : UserManager.getInstance().getUserSelectListeners()) {
            userSelectListener.callback(obj, selected);
        }
        refreshConfirmButton();
    }

    /**
     * 选择了群组后的具体处理方法...这里还有作为消息转发时的参数判断
     *
     * @param group   群组
     * @param purpose 目的...消息转发时需要
     * @return 单元
     */
    private Unit onGroupChosen(Group group, String purpose) {
        // The order of checks matters: card-sharing purposes return first, handing back the group
        // JID and its part before '@', so "abc@host" gives "abc".
        Intent intent = new Intent();
        if ("select_a_target_send_card".equals(this.purpose)
                || "send_card_select_a_target".equals(this.purpose)) {//消息分享时 选择转发给群聊
            intent.putExtra("aim_group", group.getName());
            intent.putExtra("ucg-n", group.getName().split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            setResult(Activity.RESULT_OK, intent);
            finish();
            return Unit.INSTANCE;
        }

        // In broadcast mode a chosen group is only toggled in the selection; nothing is sent.
        if ("broadcast".equals(this.purpose)) {//广播
            notifySelectChanged(group, adapter.switchSelectedState(group));
            return Unit.INSTANCE;
        }

        // This branch runs when the intent is neither marked "message_forwarding" nor of purpose
        // "outside_send"; it checks per purpose before sending to this one group.
        if (!(getIntent().getBooleanExtra("message_forwarding", false) || "outside_send".equals(this.purpose))) {//都是消息转发有关的
            if ("dHJhbnNtaXQtYQ==".equals(this.purpose)) {
                newTransFormSingle(group);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(this.purpose)) {
                final String msgKey = getIntent().getStringExtra("message.im.key");
                IMMessage message = MessageManager.getTmpMsg(msgKey);
                // A null destroy field counts as "", so only messages marked burn_after_read are
                // blocked by groups that forbid them.
                String type = message.getDestroy() == null ? "" : message.getDestroy();//消息类型 burn_after_read为阅后即焚消息
                if (type.equals("burn_after_read") && group.isForbiddenBurn()) {//需要提示不支持burn_after_read消息
                    getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.unsupport_burn_msg), group.getNickName()));
                } else if (message.getType().equals("card")) {//分享名片
                    // Cards are blocked only when the group disallows them and the current user is
                    // neither owner nor manager.
                    if (!group.isAllowSendCard() && !group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName())) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.forbidden_send_card));
                    } else {
                        newTransFormSingle(group);
                    }
                } else {
                    newTransFormSingle(group);
                }
            } else if ("dHJhbnNtaXRfbXNncw==".equals(this.purpose)) {//需要判断是否有不支持 burn_after_read 消息
                List<ChatMessage> messages = MessageManager.getInstance().getWaitingForTransmit();
                // A single burn_after_read message in the batch blocks the whole batch for a group
                // that forbids it.
                for (ChatMessage message : messages) {
                    String type = message.getDestroy() == null ? "" : message.getDestroy();//消息类型 burn_after_read为阅后即焚消息
                    if (type.equals("burn_after_read") && group.isForbiddenBurn()) {//需要提示不支持burn_after_read消息
                        getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.unsupport_burn_msg), group.getNickName()));
                        return Unit.INSTANCE;
                    }
                }
                newTransFormSingle(group);
            } else {
                newTransFormSingle(group);
            }
            return Unit.INSTANCE;
        }
        //消息转发时的判断
        boolean istransmit = false;
        if (group.isOnlyOwnerVoice()) {
            Log.i("GroupListActivity", "group owner is:" + group.getOwner() + ",is owner:" + group.isOwner(AccountManager2.getInstance().getUsername()));
            if (!group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {//不是群主或管理员,拒绝选择
                getIBaseActivity().showToast(ResourceUtils
                        .getString(context, R.string.group_banned_select_mode));
            } else if (group.isOnlyAudio() && !"audio".equals(purpose)) {//只能发语音,又不是语音消息
                getIBaseActivity().showToast(ResourceUtils
                        .getString(context, R.string.group_audio_select_mode));
            } else {
                istransmit = true;
            }
        } else if (group.isOnlyAudio() && !"audio".equals(purpose)) {//只能发语音,又不是语音消息
            getIBaseActivity().showToast(ResourceUtils
                    .getString(context, R.string.group_audio_select_mode));
        } else {//可以转发
            istransmit = true;
        }
        if (istransmit) {//消息转发
            newTransFormSingle(group);
        }
        return Unit.INSTANCE;
    }

    /**
     * Gathers the messages from getTransmitMessages and sends them with the intent's type, its
     * EXTRA_STREAM URI and the intent itself. The callbacks post to the UI thread before touching
     * views or toasts.
     */
    public void newTransForm(ArrayList<Object> list) {
        MessageManager.getInstance().newTransform(this, getTransmitMessages(),
                new Object[]{getIntent().getType(), (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM), getIntent()},
                new TransformCallback() {

                    @Override
                    public void onSuccess() {
                        runOnUiThread(this::showSuccessToast);
                    }

                    @Override
                    public void onFailed() {
                        runOnUiThread(this::showFailToast);
                    }

                    private void showFailToast() {
                        getIBaseActivity().showToast("转发失败");
                    }

                    private void showSuccessToast() {
                        // On success an event is posted and the member-choosing screen is closed
                        // before the toast appears.
                        EventBusUtils.sendEvent(new TransformSuccessEvent());
                        AKApplication.closeChooseMemberActivity();
                        getIBaseActivity().showToast(ResourceUtils
                                .getString(GroupListActivity.this.context, R.string.new_transform_8));

                    }
                }, list, chooseMore);
    }

    /**
     * Wraps one target in a list so that single and multiple sends share newTransForm.
     */
    public void newTransFormSingle(Object group) {
        ArrayList<Object> list = new ArrayList<>();
        list.add(group);
        newTransForm(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 20 with an OK result starts CreateGroupTask with the returned
        // "aim_user_list".
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 20) {
                ArrayList<String> userList = data.getStringArrayListExtra("aim_user_list");
                new CreateGroupTask(getIBaseActivity(), userList, (ChatMessage) null, true)
                        .execute("CreateGroup");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupslist);
        // Set before init, because the adapters built there take activityContext.
        activityContext = this;
        init();
    }

    @Override
    protected void onDestroy() {
        // Only registered in broadcast mode, hence the null check.
        if (userSelectListener != null) {
            UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcasts are received while the screen
        // is paused.
        unregisterReceiver(groupChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (noGroupsLayout != null) {
            Log.d("GroupListActivity", "noGroupsLayout visibility:"
                    + (noGroupsLayout.getVisibility() == View.VISIBLE) +
                    ",noGroupsLayout.getVisibility():" + noGroupsLayout.getVisibility());
        }
        if (groupList != null) {
            Log.d("GroupListActivity", "groupList visibility:"
                    + (groupList.getVisibility() == View.VISIBLE) +
                    ",groupList.getVisibility():" + groupList.getVisibility());
        }
        // Registers the receiver and reloads on each resume, so changes made while paused, and the
        // keyword, are applied again.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        filter.addAction(ActionConstants.refreshGroupListAction);
        AkeyChatUtils.registerNewReceiver(this, groupChangeReceiver,
                filter);
        refreshGroupList();
    }

}
