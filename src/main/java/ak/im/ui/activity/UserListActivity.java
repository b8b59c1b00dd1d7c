package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.Role;
import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.ForwardHelper;
import ak.im.sdk.manager.ManagerRegistry;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import app.im.task.CreateGroupTask;
import app.im.task.BackgroundTask;
import ak.im.ui.view.HorizontalListView;
import ak.im.ui.view.SideBar;
import ak.im.ui.view.SelectedUserAdapter;
import ak.im.ui.view.ContactListAdapter3;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.GroupUserComparator;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.asim.protobuf.Akeychat;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.ToastEvent;
import ak.im.event.TransformSuccessEvent;
import ak.im.event.ContactPair;
import ak.im.event.GroupEvent;
import ak.im.event.NameHolder;
import ak.im.event.GroupUpdateEvent;
import ak.im.event.ExitChooseEvent;
import ak.im.event.GroupOwnerTransferEvent;
import ak.im.event.GroupRefreshEvent;
import ak.im.event.RoleInfoChangedEvent;
import ak.im.event.ContactsRefreshEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.jakewharton.rxbinding2.widget.RxTextView;

import kotlin.Unit;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.BackpressureStrategy;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import ak.im.listener.GroupCreateCallback;
import ak.im.listener.TransformCallback;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import ak.im.listener.GroupMemberClickListener;
import ak.im.listener.UserSelectListener;
import ak.im.listener.BaseUserSelectListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.pjsip.pjsua2.app.CallParty;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

import ak.im.net.ApiObserver;

import ak.im.utils.UserNameUtils;

/**
 * getIBaseActivity(), used throughout for toasts, progress dialogs, hint dialogs and closing the
 * keyboard, and the context field are not declared here and come from SlideBaseActivity.
 */
public class UserListActivity extends SlideBaseActivity {
    private static final String TAG = "UserListActivity";

    /**
     * Row holding the only-read toggle; init shows it only when the account's read-only function
     * is on, the purpose allows the icon, the purpose is not broadcast and chooseMore is off.
     */
    private View readLayout;
    private ImageView selectAllReadIcon;
    /**
     * From the is_choose_more extra. When set, selection is capped at 50, confirm goes straight to
     * MessageManager.newTransform, and the create-group tasks get false as their fourth argument
     * instead of true.
     */
    private boolean chooseMore;

    /**
     * Set trimmed by the Enter key and untrimmed by the throttled text stream; whenever it is
     * non-empty, loadList drops entries that do not match it.
     */
    String searchKeyword;
    /**
     * Built once by showLoggedOffDialog and reused on later calls.
     */
    AKeyDialog logoffDialog;

    private TextView titleView = null;
    private TextView confirmView = null;
    private TextView selectAllView = null;


    private ListView contactsListView = null;
    private ContactListAdapter3 contactAdapter = null;

    private SelectedUserAdapter selectedAdapter = null;
    /**
     * Working list that each loader clears and refills in place. sortMembers sorts a copy of it,
     * and onDestroy sets it to null, which the approval-list callback checks before writing.
     */
    private List<Object> displayList = new ArrayList<>();
    private SideBar sideBar = null;

    /**
     * Overwritten in init by extra_data_source, which may be null; loadDefaultList then falls back
     * to the friend list.
     */
    private String dataSource = "ds_friend_list";
    /**
     * From extra_remove_me; makes loadDefaultList drop the signed-in user's own entry.
     */
    private boolean removeMe = false;
    /**
     * The three click observers are kept as fields so onDestroy can dispose them.
     */
    private ApiObserver<Object> confirmSubscriber;
    private ApiObserver<Object> addressBookSubscriber;
    private ApiObserver<Object> groupListSubscriber;

    /**
     * From extra_select_more (default true); when false, updateAddressButton always hides the
     * go-to-other button.
     */
    private boolean selectMore = true;
    /**
     * From select_a_group_from_more. It changes the default confirm into group creation, hides the
     * go-to-other button, and in onActivityResult opens the chosen group's chat.
     */
    private boolean selectGroupFromMore = false;
    /**
     * State of the only-read toggle. When true at confirm time, a send-confirmation dialog is
     * shown first, and its send button marks a single target's session read-only.
     */
    private boolean onlyReadChecked = false;

    /**
     * When set, the back button calls plain finish instead of finishAndClearSelectedData, so the
     * shared selection is not cleared through the listeners.
     */
    private boolean fromRecent = false;

    /**
     * Tracks what the select-all text currently does: false means the next tap selects all, true
     * means it deselects all.
     */
    boolean allSelected = false;

    /**
     * JID whose read-only marking failed in the send dialog. Both newTransForm callbacks pass it
     * to updateSessionReadStatusForCreate with false and then reset it to empty.
     */
    public String pendingReadSessionKey = "";

    /**
     * Raised by confirmSelection and cleared by createReadOnlySession, so only the first
     * NameHolder event after a confirm creates or marks a read-only session.
     */
    boolean readSessionPending = false;

    /**
     * True until the first onResume finishes. While true, loadList shows a loading dialog during
     * the sort; onResume re-sorts only on later resumes, because init has already loaded the list.
     */
    private boolean firstResume = true;


