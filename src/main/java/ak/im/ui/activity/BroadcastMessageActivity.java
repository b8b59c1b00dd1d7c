/*
 * Shows the user's sent broadcast messages as a list, with time separators, and lets them start a
 * new broadcast or delete every broadcast. Messages load through MessageManager on an IO thread
 * and come back to the main thread. Before display, loadMessages keeps only targets that are still
 * friends or existing groups, then inserts timestamp rows. The lifecycle pairs its registrations:
 * the status receiver is registered in onStart and removed in onStop, and EventBus is registered
 * in init and unregistered in onDestroy. Starting a new broadcast goes through the user picker,
 * whose result leads to startNewBroadcast.
 */
package ak.im.ui.activity;

import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastTimestampMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IQException;
import ak.im.module.Role;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.BroadcastMessageAdapter;
import ak.im.ui.view.RecyclerViewItemDecoration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ak.im.event.GroupSendPermissionChangedEvent;

import ak.im.net.ApiObserver;

import ak.im.res.ActionConstants;
import ak.im.R;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 广播消息列表
 */
public class BroadcastMessageActivity extends SlideBaseActivity {

    private TextView titleView;
    private View mainHeadView;
    /**
     * Shown instead of the list when loading fails with the progress dialog up, or when no message
     * survives filtering.
     */
    private View emptyAreaView;
    /**
     * Header button that opens the delete-all popup; hidden whenever the list is empty.
     */
    private View otherOpView;
    private RecyclerView recyclerView;
    private BroadcastMessageAdapter adapter;
    private Button newBroadcastButton;

