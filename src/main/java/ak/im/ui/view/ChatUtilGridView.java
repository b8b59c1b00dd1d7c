/*
 * Shows a four-column RecyclerView grid of chat action buttons and dispatches a tap on each one to
 * a call, file, card, vote, sign, web-page or other chat action. The constructor fills opRegistry
 * with every action it knows. The inner adapter copies chosen registry entries into its own ops
 * map, and rebuildVisibleOps filters that map into the list that is bound on screen. A separate
 * list can be shown in its place through mimo mode. Taps pass from onOpViewClick to onOpClick,
 * which checks connection, host, registry and security mode before branching on the key. prepare
 * must supply the host and target before taps do anything, and while attached the view listens on
 * EventBus for changes that add or hide the file action.
 */
package ak.im.ui.view;

import ak.application.AKApplication;
import ak.im.module.User;
import ak.im.modules.redpacket.SendRedPackageActivity;
import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupVoteActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SignDetailActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.CallHelper;
import ak.im.utils.ClickUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.im.event.SecurityAllowEvent;
import ak.im.event.SupportStatus;
import ak.im.event.ToastEvent;
import ak.view.AKeyDialog;
import app.config.FlavorConfig;
import ak.im.net.ApiObserver;
import ak.im.service.ConnectionService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import kotlin.Unit;

public class ChatUtilGridView extends RecyclerView {

    /**
     * Decides whether sendFileOp is put into ops by initOps and kept visible by rebuildVisibleOps.
     * The constructor sets it to true, and prepare and SecurityAllowEvent change it later.
     */
    private boolean fileAllowed;
    /**
     * Read once in the constructor. When it is false, rebuildVisibleOps hides key 115, which is
     * 0x73, the red packet op, even when ops holds it.
     */
    private boolean redPacketSupported;
    /**
     * Read only by initOps. The constructor sets it to false before the adapter is built, so the
     * first initOps never adds 0x73. setChatAllowRedPacket therefore takes effect only on a later
     * refreshOP.
     */
    private boolean chatAllowRedPacket;
    /**
     * Stays null until prepare runs. onOpClick logs and ignores every tap while it is null.
     */
    private IBaseActivity chatHost;
    private Context context;
    private LayoutInflater inflater;
    private String targetId;
    private String tag = ChatUtilGridView.class.getSimpleName();
    /**
     * The value "unstable" lets taps skip the security-mode check in onOpClick. It is also passed
     * on to the web pages and the red packet screen.
     */
    private String sourceTag;
    /**
     * The op keys serve both as keys in opRegistry and in the adapter's ops, and as the values
     * onOpClick branches on. The red packet op uses the bare literal 0x73 rather than a named
     * field.
     */
    public static int voiceCallOp = 0x1;
    public static int videoCallOp = 0x2;
    public static int sendFileOp = 0x11;
    public static int sendCardOp = 0x12;
    public static int unstableChatOp = 0x13;
    public static int groupVoteOp = 0x31;
    public static int groupReviewOp = 0x32;
    public static int signOp = 0x41;
    public static int  wordPictureOp = 0x51;
    public static int  reportOp = 0x71;
    public static int  dutyLogOp = 0x72;
    /**
     * Only the unstableChatOp branch needs it. If it was never set, that tap only logs a warning.
     */
    private ConnectionService connectionService;
    /**
     * Only changes the label of the voice call op to audio_conf, and only at the next bind.
     */
    private boolean isGroup = false;
    private OpAdapter adapter;

    /**
     * Holds every op this view can show or handle. hasOp checks it, and the adapter copies entries
     * only from it. It stays empty if BroadcastHelper.get() was null at construction, and then no
     * op is ever shown or handled.
     */
    private SparseArray<OpItem> opRegistry = new SparseArray<>(8);

    public ChatUtilGridView(Context context) {
        this(context, null);
    }