    /**
     * Registered in onResume and unregistered in onStop, so it reacts only while the activity is
     * visible.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /* update status action  */
            if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
                updateTitleBarColor();
            } else if (ActionConstants.presenceChangedAction.equals(action)) {
                refreshList();
            } else if (ActionConstants.refreshGroupInfoAction.equals(action) && currentGroup != null) {
                // The group object is fetched again by simple name so the refresh sees current
                // members; a null result means the user is no longer in the group, so the screen
                // reports that and closes before refreshing.
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(currentGroup.getSimpleName());
                if (currentGroup == null) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.you_not_in_group));
                    finishAndClearSelectedData();
                    return;
                }
                refreshList();
            }
        }
    };

    /**
     * Replaces displayList with the GroupUser values of the map, in the map's iteration order,
     * since sorting happens later in sortMembers. A null map returns before clearing, so the
     * previous list stays shown.
     */
    private void loadMembersFromMap(ConcurrentMap<String, GroupUser> members) {
        if (members == null) {
            return;
        }


        displayList.clear();

        for (String username : members.keySet()) {
            GroupUser u = members.get(username);

            // An empty display name is only logged; the member is still added.
            if (StringUtils.isEmptyString(u.getDisplayName()))
                Log.w(TAG, "the user display name is empty:" + u.getUser().hashCode() + ",u:" + u);
            displayList.add(u);
        }


    }

    /**
     * Replaces displayList with all users in the given list; a null list leaves the current
     * contents as they are.
     */
    private void loadUsersFromList(List<User> users) {
        if (users == null) {
            return;
        }
        displayList.clear();
        displayList.addAll(users);
    }

    /**
     * Set once onActivityResult passes on a pick made on another screen; after that, clicks on
     * either list are ignored while the screen closes.
     */
    private boolean hasChosen = false;


    /**
     * Callback handed to CreateGroupTask when several forward targets are picked. Only the
     * group-only onSuccess does anything: it forwards the pending content to the new group through
     * newTransForm; the other two overloads are empty.
     */
    GroupCreateCallback groupSelectCallback = new GroupCreateCallback() {
        @Override
        public void onSuccess(@NotNull Group group, @NotNull ChatMessage msg) {
        }

        @Override
        public void onSuccess(@NotNull Group group) {
            final ArrayList<Object> groups = new ArrayList<>();
            groups.add(group);
            newTransForm(groups);
        }

        @Override
        public void onFailed() {
        }
    };

    /**
     * From the radioMode extra. A contact tap first clears every selection in UserManager, so at
     * most one pick survives; the flag also goes to the select listener and to the address-book
     * screen.
     */
    private boolean radioMode = false;
    /**
     * The is_61_suo flag, with the level and current-user extras below, switches list loading to
     * UserManager.queryApprovalList, caps the selection count, chains further selection screens
     * and changes the title.
     */
    private boolean is61Suo = false;
    private String level61SuoLevel = null;
    private String level61SuoCurUser = null;

    /**
     * Returns the selected JIDs in the aim_user_list extra with RESULT_OK, then closes through the
     * listeners with no transition animation.
     */
    private void replyWithSelectedJids() {
        Intent data = new Intent();
        data.putExtra("aim_user_list", selectedAdapter.getSelectedJids());
        this.setResult(Activity.RESULT_OK, data);

        finishAndClearSelectedData();
        overridePendingTransition(0, 0);
    }

    /**
     * Pending message looked up by message.im.key in initData; loadList uses it only to check for
     * a card message when the purpose is dHJhbnNtaXQtbmV3LW1zZw==.
     */
    @Nullable
    private ChatMessage tmpMessage;

    /**
     * Collects what a forward will send: the one temporary message for dHJhbnNtaXQtbmV3LW1zZw==,
     * the whole waiting-for-transmit list for dHJhbnNtaXRfbXNncw==, or one share message built
     * from the intent for the share action. Any other purpose yields an empty list.
     */
    private List<ChatMessage> buildTransmitMessages() {
        List<ChatMessage> msgs = new ArrayList<>();
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            String key = this.getIntent().getStringExtra("message.im.key");
            ChatMessage cm = MessageManager.getTmpMsg(key);
            msgs.add(cm);
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            msgs = MessageManager.getInstance().getWaitingForTransmit();
        } else if ("me.akey.boxtalk.ak_share_action".equals(purpose)) {
            msgs.add(AkeyChatUtils.generateAKShareMsgByIntent(UserManager.getInstance().getUserMe().getJID(), "single", getIntent()));
        }
        return msgs;
    }

    /**
     * Carries out the confirmed selection for the current purpose, reading the picks from
     * selectedAdapter by index. Every path returns Unit.INSTANCE, which is also what the lambdas
     * handed to ForwardHelper.forwardConfirm return.
     */
    private Unit confirmSelection(final int selectedCount) {
        // Arms createReadOnlySession before any branch runs, so the next NameHolder event can
        // create the read-only session for the chosen target.
        readSessionPending = true;

        // Article forward: one pick is forwarded directly; several picks become members of a new
        // group, created with a generated article message, and groupSelectCallback forwards to
        // that group once it exists.
        if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
            IMMessage.ArticleMsgInfo articleInfo = (IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k");
            // A single pick is cast straight to User here, while the multi-pick loop also accepts
            // GroupUser entries.
            if (selectedCount == 1) {
                newTransForm((User) selectedAdapter.getItem(0));
            } else {
                ArrayList<String> names = new ArrayList<>();

                for (int i = 0; i < selectedCount; i++) {
                    Object item = selectedAdapter.getItem(i);
                    User user = null;
                    if (item instanceof User) {
                        user = (User) item;
                    } else if (item instanceof GroupUser) {
                        user = ((GroupUser) item).getUser();
                    } else {
                        Log.w(TAG, "illegal state");
                        continue;
                    }
                    // A single assistant or feedback-master account among several picks cancels
                    // the whole action with a toast naming that user; nothing is created.
                    if (AkeyChatUtils.isAKeyAssistant(user.getName()) || user.isFeedBackMaster()) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(ResourceUtils.getString(context, R.string.x_exclude_group_member), UserNameUtils.getUserDisplayNameWithoutOrgGroup(user))));
                        return Unit.INSTANCE;
                    }

                    names.add(user.getJID());
                }

                // The article message is generated with group chat type and a temporary group
                // name, because the real group only exists after the task runs.
                ChatMessage msg = MessageManager.generateOneArticleMessage(articleInfo, "group", "tmp-g");
                CreateGroupTask task = new CreateGroupTask(getIBaseActivity(), names, msg, chooseMore ? false : true, groupSelectCallback);
                task.execute("createGroup");
            }
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            String key = this.getIntent().getStringExtra("message.im.key");
            ChatMessage cm = MessageManager.getTmpMsg(key);
            if (selectedCount == 1) {
                newTransForm((User) selectedAdapter.getItem(0));
            } else {
                ArrayList<String> names = new ArrayList<>();

                for (int i = 0; i < selectedCount; i++) {
                    Object item = selectedAdapter.getItem(i);
                    User user = null;
                    if (item instanceof User) {
                        user = (User) item;
                    } else if (item instanceof GroupUser) {
                        user = ((GroupUser) item).getUser();
                    } else {
                        Log.w(TAG, "illegal state");
                        continue;
                    }
                    if (AkeyChatUtils.isAKeyAssistant(user.getName()) || user.isFeedBackMaster()) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.x_exclude_group_member, UserNameUtils.getUserDisplayNameWithoutOrgGroup(user))));
                        return Unit.INSTANCE;
                    }

                    names.add(user.getJID());
                }
                CreateGroupTask task = new CreateGroupTask(getIBaseActivity(), names, cm, chooseMore ? false : true, groupSelectCallback);
                task.execute("createGroup");
            }
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            if (selectedCount == 1) {
                newTransForm((User) selectedAdapter.getItem(0));
            } else {
                ArrayList<String> names = new ArrayList<>();

                for (int i = 0; i < selectedCount; i++) {
                    Object item = selectedAdapter.getItem(i);
                    User user = null;
                    if (item instanceof User) {
                        user = (User) item;
                    } else if (item instanceof GroupUser) {
                        user = ((GroupUser) item).getUser();
                    } else {
                        Log.w(TAG, "illegal state");
                        continue;
                    }
                    if (AkeyChatUtils.isAKeyAssistant(user.getName()) || user.isFeedBackMaster()) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.x_exclude_group_member, UserNameUtils.getUserDisplayNameWithoutOrgGroup(user))));
                        return Unit.INSTANCE;
                    }

                    names.add(user.getJID());
                }

                CreateGroupTask task = new CreateGroupTask(getIBaseActivity(), names, null, chooseMore ? false : true, groupSelectCallback);
                task.setPurpose("dHJhbnNtaXRfbXNncw==");
                task.execute("createGroup-for-transmit-more");
            }
            //transfer
        } else if ("select_a_user_transfer".equals(purpose)) {
            if (selectedCount > 1) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.transfer_target_too_much));
            } else if (selectedCount == 1) {
                Object item = selectedAdapter.getItem(0);
                User user = null;
                if (item instanceof User) {
                    user = (User) item;
                } else if (item instanceof GroupUser) {
                    user = ((GroupUser) item).getUser();
                } else {
                    Log.w(TAG, "illegal state");
                    return Unit.INSTANCE;
                }
                // The picked user is mapped back to the group member by name, because
                // startTransfer needs a GroupUser.
                startTransfer(currentGroup.getMemberByName(user.getName()));
            }
            //call (start group talk)
        } else if ("voip_call".equals(purpose)) {
            ArrayList<String> names = new ArrayList<>();
            boolean isVideo = getIntent().getBooleanExtra("is_video", false);
            if (selectedCount > 31) {
                String callType;
                if (isVideo) {
                    callType = ResourceUtils.getString(context, R.string.video_conf);
                } else {
                    callType = ResourceUtils.getString(context, R.string.audio_conf);
                }
                getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.video_conf_people_count_limit_hint), callType));
                return Unit.INSTANCE;
            }
            for (int i = 0; i < selectedCount; i++) {
                Object item = selectedAdapter.getItem(i);
                if (item instanceof User) {
                    User u = (User) item;
                    names.add(u.getName());
                } else if (item instanceof GroupUser) {
                    names.add(((GroupUser) item).getName());
                }
            }
            VoIpManager.getInstance().launchAVConference(names, getIntent().getStringExtra("aim_group"), isVideo, false);
            finishAndClearSelectedData();

            //invite(group talk)
        } else if ("voip_invite".equals(purpose)) {
            SipCall mCurrentCall = VoIpManager.getInstance().getmCurrentCall();
            ThreeTeeCall currentThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            // With neither call present there is nothing to invite into, so the screen reports
            // that the conference is gone and closes.
            if (currentThreeTeeCall == null && mCurrentCall == null) {

                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.voip_conf_gone));
                finishAndClearSelectedData();
                return Unit.INSTANCE;
            }

            // The SIP call is preferred for the count. For example, 29 callees plus 3 picks is 32,
            // above 31, so the invite is refused with a toast.
            int count = mCurrentCall != null ? mCurrentCall.callees.size() : currentThreeTeeCall.getJoinedUser().size();
            ArrayList<String> invitee = new ArrayList<>();
            if (count + selectedCount > 31) {
                String callType;
                if (mCurrentCall != null && mCurrentCall.isVideo) {
                    callType = ResourceUtils.getString(context, R.string.video_conf);
                } else if (currentThreeTeeCall != null && currentThreeTeeCall.isVideo()) {
                    callType = ResourceUtils.getString(context, R.string.video_conf);
                } else {
                    callType = ResourceUtils.getString(context, R.string.audio_conf);
                }
                getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.video_conf_people_count_limit_hint), callType));
                return Unit.INSTANCE;
            }

            for (int i = 0; i < selectedCount; i++) {
                Object item = selectedAdapter.getItem(i);
                User u = null;
                if (item instanceof User) {
                    u = (User) item;
                } else if (item instanceof GroupUser) {
                    u = ((GroupUser) item).getUser();
                } else {
                    continue;
                }
                invitee.add(u.getName());
            }
            if (mCurrentCall != null) {
                VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(invitee, mCurrentCall.simpleGroupName);
            }
            if (currentThreeTeeCall != null) {
                VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(invitee, currentThreeTeeCall.getSimpleName());
            }
            finishAndClearSelectedData();

            //broadcast
        } else if ("broadcast".equals(purpose)) {
            replyWithSelectedJids();

        } else {
            ArrayList<String> names = new ArrayList<>();

            for (int i = 0; i < selectedCount; i++) {
                Object item = selectedAdapter.getItem(i);
                User user = null;
                if (item instanceof User) {
                    user = (User) item;
                } else if (item instanceof GroupUser) {
                    user = ((GroupUser) item).getUser();
                } else {
                    continue;
                }
                // Unlike the forward branches, an assistant or feedback-master account is refused
                // here only when more than one user is picked; alone it is allowed.
                if ((AkeyChatUtils.isAKeyAssistant(user.getName()) || user.isFeedBackMaster())
                        && selectedCount > 1) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.x_exclude_group_member, UserNameUtils.getUserDisplayNameWithoutOrgGroup(user))));
                    return Unit.INSTANCE;
                }
                names.add(user.getJID());
            }
            // Opened from the more-menu, the picks become a new group with no seed message and no
            // callback; otherwise the JIDs go back to the caller in aim_user_list.
            if (selectGroupFromMore) {
                CreateGroupTask task = new CreateGroupTask(getIBaseActivity(), names, (ChatMessage) null, true);
                task.execute("createGroup");
            } else {
                //default process
                Intent data = new Intent();
                data.putExtra("aim_user_list", names);
                setResult(Activity.RESULT_OK, data);
                // For outside sends, several targets that include the customerservice contact are
                // refused with a toast. The result has already been set by then, and the screen
                // stays open.
                if (AkeyChatUtils.isOutsideSend(purpose)) {
                    //outside send can't send to customerservice
                    User customerServiceUser = UserManager.getInstance().getContacterByUserName("customerservice");
                    if (names.size() > 1 && customerServiceUser != null && names.contains(customerServiceUser.getJID())) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.multiple_forward_exclude_xiaomi));
                        Log.w(TAG, "can't contain akey assistant in multiple user transform");
                        return Unit.INSTANCE;
                    }
                    UserManager.getInstance().clearSelectedUserList();
                    UserListActivity.this.finish();
                } else {
                    // The 61Suo flow closes with plain finish after clearing the shared selection,
                    // leaving the caller to read aim_user_list.
                    if (this.is61Suo) {
                        UserManager.getInstance().clearSelectedUserList();
                        UserListActivity.this.finish();
                    } else if ("add_group_member".equals(purpose)) {
                        // Inviting into an existing group runs inviteMembers through a
                        // BackgroundTask showing the inviting-group text; that method closes or
                        // trims the selection itself.
                        new BackgroundTask(() -> inviteMembers(names), R.string.inviteing_group, false, getIBaseActivity())
                                .execute("invite-member");
                    } else {
                        this.finishAndClearSelectedData();
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }

    private String purpose;
    private Group currentGroup;
    /**
     * True only when there is a current group, the signed-in user is neither its owner nor a
     * manager, and the group hides its members. loadList uses it to hide members from call and
     * invite lists.
     */
    private boolean isGroupMemberHidden() {

        return currentGroup != null
                && !(currentGroup.isOwnerOrManager(UserManager.getInstance().getUserMe().getName()))
                && currentGroup.isMemberHide();
    }

    private void showHintDialog2(final String hint) {
        getIBaseActivity().showHintDialog(hint);
    }

    /**
     * Asks GroupManager to invite the JIDs into the current group. A null or success result closes
     * the screen; any other text is shown in a hint dialog posted to the UI thread and the
     * selection is trimmed by the overflow count.
     */
    private void inviteMembers(ArrayList<String> invitees) {

        try {
            String result = GroupManager.getInstance().inviteMemberIntoExistGroup(currentGroup.getName(), invitees);
            if (null != result && !"success".equals(result)) {
                runOnUiThread(() -> showHintDialog2(result));
                // Overflow is invitees plus current members minus the account's member limit. For
                // example, 5 invitees, 498 members and a limit of 500 give 3, so resetSelectedData
                // drops the last three picks.
                int outNum = invitees.size() + currentGroup.getMemberMap().size() - AccountManager2.getInstance().getmMaxMemberCount();

                resetSelectedData(outNum);
            } else {
                finishAndClearSelectedData();
            }

        } catch (final Exception e) {
            e.printStackTrace();
            final String errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            runOnUiThread(() -> showHintDialog2(errMsg));
        }
    }

    /**
     * Back from a recent-chat launch only finishes this screen; otherwise it closes through the
     * listeners, which also clears the shared selection.
     */
    private void onBackClick(View v) {
        if (fromRecent) {
            finish();
        } else {
            finishAndClearSelectedData();
        }
    }

    /**
     * Flips between select-all and deselect-all, sets the label to the opposite action, and passes
     * false to the adapter in both cases. The confirm button is refreshed afterwards because the
     * selected count changed.
     */
    private void onSelectAllClick(View v) {
        if (!allSelected) {
            allSelected = true;
            selectAllView.setText(ResourceUtils.getString(this, R.string.deselect_all));
            contactAdapter.selectAll(false);
        } else {
            allSelected = false;
            selectAllView.setText(ResourceUtils.getString(this, R.string.select_all));
            contactAdapter.deselectAll(false);
        }
        updateConfirmButton();
    }

    /**
     * Enter on key-down stores the trimmed text and reloads with refresh set to true. Only this
     * refresh lets call and invite lists search members that the group otherwise hides.
     */
    private boolean onSearchKey(EditText searchEt, View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    searchKeyword = searchEt.getText().toString().trim();
                    loadList(true);
                    break;
            }
        }
        // Returning false leaves the key to the default handling, so Enter still reaches the
        // EditText.
        return false;
    }

    /**
     * Toggles one contact in or out of the shared selection, after guards for transfer double
     * taps, users of other servers, a finished pick and the 61Suo limits. Some purposes act on the
     * first pick at once. The count is read before this tap changes anything.
     */
    private void onUserItemClick(AdapterView<?> av, View v, int pos, long id) {

        final int selectedCount = selectedAdapter.getCount();
        // A transfer takes one target, so once one is selected a further tap is treated as a
        // double click and ignored.
        if ("select_a_user_transfer".equals(purpose) && selectedCount >= 1) {
            Log.w(TAG, "is fast click");
            return;
        }

        Log.i(TAG, "item click");
        Object o = contactAdapter.getItem(pos);
        User user = null;
        if (o instanceof User) {
            user = (User) o;
        } else if (o instanceof GroupUser) {
            user = ((GroupUser) o).getUser();
        }

        // Names holding a non-empty part after '#' belong to another server and cannot be picked
        // unless broadcasting. For example, "bob#srv" splits into two parts and is refused, while
        // "bob#" splits into one part and is allowed.
        if (user != null && !"broadcast".equals(purpose) && user.getName().contains("#") && (user.getName().split("#").length > 1)) {
            Log.i(TAG, "is other server user,can't choose");
            return;
        }

        //already get content
        if (hasChosen) {
            Log.w(TAG, "has choose");
            return;
        }


        // In radio mode the previous pick is cleared before this one is evaluated.
        if (radioMode) {
            UserManager.getInstance().clearAllSelectedUserInList();
        }

        // The adapter tags the selection icon view; a tag of "forbidden" marks a row that cannot
        // be selected.
        String selectTag = (String) v.findViewById(R.id.is_select_img).getTag();

        // An already selected user is deselected. A new pick in chooseMore mode is refused with a
        // toast once 50 are already selected.
        if (UserManager.getInstance().isUserSelected(user)) {
            contactAdapter.updateSelection(pos, false);
        } else {
            //not selected yet, at most 50 when choosing more
            if (chooseMore && selectedCount >= 50) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.new_transform_1));
                return;
            }

            // Selection limit set by the level of the signed-in account from ManagerRegistry:
            // three for no official post, room director or unknown levels, two for chief staff,
            // one for charge director or institute director.
            String level61Suo = ManagerRegistry.Companion.getInstance().getLevel61Suo();
            int limitCount = 3;
            if (Akeychat.Level.NO_OFFICIAL_POST.name().equals(level61Suo)) {
                limitCount = 3;
            } else if (Akeychat.Level.ROOM_DIRECTOR.name().equals(level61Suo)) {
                limitCount = 3;
            } else if (Akeychat.Level.CHIEF_STAFF.name().equals(level61Suo)) {
                limitCount = 2;
            } else if (Akeychat.Level.CHARGE_DIRECTOR.name().equals(level61Suo)) {
                limitCount = 1;
            } else if (Akeychat.Level.INSTITUTE_DIRECTOR.name().equals(level61Suo)) {
                limitCount = 1;
            }

            // Level assigned to the picked user, one step above the level this screen was opened
            // for; institute director and unknown levels have no next step, so the value stays
            // null.
            String nextLevel61Suo = null;
            if (Akeychat.Level.NO_OFFICIAL_POST.name().equals(this.level61SuoLevel)) {
                nextLevel61Suo = Akeychat.Level.ROOM_DIRECTOR.name();
            } else if (Akeychat.Level.ROOM_DIRECTOR.name().equals(this.level61SuoLevel)) {
                nextLevel61Suo = Akeychat.Level.CHIEF_STAFF.name();
            } else if (Akeychat.Level.CHIEF_STAFF.name().equals(this.level61SuoLevel)) {
                nextLevel61Suo = Akeychat.Level.CHARGE_DIRECTOR.name();
            } else if (Akeychat.Level.CHARGE_DIRECTOR.name().equals(this.level61SuoLevel)) {
                nextLevel61Suo = Akeychat.Level.INSTITUTE_DIRECTOR.name();
            } else {
                Log.w(TAG, "other level ignore it");
            }

            // With the limit reached, for example 2 already selected and a limit of 2, the tap is
            // ignored without any message.
            if (is61Suo && selectedCount >= limitCount) {
                Log.w(TAG, "61 suo select only 3 people can choose");
                return;
            }
            // Selecting also tags the user with the next level. While at least two slots remain
            // (count below limit minus one), another selection screen is opened for the next
            // level, starting from the picked user.
            if (!"forbidden".equals(selectTag)) {
                contactAdapter.updateSelection(pos, true);

                if (is61Suo && user != null) {
                    user.setLevel61Suo(nextLevel61Suo);
                    if (nextLevel61Suo != null && selectedCount < limitCount - 1) {
                        AkeyChatUtils.start61SuoSelectUserActivity(getIBaseActivity(), null, 1, false, nextLevel61Suo, user.getName());
                    }
                }
            } else {
                // A forbidden row stops here, so no selection, immediate action or button refresh
                // happens.
                Log.i(TAG, "status is:" + selectTag);
                return;
            }


            // These purposes act on the first pick at once: a transfer opens the confirmation
            // flow, and the two card purposes return the user and close.
            if ("select_a_user_transfer".equals(purpose) && selectedCount == 0) {
                startTransfer(o);
            } else if ("select_a_target_send_card".equals(purpose) && selectedCount == 0) {
                finishWithUser(user);
            } else if ("send_card_select_a_target".equals(purpose) && selectedCount == 0) {
                finishWithUser(user);
            }
        }
        // Runs after both a select and a deselect so the count on the confirm button matches the
        // shared selection.
        updateConfirmButton();
    }

    /**
     * Tapping a chip in the selected strip deselects that user through selectListener, which then
     * refreshes the confirm button. The avatar view's tag holds the user object; 61Suo screens and
     * finished picks ignore the tap.
     */
    private void onSelectedItemClick(AdapterView<?> av, View v, int pos, long id) {
        if (this.hasChosen) {
            Log.w(TAG, "has choose");
            return;
        }

        if (is61Suo) {
            return;
        }
        Object o = v.findViewById(R.id.avatar_img).getTag();
        selectListener.callback(o, false);
    }


    /**
     * Created in init, registered with UserManager so selections made anywhere reach this screen,
     * and unregistered in onDestroy.
     */
    private UserSelectListener selectListener;


    /**
     * Hides the letter side bar while the visible window ends above two thirds of the root view's
     * height. For example, with a root of 1800 pixels the threshold is 1200, so a keyboard raising
     * the visible bottom to 1000 hides the bar.
     */
    private void updateSideBarVisibility() {
        View decorView = getWindow().getDecorView(); //获取Activity的根视图信息，即DecorView，再获取可视化区域的底部值
        int activityRootHeight = decorView.getHeight();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        int windowVisibleDisplayBottom = rect.bottom;
        int twoThirdActivityRootHeight = activityRootHeight * 2 / 3;


        if (twoThirdActivityRootHeight > windowVisibleDisplayBottom) {
            sideBar.setVisibility(View.GONE);
        } else {
            sideBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Long-pressing a member row is handed to the shared long-click handler with the row's name
     * view, the current group and the host activity.
     */
    private boolean onMemberLongClick(View v) {
        return AkeyChatUtils.handleGroupMemberLongClick(v.findViewById(R.id.contact_name_txt), currentGroup, getIBaseActivity());
    }

    /**
     * getPositionForSection returns -1 when no entry starts with that letter; the list is then
     * left where it is.
     */
    private void scrollToLetter(String letter) {
        int position = contactAdapter.getPositionForSection(letter.charAt(0));
        if (position != -1) {
            contactsListView.setSelection(position);
        }
    }

    /**
     * Yes-handler of the transfer dialog. More than one pick resets every pick and shows a toast
     * instead of transferring. With one pick it shows progress and posts GroupOwnerTransferEvent;
     * the result returns as a ContactPair event, whose handler dismisses the progress dialog.
     */
    private void onTransferConfirmed(final AKeyDialog dialog, final String userDisplayName, final GroupUser ug, View e) {
        final int size = selectedAdapter.getCount();
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                User user = (User) selectedAdapter.getItem(i);
                GroupUser member = currentGroup.getMemberByName(user.getName());
                contactAdapter.updateSelection(member, false);
            }

            selectedAdapter.clear();
            updateConfirmButton();
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.transfer_target_too_much));
            return;
        }
        dialog.dismiss();
        if (currentGroup != null) {
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.transfering_group_owner) + userDisplayName);
            GroupOwnerTransferEvent event = new GroupOwnerTransferEvent(currentGroup.getSimpleName(), ug.getName());
            EventBus.getDefault().post(event);
        } else {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_not_exist_transfer_failed));
        }
    }

    /**
     * Cancelling the transfer deselects every pick in the contact list, clears the strip and
     * refreshes the confirm button, so the next tap starts over.
     */
    private void onTransferCancelled(final AKeyDialog dialog, View e) {
        dialog.dismiss();
        final int size = selectedAdapter.getCount();
        for (int i = 0; i < size; i++) {
            Object o = selectedAdapter.getItem(i);
            User u = null;
            if (o instanceof User) {
                u = (User) o;
            } else if (o instanceof GroupUser) {
                u = ((GroupUser) o).getUser();
            } else {
                Log.w(TAG, "error object:" + o);
                continue;
            }
            GroupUser gu = currentGroup.getMemberByName(u.getName());
            contactAdapter.updateSelection(gu, false);
        }

        selectedAdapter.clear();
        updateConfirmButton();
    }

    /**
     * The logged-off dialog is informational only; its single button just dismisses it.
     */
    private void onLogoffConfirmed(View e) {
        logoffDialog.dismiss();
    }

    /**
     * Builds the whole screen once from onCreate. Intent extras are read first because nearly
     * every later step branches on purpose and the flags; EventBus registration, view wiring, the
     * three click streams and the confirm observer follow, and the first refreshList runs last,
     * after selectedAdapter exists, because loadList ends by refreshing the confirm button.
     */
    private void init() {
        Intent intent = getIntent();
        String backText = "";
        // With no intent every extra keeps its field default, purpose stays null, and loadList
        // shows the plain friend list.
        if (null != intent) {
            fromRecent = intent.getBooleanExtra("is_from_recent", false);
            purpose = intent.getStringExtra("purpose");
            selectGroupFromMore = intent.getBooleanExtra("select_a_group_from_more", false);
            radioMode = intent.getBooleanExtra("radioMode", false);
            is61Suo = intent.getBooleanExtra("is_61_suo", false);
            level61SuoLevel = intent.getStringExtra("key_61_suo_level");
            level61SuoCurUser = intent.getStringExtra("key_61_suo_cur_user");
            backText = intent.getStringExtra("extra_back_text");

            currentGroup = GroupManager.getInstance().getGroupBySimpleName(intent.getStringExtra("aim_group"));
            removeMe = intent.getBooleanExtra("extra_remove_me", false);
            dataSource = intent.getStringExtra("extra_data_source");
            selectMore = intent.getBooleanExtra("extra_select_more", true);
            chooseMore = intent.getBooleanExtra("is_choose_more", false);
            // Runs inside the intent check, so tmpMessage is only looked up when an intent exists.
            initData();
        }
        Log.i(TAG, "mperpose is " + purpose);
        // A broadcast starts from an empty waiting-for-transmit list.
        if ("broadcast".equals(purpose)) {
            MessageManager.getInstance().clearWaitingTransmitList();
        }

        // The base listener updates the shared selection; this override adds a confirm-button
        // refresh after every change.
        selectListener = new BaseUserSelectListener(this, radioMode) {
            @Override
            public void callback(Object userObj, boolean isSelected) {
                super.callback(userObj, isSelected);
                updateConfirmButton();
            }
        };

        // Registered before the views so the @Subscribe handlers are active for the whole life of
        // the screen; onDestroy unregisters.
        EventBus.getDefault().register(this);


        titleView = findViewById(R.id.tv_title_back);
        selectAllView = findViewById(R.id.tvSelectAll);


        readLayout = findViewById(R.id.read_layout);
        boolean needShowReadStatusIcon = false;
        if (AccountManager2.getInstance().readOnlyFuncIsOpean() && SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose) && !"broadcast".equals(purpose) && !chooseMore) {
            needShowReadStatusIcon = true;
        }
        readLayout.setVisibility(needShowReadStatusIcon ? View.VISIBLE : View.GONE);
        selectAllReadIcon = findViewById(R.id.select_all_read);
        // When the account forces read-only sessions, the toggle can only be checked: a tap sets
        // the checked icon and the flag and returns. Otherwise each tap flips the icon and the
        // flag.
        selectAllReadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountManager2.getInstance().isOnlyReadSession()) {
                    selectAllReadIcon.setImageResource(R.drawable.ic_user_selected);
                    onlyReadChecked = true;
                    return;
                }
                if (onlyReadChecked) {
                    selectAllReadIcon.setImageResource(R.drawable.ic_user_unselect);
                } else {
                    selectAllReadIcon.setImageResource(R.drawable.ic_user_selected);
                }
                onlyReadChecked = !onlyReadChecked;
            }
        });
        // The initial toggle state comes from the account setting only when the row is shown;
        // otherwise onlyReadChecked keeps its false default.
        if (needShowReadStatusIcon) {
            onlyReadChecked = AccountManager2.getInstance().isOnlyReadSession();
            if (onlyReadChecked) {
                selectAllReadIcon.setImageResource(R.drawable.ic_user_selected);
            } else {
                selectAllReadIcon.setImageResource(R.drawable.ic_user_unselect);
            }
        }


        titleView.setText(ResourceUtils.getString(this, R.string.select_user));
        titleView.setOnClickListener(this::onBackClick);
        // For 61Suo the title names the level being chosen: each level shows the role one step
        // above it, and an institute director level or unknown level keeps the default title.
        // extra_back_text applies only outside 61Suo.
        if (is61Suo) {
            if (Akeychat.Level.NO_OFFICIAL_POST.name().equals(level61SuoLevel)) {
                titleView.setText(ResourceUtils.getString(this, R.string.select_room_director));
            } else if (Akeychat.Level.ROOM_DIRECTOR.name().equals(level61SuoLevel)) {
                titleView.setText(ResourceUtils.getString(this, R.string.select_chief_staff));
            } else if (Akeychat.Level.CHIEF_STAFF.name().equals(level61SuoLevel)) {
                titleView.setText(ResourceUtils.getString(this, R.string.select_charge_director));
            } else if (Akeychat.Level.CHARGE_DIRECTOR.name().equals(level61SuoLevel)) {
                titleView.setText(ResourceUtils.getString(this, R.string.select_institute_director));
            }
        } else if (!TextUtils.isEmpty(backText)) {
            titleView.setText(backText);
        }

        // Select-all is offered only for broadcast and for adding group members.
        boolean showSelectAll = "broadcast".equals(this.purpose) ||
                "add_group_member".equals(this.purpose);
        if (showSelectAll) {
            selectAllView.setVisibility(View.VISIBLE);
            selectAllView.setOnClickListener(this::onSelectAllClick);
        }


        LinearLayout linearLayout = findViewById(R.id.ensure_btn_layout);
        // Purposes that act on a single tap, and the display-only member lists, have no confirm
        // button row.
        if ("select_a_target_send_card".equals(purpose)
                || "display_whole_group_member".equals(purpose)
                || "display_unread_member".equals(purpose)
                || "display_read_member".equals(purpose)
                || "display_burn_member".equals(purpose)
                || "select_a_user_transfer".equals(purpose)
                || "display_unburn_member".equals(purpose)) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }

        EditText searchEt = findViewById(R.id.et_search);
        searchEt.setOnKeyListener(((v, keyCode, event) -> this.onSearchKey(searchEt, v, keyCode, event)));
        // Caps the search at 128 characters. For example, pasting 130 characters shows a toast,
        // keeps the first 128 and moves the cursor to the end; setText fires this watcher again,
        // but the text is then within the cap.
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = searchEt.getText().toString();
                if (content != null && content.length() > 128) {
                    getIBaseActivity().showToast(ResourceUtils.getString(UserListActivity.this.context, R.string.code_login_10, 128));
                    searchEt.setText(content.substring(0, 128));
                    searchEt.setSelection(searchEt.getText().length());
                }
            }
        });

        // throttleLast emits at most one value per 300 ms window, the latest typed, so a burst of
        // typing triggers one list reload. The disposable goes into clickDispoable, which is not
        // declared here.
        clickDispoable = RxTextView.textChanges(searchEt).toFlowable(BackpressureStrategy.LATEST).throttleLast(300L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<CharSequence>() {
            boolean skipFirst = true;

            @Override
            public void accept(CharSequence text) throws Exception {

                // skip the initial value emitted on subscribe
                if (skipFirst) {
                    skipFirst = false;
                    return;
                }
                if (text == null) {
                    // Unlike the Enter path, the keyword is stored untrimmed and the reload passes
                    // refresh as false.
                    searchKeyword = null;
                } else {
                    searchKeyword = text.toString();
                }
                refreshList();
            }
        });

        goToOtherView = findViewById(R.id.go_to_other);
        TextView goToAddress = findViewById(R.id.go_to_address);
        ImageView goToAddressLine = findViewById(R.id.go_to_address_line);


        // The single | binds tighter than &&, so this is true only when selectGroupFromMore is set
        // and the purpose is create_group or select_any_users.
        boolean shouldAddress = "create_group".equals(this.purpose)
                | "select_any_users".equals(this.purpose) && this.selectGroupFromMore;
        if (shouldAddress) {
            // The address-book link opens AddressBookActivity with the same purpose and does not
            // wait for a result.
            addressBookSubscriber = new ApiObserver<Object>() {
                @Override
                public void onNext(Object value) {
                    Intent intent = new Intent(UserListActivity.this.context, AddressBookActivity.class);
                    intent.putExtra("purpose", purpose);
                    startActivity(intent);
                }
            };
            RxView.clicks(goToAddress).throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe(addressBookSubscriber);
        }
        // For adding members or selecting arbitrary users, the go-to-other button becomes the
        // address-book entry, relabelled only outside 61Suo and hidden when the account hides the
        // address book.
        if ("add_group_member".equals(this.purpose) || "select_any_users".equals(this.purpose)) {
            if (!is61Suo) {
                goToOtherView.setText(ResourceUtils.getString(this.context, R.string.select_from_address));
            }

            if (!AccountManager2.getInstance().isShowAddress()) {
                goToOtherView.setVisibility(View.GONE);
            }
            groupListSubscriber = new ApiObserver<Object>() {
                @Override
                public void onNext(Object value) {
                    if (currentGroup == null) {
                        Log.w(TAG, "group is null");
                    }
                    Intent addressIntent = new Intent(UserListActivity.this, AddressBookActivity.class);
                    addressIntent.putExtra("purpose", purpose);
                    // Arbitrary selection passes the forbidden list and radio mode along and waits
                    // on request code 16. Adding members passes the group's simple name and waits
                    // on 24, which needs currentGroup; a null group is only logged beforehand.
                    if ("select_any_users".equals(purpose)) {
                        addressIntent.putExtra("forbidden_list", intent.getStringArrayListExtra("forbidden_list"));
                        addressIntent.putExtra("radioMode", radioMode);
                        UserListActivity.this.startActivityForResult(addressIntent, 16);
                    } else {
                        addressIntent.putExtra("group_simplename", currentGroup.getSimpleName());
                        UserListActivity.this.startActivityForResult(addressIntent, 24);
                    }
                }
            };
            RxView.clicks(goToOtherView).throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe(groupListSubscriber);

            //go to other
        } else {
            //final group
            groupListSubscriber = new ApiObserver<Object>() {
                @Override
                public void onNext(Object value) {
                    // Any other purpose makes the button open the group list. The launching intent
                    // itself is re-targeted at GroupListActivity, so all its extras travel along,
                    // and each purpose gets its own request code.
                    final String msgType = getIntent().getStringExtra("message_type");
                    Intent intent = getIntent();
                    intent.setClass(UserListActivity.this.context, GroupListActivity.class);
                    intent.putExtra("is_choose_more", chooseMore);
                    if (getIntent().getBooleanExtra("message_forwarding", false)) {
                        intent.putExtra("message_forwarding", true);
                        intent.putExtra("message_type", msgType);
                        startActivityForResult(intent, 22);
                    } else if ("select_a_target_send_card".equals(purpose)) {
                        intent.putExtra("purpose", "select_a_target_send_card");
                        startActivityForResult(intent, 22);
                    } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        intent.putExtra("a-m-k", (IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"));
                        startActivityForResult(intent, 29);
                    } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        intent.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
                        startActivityForResult(intent, 31);
                    } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        startActivityForResult(intent, 19);
                    } else if ("send_card_select_a_target".equals(purpose)) {
                        intent.putExtra("purpose", "send_card_select_a_target");
                        startActivityForResult(intent, 22);
                    } else if ("broadcast".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        startActivityForResult(intent, 6);
                    } else if ("outside_send".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        startActivityForResult(intent, 27);
                    } else if ("me.akey.boxtalk.ak_share_action".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        intent.putExtra("ak-data", getIntent().getStringExtra("ak-data"));
                        startActivityForResult(intent, 30);
                    } else {
                        // The default case waits on request code 22, but unless
                        // selectGroupFromMore is set this screen closes straight away through the
                        // listeners.
                        startActivityForResult(intent, 22);
                        if (!selectGroupFromMore) {
                            finishAndClearSelectedData();
                        }
                    }
                }
            };
            RxView.clicks(goToOtherView).throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe(groupListSubscriber);
        }

        // The confirm button starts disabled and dimmed; updateConfirmButton enables it once
        // something is selected, or always for create_group.
        confirmView = findViewById(R.id.confirm_btn);
        confirmView.setClickable(false);
        confirmView.setAlpha(0.7f);
        // Runs on confirm taps, at most one per two seconds. After the count and network guards it
        // either forwards directly in chooseMore mode, or checks whether read-only sessions can
        // show the content, then asks for confirmation and finally calls confirmSelection.
        confirmSubscriber = new ApiObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Log.w(TAG, "check error");
            }

            // Lets the confirmation lambdas below call the outer confirmSelection with the count
            // captured at tap time.
            private Unit confirmSelectedCount(int selectedCount) {
                return confirmSelection(selectedCount);
            }

            @Override
            public void onNext(Object value) {
                // Only create_group may confirm with nothing selected.
                final int selectedCount = selectedAdapter.getCount();
                //create group size can be 0
                if (!"create_group".equals(purpose)) {
                    if (selectedCount == 0) return;
                }
                // check network
                if (!AkeyChatUtils.checkIsConnected()) {
                    return;
                }
                // Multi-target forwarding skips every read-only check and confirmation dialog
                // below and sends straight through MessageManager.newTransform. This is also why
                // the icon row stays hidden in that mode.
                if (chooseMore) {
                    MessageManager.getInstance().newTransform(UserListActivity.this, buildTransmitMessages(), new Object[]{getIntent().getType(), getIntent().getParcelableExtra(Intent.EXTRA_STREAM), getIntent()}, new TransformCallback() {
                        @Override
                        public void onSuccess() {
                            runOnUiThread(() -> {
                                AKApplication.closeChooseMemberActivity();
                                getIBaseActivity().showToast(ResourceUtils.getString(UserListActivity.this.context, R.string.new_transform_8));
                            });
                        }

                        @Override
                        public void onFailed() {
                            runOnUiThread(() -> getIBaseActivity().showToast("转发失败"));
                        }
                    }, null, chooseMore);
                    return;
                }
                // The temporary message, if any, and the display names of the picks feed both the
                // read-only checks and the confirmation text.
                String key = getIntent().getStringExtra("message.im.key");
                ChatMessage tmpMsg = MessageManager.getTmpMsg(key);
                String names = ForwardHelper.getBroadcastName(selectedAdapter.getSelectedJids());
                Log.i(TAG, "will do call back");
                // A failure reading the account's read-only setting abandons the tap silently.
                boolean onlyReadSession;
                try {
                    onlyReadSession = AccountManager2.getInstance().isOnlyReadSession();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Read-only sessions can only show content that can be previewed. One temporary
                // message is checked by its source URI, the waiting-for-transmit list by
                // attachment file names, and a share without waiting messages by the shared
                // stream's path.
                try {
                    if (onlyReadSession) {
                        if (tmpMsg != null) {
                            final Attachment attachment = tmpMsg.getAttachment();
                            if (attachment != null) {
                                String filename = attachment.getSrcUri();
                                if (!TextUtils.isEmpty(filename)) {
                                    // Images and videos get an extension before the check. For
                                    // example, a source "abc" of type image is judged as
                                    // "abc.jpg".
                                    if ("image".equals(tmpMsg.getType())) {
                                        filename = filename + ".jpg";
                                    } else if ("video".equals(tmpMsg.getType())) {
                                        filename = filename + ".mp4";
                                    }
                                    //文件类型是否支持
                                    boolean canRead = FileUtil.judgeCanReviewByFileName(filename, "directory".equals(attachment.getAkcType()));
                                    // One unsupported attachment stops the whole confirm with an
                                    // explanatory dialog.
                                    if (!canRead) {
                                        final AKeyDialog dialog = new AKeyDialog(UserListActivity.this);
                                        dialog.setTitle(ResourceUtils.getString(UserListActivity.this.context, R.string.transForm_dialog_hint_title));
                                        dialog.setMessage(ResourceUtils.getString(UserListActivity.this.context, R.string.transForm_dialog_hint_content1));
                                        dialog.setPositiveButton(ResourceUtils.getString(UserListActivity.this.context, R.string.ok), (inv) -> {
                                            dialog.dismiss();
                                        });
                                        dialog.show();
                                        return;
                                    }
                                } else {
                                    Log.i(TAG, "readstatus filename is null or " + filename);
                                }
                            } else {
                                Log.i(TAG, "readstatus attachment is null or " + attachment);
                            }
                        } else {
                            // Multi-message forwards are checked one by one, and messages without
                            // an attachment or a file name count as supported.
                            List<ChatMessage> chatMessages = MessageManager.getInstance().getWaitingForTransmit();
                            List<ChatMessage> notSupportMsgList = new ArrayList<>();
                            if (chatMessages != null && chatMessages.size() > 0) {
                                for (ChatMessage chatMsg : chatMessages) {
                                    final Attachment attachment = chatMsg.getAttachment();
                                    if (attachment != null) {
                                        String filename = attachment.getFilename();
                                        if (!TextUtils.isEmpty(filename)) {
                                            if ("image".equals(chatMsg.getType())) {
                                                filename = filename + ".jpg";
                                            } else if ("video".equals(chatMsg.getType())) {
                                                filename = filename + ".mp4";
                                            }
                                            //文件类型是否支持
                                            boolean canRead = FileUtil.judgeCanReviewByFileName(filename, "directory".equals(attachment.getAkcType()));
                                            if (!canRead) {
                                                notSupportMsgList.add(chatMsg);
                                            }
                                        }
                                    }
                                }
                                // If every message is unsupported, the dialog only explains. If
                                // some are, the transmit button removes those messages from the
                                // waiting list and continues with the rest through forwardConfirm.
                                // Either way this tap ends here.
                                if (notSupportMsgList.size() > 0) {
                                    final AKeyDialog dialog = new AKeyDialog(UserListActivity.this);
                                    if (notSupportMsgList.size() == chatMessages.size()) {
                                        dialog.setTitle(ResourceUtils.getString(UserListActivity.this.context, R.string.transForm_dialog_hint_title));
                                        dialog.setMessage(ResourceUtils.getString(UserListActivity.this.context, R.string.transForm_dialog_hint_content1));
                                        dialog.setPositiveButton(ResourceUtils.getString(UserListActivity.this.context, R.string.ok), (inv) -> {
                                            dialog.dismiss();
                                        });
                                        dialog.show();
                                    } else {
                                        dialog.setTitle(ResourceUtils.getString(UserListActivity.this.context, R.string.transForm_dialog_hint_title));
                                        dialog.setMessage(ResourceUtils.getString(UserListActivity.this.context, R.string.transForm_dialog_hint_content2));
                                        dialog.setPositiveButton(ResourceUtils.getString(UserListActivity.this.context, R.string.cancel), (inv) -> {
                                            dialog.dismiss();
                                        });
                                        dialog.setNegativeButton(ResourceUtils.getString(UserListActivity.this.context, R.string.transmit), (inv) -> {
                                            dialog.dismiss();
                                            chatMessages.removeAll(notSupportMsgList);
                                            ForwardHelper.forwardConfirm(getIBaseActivity(), names, purpose, tmpMsg, () -> confirmSelectedCount(selectedCount));
                                        });

                                        dialog.show();
                                    }
                                    return;
                                }
                            } else {
                                // 根据数据源uri获取文件路径path
                                final Uri sourceUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM); // 数据源
                                // A share with no stream URI skips the check.
                                if (sourceUri != null) {
                                    //判断文件类型是否支持
                                    String path = FileUtil.getPath(UserListActivity.this, sourceUri); // 文件路径
                                    boolean canRead = FileUtil.judgeCanReviewByFileName(path, false);
                                    if (!canRead) {
                                        final AKeyDialog dialog = new AKeyDialog(UserListActivity.this);
                                        dialog.setTitle(ResourceUtils.getString(UserListActivity.this.context, R.string.transForm_dialog_hint_title));
                                        dialog.setMessage(ResourceUtils.getString(UserListActivity.this.context, R.string.send_dialog_hint_content1));
                                        dialog.setPositiveButton(ResourceUtils.getString(UserListActivity.this.context, R.string.ok), (inv) -> {
                                            dialog.dismiss();
                                        });
                                        dialog.show();
                                        return;
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    // Errors in the checks are logged and the confirm goes on; it stops only when
                    // logging itself fails.
                    try {
                        AkeyChatUtils.logException(e);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return;
                    }
                }
                try {
                    // With the only-read toggle checked, a confirmation dialog replaces
                    // forwardConfirm, and its send button calls confirmSelection itself.
                    if (onlyReadChecked) {
                        String msg = ForwardHelper.getConfirmTip(UserListActivity.this, purpose, tmpMsg, names, true);
                        String showMsg = "";
                        // A tip without "、" is treated as one recipient and gets the single-target
                        // text; otherwise the user's own nickname is added in front. Tips over 15
                        // characters are cut to 12 plus "...", so a 20-character tip becomes 15
                        // characters.
                        if (!TextUtils.isEmpty(msg) && !msg.contains("、")) {
                            if (msg.length() > 15) {
                                msg = msg.substring(0, 12) + "...";
                            }
                            showMsg = ResourceUtils.getString(UserListActivity.this.context, R.string.only_read_send_one, msg);
                        } else {
                            msg = UserManager.getInstance().getUserMe().getNickName() + "、" + msg;
                            if (msg.length() > 15) {
                                msg = msg.substring(0, 12) + "...";
                            }
                            showMsg = ResourceUtils.getString(UserListActivity.this.context, R.string.new_transform_4, msg);
                        }

                        showConfirmSendDialog(showMsg, null, selectedCount);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Normal path: ForwardHelper asks for confirmation and, once given, runs
                // confirmSelection with the count captured at tap time.
                ForwardHelper.forwardConfirm(getIBaseActivity(), names, purpose, tmpMsg, () -> confirmSelectedCount(selectedCount));
            }


        };


        // throttleFirst passes the first tap and drops further taps for two seconds, so a double
        // tap cannot run the confirm flow twice.
        RxView.clicks(confirmView).throttleFirst(2000L, TimeUnit.MILLISECONDS).subscribe(confirmSubscriber);


        contactsListView = findViewById(R.id.contacts_list);
        contactsListView.setOnItemClickListener((av, v, pos, id) -> {
            onUserItemClick(av, v, pos, id);
        });

        // Registration lets selections made on other screens, or through the strip, reach this
        // screen's listener.
        UserManager.getInstance().registerUserSelectListener(selectListener);

        HorizontalListView hListView = findViewById(R.id.selected_user_list);
        // The strip adapter is built over UserManager's selected-user list, so it shows whatever
        // that list holds.
        this.selectedAdapter = new SelectedUserAdapter(this, UserManager.getInstance().getSelectedUserList());
        hListView.setAdapter(selectedAdapter);
        hListView.setOnItemClickListener((av, v, pos, id) -> {
            onSelectedItemClick(av, v, pos, id);
        });
        // Owner and manager ordering is added on top of this comparator in sortMembers.
        memberSortComparator = new GroupUserComparator(true);
        // The first load; contactAdapter does not exist before this call, so the line after it can
        // use the adapter.
        refreshList();


        // Called on every layout pass, including keyboard show and hide, so the side bar follows
        // the visible height.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this::updateSideBarVisibility);
        contactAdapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
    }

    /**
     * Looks up the temporary message by message.im.key; loadList reads the result through
     * tmpMessage.
     */
    private void initData() {

        tmpMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
    }

    private GroupUserComparator memberSortComparator;

    /**
     * Runs on an io thread. It sorts a copy of displayList with the comparator, then moves the
     * group's owner and managers to the front and tags each with its group role. For example,
     * sorted [A manager, B, C owner, D manager] becomes [C, A, D, B].
     */
    private void sortMembers(ObservableEmitter<ArrayList<Object>> emitter) throws Exception {
        ArrayList<Object> users = new ArrayList<>(displayList);
        Collections.sort(users, memberSortComparator);
        List<Object> ownerManagers1 = null;
        // Without a current group the sorted copy is emitted unchanged.
        if (currentGroup != null) {
            for (Object o : users) {
                if (o instanceof GroupUser) {
                    if (currentGroup.isOwner(((GroupUser) o).getName())) {
                        if (ownerManagers1 == null) {
                            ownerManagers1 = new ArrayList<>();
                        }
                        ((GroupUser) o).setGroupRole("group_owner");
                        // An owner is inserted at the head; managers are appended in sorted order
                        // behind owners. The setGroupRole calls change the shared GroupUser
                        // objects, not copies.
                        ownerManagers1.add(0, o);
                    } else if (currentGroup.isOwnerOrManager(((GroupUser) o).getName())) {
                        if (ownerManagers1 == null) {
                            ownerManagers1 = new ArrayList<>();
                        }
                        ((GroupUser) o).setGroupRole("group_manager");
                        ownerManagers1.add(o);
                    }
                }
            }
        }
        // removeAll and addAll at index 0 turn the collected block into the head of the list, so
        // no entry is duplicated.
        if (ownerManagers1 != null && !ownerManagers1.isEmpty()) {
            final List<Object> ownerManagers = ownerManagers1;
            users.removeAll(ownerManagers);
            users.addAll(0, ownerManagers);
        }


        emitter.onNext(users);
        emitter.onComplete();
    }

    /**
     * Fills displayList from the friend list or from the current group's members, according to
     * dataSource. In 61Suo mode it does nothing, because loadList loads the approval list instead.
     */
    private void loadDefaultList() {
        if (is61Suo) {
            return;
        }

        if (TextUtils.isEmpty(dataSource)) {
            dataSource = "ds_friend_list";
        }
        // An unknown dataSource leaves displayList as it was; a missing group for ds_group_members
        // is logged and also skips the removeMe step.
        switch (dataSource) {
            case "ds_friend_list":
                loadUsersFromList(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
                break;
            case "ds_group_members":
                if (currentGroup == null) {
                    Log.e(TAG, "the group is null groupkey is " + getIntent().getStringExtra("aim_group"));
                    return;
                }
                loadMembersFromMap(currentGroup.getMemberMap());
                break;
        }


        if (removeMe) {
            removeSelfFromList();

        }
    }

    /**
     * Shows the selected count on the confirm button and enables it only when something is
     * selected, except for create_group, which is always enabled. Both adapters are then notified,
     * so any caller that changes the selection can rely on this single refresh.
     */
    private void updateConfirmButton() {
        final int size = selectedAdapter.getCount();
        if (size > 0) {
            confirmView.setText(String.format(ResourceUtils.getString(context, R.string.confirm_x), size));
        } else {
            confirmView.setText(ResourceUtils.getString(context, R.string.confirm));
        }

        if ("create_group".equals(purpose)) {
            confirmView.setClickable(true);
            confirmView.setAlpha(1.0f);
        } else {
            if (size == 0) {
                confirmView.setClickable(false);
                confirmView.setAlpha(0.7f);
            } else {
                confirmView.setClickable(true);
                confirmView.setAlpha(1.0f);
            }
        }
        contactAdapter.notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
    }

    private TextView goToOtherView;

    

    /**
     * A reload without refresh, so hidden group members stay hidden in call and invite lists.
     */
    private void refreshList() {
        loadList(false);
    }

    /**
     * Rebuilds the contact list. It reloads displayList for the purpose, applies the search
     * keyword, creates a new ContactListAdapter3 with that purpose's name list and view type, sets
     * the visibility of the side bar, empty view and go-to-other button, and starts the sort. The
     * refresh flag only matters for searching hidden members.
     */
    private void loadList(final boolean refresh) {
        int viewType = 0;

        // recentJoinedVoip is true exactly when the purpose is voip_call.
        boolean recentJoinedVoip = "voip_call".equals(purpose);


        if (purpose != null) {
            // The group is fetched again on every reload; the at-mention and transfer lists show
            // its members without the signed-in user.
            if ("select_a_user_at".equals(purpose)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                loadMembersFromMap(currentGroup.getMemberMap());
                removeSelfFromList();
            } else if ("select_a_user_transfer".equals(purpose)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                loadMembersFromMap(currentGroup.getMemberMap());
                removeSelfFromList();
            } else if ("display_whole_group_member".equals(purpose)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                if (currentGroup != null) {
                    loadMembersFromMap(currentGroup.getMemberMap());
                }
                // The title shows the member count and the account's member limit only when the
                // account allows the room count to be shown.
                int maxMemberCount = AccountManager2.getInstance().getmMaxMemberCount();
                if (AccountManager2.getInstance().isPublicDisplayMucroomCount()) {
                    titleView.setText(String.format(ResourceUtils.getString(context, R.string.all_group_member), displayList.size(), maxMemberCount));
                } else {
                    titleView.setText(ResourceUtils.getString(context, R.string.all_group_member_no));
                }
            } else if ("display_read_member".equals(purpose)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                displayList.clear();
                // The read, unread, burn and unburn views copy a list prepared in GroupManager,
                // pick their own viewType value and put the entry count into the title.
                viewType = 768;
                displayList.addAll(GroupManager.getInstance().getTmepList1());
                titleView.setText(String.format(ResourceUtils.getString(context, R.string.unread_preson_counts), displayList.size()));
            } else if ("display_unread_member".equals(purpose)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                displayList.clear();
                viewType = 256;
                displayList.addAll(GroupManager.getInstance().getTmepList2());
                titleView.setText(String.format(ResourceUtils.getString(context, R.string.read_preson_counts), displayList.size()));
            } else if ("display_unburn_member".equals(purpose)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                displayList.clear();
                viewType = 1024;
                displayList.addAll(GroupManager.getInstance().getTmepList1());
                titleView.setText(String.format(ResourceUtils.getString(context, R.string.unburn_preson_counts), displayList.size()));
            } else if ("display_burn_member".equals(purpose)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                displayList.clear();
                displayList.addAll(GroupManager.getInstance().getTmepList2());
                titleView.setText(String.format(ResourceUtils.getString(context, R.string.burn_preson_counts), displayList.size()));
                viewType = 512;
            } else if ("for_expedite".equals(purpose)) {// 显示加急会话详情
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                displayList.clear();
                ArrayList<String> users = getIntent().getStringArrayListExtra("names_key");
                displayList.addAll(UserManager.getInstance().getUserListByNameList(users));
                titleView.setText(ResourceUtils.getString(context, R.string.select_user));
            } else if ("select_a_target_send_card".equals(purpose)) {
                loadUsersFromList(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                loadUsersFromList(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
            } else if ("broadcast".equals(purpose)) {
                //获取朋友接口要排除掉akeychat
                loadUsersFromList(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
            } else if ("send_card_select_a_target".equals(purpose)) {
                loadUsersFromList(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) && tmpMessage != null && "card".equals(tmpMessage.getType())) {
                loadUsersFromList(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
            } else if ("outside_send".equals(purpose)) {
                loadUsersFromList(UserManager.getInstance().getFriendList());
            } else if (recentJoinedVoip) {
                String simpleName = getIntent().getStringExtra("aim_group");
                if (TextUtils.isEmpty(simpleName)) {
                    loadUsersFromList(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
                } else {
                    currentGroup = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                    // Hidden group members are listed only on a refresh with a keyword, which only
                    // pressing Enter in the search box requests, so a plain refresh or an empty
                    // search shows no members while member hiding applies to this user.
                    if ((refresh && !TextUtils.isEmpty(searchKeyword)) || !isGroupMemberHidden()) {
                        loadMembersFromMap(currentGroup.getMemberMap());
                        displayList.remove(currentGroup.getMemberByName(AccountManager2.getInstance().getUsername()));
                    }
                }
            } else if ("voip_invite".equals(purpose)) {
                String simpleName = getIntent().getStringExtra("aim_group");
                if (TextUtils.isEmpty(simpleName)) {
                    loadUsersFromList(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
                } else {
                    currentGroup = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                    if ((refresh && !TextUtils.isEmpty(searchKeyword)) || !isGroupMemberHidden()) {
                        loadMembersFromMap(currentGroup.getMemberMap());
                        displayList.remove(currentGroup.getMemberByName(AccountManager2.getInstance().getUsername()));
                    }
                }
            } else if ("add_group_member".equals(purpose)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
                loadDefaultList();
            } else {
                loadDefaultList();
            }
        } else {
            loadUsersFromList(UserManager.getInstance().getFriendList());
        }


        // Fetched on each reload because the side bar is first needed here and in the visibility
        // rules below.
        sideBar = findViewById(R.id.sidebar_view);
        // Filtering removes entries in place through the iterator. A User whose phone contains the
        // lowercased keyword is kept without checking names, and entries that are neither User nor
        // GroupUser are kept.
        if (!TextUtils.isEmpty(searchKeyword)) {
            Iterator<Object> it = displayList.iterator();
            while (it.hasNext()) {
                Object u = it.next();
                String keyName;
                if (u instanceof GroupUser) {
                    keyName = ((GroupUser) u).getDisplayName();
                } else if (u instanceof User) {

                    if (((User) u).getPhone() != null && ((User) u).getPhone().contains(searchKeyword.toLowerCase())) {
                        continue;
                    }
                    keyName = ((User) u).getDisplayName();

                } else {
                    continue;
                }


                // With members hidden, an Enter search for a call or an invite keeps a member only
                // if the keyword equals, ignoring case, the remark name, the group nickname or the
                // user nickname. A partial match removes it.
                if (isGroupMemberHidden() && (recentJoinedVoip || "voip_invite".equals(purpose)) && refresh) {
                    // A hidden member is kept only on an exact match. For example, "Ann" keeps a
                    // member whose nickname is "ann", but "An" removes it. Non-member entries are
                    // kept.
                    if (u instanceof GroupUser) {
                        User tmpUser = ((GroupUser) u).getUser();
                        String remarkName = tmpUser.getRemarkNickName();
                        String niname = ((GroupUser) u).getmNickname();
                        String name = ((GroupUser) u).getUser().getNickName();
                        if (!searchKeyword.equalsIgnoreCase(remarkName) && !searchKeyword.equalsIgnoreCase(niname) && !searchKeyword.equalsIgnoreCase(name)) {
                            it.remove();
                            continue;
                        }
                    } else {
                        Log.debug(TAG, "obj is not GroupUser");
                        continue;
                    }

                } else {
                    // Otherwise the display name must contain the keyword, ignoring case, or the
                    // entry is removed.
                    if (!(keyName.toLowerCase().contains(searchKeyword.toLowerCase()))) {
                        it.remove();
                    }
                }


            }
        }
        // Each purpose gives the adapter a different name list: the group's current members when
        // adding members, the forbidden_list extra for arbitrary, expedite and at-mention
        // selection, and nothing for the default case.
        if (null != currentGroup && "add_group_member".equals(purpose)) {
            ArrayList<String> memNames = currentGroup.getMemberListName();
            contactAdapter = new ContactListAdapter3(this, displayList, 2, null, memNames, currentGroup);
        } else if ("select_any_users".equals(purpose)) {
            ArrayList<String> forbidden = getIntent().getStringArrayListExtra("forbidden_list");
            contactAdapter = new ContactListAdapter3(this, displayList, 2, null, forbidden, currentGroup);
        } else if ("for_expedite".equals(purpose)) {
            ArrayList<String> forbidden = getIntent().getStringArrayListExtra("forbidden_list");
            contactAdapter = new ContactListAdapter3(this, displayList, 2, null, forbidden, currentGroup);
        } else if ("select_a_user_at".equals(purpose)) {
            ArrayList<String> forbidden = getIntent().getStringArrayListExtra("forbidden_list");
            contactAdapter = new ContactListAdapter3(this, displayList, 2, null, forbidden, currentGroup);
        } else if ("voip_invite".equals(purpose)) {
            // For an invite, people already in the call go into the adapter's name list: SIP
            // callees that are in the room, or, when there is no SIP call, every joined party of
            // the three-party call.
            SipCall mCurrentCall = VoIpManager.getInstance().getmCurrentCall();
            ThreeTeeCall currentThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();

            ArrayList<String> forbidden = new ArrayList<>();
            if (mCurrentCall != null && mCurrentCall.callees != null) {
                for (CallParty callParty1 : mCurrentCall.callees) {
                    if (callParty1.isInRoom()) {
                        forbidden.add(callParty1.name);
                    }
                }
            } else if (currentThreeTeeCall != null && currentThreeTeeCall.getJoinedUser() != null) {
                //just wake up call case , there is three tee call manage, but sip call is null
                for (CallParty callParty : currentThreeTeeCall.getJoinedUser()) {
                    forbidden.add(callParty.name);
                }
            }
            contactAdapter = new ContactListAdapter3(this, displayList, 2, null, forbidden, currentGroup);
        } else {
            // The member views get the ban-speak members, click and long-click handlers, and
            // per-member times read with msg_key. Setting the lowest bit of viewType turns 768
            // into 769, or 0 into 1 for the whole-member view.
            if (null != currentGroup && ("display_whole_group_member".equals(purpose)
                    || "display_read_member".equals(purpose)
                    || "display_unread_member".equals(purpose)
                    || "display_unburn_member".equals(purpose)
                    || "display_burn_member".equals(purpose))) {
                String msgKey = getIntent().getStringExtra("msg_key");
                viewType = viewType | 1;
                contactAdapter = new ContactListAdapter3(this, displayList, viewType, null, currentGroup.getBanSpeakMembers(), currentGroup);

                contactAdapter.initTimeMap(MessageManager.getInstance().getTimestampData(msgKey));
                contactAdapter.setSplitGroupOwnerAndManager(true);
                contactAdapter.setGroupMemberLongClickListener(this::onMemberLongClick);
                contactAdapter.setOnClickListener(new GroupMemberClickListener(this, currentGroup.getName()));
            } else {
                contactAdapter = new ContactListAdapter3(this, displayList, 2, null, null, currentGroup);
                if ("broadcast".equals(purpose)) {
                    contactAdapter.setBroadCast(true);
                }
            }
        }

        LinearLayout noContactLayout = findViewById(R.id.no_contacts_layout);
        // For these pickers the empty view is left as it is; the side bar hides only when the list
        // has exactly one entry.
        if (getIntent().getBooleanExtra("select_a_group", false) || getIntent().getBooleanExtra("message_forwarding", false)
                || "outside_send".equals(purpose) || "broadcast".equals(purpose) || "select_a_target_send_card".equals(purpose)) {
            if (displayList.size() == 1) {
                sideBar.setVisibility(View.GONE);
            } else {
                sideBar.setVisibility(View.VISIBLE);
            }
            updateAddressButton();
        } else {
            // Elsewhere an empty list swaps the list and side bar for the no-contacts view.
            if (displayList.size() == 0) {
                noContactLayout.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.GONE);
                contactsListView.setVisibility(View.GONE);
            } else {

                noContactLayout.setVisibility(View.GONE);
                sideBar.setVisibility(View.VISIBLE);
                contactsListView.setVisibility(View.VISIBLE);
            }

            // Forwarding purposes and more-menu selection defer to updateAddressButton; member and
            // arbitrary selection do so only outside 61Suo, and every other purpose hides the
            // button.
            if (selectGroupFromMore || "send_card_select_a_target".equals(purpose) || "dHJhbnNtaXQtYQ==".equals(purpose)
                    || "dHJhbnNtaXRfbXNncw==".equals(purpose) || "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                updateAddressButton();
            } else if ("add_group_member".equals(purpose) || "select_any_users".equals(purpose)) {
                if (is61Suo) {
                    goToOtherView.setVisibility(View.GONE);
                } else {
                    updateAddressButton();
                }
            } else {
                goToOtherView.setVisibility(View.GONE);
            }
        }

        // Outside 61Suo the new adapter is attached now and the sort replaces its contents when
        // finished. In 61Suo mode the list comes from the approval query, and the adapter is built
        // and sorted once the query answers.
        if (!is61Suo) {
            contactAdapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
            contactsListView.setAdapter(contactAdapter);
            loadSortedMembers(firstResume);//off main mainThread
        } else {
            getIBaseActivity().showPGDialog(R.string.waiting);

            // The approval list for level61SuoCurUser is queried on io and delivered on the main
            // thread; the waiting dialog closes in onComplete.
            UserManager.getInstance().queryApprovalList(level61SuoCurUser)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<List<User>>() {
                        @Override
                        public void onComplete() {
                            super.onComplete();
                            getIBaseActivity().dismissPGDialog();
                        }

                        @Override
                        public void onNext(List<User> users) {
                            // displayList is null after onDestroy, so a late answer is dropped
                            // instead of filling a destroyed screen.
                            if (displayList == null) {
                                return;
                            }
                            displayList.clear();
                            displayList.addAll(users);

                            final ArrayList<String> forbidden = getIntent().getStringArrayListExtra("forbidden_list");

                            contactAdapter = new ContactListAdapter3(UserListActivity.this, displayList, 2, null, forbidden, currentGroup);
                            contactAdapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
                            contactsListView.setAdapter(contactAdapter);
                            contactsListView.setVisibility(View.VISIBLE);
                            noContactLayout.setVisibility(View.GONE);
                            sideBar.setVisibility(View.VISIBLE);

                            loadSortedMembers(firstResume);//off main mainThread
                        }
                    });
        }


        // Dragging on the side bar shows the touched letter in the alphabetic text view and
        // scrolls the list to it.
        TextView tvAlphabetic = findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(tvAlphabetic);
        sideBar.setOnTouchingLetterChangedListener(letter0 -> scrollToLetter(letter0));
        updateConfirmButton();
    }

    /**
     * Colors the header and title by the security state from AKeyManager.isSecurity; the receiver
     * calls this again when that state changes.
     */
    private void updateTitleBarColor() {
        View mainHead = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            // From API level N the two-argument getColor with a null theme is used; older levels
            // use the one-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress, null));
            } else {
                mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            }
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress, null));
            } else {
                mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            }
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Removes the first entry whose user name equals the signed-in account's name; with no match
     * the list is unchanged.
     */
    private void removeSelfFromList() {
        int pos = -1;
        User user = null;
        for (int i = 0; i < displayList.size(); i++) {
            Object o = displayList.get(i);
            if (o instanceof User) {
                user = (User) o;

            } else if (o instanceof GroupUser) {
                user = ((GroupUser) o).getUser();
            }
            if (user != null && user.getName().equals(AccountManager2.getInstance().getUsername())) {
                pos = i;
                break;
            }
        }
        if (-1 != pos) {
            displayList.remove(pos);
        }
    }

    /**
     * Returns the picked user as a single chat target and finishes. The assistant account, or a
     * null user, finishes without setting a result here.
     */
    private void finishWithUser(User user) {
        if (user != null) {
            if (!AkeyChatUtils.isAKeyAssistant(user.getName())) {
                Intent data = new Intent();
                data.putExtra("ucg-n", user.getName());
                data.putExtra("select_a_chat", "single");
                setResult(Activity.RESULT_OK, data);
            }
        }
        finish();
    }

    /**
     * The go-to-other button is shown only when it is not labelled select_from_address and the
     * screen is not 61Suo; it is then hidden again for more-menu selection, for extra_select_more
     * false, and for the address-book label when the account hides the address book.
     */
    private void updateAddressButton() {
        // 不支持通讯录按钮则不显示
        boolean supportAddress = !ResourceUtils.getString(this.context, R.string.select_from_address).equals(
                (goToOtherView.getText().toString()));
        // 不是61索功能才显示通讯录按钮
        supportAddress = supportAddress && !is61Suo;

        if (supportAddress) {
            goToOtherView.setVisibility(View.VISIBLE);
        } else {
            goToOtherView.setVisibility(View.GONE);
        }
        if (selectGroupFromMore) {
            goToOtherView.setVisibility(View.GONE);
        }

        if (!selectMore) {
            goToOtherView.setVisibility(View.GONE);
        }

        if (!AccountManager2.getInstance().isShowAddress() && ResourceUtils.getString(this.context, R.string.select_from_address).equals((goToOtherView.getText().toString()))) {
            goToOtherView.setVisibility(View.GONE);
        }
    }

    private AKeyDialog sendDialog;

    /**
     * With an empty title, msg is shown as the dialog's tip; otherwise msg becomes the title and
     * the second argument the message. The dialog is kept in a field so the button listeners can
     * dismiss it.
     */
    private void showConfirmSendDialog(String msg, String title, int count) {
        sendDialog = new AKeyDialog(this);
        if (TextUtils.isEmpty(title)) {
            sendDialog.setTip(msg);
        } else {
            sendDialog.setTitle(msg);
            sendDialog.setMessage(title);
        }
        sendDialog.setPositiveButton(ResourceUtils.getString(context, R.string.send), new View.OnClickListener() {
            @Override
            public void onClick(View e) {
                try {
                    // With the only-read toggle on and a single target, that target's session is
                    // marked read-only before sending. A failed marking stores the JID so the
                    // forward callbacks can settle it; errors here do not stop the send.
                    if (onlyReadChecked && count == 1) {
                        User user = (User) selectedAdapter.getItem(0);
                        boolean isSuccess = SessionManager.getInstance().updateSessionReadStatusForCreate(user.getJID(), true);
                        if (!isSuccess) {
                            pendingReadSessionKey = user.getJID();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "updateSessionReadStatusForCreate error is " + ex.getMessage());
                }
                confirmSelection(count);
                sendDialog.dismiss();
            }
        });
        sendDialog.setNegativeButton(ResourceUtils.getString(context, R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View e) {
                sendDialog.dismiss();
            }
        });
        sendDialog.show();
    }

    /**
     * Asks whether to make this member the owner; touches outside do not dismiss, so the user must
     * choose yes or cancel.
     */
    private void showTransferDialog(GroupUser g) {
        final String userDisplayName = g.getDisplayName();
        AKeyDialog confirmDialog = new AKeyDialog(this);
        confirmDialog.setTip(ResourceUtils.getString(context, R.string.ensure_transfer_to_x) + userDisplayName + "?");
        confirmDialog.setCanceledOnTouchOutside(false)
                .setPositiveButton(ResourceUtils.getString(context, R.string.yes), (v) -> this.onTransferConfirmed(confirmDialog, userDisplayName, g, v))
                .setNegativeButton(ResourceUtils.getString(context, R.string.cancel), (v) -> this.onTransferCancelled(confirmDialog, v));
        confirmDialog.show();
    }

    /**
     * Tells the user the target account is cancelled and clears the selection so another member
     * can be chosen.
     */
    private void showLoggedOffDialog() {
        if (logoffDialog == null) {
            logoffDialog = new AKeyDialog(this);
            logoffDialog.setTip(ResourceUtils.getString(context, R.string.logged_off));
            logoffDialog.setCanceledOnTouchOutside(true)
                    .setPositiveButton(ResourceUtils.getString(context, R.string.cancel), (v) -> this.onLogoffConfirmed(v));
        }
        selectedAdapter.clear();
        updateConfirmButton();
        logoffDialog.show();
    }

    /**
     * Sorts displayList off the main thread and swaps the sorted copy into the current adapter on
     * the main thread. The loading dialog is shown only when asked and is dismissed on success or
     * error.
     */
    private void loadSortedMembers(boolean showPG) {
        if (showPG) {
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.loading));
        }

        Observable<ArrayList<Object>> observableSort = Observable.create(emitter -> {
            this.sortMembers(emitter);
        });
        observableSort.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ArrayList<Object>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        getIBaseActivity().dismissPGDialog();
                        Log.w(TAG, "sort error");
                    }

                    @Override
                    public void onNext(ArrayList<Object> users) {
                        getIBaseActivity().dismissPGDialog();
                        // The adapter may be replaced by a later loadList before the sort
                        // finishes; the result then goes to the newest adapter.
                        if (null != contactAdapter) {
                            contactAdapter.refreshList(users);
                        }

                    }
                });
    }

    /**
     * Entry to ownership transfer for one member. A cancelled account leads to the logged-off
     * dialog, anyone else to the confirmation dialog. A friend's status is read locally; for
     * others it is fetched on io first. A null member ends the screen with a toast.
     */
    private void startTransfer(Object user) {
        final GroupUser g = (GroupUser) user;
        if (g != null) {
            // 判断本地是否有这个用户
            if (UserManager.getInstance().isMyFriend(g.getName())) {
                // The local user record is looked up by JID; a missing record counts as not
                // cancelled.
                final User u = UserManager.getInstance().getUserInfoByJid(g.getJID());
                if (u != null && Akeychat.UserStatusType.CANCELEDUSER.name().equals(u.getAccountStatus())) {
                    showLoggedOffDialog();
                } else {
                    showTransferDialog(g);
                }
            } else {
                //not a friend, request user from net
                getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.please_wait));

                // getUserByName runs inside map so the lookup happens on the io scheduler.
                Observable<User> observable = Observable.just(g.getName()).map(new Function<String, User>() {
                    @Override
                    public User apply(String name) throws Exception {
                        return UserManager.getInstance().getUserByName(name, false);
                    }
                });

                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiObserver<User>() {
                            // A failed lookup still opens the confirmation dialog, so the transfer
                            // is not blocked by the network.
                            @Override
                            public void onError(Throwable e) {
                                getIBaseActivity().dismissPGDialog();
                                e.printStackTrace();
                                Log.e(TAG, "getUserByName failed ,message is " + e.getMessage());
                                showTransferDialog(g);
                            }

                            @Override
                            public void onNext(User u) {
                                getIBaseActivity().dismissPGDialog();
                                if (u != null && Akeychat.UserStatusType.CANCELEDUSER.name().equals(u.getAccountStatus())) {
                                    showLoggedOffDialog();
                                } else {
                                    showTransferDialog(g);
                                }
                            }
                        });
            }
        } else {
            // RESULT_CANCELED is set after the close request has been sent through the listeners.
            Log.w(TAG, "transfer error with unknow name ");
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.mem_not_in_group_transfer_forbiden));
            this.finishAndClearSelectedData();
            this.setResult(Activity.RESULT_CANCELED, null);
        }
    }


    /**
     * Called for NameHolder events. Only when the toggle is on and a confirm is pending does it
     * mark the session: a JID without a session is recorded in the temporary session map, an
     * existing session has its read status updated. The pending flag is then cleared.
     */
    public void createReadOnlySession(String jid) {
        if (onlyReadChecked && readSessionPending) {
            if (SessionManager.getInstance().getAKSession(jid) == null) {
                SessionManager.getInstance().getTempSessionWithMap().put(jid, true);
            } else {
                SessionManager.getInstance().updateSessionReadStatus(jid, true);
            }
            readSessionPending = false;
        }
    }

    /**
     * Closes the soft keyboard before every finish, including finishes called from the listeners
     * and the event handlers.
     */
    @Override
    public void finish() {
        getIBaseActivity().closeInput();
        super.finish();
    }

    /**
     * Closes the keyboard, then asks every registered select listener to finish and clear the
     * selection. This method does not call finish itself, so this screen closes through its own
     * listener.
     */
    public void finishAndClearSelectedData() {
        getIBaseActivity().closeInput();
        final ArrayList<UserSelectListener> listener = UserManager.getInstance().getUserSelectListeners();
        if (null != listener) {
            for (UserSelectListener l : listener) {
                l.finishActivityAndClearSelectedData();
            }
        }
    }

    /**
     * Wraps one target in a list for the list overload.
     */
    public void newTransForm(Object o) {
        ArrayList<Object> objs = new ArrayList<>();
        objs.add(o);
        newTransForm(objs);
    }

    /**
     * Results from the group list, the address book and the other selectors. Anything but
     * RESULT_OK is ignored; the code decides whether the result is passed on, turned into a group
     * target, or answered with this screen's own picks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        Log.i(TAG, "check activity result:" + intent);
        super.onActivityResult(requestCode, resultCode, intent);
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        // Request code 6 answers with this screen's selected JIDs, not with anything from the
        // returned intent.
        if (requestCode == 6) {
            replyWithSelectedJids();
            return;
        }
        // Any other code except 22 means the pick is complete: the returned intent becomes this
        // screen's result and the screen closes, with plain finish in 61Suo mode.
        if (22 != requestCode) {
            hasChosen = true;
            setResult(Activity.RESULT_OK, intent);
            if (is61Suo) {
                this.finish();
            } else {
                finishAndClearSelectedData();
            }
            return;
        }
        // Code 22 came from the group list; card purposes return the group as a group chat target,
        // and the other purposes return it as a forward target.
        Intent data = new Intent();
        if ("select_a_target_send_card".equals(purpose)) {
            data.putExtra("ucg-n", intent.getStringExtra("aim_group"));
            data.putExtra("select_a_chat", "group");
            data.putExtra("aim_group", intent.getStringExtra("aim_group"));
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if ("send_card_select_a_target".equals(purpose)) {
            data.putExtra("ucg-n", intent.getStringExtra("aim_group"));
            data.putExtra("select_a_chat", "group");
            data.putExtra("aim_group", intent.getStringExtra("aim_group"));
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (selectGroupFromMore) {
            // From the more-menu, the chosen group's chat is opened directly instead of returning
            // a result.
            AkeyChatUtils.startChatActivity(this, intent.getStringExtra("aim_group"), null, "group", null);
            finishAndClearSelectedData();
        } else {
            data.putExtra("message_forwarding", true);
            data.putExtra("aim_group", intent.getStringExtra("aim_group"));
            setResult(Activity.RESULT_OK, data);
            finishAndClearSelectedData();
        }
    }

    /**
     * requestWindowFeature must run before setContentView, which is why it comes first.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list_layout);
        init();
    }

    /**
     * Clears and nulls displayList so late callbacks can detect the teardown, disposes the click
     * observers, unregisters the listener and EventBus, and clears the shared selection so the
     * next selector starts empty.
     */
    @Override
    protected void onDestroy() {
        if (null != displayList) {
            displayList.clear();
            displayList = null;
        }

        if (confirmSubscriber != null && !confirmSubscriber.isDisposed()) {
            confirmSubscriber.dispose();
        }

        if (groupListSubscriber != null && !groupListSubscriber.isDisposed()) {
            groupListSubscriber.dispose();
        }

        if (addressBookSubscriber != null && !addressBookSubscriber.isDisposed()) {
            addressBookSubscriber.dispose();
        }

        UserManager.getInstance().unregisterUserSelectListener(selectListener);
        UserManager.getInstance().clearSelectedUserList();
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }


    /**
     * A change to the group shown here reloads its members and re-sorts them without a progress
     * dialog; changes to other groups are ignored. The member map is read from the currentGroup
     * object already held.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupUpdateEvent holder) {
        if (holder == null || holder.group == null) {
            return;
        }
        //same group
        if (currentGroup == null || !holder.group.getSimpleName().equals(currentGroup.getSimpleName())) {
            return;
        }

        loadMembersFromMap(currentGroup.getMemberMap());
        loadSortedMembers(false);//off main mainThread
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The receiver is registered on each resume to match the unregister in onStop. Later resumes
     * re-sort and refresh the button so changes made on other screens show up.
     */
    @Override
    public void onResume() {
        super.onResume();

        //register broadcast
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        filter.addAction(ActionConstants.presenceChangedAction);
        filter.addAction(ActionConstants.refreshGroupInfoAction);
        AkeyChatUtils.registerNewReceiver(this, actionReceiver, filter);

        updateTitleBarColor();

        if (!firstResume) {
            loadSortedMembers(false);//off main mainThread
            this.updateConfirmButton();
        }

        firstResume = false;
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so the failure is caught and
     * only printed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the last outNum entries from UserManager's selected-user list and broadcasts a
     * group-info refresh, whose receiver reloads the list. If outNum exceeds the selection size
     * nothing is removed or broadcast; zero or a negative value removes nothing but still
     * broadcasts.
     */
    public void resetSelectedData(int outNum) {

        this.getIBaseActivity().closeInput();
        ArrayList<Object> allSelected = UserManager.getInstance().getSelectedUserList();
        if (allSelected.size() >= outNum) {
            for (int i = 0; i < outNum; i++) {
                allSelected.remove(allSelected.size() - 1);
            }
            sendBroadcast(new Intent(ActionConstants.refreshGroupInfoAction));
        }
    }

    /**
     * Forwards the content built for the purpose, plus the intent type, shared stream and the
     * intent itself, to the given targets. Both callbacks first settle any pending read-only
     * marking with false, then report on the UI thread; success also posts TransformSuccessEvent
     * and closes the member chooser.
     */
    public void newTransForm(ArrayList<Object> os) {
        MessageManager.getInstance().newTransform(this, buildTransmitMessages(), new Object[]{getIntent().getType(), getIntent().getParcelableExtra(Intent.EXTRA_STREAM), getIntent()}, new TransformCallback() {
            @Override
            public void onSuccess() {
                if (!TextUtils.isEmpty(pendingReadSessionKey)) {
                    SessionManager.getInstance().updateSessionReadStatusForCreate(pendingReadSessionKey, false);
                    pendingReadSessionKey = "";
                }
                runOnUiThread(() -> {
                    EventBusUtils.sendEvent(new TransformSuccessEvent());
                    AKApplication.closeChooseMemberActivity();
                    getIBaseActivity().showToast(ResourceUtils.getString(UserListActivity.this.context, R.string.new_transform_8));
                });
            }

            @Override
            public void onFailed() {
                if (!TextUtils.isEmpty(pendingReadSessionKey)) {
                    SessionManager.getInstance().updateSessionReadStatusForCreate(pendingReadSessionKey, false);
                    pendingReadSessionKey = "";
                }
                runOnUiThread(() -> getIBaseActivity().showToast("转发失败"));
            }
        }, os, chooseMore);
    }

    /**
     * Result of the ownership transfer posted by onTransferConfirmed: id is the member name and
     * name the outcome. "success" refreshes groups, toasts and closes; other text is shown as is;
     * null shows a generic failure. The member is then dropped from the selection and the progress
     * dialog dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactPair pair) {
        String result = pair.name;
        final GroupUser g = currentGroup.getMemberByName(pair.id);

        if (g != null) {
            User user = g.getUser();
            if (user != null) {
                if ("success".equals(result)) {
                    EventBusUtils.sendEvent(new GroupRefreshEvent());
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.transfer_success) + g.getDisplayName());
                    finishAndClearSelectedData();
                } else if (result != null) {
                    getIBaseActivity().showToast(result);
                } else {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.unknow_err_transfer_failed));
                }
                // Deselecting the transferred user lets a failed transfer be retried with a fresh
                // tap.
                if (selectedAdapter.contains(user)) {
                    selectedAdapter.remove(user);
                    contactAdapter.updateSelection(user, false);
                }
            } else {
                Log.w(TAG, " user is null,transfer exception," + pair.id + ",result:" + pair.name);
            }
        } else {
            Log.w(TAG, "g user is null,transfer excp:" + pair.id + ",result:" + pair.name);
        }

        updateConfirmButton();
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Any other screen can end this selection by posting ExitChooseEvent; the result is RESULT_OK
     * with no data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ExitChooseEvent event) {
        setResult(Activity.RESULT_OK, null);
        finishAndClearSelectedData();
    }

    /**
     * Event types 1, 2 and 3 for the group shown here finish the screen; other types and other
     * groups are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupEvent event) {
        if (null != currentGroup && null != event) {
            int eventType = event.getmEventType();
            if (currentGroup.getSimpleName().equals(event.getmGroupSimpleName())
                    && (1 == eventType || 3 == eventType || 2 == eventType)) {
                finish();
            }
        }
    }


    /**
     * Role changes redraw the list; a broadcast closes when the user's role no longer allows group
     * sending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleInfoChangedEvent marker) {
        contactAdapter.notifyDataSetChanged();
        if ("broadcast".equals(purpose)) {
            Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
            if (role != null && !role.isAllow_group_send()) {
                finish();
            }
        }
    }


    /**
     * A NameHolder carries the JID of a created chat; it is passed to createReadOnlySession, which
     * acts only while a confirm is pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameHolder nameHolder) {
        String jid = nameHolder.getName();


        createReadOnlySession(jid);
    }

    /**
     * Member count changes update the whole-member title, following the same rule for showing the
     * limit as loadList.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactsRefreshEvent event) {
        if ("display_whole_group_member".equals(purpose)) {
            if (AccountManager2.getInstance().isPublicDisplayMucroomCount()) {
                titleView.setText(String.format(ResourceUtils.getString(context, R.string.all_group_member), displayList.size(), AccountManager2.getInstance().getmMaxMemberCount()));
            } else {
                titleView.setText(ResourceUtils.getString(context, R.string.all_group_member_no));
            }
        }
    }
}