    /**
     * Filled only from the picker result in onActivityResult and then handed to the new-broadcast
     * screen.
     */
    private ArrayList<String> aimUserList;
    //status change receiver
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Restyles the header when the status update action named in onStart arrives.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("BroadcastMessageActivity", "recv action:" + intent.getAction());
            updateTitleStyle();
        }
    };
    /**
     * False until the first onResume, so only the first load shows the progress dialog.
     */
    private boolean hasResumed = false;

    private void dismissPopupOnOutsideClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    private static int compareByTimestamp(BroadcastBaseMessage msg1, BroadcastBaseMessage msg2) {
        return Long.compare(msg1.getTimestamp(), msg2.getTimestamp());
    }

    /**
     * Mutates each kept message by replacing its targets with the filtered ones. An empty input
     * list is returned as the same object.
     */
    private static List<BroadcastBaseMessage> filterAndInsertTimestamps(List<BroadcastBaseMessage> broadcastBaseMessageList) throws Exception {
        if (broadcastBaseMessageList.size() < 1) return broadcastBaseMessageList;
        ArrayList<BroadcastBaseMessage> list = new ArrayList<>();
        for (BroadcastBaseMessage message : broadcastBaseMessageList) {
            // Inside the loop a message is dropped if it is null or none of its targets is still a
            // friend or an existing group.
            if (message == null) continue;
            ArrayList<String> targes = message.getSendTargets();
            ArrayList<String> tempTargets = new ArrayList<>();
            if (targes != null) {
                for (String tg : targes)
                    if (UserManager.getInstance().isMyFriend(tg) || GroupManager.getInstance().groupExists(tg))
                        tempTargets.add(tg);
            }
            if (tempTargets.size() > 0) {
                message.setSendTargets(tempTargets);
                list.add(message);
            }
        }
        if (list.isEmpty()) return list;
        // Ascending by timestamp, so the first row is the oldest message.
        Collections.sort(list, (o1, o2) -> compareByTimestamp(o1, o2));
        int size = list.size();
        int start = 0;
        BroadcastBaseMessage baseMessage = list.get(start);
        LinkedHashMap<Integer, BroadcastTimestampMessage> temp = new LinkedHashMap<>();
        // The list always opens with a separator carrying the oldest message's time.
        temp.put(0, new BroadcastTimestampMessage(new ChatMessageBuilder().setTimestamp(baseMessage.getTimestamp())));
        for (int i = 0; i < size - 1; i++) {
            long currMsgTime = list.get(i).getTimestamp();
            long nextTime = list.get(i + 1).getTimestamp();
            // A new separator goes before any message that follows the previous one by more than
            // five minutes (300000 ms).
            if (nextTime - currMsgTime > 5 * 60 * 1000)
                temp.put(i + 1 + temp.size(), new BroadcastTimestampMessage(new ChatMessageBuilder().setTimestamp(nextTime)));
        }
        // LinkedHashMap yields keys in insertion order, which is ascending, so each insert lands
        // after the earlier ones have shifted the list. The example becomes [H, m0, m1, H, m2, H,
        // m3].
        for (int index : temp.keySet()) {
            list.add(index, temp.get(index));
        }
        return list;
    }


    private void startNewBroadcast() {
        AkeyChatUtils.startNewBroadcastActivity(this, aimUserList);
    }

    /**
     * 加载消息数据
     */
    private void loadMessages(boolean showProgress) {
        // Without progress (reloads after resume or after delete), a failure only prints the stack
        // trace and leaves the screen as it was.
        if (showProgress)
            showQueryingDialog();
        MessageManager.getInstance().getBroadcastMessageListWithRx().
                map(broadcastBaseMessages -> filterAndInsertTimestamps(broadcastBaseMessages)).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<List<BroadcastBaseMessage>>() {
                    @Override
                    public void onError(Throwable e) {
                        if (e != null)
                            e.printStackTrace();
                        if (showProgress) {
                            dismissProgressDialog();
                            if (e != null)
                                e.printStackTrace();
                            if (e instanceof IQException)
                                AkeyChatUtils.handleIQException((IQException) e);
                            // The empty area replaces the list, but otherOpView keeps its current
                            // visibility.
                            recyclerView.setVisibility(View.GONE);
                            emptyAreaView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNext(List<BroadcastBaseMessage> broadcastBaseMessages) {
                        // Dismissed even when no dialog was shown for this load.
                        dismissProgressDialog();
                        Log.i("BroadcastMessageActivity", "check data:" + (broadcastBaseMessages == null ? null : broadcastBaseMessages.toString()));
                        if (broadcastBaseMessages.size() > 0) {
                            Log.i("BroadcastMessageActivity", "size > 0,there's some data");
                            // The adapter, layout manager and divider are set up only once. Later
                            // loads go through refreshData, so decorations are not added twice.
                            if (adapter == null) {
                                adapter = new BroadcastMessageAdapter(BroadcastMessageActivity.this, broadcastBaseMessages);
                                recyclerView.setLayoutManager(new LinearLayoutManager(BroadcastMessageActivity.this));
                                recyclerView.addItemDecoration(new RecyclerViewItemDecoration(BroadcastMessageActivity.this,
                                        R.color.white_bg_divider_color));
                                recyclerView.setAdapter(adapter);
                            } else
                                adapter.refreshData(broadcastBaseMessages);
                            emptyAreaView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            otherOpView.setVisibility(View.VISIBLE);
                        } else {
                            Log.i("BroadcastMessageActivity", "size == 0,there's nothing data");
                            recyclerView.setVisibility(View.GONE);
                            emptyAreaView.setVisibility(View.VISIBLE);
                            otherOpView.setVisibility(View.GONE);
                        }
                    }
                });
    }


    private void updateTitleStyle() {
        // Picks the secure or non-secure palette. It runs on resume and on each status broadcast,
        // so the header follows the current mode.
        boolean isSec = AKeyManager.isSecurity();
        if (isSec) {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
            otherOpView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
            otherOpView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void openUserPicker() {
        // In off-server mode the picker is not opened and blockIfServerOff shows the explanation
        // dialog instead.
        if (blockIfServerOff())
            return;
        Intent i = new Intent(this, UserListActivity.class);
        i.putExtra("purpose", "broadcast");
        // Request code 6 must match the check in onActivityResult.
        startActivityForResult(i, 6);
    }

    private void init() {
        // Paired with the unregister call in onDestroy.
        EventBusUtils.register(this);
        titleView = ((TextView) findViewById(R.id.tv_title_back));
        newBroadcastButton = findViewById(R.id.btn_new_broadcast);
        newBroadcastButton.setOnClickListener(this::onNewBroadcastClick);
        recyclerView = findViewById(R.id.mRVApprovalNotification);
        mainHeadView = findViewById(R.id.main_head);
        emptyAreaView = findViewById(R.id.empty_area);
        titleView.setOnClickListener(this::onBackClick);
        // Hidden until a load returns data.
        recyclerView.setVisibility(View.GONE);
        otherOpView = findViewById(R.id.iv_other_op);
        otherOpView.setOnClickListener(this::onOtherOpClick);
    }

    private void popupWindow() {
        View v = getLayoutInflater().inflate(R.layout.broadcast_msg_popup_layout, null);
        Button deleteAllButton = v.findViewById(R.id.btn_delete_all);
        Button cancelButton = v.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this::dismissPopup);
        // Clicks on the popup's root view dismiss it, so a tap outside its buttons closes it.
        v.setOnClickListener(this::dismissPopupOnOutsideClick);
        deleteAllButton.setOnClickListener(this::deleteAllMessages);
        getIBaseActivity().showFullWindowDialog(v);
    }

    private void showQueryingDialog() {
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.loading_broadcast_message));
    }

    private void dismissProgressDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void onNewBroadcastClick(View v) {
        openUserPicker();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onOtherOpClick(View v) {
        popupWindow();
    }

    private static void dismissDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    private void deleteAllMessages(View v) {
        MessageManager.getInstance().deleteAllBroadcastMessage().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Boolean>() {
            @Override
            public void onComplete() {
                getIBaseActivity().dismissFullWindowDialog();
            }

            @Override
            public void onError(Throwable e) {
                // The popup is closed on failure too. The list is not reloaded, so it keeps
                // showing the old messages.
                getIBaseActivity().dismissFullWindowDialog();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // After a successful delete the list reloads without a progress dialog. Because
                // every message was removed, this normally ends in the empty state.
                loadMessages(false);
            }
        });
    }

    private void dismissPopup(View v) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    protected boolean blockIfServerOff() {
        // Returns true after showing an explanatory dialog when the account is in off-server mode,
        // and false otherwise so the caller may go on.
        if (AccountManager2.getInstance().isOffServerModel()) {
            AKeyDialog mConfirmDialog = new AKeyDialog(this);
            mConfirmDialog.setTitle(ResourceUtils.getString(context, R.string.server_model_3));
            String currentStatus = AccountManager2.getInstance().getCurrentServerStatus();
            String message = ResourceUtils.getString(context, R.string.server_model_4);
            // Any status other than "immediately" is appended to the message as an extra line,
            // formatted into server_model_2.
            if (!currentStatus.equals("immediately"))
                message += "\n" + ResourceUtils.getString(context, R.string.server_model_2, currentStatus);
            mConfirmDialog.setMessage(message);
            mConfirmDialog.setPositiveButton(ResourceUtils.getString(context, R.string.system_hint_3), (view) -> {
                dismissDialog(mConfirmDialog, view);
            });
            mConfirmDialog.show();
            return true;
        } else
            return false;
    }

    /**
     * Switches the screen to its empty state, hiding both the list and the delete-all control.
     */
    public void notifyEmpty() {
        recyclerView.setVisibility(View.GONE);
        otherOpView.setVisibility(View.GONE);
        emptyAreaView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result (request 6) starts a broadcast. A cancelled pick leaves
        // aimUserList unchanged.
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == 6) {
                aimUserList = data.getStringArrayListExtra("aim_user_list");
                startNewBroadcast();
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Window features must be requested before setContentView, hence this order.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_broadcast_messsage_layout);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only if some load returned data.
        if (adapter != null)
            adapter.destroy();
        EventBusUtils.unregister(this);
    }

    /**
     * 当前角色不再允许群发时关闭页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupSendPermissionChangedEvent marker) {
        // Looks up the current user's role. A null role leaves the page open, and only an explicit
        // refusal of group send closes it.
        Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if (role != null) {
            if (!role.isAllow_group_send())
                finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume loads with the progress dialog. Later resumes, such as returning from
        // the new-broadcast screen, reload silently.
        loadMessages(!hasResumed);
        hasResumed = true;
        updateTitleStyle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        // Registered on every start and removed in onStop, so status updates are only received
        // while the screen is visible.
        AkeyChatUtils.registerNewReceiver(this, actionReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(actionReceiver);
        super.onStop();
    }
}