    /**
     * 检查联系人是否缺失特定信息字段
     *
     * 此方法通过检查联系人对象中特定字段是否为空来判断联系人是否缺失该信息
     *
     * @param contact 联系人对象，包含需要检查的联系人信息
     * @param key 用于指定需要检查的字段键
     * @return 如果字段缺失则返回true，否则返回false
     */
    private boolean isFieldMissing(User contact, int key) {
        // Keys outside these six fall through and return false, so such ops are never filtered
        // out. For any of the six, contact must be non-null. All six keys, 129 to 134, have the
        // 0x80 bit set.
        switch (key) {
            case 133:
                if (TextUtils.isEmpty(contact.getBdsId())) return true;
                break;
            case 132:
                if (TextUtils.isEmpty(contact.getThurayaId())) return true;
                break;
            case 131:
                if (TextUtils.isEmpty(contact.getEmailAddress())) return true;
                break;
            case 130:
                if (TextUtils.isEmpty(contact.getPhone())) return true;
                break;
            case 134:
                if (TextUtils.isEmpty(contact.getWhatsAppId())) return true;
                break;
            case 129:
                if (TextUtils.isEmpty(contact.getWeChatNick())) return true;
                break;
        }
        return false;
    }

    /**
     * 根据用户信息过滤可用操作项
     *
     * 此方法用于从给定的操作列表中移除那些因用户缺少联系方式而无法使用的操作项
     * 它通过检查用户的联系信息来判断哪些操作项应该被移除
     *
     * @param origin 原始操作项列表，需要根据用户信息进行过滤
     * @return 过滤后的操作项列表
     */
    private List<OpItem> filterUnavailableOps(List<OpItem> origin) {
        // 获取当前通信对象的用户信息
        User contact = UserManager.getInstance().getUserInfoByName(targetId);
        // 使用迭代器遍历操作项列表，便于在循环中安全地移除元素
        Iterator<OpItem> it = origin.iterator();
        // Removes items from the list it is given and returns that same list, so items dropped
        // from the adapter's mimo list stay gone on later calls. The contact is looked up once,
        // before the loop.
        while (it.hasNext()) {
            OpItem item = it.next();
            // 检查当前操作项对应的联系方式字段是否缺失
            if (isFieldMissing(contact, item.opKey)) {
                // 如果字段缺失，从列表中移除该操作项
                it.remove();
            }
        }
        // 返回过滤后的操作项列表
        return origin;
    }

    /**
     * Checks only the registry, not whether the op is currently in the adapter's ops. onOpClick
     * therefore accepts any registered key.
     */
    private boolean hasOp(int opKey) {
        OpItem op = opRegistry.get(opKey);
        return op != null ;
    }

    public ChatUtilGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Holds the label and icon views inflated from chat_uitl_op_item. rootView carries the OpItem
     * as its tag for the click handler.
     */
    private class OpViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView iconView;
        private View rootView;

