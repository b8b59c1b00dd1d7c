/*
 * Shows the details of one friend or group notification and lets the current account accept or
 * reject it. On create it registers with the event bus, takes the current notification message
 * from NotificationManger, and refreshView fills the header, avatar, name, note and status from
 * that message's NotificationBean. Which branch runs depends on the notification type string and
 * on whether the current account is the requester or the receiver. Accept and reject go through a
 * FriendRequestHandler; the activity implements the IHandleNotificationView callbacks
 * handleFriendRequestResult and showLoading. Main-thread event handlers close the page on success,
 * show a toast on failure, or redraw the page for a new message.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.module.NotificationBean
import ak.im.module.User
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UserManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.presenter.impl.HandleNotificationImpl
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Window
import androidx.core.content.ContextCompat
import app.presenter.view.IHandleNotificationView
import ak.im.event.AddUserResultEvent
import ak.im.event.ChatMessageFlags
import ak.im.event.ChatMessageHolder
import ak.im.event.MessageDetails
import ak.im.event.SwitchToMainEvent
import ak.im.event.ToastEvent
import kotlinx.android.synthetic.main.activity_notification_detail.*
import ak.im.utils.UserNameUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.presenter.FriendRequestHandler
import ak.im.R
import ak.im.utils.ViewUtils

/**
 * 好友通知，详情页面
 */
