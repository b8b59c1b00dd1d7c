/*
 * Holds the process-wide names the app's components share: broadcast action strings, intent extra
 * keys and purpose values, file paths under the app root, mutable session state, and two
 * error-code tests. Most action strings end with the process id, so the same constant differs
 * between processes and a broadcast matches only receivers whose filter uses this process's copy
 * of the string. The strings that append the id are computed once, when the class is initialized,
 * in the order they are written. The non-final static fields are shared state that any caller may
 * overwrite.
 */
package ak.im.res;

import ak.im.utils.FileUtil;

import android.os.Build;

public final class ActionConstants {
    /**
     * Read from the running process at class initialization. It must stay declared above every
     * string that appends it, because a use by simple name in a static initializer before the
     * declaration does not compile. Assigning it later changes none of the strings already built.
     */
    public static int processId=android.os.Process.myPid();
    /**
     * With process id 12345 this is "action_sys_msg12345". Some names below put an underscore
     * before the id, such as "action_reconnect_state_12345", while others run straight into it, so
     * keep each spelling exactly as it is.
     */
    public final static String actionSysMsg = "action_sys_msg" + processId;
    public final static String actionReconnectState = "action_reconnect_state_" + processId;

    /**
     * Session state written and read by other classes; it starts null for the name and empty for
     * the password.
     */
    public static String lastUsername = null;
    public static String lastPassword = "";
    /**
     * Initializing this class calls FileUtil.getAppRootPath() once for each of these three paths.
     * A later change of the root path does not reach them.
     */
    public static final String cachePath = FileUtil.getAppRootPath()
            + "/cache";
    public static final String logPath = FileUtil.getAppRootPath() + "/log";
    public static final String ztPath = FileUtil.getAppRootPath() + "/zt";

    public static final String rosterDeletedAction = "roster.deleted" + processId;
    public static final String presenceChangedAction = "roster.presence.changed" + processId;
    public static final String subscribeAction = "roster.subscribe" + processId;
    public static final String newCtrlMessageAction = "roster.newctrlmessage" + processId;
    public static final String refreshMsgAction = "request.refresh.msg" + processId;
    public static final String refreshGroupListAction = "request.refresh.grouplist" + processId;
    public static final String refreshGroupInfoAction = "request.refresh.groupinfo" + processId;
    public static final String refreshNoticeAction = "request.refresh.notice" + processId;
    public static final String stopServiceAction = "request.stop.service_" + processId;

    public static final String sendFileAction = "immessage.sendfile" + processId;
    public static final String positioningMsgAction = "positioning_msg_listview" + processId;
    public static final String sendMessageAction = "immessage.sendmessage" + processId;
    public static final String sendMessageResultAction = "immessage.sendmessage.result" + processId;

    public static final String groupDestroyAction = "immessage.group.destroy" + processId;
    public static final String groupUpdateAction = "immessage.group.update" + processId;
    public static final String groupAvatarUploadAction = "immessage.group.avatar.upload" + processId;
    public static final String groupInvitingAction = "immessage.group.inviting" + processId;
    public static final String remoteDestroyAction = "immessage.remotedestroy" + processId;
    /** Messages destroyed from the attachment manager: extra "destroy_msgs_id_list_key" holds their uids. */
    public static final String ACTION_MESSAGE_DESTROY = "immessage.destroy" + processId;
    /** Asks the no-shot preview to show its picture again. */
    public static final String SHOW_NO_SHOT_VIEW = "immessage.show_no_shot_view" + processId;
    public static final String buckRemoteDestroyAction = "immessage.buckremotedestroy" + processId;
    public static final String receiptsDestroyedAction = "immessage.receipts.destroyed" + processId;
    public static final String aukeyStatusUpdateAction = "aukey.status.update" + processId;
    /**
     * 删除联系人的聊天记录
     */
    public static final String deleteContactMsgAction = "delete_contact_msg_action" + processId;
    public static final String jidDeleteReceiptAction = "jid_delete_receipt_action" + processId;
    public static final String roomDestroyReceiptAction = "room_destroy_receipt_action" + processId;
    public static final String deleteAllCipherMsgAction = "delete_all_cipher_msg_action" + processId;

    /**
     * Only the array reference is final; writing an element changes the host list for every
     * reader.
     */
    public static final String[] ntpServers = new String[]{"time.pool.aliyun.com", "ntp.ntsc.ac.cn"};

    public static final String clickChatTextViewAction = "click_chat_text_view_action" + processId;
    public static final String chatPanelShownAction = "chat_panel_shown_action" + processId;
    public final static String recvDestroyMsgDelAction = "recv_destory_msg_del_msg_action" + processId;
    public final static String recvDestroyUnstableDelAction = "recv_destory_unstable_del_msg_action" + processId;