        private OpViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            textView = (TextView) itemView.findViewById(R.id.tv_chat_op);
            iconView = (ImageView) itemView.findViewById(R.id.iv_chat_op);
        }
    }

    private void onOpViewClick(View view) {
        // onBindViewHolder stores the bound OpItem as the tag of the item's root view.
        OpItem opItem = (OpItem) view.getTag();
        onOpClick(opItem);
    }

    /**
     * Used as the button callback for the group voice call notice dialog in onOpClick.
     */
    private void onConfirmDismiss(View v) {
        chatHost.dismissAlertDialog();
    }

    /**
     * Used as the button callback for the offline notice dialog of the unstable chat branch.
     */
    private void onKnowDismiss(View v) {
        chatHost.dismissAlertDialog();
    }

    /**
     * When allow is true, this view's tag under R.id.tv_approval_key must hold an AKeyDialog,
     * which is dismissed before calling. A null allow fails on unboxing. Always returns null.
     */
    private Unit startDirectCall(Boolean allow) {
        if (allow) {
            AKeyDialog confirm = (AKeyDialog) getTag(R.id.tv_approval_key);
            confirm.dismiss();
        }
        User contact = UserManager.getInstance().getUserInfoByName(targetId);
        CallHelper helper = new CallHelper(chatHost, contact, 1);
        helper.makeCall();
        return null;
    }

    /**
     * Handles the voice call op in group chats. When allow is true, the tag under
     * R.id.tv_approval_key must hold the AKeyDialog, as in startDirectCall. If the audio
     * permission is already held, it starts an audio call right away. If not, it asks only when
     * handlePermissionDenied returned true, and a refusal stores false under the permission name
     * in MMKV. When neither holds, it does nothing.
     */
    private Unit requestAudioThenCall(Activity activity, Boolean allow) {
        if (allow){
            AKeyDialog confirm = (AKeyDialog) getTag(R.id.tv_approval_key);
            confirm.dismiss();
        }
        String msg = ResourceUtils.getString(chatHost.getContext(), R.string.boxtalk_request_audio, AKApplication.getAppName());
        // Runs before the grant check, so handlePermissionDenied is called even when the
        // permission is already held.
        boolean akeyRequestPermission = AkeyChatUtils.handlePermissionDenied(chatHost, msg, "android.permission.RECORD_AUDIO", true);
        if (AkeyChatUtils.judgeThePermission("android.permission.RECORD_AUDIO")) {
            AkeyChatUtils.prepareAVCall(activity, targetId, false, false);
        } else if (akeyRequestPermission){
            chatHost.getRxPermissions().request("android.permission.RECORD_AUDIO")
                    .subscribe(new ApiObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean aBoolean) {
                            if (aBoolean){
                                AkeyChatUtils.prepareAVCall(activity, targetId, false, false);
                            } else {
                                AccountManager2.getInstance().getMMKV().putBoolean("android.permission.RECORD_AUDIO",false);
                            }
                        }
                    });
        }
        return null;
    }

    /**
     * Handles the result of the camera-first request, which is reached when the audio prompt was
     * declined but the camera prompt was allowed. A refusal stores false only for CAMERA. The last
     * argument of prepareAVCall is true only when the activity is a ChatActivity.
     */
    private void handleCameraPermissionResult(Activity activity, Boolean aBoolean) throws Exception {
        if (aBoolean){
            if (FlavorConfig.isFlavor("brit")) {
                AkeyChatUtils.delBritVideoMeeting(getContext());
            } else {
                AkeyChatUtils.prepareAVCall(activity, targetId, true, activity instanceof ChatActivity);
            }
        } else {
            AccountManager2.getInstance().getMMKV().putBoolean("android.permission.CAMERA", false);
        }
    }

    /**
     * Handles the result of the request for both audio and camera. A true value is taken to mean
     * both were granted. On refusal, it stores false only for the permissions still not held, so a
     * permission granted from the pair is not marked.
     */
    private void handleAvPermissionResult(Activity activity, Boolean aBoolean) throws Exception {
        if (aBoolean){
            if (FlavorConfig.isFlavor("brit")) {
                AkeyChatUtils.delBritVideoMeeting(getContext());
            } else {
                AkeyChatUtils.prepareAVCall(activity, targetId, true,activity instanceof ChatActivity? true :false);
            }
        } else {
            if (!AkeyChatUtils.judgeThePermission("android.permission.RECORD_AUDIO")){
                AccountManager2.getInstance().getMMKV().putBoolean("android.permission.RECORD_AUDIO",false);
            }
            if (!AkeyChatUtils.judgeThePermission("android.permission.CAMERA")){
                AccountManager2.getInstance().getMMKV().putBoolean("android.permission.CAMERA", false);
            }
        }
    }

    /**
     * Applies its guards in order: a connection is required for every op except sendFileOp, then a
     * host, then a registered key, then security mode. Security mode is waived when the target is
     * the assistant or sourceTag is "unstable". Any guard that fails ends the call with no action
     * other than a log or a toast. After that it branches on the key, and registered keys with no
     * matching branch, such as wordPictureOp, do nothing.
     */
    private void onOpClick(OpItem opItem) {
        if (sendFileOp != opItem.opKey && !AkeyChatUtils.checkIsConnected()) {
            return;
        }
        if (this.chatHost == null) {
            Log.w(tag, "you should let this view can find a activity which it attached");
            return;
        }
        if (!hasOp(opItem.opKey)) {
            Log.w(tag, "illegal key do not handle it ");
            return;
        }
        Log.i(tag, "click unit:" + opItem.opKey);
        if (!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(targetId)&&!"unstable".equals(sourceTag)) {
            Log.w(tag, "normal mode ,forbidden send msg");
            chatHost.showToast(ResourceUtils.getString(context, R.string.no_sec_mode_forbidden_send_msg));
            return;
        }
        Activity topVisibleActivity = chatHost.getActivity();
        // If both permissions are held, it starts the call at once. Otherwise it tries the audio
        // prompt first and asks for both permissions. If that is declined, it tries the camera
        // prompt and asks for both in the reverse order. If both prompts are declined, nothing
        // happens.
        if (videoCallOp == opItem.opKey ) {
            boolean audioGrant = AkeyChatUtils.judgeThePermission("android.permission.RECORD_AUDIO");
            boolean cameraGrant = AkeyChatUtils.judgeThePermission("android.permission.CAMERA");
            if (audioGrant && cameraGrant){
                // 已经获取过权限
                if (FlavorConfig.isFlavor("brit")) {
                    AkeyChatUtils.delBritVideoMeeting(getContext());
                } else {
                    AkeyChatUtils.prepareAVCall(topVisibleActivity, targetId, true, topVisibleActivity instanceof ChatActivity);
                }
            } else {
                boolean allow = AkeyChatUtils.handlePermissionDenied(chatHost,ResourceUtils.getString(chatHost.getContext(), R.string.boxtalk_request_audio, AKApplication.getAppName()), "android.permission.RECORD_AUDIO", true);
                if (allow) {
                    // 录音权限
                    chatHost.getRxPermissions().request("android.permission.RECORD_AUDIO", "android.permission.CAMERA")
                            .subscribe(aBoolean -> {
                                handleAvPermissionResult(topVisibleActivity, aBoolean);
                            });
                } else {
                    boolean cameraAllow = AkeyChatUtils.handlePermissionDenied(chatHost,ResourceUtils.getString(chatHost.getContext(), R.string.boxtalk_request_camera, AKApplication.getAppName()), "android.permission.CAMERA", true);
                    if (cameraAllow) {
                        chatHost.getRxPermissions().request("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
                                .subscribe(aBoolean -> {
                                    handleCameraPermissionResult(topVisibleActivity, aBoolean);
                                });
                    }
                }
            }
        } else if (voiceCallOp == opItem.opKey) {
            // A target containing '#' gets a notice dialog instead of a call, naming the second
            // '#' segment. For example, "a#b#c" splits into [a, b, c] and shows "b".
            if (targetId.contains("#")) {
                String groupName = targetId.split("#")[1];
                String content = ResourceUtils.getString(chatHost.getContext(), R.string.box_content_21, groupName);
                chatHost.showAlertDialog(content, ResourceUtils.getString(chatHost.getContext(), R.string.confirm),this::onConfirmDismiss,true);
            } else if (topVisibleActivity instanceof GroupChatActivity) {
                // Group chats first run the backend permission check, then requestAudioThenCall
                // with its result.
                AkeyChatUtils.checkBackendPermission(chatHost.getActivity(), this, aBoolean -> {
                    return requestAudioThenCall(topVisibleActivity,aBoolean);
                    });
            } else if (AkeyChatUtils.isAKeyAssistant(targetId) || AccountManager2.getInstance().getUsername().equals(targetId)) {
                String toastContent = ResourceUtils.getString(context, R.string.call_customerservice_hint);
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(toastContent));
            }
            else {
                // The fast double-click guard covers only this direct one-to-one call path.
                if (!ClickUtils.isFastDoubleClick()) {
                    AkeyChatUtils.checkBackendPermission(chatHost.getActivity(), this, aBoolean -> {
                        return startDirectCall(aBoolean);
                    });
                }
            }
        } else if (opItem.opKey == sendCardOp) {
            // Each card path opens RecentChatListActivity with request code 26, so the result
            // comes back to topVisibleActivity. Only the group path also passes the conversation
            // under "ucg-n".
            if (topVisibleActivity instanceof GroupChatActivity) {
                String conversationName = targetId;
                Intent intent = new Intent();
                intent.setClass(topVisibleActivity, RecentChatListActivity.class);
                intent.putExtra("purpose", "select_a_target_send_card");
                intent.putExtra("ucg-n", conversationName);
                topVisibleActivity.startActivityForResult(intent, 26);
            } else if (topVisibleActivity instanceof NewBroadcastActivity) {
                Intent intent = new Intent();
                intent.setClass(chatHost.getContext(), RecentChatListActivity.class);
                intent.putExtra("purpose", "select_a_target_send_card");
                topVisibleActivity.startActivityForResult(intent, 26);
            } else {
                if (AkeyChatUtils.isAKeyAssistant(targetId)) {
                    // Builds the toast from the assistant's display name, so the contact lookup
                    // must return non-null here.
                    User contact = UserManager.getInstance().getUserInfoByName(targetId);
                    String recipient = contact.getDisplayName();
                    String formatTemplate = ResourceUtils.getString(context, R.string.card_customerservice_hint);
                    String toastContent = String.format(formatTemplate, recipient);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(toastContent));
                } else{
                    Intent intent = new Intent();
                    intent.setClass(chatHost.getContext(), RecentChatListActivity.class);
                    intent.putExtra("purpose", "select_a_target_send_card");
                    topVisibleActivity.startActivityForResult(intent, 26);
                }
            }
        } else if (opItem.opKey == sendFileOp) {
            AkeyChatUtils.handleFileSendAction(chatHost, targetId);
        } else if (opItem.opKey == groupVoteOp) {
            Intent intent = new Intent(chatHost.getContext(), GroupVoteActivity.class);
            intent.putExtra("aim_group", targetId);
            topVisibleActivity.startActivity(intent);
        } else if (opItem.opKey == unstableChatOp) {
            // An offline remote box shows a notice with its server id. This happens only when the
            // user is found, its name passes StringUtils.isContainsSplicer and its box is not
            // online. Every other case, including a null remoteUser, goes on to
            // createUnstableChat.
            if (connectionService == null) {
                Log.w(tag, "service is null");
            } else {
                User remoteUser = UserManager.getInstance().getUserInfoByName(targetId);
                if (remoteUser != null && StringUtils.isContainsSplicer(remoteUser.getName()) && !AccountManager2.getInstance().isOnlineBoxByJid(remoteUser.getJID())) {
                    String text = ResourceUtils.getString(chatHost.getContext(), R.string.box_content_63, AccountManager2.getInstance().getServerIdByJid(remoteUser.getJID()));
                    chatHost.showAlertDialog(text, ResourceUtils.getString(chatHost.getContext(), R.string.know), this::onKnowDismiss, true);
                } else {
                    UnstableChatManager.getIntance().createUnstableChat(remoteUser, topVisibleActivity, connectionService);
                }
            }
        } else if (opItem.opKey == groupReviewOp) {
            AkeyChatUtils.startGroupReviewActivity(chatHost, targetId);
        } else if (opItem.opKey == reportOp) {
            // Both web ops open startZMWebActivity with a fixed path appended to AKApplication.d,
            // passing targetId and sourceTag.
            AkeyChatUtils.startZMWebActivity(AKApplication.d + "/message/report/index", chatHost.getActivity(), targetId,sourceTag);
        } else if (opItem.opKey == dutyLogOp) {
            AkeyChatUtils.startZMWebActivity(AKApplication.d + "/message/duty-log/index", chatHost.getActivity(), targetId,sourceTag);
        } else if ((opItem.opKey & 0x80) == 0x80) {
            // 带 0x80 位的操作项在此不处理
        } else if(opItem.opKey == 0x73){
            SendRedPackageActivity.start(chatHost,targetId,sourceTag);
        } else if (opItem.opKey == signOp) {
            // Passes your own user name and the group's simple name from GroupManager.
            Intent intent = new Intent(chatHost.getContext(), SignDetailActivity.class);
            intent.putExtra("name", UserManager.getInstance().getUserMe().getName());
            intent.putExtra("groupName", GroupManager.getInstance().getSimpleNameByGroupname(targetId));
            topVisibleActivity.startActivity(intent);
        }

    }

    /**
     * Keeps three collections. ops is the selected set keyed by op key, normalOps is ops after
     * filtering, and mimoOps is a separate list. mimoMode picks whether normalOps or mimoOps
     * drives the count and binding.
     */
    private class OpAdapter extends RecyclerView.Adapter<OpViewHolder> {
        /**
         * Public because the outer class reads and edits it in getDate and the SecurityAllowEvent
         * handler.
         */
        public SparseArray<OpItem> ops;
        private List<OpItem> normalOps;
        private List<OpItem> mimoOps;
        private View.OnClickListener clickListener;

        private boolean mimoMode = false;

        /**
         * initOps reads the outer fileAllowed, chatAllowRedPacket and opRegistry, so those must be
         * set before the adapter is built. An exception is printed and leaves the adapter with
         * whatever was built.
         */
        public OpAdapter() {
            try {
                initOps();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * SparseArray walks keys in ascending order, so the grid is ordered by key value: voice
         * 0x1, video 0x2, file 0x11, card 0x12, vote 0x31, and so on up to red packet 0x73. The
         * same list object is reused, and ops may hold entries that this filter hides.
         */
        private void rebuildVisibleOps() {
            if (normalOps == null) {
                normalOps = new ArrayList<>();
            } else {
                normalOps.clear();
            }
            for (int i = 0; i < ops.size(); i++) {
                OpItem item = ops.get(ops.keyAt(i));
                if (!fileAllowed && sendFileOp == item.opKey) {
                    continue;
                }
                if (!redPacketSupported && 115 == item.opKey) {
                    continue;
                }
                normalOps.add(item);
            }
        }

        /**
         * Builds a new ops map on each call, dropping every key added earlier.
         */
        private void initOps() {
            ops = new SparseArray<>(8);
            if (fileAllowed && hasOp(sendFileOp)) {
                ops.put(sendFileOp, opRegistry.get(sendFileOp));
            }
            if (chatAllowRedPacket && hasOp(0x73)) {
                ops.put(0x73, opRegistry.get(0x73));
            }
            rebuildVisibleOps();
        }

        private void resetOps(ArrayList<Integer> opKeys) {
            // A null list leaves the current ops and the display untouched. An empty list resets
            // the grid to the ops of initOps.
            if (opKeys == null) {
                return;
            }
            final int opSize = opKeys.size();
            // initOps() replaces ops with the file op and the red packet op (each when allowed) and
            // rebuilds the visible list. For that reason the notify below runs even when no key was
            // accepted, leaving only those ops on screen.
            initOps();
            boolean changed = false;
            for (int i = 0; i < opSize; i++) {
                Integer key = opKeys.get(i);
                if (hasOp(key)) {
                    ops.put(key, opRegistry.get(key));
                    changed = true;
                } else {
                    Log.w(tag, "your op key is illegal pls check it");
                }
            }
            if (changed) {
                rebuildVisibleOps();
            }
            notifyDataSetChanged();
        }

        /**
         * Adds only keys that are registered and not yet in ops, and keeps the current selection.
         * For example, [0x1, 0x1, 0x99] adds 0x1 once and logs a warning for the second 0x1 and
         * for 0x99. It can add the file or red packet op regardless of the allow flags, though
         * rebuildVisibleOps may still hide them. It notifies only when something was added.
         */
        public void addSomeOP(ArrayList<Integer> opKeys) {
            if (opKeys == null) {
                return;
            }
            final int opSize = opKeys.size();
            boolean changed = false;
            for (int i = 0; i < opSize; i++) {
                Integer key = opKeys.get(i);
                // A null element fails when it is unboxed for hasOp, so elements must be non-null.
                if (hasOp(key) && ops.get(key) == null) {
                    ops.put(key, opRegistry.get(key));
                    changed = true;
                } else {
                    Log.w(tag, "your op key is illegal pls check it");
                }
            }
            if (changed) {
                rebuildVisibleOps();
                notifyDataSetChanged();
            }
        }

        public void addSomeOP(SparseIntArray opKeys) {
            if (opKeys == null) {
                return;
            }
            final int opSize = opKeys.size();
            boolean changed = false;
            for (int i = 0; i < opSize; i++) {
                // Op keys are taken from the array's values, not its keys. For example, {0: 0x1,
                // 1: 0x12} adds 0x1 and 0x12.
                int key = opKeys.get(opKeys.keyAt(i));
                if (hasOp(key) && ops.get(key) == null) {
                    ops.put(key, opRegistry.get(key));
                    changed = true;
                } else {
                    Log.w(tag, "your op key is illegal pls check it");
                }
            }
            if (changed) {
                rebuildVisibleOps();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            if (mimoMode) {
                return mimoOps != null ? mimoOps.size() : 0;
            }
            return normalOps != null ? normalOps.size() : 0;
        }

        /**
         * Returns the live list, which filterUnavailableOps then edits in place.
         */
        public List<OpItem> getMimoList() {
            return mimoOps;
        }

        public void initMimoList(List<OpItem> mimoList) {
            this.mimoOps = mimoList;
        }

        public void setMimoList(List<OpItem> origin) {
            this.mimoOps = origin;
        }

        @Override
        public OpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means layout params on the item's root are not applied.
            return new OpViewHolder(inflater.inflate(R.layout.chat_uitl_op_item, null));
        }

        /**
         * Switches only the backing list and redraws; neither list is rebuilt here.
         */
        public void swtichToMimoTalkMode() {
            this.mimoMode = true;
            notifyDataSetChanged();
        }

        public void swtichToNormalMode() {
            this.mimoMode = false;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(OpViewHolder holder, int position) {
            OpItem op;
            if (mimoMode) {
                op = mimoOps.get(position);
            } else {
                op = normalOps.get(position);
            }
            // In a group, the voice op is labelled audio_conf, but only when context is non-null.
            if (op.opKey == voiceCallOp && isGroup && context != null) {
                holder.textView.setText(ResourceUtils.getString(context, R.string.audio_conf));
            } else {
                holder.textView.setText(ResourceUtils.getString(context, op.textRes));
            }
            holder.rootView.setTag(op);
            // The listener is set by initAdapter and is read at bind time.
            holder.rootView.setOnClickListener(clickListener);
            holder.iconView.setImageResource(op.iconRes);
        }

    }

    public static class OpItem {
        public int iconRes;
        public int textRes;
        public int opKey;

        public OpItem(int iconRes, int textRes, int opKey) {
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.opKey = opKey;
        }
    }

    /**
     * The registry is filled only when BroadcastHelper.get() is non-null. The unstable chat op is
     * left out when FlavorConfig.CantShowUnstable() is true, and the video label depends on the
     * flavor. The flag assignments must come before initAdapter, so the first ops holds sendFileOp
     * when it is registered and never holds 0x73.
     */
    public ChatUtilGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (BroadcastHelper.get() != null) {
            opRegistry.put(
                    voiceCallOp,
                    new OpItem(R.drawable.chat_voice_call, R.string.voice_call, voiceCallOp)
            );
            int res;
            if (FlavorConfig.isFlavor("brit")){
                res = R.string.video_call_brit;
            } else {
                res = R.string.video_call;
            }
            opRegistry.put(
                    videoCallOp,
                    new OpItem(R.drawable.ic_chat_util_video_call, res, videoCallOp)
            );
            opRegistry.put(
                    sendFileOp,
                    new OpItem(R.drawable.chat_send_file, R.string.send_file, sendFileOp)
            );
            opRegistry.put(
                    sendCardOp,
                    new OpItem(R.drawable.chat_send_vcard, R.string.send_card, sendCardOp)
            );

            opRegistry.put(
                    wordPictureOp,
                    new OpItem(R.drawable.word_picture, R.string.send_word_picture, wordPictureOp)
            );

            opRegistry.put(
                    groupVoteOp,
                    new OpItem(R.drawable.ic_group_vote, R.string.group_vote, groupVoteOp)
            );

            if (!FlavorConfig.CantShowUnstable()) {
                opRegistry.put(
                        unstableChatOp,
                        new OpItem(R.drawable.unstable_chat, R.string.unstable_chat, unstableChatOp)
                );
            }
            opRegistry.put(
                    groupReviewOp,
                    new OpItem(R.drawable.group_review, R.string.group_review, groupReviewOp)
            );

            opRegistry.put(
                    reportOp,
                    new OpItem(R.drawable.ic_zm_chat_new_report, R.string.zm_new_report, reportOp)
            );

            opRegistry.put(
                    dutyLogOp,
                    new OpItem(R.drawable.ic_zm_chat_log, R.string.zm_log, dutyLogOp)
            );

            opRegistry.put(
                    signOp,
                    new OpItem(R.drawable.sign_icon, R.string.group_sign, signOp)
            );

            opRegistry.put(0x73, new OpItem(R.drawable.ic_default_red_packet_thumb, ak.im.R.string.red_packet, 0x73));
        }
        fileAllowed = true;
        redPacketSupported = AccountManager2.getInstance().isSupportRedPacket();
        chatAllowRedPacket = false;
        this.context = context;
        initAdapter();
    }

    /**
     * Sets a grid of four columns, and the mimo list starts empty. The inflater is assigned last,
     * which works because onCreateViewHolder uses it only when layout runs.
     */
    private void initAdapter() {
        adapter = new OpAdapter();
        setLayoutManager(new GridLayoutManager(context, 4));
        this.setAdapter(adapter);
        List<OpItem> defaultListOp = new ArrayList<>();
        adapter.initMimoList(defaultListOp);
        adapter.clickListener = this::onOpViewClick;
        inflater = LayoutInflater.from(context);
    }


    /**
     * Does not rebuild the grid; it applies at the next refreshOP.
     */
    public void setChatAllowRedPacket(boolean chatAllowRedPacket) {
        this.chatAllowRedPacket = chatAllowRedPacket;
    }

    public void setConnectionService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    /**
     * Filters the current mimo list in place by the contact's missing fields, then shows it.
     */
    public void showMimoTalkOp() {
        List<ChatUtilGridView.OpItem> list = adapter.getMimoList();
        list = filterUnavailableOps(list);
        adapter.setMimoList(list);
        adapter.swtichToMimoTalkMode();
    }

    public void showNormalOp() {
        adapter.swtichToNormalMode();
    }

    /**
     * Replaces the whole selection with the ops of initOps plus the registered keys given.
     */
    public void refreshOP(ArrayList<Integer> opKeys){
        adapter.resetOps(opKeys);
    }

    public void addSomeOP(ArrayList<Integer> opKeys){
        adapter.addSomeOP(opKeys);
    }

    public void addSomeOP(SparseIntArray opKeys) {
        adapter.addSomeOP(opKeys);
    }

    /**
     * Returns the adapter's live ops, so a caller's edits affect the next rebuild.
     */
    public SparseArray<OpItem> getDate(){
        return adapter.ops;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportStatus status) {

    }
    /**
     * Adds the file op to ops when it is allowed, registered and absent, or removes it when it is
     * disallowed and present. It rebuilds and notifies only when ops changed, so a file op that is
     * present but hidden stays hidden until the next rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityAllowEvent event) {
        this.fileAllowed = event.getAllow();
        if(fileAllowed){
            OpItem op = adapter.ops.get(sendFileOp);
            if(op == null && hasOp(sendFileOp)){
                adapter.ops.put(sendFileOp,opRegistry.get(sendFileOp));
                adapter.rebuildVisibleOps();
                adapter.notifyDataSetChanged();
            }
        } else {
            OpItem op = adapter.ops.get(sendFileOp);
            if(op != null){
                adapter.ops.remove(sendFileOp);
                adapter.rebuildVisibleOps();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view is subscribed only while attached, so events sent while it is detached do not
        // reach it.
        EventBusUtils.register(this);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusUtils.unregister(this);
    }

    /**
     * Must run before any tap is handled. XOR is true only when the new flag differs from the
     * stored one. For example, true to false rebuilds and hides the file op but leaves it in ops,
     * unlike the event handler, which removes it.
     */
    public void prepare(IBaseActivity host, String targetId,String sourceTag,boolean fileAllowed) {
        this.chatHost = host;
        this.targetId = targetId;
        this.sourceTag = sourceTag;
        if (adapter != null && this.fileAllowed ^fileAllowed) {
            this.fileAllowed = fileAllowed;
            adapter.rebuildVisibleOps();
            adapter.notifyDataSetChanged();
        }
    }
}