class NotificationDetailsActivity : SlideBaseActivity(), IHandleNotificationView {
    /**
     * The message read in init; stays null when NotificationManger has none, and then nothing is
     * drawn and both action buttons do nothing.
     */
    private var notificationMessage: ChatMessage? = null
    private var handler: FriendRequestHandler? = null
    /**
     * Set at the start of every refreshView; showFriendBeforeHint reads it, so calling that before
     * any refreshView throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationBean: NotificationBean

    private fun closePage() {
        finish()
    }

    private fun init() {
        bindBackButton()
        // Registration comes before the first draw, so a ChatMessageHolder event posted from then
        // on redraws the page.
        EventBusUtils.register(this)
        notificationMessage = NotificationManger.getInstance().notificationChatMsg
        notificationMessage?.run { refreshView(this) }
        // Built after the first draw; only the accept and reject listeners use it.
        handler = HandleNotificationImpl(this, this)
        bindActionButtons()
    }

    @SuppressLint("SetTextI18n")
    private fun showAdditionalMessage(show: Boolean, bean: NotificationBean) {
        val tips = ResourceUtils.getString(context, R.string.tips_msg)
        val nothing = ResourceUtils.getString(context, R.string.nothing_attach)
        // show is true only when the bean's reason is non-empty, so the line reads either the
        // prefix plus the reason or the prefix plus the "nothing attached" text.
        if (show) {
            mTVAdditionalMsg.text = tips + bean.reason
        } else {
            mTVAdditionalMsg.text = tips + nothing
        }
    }

    /**
     * Fills the header with the requester of a group request and shows an extra line that names
     * the group in a highlight colour; it also rebinds the info row to open the requester's
     * profile.
     */
    private fun showRequesterInfo(user: User, groupName: String, group: Group?) {
        GlideImageManager.getInstance().displayUserAvatar(user, mIVAvatar)
        mTVName.text = UserNameUtils.getUserDisplayNameWithOrg(user)
        mTVMoreInfo.text = user.remark
        bindUserInfoClick(user.jid)
        val string = ResourceUtils.getString(context, R.string.item_notification_mucroom_request_receiver, groupName)
        val spannable = SpannableString(string)
        // The colour span covers the last groupName.length characters, which relies on the
        // formatted string ending with the group name; for example, a 12-character string with a
        // 4-character name colours indices 8 to 12.
        val start = string.length - groupName.length
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.green_68)), start, string.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mTVGroupName.text = spannable
        ViewUtils.visible(mTVGroupName)
        // The group line is only clickable when the group is known locally, and it opens the group
        // by its simpleName.
        group?.apply {
            mTVGroupName.setOnClickListener {
                AkeyChatUtils.startGroupInfoOrGroupPreviewActivity(this@NotificationDetailsActivity, this.simpleName)
            }
        }

    }

    private fun bindActionButtons() {
        mBtnAccept.setOnClickListener {
            // Before accepting, the contact count is checked against the account's friend limit.
            // When over the limit, a dialog offers to go to the main activity and posts
            // SwitchToMainEvent, and the request itself is not sent.
            if (!AccountManager2.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().contactCount)) {
                iBaseActivity.showAlertDialog(getString(R.string.friend_num_hint, AccountManager2.getInstance().limitNumForFriend),
                        ResourceUtils.getString(context, R.string.do_delete),
                        ResourceUtils.getString(context, R.string.cancel),
                        {
                            iBaseActivity.dismissAlertDialog()
                            AkeyChatUtils.switchToMainActivity(this)
                            EventBusUtils.sendEvent(SwitchToMainEvent())
                        },
                        {
                            iBaseActivity.dismissAlertDialog()
                        })
                return@setOnClickListener
            }
            notificationMessage?.apply {
                handler?.accept(this)
            }
        }
        mBtnReject.setOnClickListener {
            notificationMessage?.apply {
                handler?.reject(this)
            }
        }
    }

    private fun bindBackButton() {
        mIVBack.setOnClickListener {
            finish()
        }
    }

    private fun showFriendBeforeHint() {
        // The "were friends before" hint appears only when the bean carries a non-empty requester
        // nickname; otherwise the view keeps its layout visibility.
        if (notificationBean.requesterNickName.isNotEmpty()) {
            tvFriendBefore.let {
                it.text = ResourceUtils.getString(context, R.string.notification_hint_friend_before, notificationBean.requesterNickName)
                ViewUtils.visible(it)
            }
        }
    }

    private fun bindGroupInfoClick(group: Group?, simpleName: String) {
        // Replaces any earlier listener on the info row, so the row opens the group named by
        // simpleName instead of a user profile.
        mCLInfoRoot.setOnClickListener {
            AkeyChatUtils.startGroupInfoOrGroupPreviewActivity(this, simpleName)
        }
    }

    /**
     * Binds the info row to open a user's profile, but only after asking the server whether the
     * account still exists. The name sent to the server is the bean's requester when jid is empty;
     * otherwise it is looked up from the jid.
     */
    private fun bindUserInfoClick(jid: String) {
        mCLInfoRoot.setOnClickListener {
            notificationMessage?.run {
                val accountName = if (jid.isEmpty()) {
                    notificationMessage?.notificationBean?.requester
                } else {
                    UserManager.getInstance().getUserNameByJid(jid)
                }
                // The server query runs off the main thread; toasts and navigation happen in
                // uiThread.
                this@NotificationDetailsActivity.doAsync {
                    // Names that contain the splicer go through getStrangerFromServer, where null
                    // means the lookup failed and an empty result means the account is logged out.
                    // All other names, including null, go through getAStrangerFromServer.
                    if (!accountName.isNullOrEmpty() && StringUtils.isContainsSplicer(accountName)) {
                        val stranger = UserManager.getInstance().getStrangerFromServer(accountName)
                        uiThread {
                            if (stranger == null) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.add_new_user_failure))
                                return@uiThread
                            } else if (stranger.isEmpty()) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.the_account_was_logout))
                                return@uiThread
                            }
                            AkeyChatUtils.startUserInfoActivity(this@NotificationDetailsActivity, jid)
                        }
                    } else {
                        val aStranger = UserManager.getInstance().getAStrangerFromServer(accountName)
                        uiThread {
                            try {
                                if (aStranger == null) {
                                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.add_new_user_failure))
                                    return@uiThread
                                } else if (aStranger.strangersResponse.result.returnCode == 0 && aStranger.getmQueryedUsers() == null) {
                                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.the_account_was_logout))
                                    return@uiThread
                                }
                                // The local part before "@" must resolve to a locally known user;
                                // otherwise the logged-out toast is shown. An empty jid splits to
                                // a single empty string, so split[0] does not throw.
                                val split = jid.split("@")
                                if (UserManager.getInstance().getUserInfoByName(split[0], false, false) != null) {
                                    AkeyChatUtils.startUserInfoActivity(this@NotificationDetailsActivity, jid)
                                } else {
                                    iBaseActivity.showToast(R.string.the_account_was_logout)
                                }
                            } catch (e: Throwable) {
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.add_new_user_failure))
                                AkeyChatUtils.logException(e)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the page from the approval buttons to the status line and posts ChatMessageFlags
     * for the message. Only "allow" and "reject" set a status text; any other type leaves the
     * previous text in place.
     */
    override fun handleFriendRequestResult(chatMessage: ChatMessage, type: String) {
        mTVStatus.let {
            ViewUtils.visible(it)
        }
        mLayoutApproval.let {
            ViewUtils.gone(it)
        }
        EventBusUtils.sendEvent(ChatMessageFlags(chatMessage, true))
        if (type == "allow") {
            mTVStatus.text = ResourceUtils.getString(context, R.string.you_have_accepted_the_request)
        } else if (type == "reject") {
            mTVStatus.text = ResourceUtils.getString(context, R.string.you_have_rejected_the_request)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_detail)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registration in init.
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageDetails) {
        iBaseActivity.dismissPGDialog()
        val url = event.url
        if ("success" == url) {
            closePage()
        } else {
            if (!url.isNullOrEmpty()) {
                iBaseActivity.showToast(url!!)
            } else {
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.net_err_op_failed))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshView(chatMessage: ChatMessage) {
        notificationBean = chatMessage.notificationBean
        val notificationType = notificationBean.notificationType
        val showAdditionalMessage = !TextUtils.isEmpty(notificationBean.reason)
        var requester = UserManager.getInstance().getUserInfoByName(notificationBean.requester, false, false)
        val operator = UserManager.getInstance().getUserInfoByName(notificationBean.operator, false, false)
        var receiver = UserManager.getInstance().getUserInfoByName(notificationBean.receiver, false, false)
        val group = GroupManager.getInstance().getGroupBySimpleName(notificationBean.mucroom)
        val newNickName = notificationBean.groupNickName
        val answer = NotificationManger.getInstance()
        // These report whether the current account is the requester or the receiver; both drive
        // nearly every later branch.
        val userIsReq = answer.isRequester(notificationBean.requester)
        val userIsRev = answer.isReceiver(notificationBean.receiver)
        var needSearchInServer = false
        // When the current account is the receiver and the requester is unknown locally, a
        // placeholder User is built from remoteUser, and needSearchInServer makes the avatar load
        // from the remote thumb key and server id.
        if (userIsRev && requester == null) {
            needSearchInServer = if (notificationBean.remoteUser == null) {
                false
            } else {
                val remoteUser = notificationBean.remoteUser
                requester = User()
                remoteUser?.let {
                    requester.nickName = it.nick
                    requester.akeyId = it.akeyid
                    requester.headImgThumb = it.thumbkey
                }

                true
            }
        }
        // Same fallback for the receiver when the current account is the requester; here the flag
        // is set only inside the remoteUser let.
        if (userIsReq && receiver == null) {
            if (notificationBean.remoteUser != null) {
                receiver = User()
                notificationBean.remoteUser?.let {
                    receiver.nickName = it.nick
                    receiver.akeyId = it.akeyid
                    receiver.headImgThumb = it.thumbkey
                    needSearchInServer = true
                }
            }
        }

        // For every friend type, show the counterpart: the requester when the current account
        // receives, the receiver when it requested.
        if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
            GlideImageManager.getInstance().loadImageFromResource(mIVTitleImg, R.drawable.ic_avatar_notice_friends)
            mTVTitleName?.let {
                it.text = ResourceUtils.getString(context, R.string.friend_notify_message)
            }
            if (userIsRev && requester != null) {
                if (needSearchInServer) {
                    val remoteUser = notificationBean.remoteUser
                    remoteUser?.let { GlideImageManager.getInstance().displayUserThumbAvatar(it.thumbkey, mIVAvatar, it.serverId) }
                } else {
                    GlideImageManager.getInstance().displayUserAvatar(notificationBean.requester, mIVAvatar)
                }
                mTVName.text = UserNameUtils.getUserDisplayNameWithOrg(requester)
                mTVMoreInfo.text = requester.remark
                bindUserInfoClick(requester.jid)
            } else if (userIsReq && receiver != null) {
                if (needSearchInServer) {
                    val remoteUser = notificationBean.remoteUser
                    remoteUser?.let { GlideImageManager.getInstance().displayUserThumbAvatar(it.thumbkey, mIVAvatar, it.serverId) }
                } else {
                    GlideImageManager.getInstance().displayUserAvatar(notificationBean.receiver, mIVAvatar)
                }
                mTVName.text = UserNameUtils.getUserDisplayNameWithOrg(receiver)
                mTVMoreInfo.text = receiver.remark
                bindUserInfoClick(receiver.jid)
            } else {
                // Neither side could be resolved, so the raw name and the default avatar are shown
                // and the message is logged as illegal.
                mTVName.text = if (userIsRev) notificationBean.requester else notificationBean.receiver
                mTVMoreInfo.text = null
                GlideImageManager.getInstance().displayResourceImage(mIVAvatar, R.drawable.ic_user_avatar)
                Log.e("NotificationDetailsActivity", "the notification msg is illegal")
            }
        } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
            GlideImageManager.getInstance().loadImageFromResource(mIVTitleImg, R.drawable.ic_avatar_notice_groups)
            mTVTitleName?.let {
                it.text = ResourceUtils.getString(context, R.string.group_notify_message)
            }
            // For group types only the requester's own view shows the group here; other roles get
            // their header from the type switch below.
            if (userIsReq) {//申请者为本人
                GlideImageManager.getInstance().displayGroupAvatar(notificationBean.groupAvatarUrl, mIVAvatar)
                mTVName.text = newNickName
                mTVMoreInfo.text = group?.news ?: ""
                // The group's simpleName comes from the bean's mucroom field.
                bindGroupInfoClick(group, notificationBean.mucroom)
            }
        }
        showAdditionalMessage(showAdditionalMessage, notificationBean)
        // Defaults before the type switch: approval hidden, status visible and group line hidden.
        // Each case below only changes what differs.
        mLayoutApproval.let {
            ViewUtils.gone(it)
        }
        mTVStatus.let {
            ViewUtils.visible(it)
        }
        mTVGroupName.let {
            ViewUtils.gone(it)
        }
        when (notificationType) {
            "friendsandmucrooms_notification.friend_request" -> {
                // Only the receiver of a pending friend request sees the accept and reject
                // buttons, with the status line hidden.
                if (userIsRev) {
                    ViewUtils.visible(mLayoutApproval)
                    ViewUtils.gone(mTVStatus)
                    showFriendBeforeHint()
                } else if (userIsReq) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context, R.string.wait_verification)
                    }
                }
            }
            "friendsandmucrooms_notification.friend_request_rejected" -> {
                if (userIsRev) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context, R.string.you_have_rejected_the_request)
                    }
                    showFriendBeforeHint()
                } else if (userIsReq) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context, R.string.item_notification_friend_request_rejected_requester)
                    }
                }
            }
            "friendsandmucrooms_notification.friend_request_accepted" -> {
                if (userIsRev) {
                    mTVStatus.text = ResourceUtils.getString(context, R.string.you_have_accepted_the_request)
                    showFriendBeforeHint()
                } else if (userIsReq) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context, R.string.item_notification_friend_request_accepted_requester)
                    }
                }
            }
            "friendsandmucrooms_notification.friend_deleted" -> {
                // friend_deleted sets the same text whatever role the current account has.
                mTVStatus.let {
                    it.text = ResourceUtils.getString(context, R.string.item_notification_friend_deleted_receiver)
                }
            }
            "friendsandmucrooms_notification.mucroom_request" -> {
                if (userIsReq) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context, R.string.wait_verification)
                    }
                } else {
                    // When the requester is unknown and has no remoteUser fallback, the status
                    // stays visible with whatever text it had and no approval buttons appear.
                    requester?.let {
                        showRequesterInfo(it, newNickName, group)
                        ViewUtils.visible(mLayoutApproval)
                        ViewUtils.gone(mTVStatus)
                    }
                }
            }
            "friendsandmucrooms_notification.mucroom_quit" -> {
                // Unlike mucroom_destroyed below, a quit notification keeps the info row clickable
                // into the group.
                GlideImageManager.getInstance().displayGroupAvatar(notificationBean.groupAvatarUrl, mIVAvatar)
                mTVName.text = newNickName
                mTVMoreInfo.text = group?.news ?: ""
                bindGroupInfoClick(group, notificationBean.mucroom)
                mTVStatus.let {
                    it.text = ResourceUtils.getString(context, R.string.item_notification_mucroom_quit_receiver)
                }
            }

            "friendsandmucrooms_notification.mucroom_destroyed" -> {
                GlideImageManager.getInstance().displayGroupAvatar(notificationBean.groupAvatarUrl, mIVAvatar)
                mTVName.text = newNickName
                mTVMoreInfo.text = group?.news ?: ""
                mTVStatus.let {
                    it.text = ResourceUtils.getString(context, R.string.item_notification_mucroom_destroyed_receiver)
                }
            }
            "friendsandmucrooms_notification.mucroom_request_accepted" -> {
                // Both accepted and rejected group cases need the operator resolved locally; if it
                // is null, the status text is left unchanged.
                if (userIsReq && operator != null) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context,
                                R.string.item_notification_mucroom_request_accepted_requester,
                                UserNameUtils.getUserDisplayNameWithoutOrgGroup(operator))
                    }
                } else if (operator != null && requester != null) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context,
                                R.string.detail_notification_mucroom_request_accepted_receiver,
                                UserNameUtils.getUserDisplayNameWithoutOrgGroup(operator))
                    }
                    // The requester info replaces the group header and rebinds the info row to the
                    // requester's profile.
                    showRequesterInfo(requester, newNickName, group)
                }
            }
            "friendsandmucrooms_notification.mucroom_request_rejected" -> {
                if (userIsReq && operator != null) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context,
                                R.string.item_notification_mucroom_request_rejected_requester,
                                UserNameUtils.getUserDisplayNameWithoutOrgGroup(operator))
                    }
                } else if (operator != null && requester != null) {
                    mTVStatus.let {
                        it.text = ResourceUtils.getString(context,
                                R.string.detail_notification_mucroom_request_rejected_receiver,
                                UserNameUtils.getUserDisplayNameWithoutOrgGroup(operator))
                    }
                    showRequesterInfo(requester, newNickName, group)
                }
            }
        }
    }

    override fun showLoading() {
        // The dialog is dismissed when a MessageDetails event arrives.
        iBaseActivity.showPGDialog(R.string.please_wait)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AddUserResultEvent) {
        val u = event.user ?: return
        if (event.status == addUserYes) {
            AkeyChatUtils.startChatActivity(this, u.jid, null, "single", null)
            closePage()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChatMessageHolder) {
        // Redraws from the event's message, but notificationMessage is not reassigned, so the
        // accept and reject buttons still act on the message read in init.
        refreshView(event.chatMessage)
    }

    companion object {
        /**
         * AddUserResultEvent status value that triggers opening the chat.
         */
        private const val addUserYes = 2
    }
}