    public static String contactUsersKey = "contactUsers";
    public static String friendUsersKey = "friendUsers";
    public static String contactUsersTitleKey = "contactUsersTitle";
    public static String friendUsersTitleKey = "friendUsersTitle";
    public static String phoneUsersTitleKey = "phoneUsersTitle";
    public static final String showToastAction = "show_toast_action" + processId;
    public static final String deleteSessionHomeAction = "delete_session_home_action" + processId;
    public static final String sessionDeleteReceiptAction = "session_delete_receipt_action" + processId;
    public static final String newChatTimerSetAction = "newstable_chat_timer_set" + processId;
    public static final String stopAsimAppAction="stop_asim_app_action_" + processId;
    /** Asks the chat input bar to show its voice panel. */
    public static final String ACTION_SHOW_VOICE_VIEW = "immessage.show_voice_view" + processId;
    /** The burn time of the unstable chat was changed. */
    public static final String ACTION_UNSTABLE_TIME_CHANGED = "unstablechat_time_changed_" + processId;
    public static final String unstableChatCallStateAction = "unstablechat_call_state_" + processId;
    public static final String abkeyStatusUpdateAction = "abkey.status.update" + processId;
    public static final String abkeyBluetoothCloseAction = "abkey_bluetooth_close" + processId;
    /**
     * Built from abkeyStatusUpdateAction, so the process id appears once, at the end, e.g.
     * "SecuritySettingActivity.abkey.status.update12345". This line must stay below that field,
     * since a forward reference here would not compile.
     */
    public static final String securitySettingAction="SecuritySettingActivity."+abkeyStatusUpdateAction;
    /** Names the security settings screen listens under for changes of the key lists and the secure state. */
    public static final String ACTION_AKEY_LIST_CHANGED = aukeyStatusUpdateAction;
    public static final String ACTION_ABKEY_LIST_CHANGED = abkeyStatusUpdateAction;
    public static final String ACTION_SECURITY_STATE_CHANGED = securitySettingAction;
    /** Names the user info screen listens under for presence, key state and unstable-call changes. */
    public static final String PRESENCE_CHANGED_ACTION = presenceChangedAction;
    public static final String AUKEY_STATUS_UPDATE_ACTION = aukeyStatusUpdateAction;
    public static final String UNSTABLE_CHAT_CALL_STATE_ACTION = unstableChatCallStateAction;
    /** Names the screens whose title follows the security mode listen under (the key state changes it). */
    public static final String A = aukeyStatusUpdateAction;
    /**
     * aukeyStatusUpdateAction, ACTION_AKEY_LIST_CHANGED, AUKEY_STATUS_UPDATE_ACTION, A and this
     * field all hold the same string, so a broadcast sent under any one of them reaches receivers
     * registered under any other.
     */
    public static final String statusUpdateAction = aukeyStatusUpdateAction;
    /** The contact mark of a searched user to whom a friend request is already out. */
    public static final String REQUEST_SENT_FLAG = "request_sent";
    /** Markers of the phone contact list rows (User.contacFriend), read by ContactListAdapter. */
    public static final String L = "contact_title_waiting_add";
    public static final String N = "contact_title_not_registered";
    public static final String M = "contact_title_added";
    public static final String J = "contact_to_add";
    public static final String K = "contact_added";
    public static final long[] vibratePattern = {0, 1000, 1000};
    public static String videoCallPurpose = "purpose_for_video_call";
    public static String incomingVideoCallPurpose = "purpose_for_incoming_video_call";
    public static String restorePurpose = "purpose_for_restore";
    /**
     * Holds the same text as restorePurpose, so a purpose check against either value matches both.
     */
    public static String restorePurposeAlt = "purpose_for_restore";
    /** "purpose" of the box sign-up screen when the box's administrator signs up. */
    public static final String PURPOSE_REGISTER_FOR_MASTER = "purpose_register_for_master";
    public static String passWorkflowId = "pass-workflow-id";
    public static String passBaseId = "pass-base-id";
    public static String selectedValueKey = "selected-value";
    /**
     * The l suffix makes 3 * 1024 * 1024 a long product, 3145728, which is then boxed into a Long.
     */
    public static final Long maxFileSize = 3 * 1024 * 1024l;//3M 的大小
    public static String currentSessionId = null;
    public static String currentGroupId = null;
    /**
     * True only for 10000000, 10000002 and 10000003. For example, 10000001 gives false here but
     * true in isErrorCodeLimitFile, and 10000000 is true in both.
     */
    public static boolean isErrorCodeLimit(int errorCode) {
        return errorCode==10000000||
                errorCode==10000002||

                errorCode==10000003;

    }

    public static boolean isErrorCodeLimitFile(int errorCode) {

        return errorCode==10000000||
                errorCode==10000001;
    }


    public static String localHost = "127.0.0.1";
    public static String anyHost = "0.0.0.0";
    public static String pathSeparatorToken = "/:::";
    /**
     * A nested holder: appDataPath is computed when AppDataPath is first used, not when
     * ActionConstants is, so reading the outer fields does not call FileUtil.getAppDataPath().
     */
    public static class AppDataPath {
        public static String appDataPath = FileUtil.getAppDataPath();
    }

    /**
     * The values are not sorted, so a membership test has to scan all three.
     */
    public static final int[] retryErrorCodes=new int[]{12,8,9};

    public static String currentFilePath = null;

    /**
     * On a device reporting SDK_INT 30 this holds 29; it is computed once, at class
     * initialization.
     */
    public static int sdkVersionOffset = Build.VERSION.SDK_INT - 1;
    public static int maxRetryCount = 30;

    public static String complainPurposeKey = "complain_purpose";
    public static String appVersionCodeKey = "app_version_code";

    /**
     * Like currentSessionId, currentGroupId and currentFilePath, this is null until some caller
     * assigns it, so readers must handle null.
     */
    public static String currentUserJid = null;

}
