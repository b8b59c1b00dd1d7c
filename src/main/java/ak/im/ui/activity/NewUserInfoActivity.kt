/*
 * Shows one user's profile screen, chosen by the "aim_user" extra, with one layout for contacts
 * and another for strangers. init resolves the user, works out isFriend and mRole, then binds
 * identification, then the friend or stranger views, and last the common views, whose
 * account-status step can override visibility set earlier. mUser, mRole, isFriend and mJid are
 * shared by every handler, and most of them dereference mUser with !!, so init must have succeeded
 * first. Switches and buttons send server requests through RxJava and put the switch back on
 * failure. The receiver and EventBus handlers re-run init or rebind parts of the screen when the
 * user, role, phone or VoIP settings change.
 */
package ak.im.ui.activity

import ak.event.DefineXmppErrorEvent
import ak.im.module.Role
import ak.im.module.User
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.SyncManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.EmojiconTextView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.CallHelper
import ak.im.utils.ClickUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.smack.GroupIq
import ak.view.AKSwitchBtn
import ak.view.AKeyDialog
import ak.view.CircleImageView
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.asim.protobuf.Akeychat
import app.presenter.view.UserView
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import ak.im.event.ActivityHolder
import ak.im.event.FriendRequestSentEvent
import ak.im.event.PhoneInfoChangedEvent
import ak.im.event.RoleInfoChangedEvent
import ak.im.event.ForbiddenAddFriendEvent
import ak.im.event.NicknameHolder
import ak.im.event.UserStatus
import ak.im.event.UserWrapper
import ak.im.event.VoipConfigEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.net.ApiObserver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.filter.StanzaIdFilter
import app.presenter.UserInfoPresenterImpl
import ak.im.res.ActionConstants
import ak.im.R
import ak.im.utils.ViewUtils

class NewUserInfoActivity : OldActivity(), UserView {
    /**
     * True when the user's name is a key in the contact list; set in init and read by
     * bindPhoneInfo and bindAccountStatus to choose what to show.
     */
    var isFriend: Boolean = false
    /**
     * Resolved in init; handlers dereference it with !!, so they may only run after init found a
     * user.
     */
    var mUser: User? = null
    /**
     * Null hides the identification badge; replaced by the NicknameHolder and RoleInfoChangedEvent
     * handlers.
     */
    var mRole: Role? = null
    var userInfoPresenterImpl: UserInfoPresenterImpl? = null
    /**
     * Taken from the "aim_user" extra; an empty value makes init finish the screen.
     */
    var mJid = ""
    /**
     * Forwarded to getStrangerResult when a NicknameHolder event arrives.
     */
    var mGroupName = ""

    /**
     * Registered in onResume for three actions, but only a presence change triggers any work.
     */
    private val userInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ActionConstants.PRESENCE_CHANGED_ACTION -> {
                    val uid = intent.getStringExtra("aim_user")
                    Log.d(TAG, "modify user key,jid:$uid")
                    // Looks up the contact named in the broadcast; a miss, or no current user,
                    // ends handling with a warning.
                    val userInfo = UserManager.getInstance().getUserIncontacters(uid)
                    if (userInfo == null || mUser == null) {
                        Log.w(TAG, "receive some broadcast action,user is null,so return")
                        return
                    }
                    // Only a broadcast about the displayed user, matched by name, replaces mUser
                    // and rebinds the whole screen through init.
                    if (userInfo.name == mUser!!.name) {
                        mUser = userInfo
                        Log.i(TAG, "update user info: " + userInfo.name)
                        init()
                    } else
                        Log.i(TAG, "update other user info: " + userInfo.name)
                }
            }
        }
    }

    /**
     * Called after a successful 50 or 51 result; a thrown exception becomes a failure toast
     * instead of a success toast.
     */
    private fun sendAddFriendRequest(tips: String) {
        try {
            Log.i(TAG, "adduser tips:$tips")
            UserManager.getInstance().createSubscriber(mJid, mUser!!.displayName, tips)
            iBaseActivity.showToast(ResourceUtils.getString(activityContext, R.string.add_new_user))
        } catch (e: Exception) {
            e.printStackTrace()
            iBaseActivity.showToast(ResourceUtils.getString(activityContext, R.string.add_new_user_failure))
        }
    }

    /**
     * Opens a single chat only when the name is a contact key; otherwise it just logs.
     */
    private fun startChat(username: String) {
        if (UserManager.getInstance().contactersContainsKey(username)){
            AkeyChatUtils.startChatActivity(this,username,null,"single",null)
        }else{
            Log.w(TAG,"create chat with unknow name $username")
        }
    }

    /**
     * Wires the contact layout. A remark, when set, becomes the title and the real nickname moves
     * to the mark row; for example remark "R" and nickname "N" show "R" as title and "N" under it,
     * while an empty remark shows "N" and hides the mark row.
     */
    private fun bindFriendViews() {
        ViewUtils.gone(findViewById(R.id.add_friend_layout))
        findViewById<CustomTextView>(R.id.phone_text).text = mUser?.phone
        findViewById<LinearLayout>(R.id.share_card_btn).setOnClickListener {
            AkeyChatUtils.sendCard(iBaseActivity, mUser!!)
        }
        findViewById<LinearLayout>(R.id.file_layout).setOnClickListener {
            AkeyChatUtils.startCloudDriverActivity(iBaseActivity, "single_ak_cloud_check", mUser!!.getJID(), 0L, false)
        }
        val nickName = mUser?.remarkNickName ?: ""
        if (nickName.isEmpty()) {
            findViewById<EmojiconTextView>(R.id.user_nickname_txt).text = mUser?.nickName
            ViewUtils.gone(findViewById(R.id.mark_layout))
        } else {
            ViewUtils.visible(findViewById(R.id.mark_layout))
            findViewById<EmojiconTextView>(R.id.user_nickname_txt).text = nickName
            findViewById<CustomTextView>(R.id.mark_txt).text = mUser?.nickName
        }
        // The mute switch starts from the stored pushStatus, and each click sends its new checked
        // state to updatePushStatus.
        findViewById<AKSwitchBtn>(R.id.mute_btn).setCheckedImmediatelyNoEvent(mUser!!.pushStatus)
        findViewById<AKSwitchBtn>(R.id.mute_btn).setOnClickListener {
            updatePushStatus(findViewById<AKSwitchBtn>(R.id.mute_btn).isChecked)
        }
        // The screenshot switch mirrors membership of the user's name in fFriendList, and the file
        // switch mirrors absence from fRFriendList; while the first is on, the file switch is
        // disabled.
        findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(isInFriendList())
        findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(isNotInRFriendList())
        findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isEnabled = !isInFriendList()
        findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setOnClickListener {
            // In offline-server mode the dialog is shown and the switch is reset from the list, so
            // no request is sent.
            if (AccountManager2.getInstance().isOffServerModel()) {
                AkeyChatUtils.showServerOffDialog(this)
                findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(isInFriendList())
                return@setOnClickListener
            }
            val map = HashMap<Int, Any>()
            val puBuilder = Akeychat.FriendScreenshotPunish.newBuilder()
            puBuilder.username = mUser!!.name
            // The requested value is the inverse of current membership, not the switch state; a
            // name absent from fFriendList sends true.
            puBuilder.value = !UserManager.getInstance().userMe.getfFriendList()
                .contains(mUser!!.name)
            val exData = puBuilder.build()
            // The protobuf goes under key 35 of the map passed to updateUserPublicInfoWithRX.
            map[35] = exData
            UserManager.getInstance().updateUserPublicInfoWithRX(map)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(object : ApiObserver<Akeychat.UserPublicSetResponse>() {

                    // A DefineXmppErrorEvent supplies its own message; any error puts the switch
                    // back to what fFriendList says.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        Log.debug("修改截屏", e.message)
                        if (e is DefineXmppErrorEvent) {
                            iBaseActivity.showToast(e.des)
                        }
                        findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(isInFriendList())
                    }

                    override fun onNext(value: Akeychat.UserPublicSetResponse) {
                        Log.debug("修改截屏", value.toString())
                        // On returnCode 0, turning the switch on forces the file switch on and
                        // locks it, and turning it off unlocks the file switch; a nonzero code
                        // shows the server description and restores the switch.
                        if (value.result.returnCode == 0) {
                            if (findViewById<AKSwitchBtn>(R.id.ios_screen_btn).isChecked) {
                                findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(true)
                                findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isEnabled = false
                            } else {
                                findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isEnabled = true
                            }
                        } else {
                            if (value.result.hasDescription()) {
                                iBaseActivity.showToast(value.result.description)
                            }
                            findViewById<AKSwitchBtn>(R.id.ios_screen_btn).setCheckedImmediatelyNoEvent(isInFriendList())
                        }
                    }

                })
        }

        findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setOnClickListener {
            if (AccountManager2.getInstance().isOffServerModel()) {
                AkeyChatUtils.showServerOffDialog(this)
                findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(isNotInRFriendList())
                return@setOnClickListener
            }
            // While the user is in fFriendList the file switch cannot change, so the click is
            // undone and the switch stays on and disabled.
            if (isInFriendList()) {
                findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).apply {
                    setCheckedImmediatelyNoEvent(true)
                    isEnabled = false
                }
                return@setOnClickListener
            }
            val map = HashMap<Int, Any>()
            val puBuilder = Akeychat.FriendReadonlyScreenshotPunish.newBuilder()
            puBuilder.username = mUser!!.name
            // Unlike the other switch, this sends the switch's own new checked state, under key
            // 36.
            puBuilder.value = findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isChecked
            val exData = puBuilder.build()
            map[36] = exData
            UserManager.getInstance().updateUserPublicInfoWithRX(map)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(object : ApiObserver<Akeychat.UserPublicSetResponse>() {

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (e is DefineXmppErrorEvent) {
                            iBaseActivity.showToast(e.des)
                        }
                        // Failure is undone by inverting the current switch state rather than
                        // rereading fRFriendList.
                        findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(!findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isChecked)
                    }

                    override fun onNext(value: Akeychat.UserPublicSetResponse) {
                        // returnCode 0 keeps the new state as it is.
                        if (value.result.returnCode == 0) return
                        if (value.result.hasDescription()) {
                            iBaseActivity.showToast(value.result.description)
                        }
                        findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).setCheckedImmediatelyNoEvent(!findViewById<AKSwitchBtn>(R.id.ios_file_screen_btn).isChecked)
                    }

                })
        }
        // Checks run in order: no user, offline mode, a "#" name, the assistant or own account,
        // then a double-click guard before the call.
        findViewById<LinearLayout>(R.id.call_btn).setOnClickListener {
            if (mUser == null) return@setOnClickListener
            if (AccountManager2.getInstance().isOffServerModel()) {
                AkeyChatUtils.showServerOffDialog(this)
                return@setOnClickListener
            }
            val fakeUser = mUser?.name
            // Names are split on "#" with trailing empty parts dropped; "a#b" gives two parts and
            // shows a dialog naming "b", while "a#" gives one part and falls through to the call.
            if (fakeUser?.contains("#")!!) {
                if (mUser?.name?.split("#".toRegex())?.dropLastWhile { it.isEmpty() }
                        ?.toTypedArray()?.size!! > 1) {
                    val uname = mUser?.name?.split("#".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(1)
                    iBaseActivity.showAlertDialog(ResourceUtils.getString(activityContext, R.string.box_content_21, uname)
                        , ResourceUtils.getString(activityContext, R.string.submit),
                        View.OnClickListener
                        {
                            iBaseActivity.dismissAlertDialog()
                        }, true)
                    return@setOnClickListener
                }
            }
            // For the assistant or the own account, a WebViewActivity opens with a fixed "purpose"
            // extra instead of a call.
            if (AkeyChatUtils.isAKeyAssistant(mJid) || UserManager.getInstance().isUserMebyJID(mJid)) {
                val intent = Intent(activityContext, WebViewActivity::class.java)
                intent.putExtra("purpose", "0a9605c6e4f5d5b4")
                startActivity(intent)
                return@setOnClickListener
            }
            // Rapid repeated taps are ignored so that only one call attempt starts.
            if (!ClickUtils.isFastDoubleClick())
                checkAndMakeCall(it)
        }
        // Visibility follows the global VoIP flag and is refreshed again on VoipConfigEvent.
        updateCallButtonVisibility()
        findViewById<LinearLayout>(R.id.chat_btn).setOnClickListener {
            startChat(mJid)
        }
        // Opens UserInfoModActivity with mod_type 8 and request code 8; the edited remark comes
        // back in "nicknameremark" and is handled by onActivityResult.
        findViewById<ImageView>(R.id.edit_btn).setOnClickListener {
            if (AccountManager2.getInstance().isOffServerModel()) {
                AkeyChatUtils.showServerOffDialog(this)
                return@setOnClickListener
            }
            val intent = Intent()
            intent.setClass(activityContext, UserInfoModActivity::class.java)
            if (mUser != null) {
                intent.putExtra("from_name", mUser!!.name)
            }
            intent.putExtra("mod_type", 8)
            intent.putExtra("nicknameremark", mUser!!.remarkNickName ?: "")
            startActivityForResult(intent, 8)
        }
        // Builds the action sheet at runtime: a complain button and an optional delete button,
        // both 44dp tall and sharing one layoutParams object.
        findViewById<FrameLayout>(R.id.more_btn).setOnClickListener {
            val dialog = Dialog(this)
            val dialogView = layoutInflater.inflate(R.layout.new_user_info_dialog, null)
            val layout = dialogView.findViewById(R.id.root_view) as LinearLayout
            val complainBtn = TextView(this)
            complainBtn.text = ResourceUtils.getString(activityContext, R.string.complain_title)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , dip(44)
            )
            complainBtn.layoutParams = layoutParams
            complainBtn.gravity = Gravity.CENTER
            complainBtn.setTextColor(ContextCompat.getColor(this, R.color.bonchat_text_black))
            complainBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            complainBtn.setOnClickListener {
                AkeyChatUtils.complaintUser(this, mJid, "user")
            }
            // The own role decides whether deleting is allowed; when no role is found, the default
            // of true still shows the delete button.
            val  roleid=UserManager.getInstance().getUserMe().getUser_role_id()
           val role= RoleManager.getInstance().getRoleByIdFromDam(roleid)
            val isDelete = role?.isAllow_delete_friend()?:true
            val deleteBtn = TextView(this)
            deleteBtn.text = ResourceUtils.getString(activityContext, R.string.delete_user)
            deleteBtn.layoutParams = layoutParams
            deleteBtn.gravity = Gravity.CENTER
            deleteBtn.setTextColor(Color.parseColor("#ff4d4f"))
            deleteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            deleteBtn.setOnClickListener {
                AkeyChatUtils.deleteOneFriend(mUser, iBaseActivity)
            }
            layout.addView(complainBtn)
            if(isDelete){
                layout.addView(deleteBtn)
            }


            // Both the cancel button and the outside area dismiss the dialog.
            dialogView.findViewById<View>(R.id.cancel_btn).setOnClickListener { dialog.dismiss() }
            dialogView.findViewById<View>(R.id.outBtn).setOnClickListener { dialog.dismiss() }

            dialog.setContentView(dialogView)
            dialog.show()
            // Window settings are applied after show() to make the dialog full-screen on a
            // transparent background.
            val window = dialog.window!!
            window.setBackgroundDrawableResource(R.color.transparent_absolute)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Phone text set earlier is replaced by bindPhoneInfo's formatted value; the email row is
        // hidden when the address is null or empty.
        bindPhoneInfo()
        val emailAddress = mUser?.emailAddress
        if (emailAddress.isNullOrEmpty())
            ViewUtils.gone(findViewById(R.id.email_layout))
        else ViewUtils.visible(findViewById(R.id.email_layout))
        findViewById<CustomTextView>(R.id.email_text).text = emailAddress
    }


    /**
     * Runs after the friend or stranger binding, for both kinds of user; its final
     * bindAccountStatus call may hide areas those steps showed.
     */
    private fun bindCommonViews() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<CustomTextView>(R.id.account_id).text = mUser?.akeyId
        // An absent server gives an empty enterprise id.
        findViewById<CustomTextView>(R.id.server_id).text = AccountManager2.getInstance().server?.enterpriseId ?: ""
        val remark = mUser?.remark
        if (remark.isNullOrEmpty()) ViewUtils.gone(findViewById(R.id.tv_signature))
        else ViewUtils.visible(findViewById(R.id.tv_signature))
        findViewById<CustomTextView>(R.id.tv_signature).text = remark
        showAvatar(mUser!!)
        // Resolves the real URL of the original head image; a non-empty URL opens ImageActivity,
        // forwarding any group name extra, and an empty one shows the not-set toast.
        findViewById<CircleImageView>(R.id.user_avatar_img).setOnClickListener {
            val intent = Intent()
            val imgUri = GlideImageManager.getInstance().getRealUrl(mUser!!.headImgOrignal)
            if (mUser != null) {
                intent.putExtra("image_uri", imgUri)
                val gname = this@NewUserInfoActivity.intent.getStringExtra("group_name_key")
                if (gname != null)
                    intent.putExtra("group_name_key", gname)
                if (mJid != null && mUser != null && !imgUri.isNullOrEmpty()) {
                    intent.setClass(activityContext, ImageActivity::class.java)
                    startActivity(intent)
                } else {
                    iBaseActivity.showToast(
                        ResourceUtils.getString(
                            activityContext,
                            R.string.not_set_avatar
                        )
                    )
                    return@setOnClickListener
                }
            }
        }
        bindAccountStatus()
    }

    /**
     * Hides every contact-only area and the chat, call and edit buttons, and leaves add-friend as
     * the only action.
     */
    private fun bindStrangerViews() {
        findViewById<EmojiconTextView>(R.id.user_nickname_txt).text = mUser?.nickName

        ViewUtils.gone(findViewById(R.id.scroll_view))
        ViewUtils.gone(findViewById(R.id.phone_layout))
        ViewUtils.gone(findViewById(R.id.friend_layout))
        ViewUtils.gone(findViewById(R.id.email_layout))
        ViewUtils.visible(findViewById(R.id.add_friend_layout))
        ViewUtils.gone(findViewById(R.id.chat_btn))
        ViewUtils.gone(findViewById(R.id.call_btn))
        ViewUtils.gone(findViewById(R.id.edit_btn))
        ViewUtils.gone(findViewById(R.id.mark_layout))

        findViewById<LinearLayout>(R.id.add_friend_layout).setOnClickListener {
            // The offline-mode check is skipped when the screen was opened with is_scan_add true.
            if (!intent.getBooleanExtra("is_scan_add",false)){
                if (AccountManager2.getInstance().isOffServerModel()) {
                    AkeyChatUtils.showServerOffDialog(this)
                    return@setOnClickListener
                }
            }
            if (UserManager.getInstance().isMyFriend(mUser!!.getJID()) && UserManager.getInstance().isUserMebyJID(mUser!!.getJID()))
                return@setOnClickListener
            // On the io thread, counts server matches for the username: names with a splicer use
            // the stranger list size, and other names use the queried-user count of a single
            // lookup.
            Observable.just(StringUtils.getUserNameByJid(mJid)).map { uname ->
                var size = 0
                if (StringUtils.isContainsSplicer(uname)) {
                    val strangerUsers = UserManager.getInstance().getStrangerFromServer(uname)
                    if (strangerUsers != null && strangerUsers.size > 0)
                        size = strangerUsers.size
                } else {
                    val singleStUser = UserManager.getInstance().getAStrangerFromServer(uname)
                    if (singleStUser != null && singleStUser.getmQueryedUsers() != null) {
                        Log.d(TAG, "the user size is :" + singleStUser.getmQueryedUsers().size)
                        size = singleStUser.getmQueryedUsers().size
                    }
                }
                return@map size
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(object : ApiObserver<Int>() {
                    override fun onError(e: Throwable) {
                        iBaseActivity.showToast(
                            ResourceUtils.getString(
                                activityContext,
                                R.string.net_err_op_failed
                            )
                        )
                        e.printStackTrace()
                    }

                    // A positive count runs chatByRole with mRole and opens the chat if the user
                    // has meanwhile become a contact; 0 is shown as a logged-out account.
                    override fun onNext(t: Int) {
                        if (t > 0) {
                            Log.d(TAG, "the stranger is exits")
                            userInfoPresenterImpl!!.chatByRole(mRole, iBaseActivity)
                            if (UserManager.getInstance().isMyFriend(mUser!!.getJID())) {
                                val jidtemp: String = mUser!!.getJID()
                                startChat(jidtemp)
                            }
                        } else {
                            Log.d(TAG, "the stranger is empty")
                            iBaseActivity.showToast(
                                ResourceUtils.getString(
                                    activityContext,
                                    R.string.the_account_was_logout
                                )
                            )
                        }
                    }
                })
        }

        // With no nickname, the stranger is fetched in the background, saved to the database, and
        // replaces mUser before the title is updated; a null result is ignored and a failure only
        // logged.
        if (mUser != null && (mUser!!.nickName.isNullOrEmpty())) {
            Observable.just(mUser?.name).map {
                return@map UserManager.getInstance().getOneStrangerFormServer(it)
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose())
                .subscribe({
                    Log.debug("NewUserInfoActivity", "getOneStrangerFormServer $mUser")
                    if (it == null) return@subscribe
                    UserManager.getInstance().addOneStrangerOrUpdateInDB(it)
                    mUser = it
                    findViewById<EmojiconTextView>(R.id.user_nickname_txt).text = (mUser?.nickName)
                },
                    {
                        Log.e(
                            TAG,
                            "getOneStrangerFormServer failed:" + it.message
                        )
                    })
        }
    }

    /**
     * True when the user's name is absent from the own fRFriendList; it seeds the file switch.
     */
    private fun isNotInRFriendList(): Boolean {
        return !UserManager.getInstance().userMe.getfRFriendList()
            .contains(mUser!!.name)
    }

    /**
     * True when the user's name is in the own fFriendList; it seeds the screenshot switch and
     * locks the file switch.
     */
    private fun isInFriendList(): Boolean {
        return UserManager.getInstance().userMe.getfFriendList()
            .contains(mUser!!.name)
    }

    /**
     * When the permission callback reports true, the AKeyDialog stored in the view's
     * tv_approval_key tag is dismissed; makeCall then runs in both cases.
     */
    private fun checkAndMakeCall(v: View) {
        AkeyChatUtils.checkBackendPermission(this, v) {
            if (it)
                (v.getTag(R.id.tv_approval_key) as AKeyDialog).dismiss()
            CallHelper(iBaseActivity, mUser, 1).makeCall()
        }
    }

    /**
     * Rebinds identification on the given activity; used by the NicknameHolder handler after mRole
     * changes.
     */
    private fun refreshIdentityLater(v: NewUserInfoActivity) {
        v.bindIdentification()
    }

    private fun showAvatar(user: User) {
        GlideImageManager.getInstance().displayUserAvatar(user, findViewById(R.id.user_avatar_img))
    }

    /**
     * Only for contacts. The phone is formatted with the country derived from it, and a contact
     * name is appended in parentheses; for example phone "P" with contact "C" shows "P (C)".
     */
    private fun bindPhoneInfo() {
        if (!isFriend) return
        val new_phone: String = mUser?.let {
            val phone = it.phone
            val country = AccountManager2.getInstance().getCountryBeanByPhone(phone)
            var new_phone = AkeyChatUtils.newShowPhone(phone, country)
            if (it.contactName != null)
                new_phone += " (" + it.contactName + ")"
            new_phone
        } ?: ""

        findViewById<CustomTextView>(R.id.phone_text).text = new_phone
        // With system-level number showing on, the row hides when this user hides the number and
        // the user-level allowance is on; otherwise it shows only if the text is non-empty. With
        // system showing off or no user, the row is hidden.
        if (mUser != null && AccountManager2.getInstance().isShowNumberToFriendBySystem()) {
            if (!mUser!!.isShowPhoneNumber && AccountManager2.getInstance()
                    .isAllowShowNumberToFriendByUser()
            ) {
                ViewUtils.gone(findViewById(R.id.phone_layout))
            } else {
                if (new_phone.isNotEmpty()) ViewUtils.visible(findViewById(R.id.phone_layout))
            }
        } else {
            ViewUtils.gone(findViewById(R.id.phone_layout))
        }
    }

    private fun updateCallButtonVisibility() {
        findViewById<LinearLayout>(R.id.call_btn).visibility =
            if (AccountManager2.getInstance().isGlobalSupportVoip) View.VISIBLE else View.GONE
    }

    /**
     * The badge and its caption show only when a role exists and its identification is open; a
     * blank head_shot_name gives empty text.
     */
    private fun bindIdentification() {
        if (mRole == null) {
            findViewById<ImageView>(R.id.identification_img).visibility = View.GONE
            findViewById<CustomTextView>(R.id.identification_txt).visibility = View.GONE
        } else {
            if (RoleManager.getInstance().isOpenIdentification(mRole))
            {
                findViewById<CustomTextView>(R.id.identification_txt).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.identification_img).visibility = View.VISIBLE
                GlideImageManager.getInstance()
                    .displayUserIdentification(mRole, findViewById(R.id.identification_img))
                findViewById<CustomTextView>(R.id.identification_txt).text =
                    if (TextUtils.isEmpty(mRole!!.head_shot_name)) "" else mRole!!.head_shot_name

            }
            else{
                findViewById<ImageView>(R.id.identification_img).visibility = View.GONE
                findViewById<CustomTextView>(R.id.identification_txt).visibility = View.GONE
            }

        }
    }

    // Cancelled accounts hide the profile content and all action areas
    private fun bindAccountStatus() {
        Log.i(TAG, mUser!!.accountStatus)
        // The enum constant's name is compared with the accountStatus string.
        if (Akeychat.UserStatusType.CANCELEDUSER.name == mUser!!.accountStatus) {
            findViewById<CustomTextView>(R.id.user_status).visibility = View.VISIBLE
            ViewUtils.gone(findViewById(R.id.scroll_view))
            ViewUtils.gone(findViewById(R.id.edit_btn))
            ViewUtils.gone(findViewById(R.id.friend_layout))
            ViewUtils.gone(findViewById(R.id.chat_layout))
            ViewUtils.gone(findViewById(R.id.add_friend_layout))
        } else {
            // Active accounts only show areas here: contacts get the profile, edit, contact and
            // chat areas, and strangers get add-friend; hiding the other set is left to the friend
            // or stranger binding.
            if (isFriend) {
                ViewUtils.visible(findViewById(R.id.scroll_view))
                ViewUtils.visible(findViewById(R.id.edit_btn))
                ViewUtils.visible(findViewById(R.id.friend_layout))
                ViewUtils.visible(findViewById(R.id.chat_layout))
            } else {
                ViewUtils.visible(findViewById(R.id.add_friend_layout))
            }
            findViewById<CustomTextView>(R.id.user_status).visibility = View.GONE
        }
    }

    /**
     * The request runs on the io thread because subscribeOn applies to the upstream however it is
     * placed. "success" saves the switch state to pushStatus and the contact store; any other
     * string, a thrown error, or a null return, which RxJava 2 rejects as a map result and so
     * routes to onError, restores the switch.
     */
    private fun updatePushStatus(isChecked: Boolean) {
        Observable.just(isChecked).map {
            sendMuteRequest(this, it)
        }.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .`as`(bindAutoDispose())
            .subscribe(object : ApiObserver<String?>() {
                override fun onError(e: Throwable) {
                    super.onError(e)
                    Log.e(TAG, "error is " + e.message)
                    findViewById<AKSwitchBtn>(R.id.mute_btn).setCheckedImmediatelyNoEvent(mUser!!.pushStatus)
                }

                override fun onNext(t: String) {
                    if (t.isNullOrEmpty()) findViewById<AKSwitchBtn>(R.id.mute_btn).setCheckedImmediatelyNoEvent(
                        mUser!!.pushStatus
                    )
                    else if (t == "success") {
                        Log.i(TAG, "result is success")
                        mUser!!.pushStatus = findViewById<AKSwitchBtn>(R.id.mute_btn).isChecked
                        UserManager.getInstance().updateContactPushStatus(mUser)
                    } else {
                        Log.i(TAG, "result is $t")
                        findViewById<AKSwitchBtn>(R.id.mute_btn).setCheckedImmediatelyNoEvent(mUser!!.pushStatus)
                    }
                }

            })
    }

    /**
     * Order matters: mJid, mUser, group name, isFriend and mRole must be set before any bind step,
     * and the common binding runs last so its account-status step decides the final visibility.
     */
    private fun init() {
        mJid = intent.getStringExtra("aim_user") ?: ""
        Log.d(TAG, "modify user key,jid:$mJid")
        if (mJid.isEmpty()) {
            finish()
            return
        }
        // The assistant's jid maps to the "customerservice" contact; other jids are looked up
        // directly, and a null user finishes the screen.
        mUser = if (AkeyChatUtils.isAKeyAssistant(mJid)) {
            UserManager.getInstance().getUserIncontacters("customerservice")
        } else {
            UserManager.getInstance().getUserInfoByJid(mJid)
        }
        if (mUser == null) {
            finish()
            return
        }
        Log.d(TAG, mUser.toString())
        mGroupName = intent.getStringExtra("group_name_key") ?: ""
        isFriend = UserManager.getInstance().contactersContainsKey(mUser!!.name)
        mRole = RoleManager.getInstance().getRoleByIdFromDam(mUser!!.user_role_id)

        // A new presenter is created on every init, including reruns caused by broadcasts and
        // UserStatus events.
        userInfoPresenterImpl = UserInfoPresenterImpl(this)

        bindIdentification()
        if (isFriend) bindFriendViews() else bindStrangerViews()
        bindCommonViews()
    }

    companion object {
        private val TAG = NewUserInfoActivity::class.java.simpleName
    }

    /**
     * Sends a GroupIq for mJid whose operation is "close" when the switch is checked and "open"
     * otherwise, then waits up to Smack's default reply timeout for the reply with the same stanza
     * id.
     */
    private fun sendMuteRequest(v: NewUserInfoActivity, openOrClose: Boolean): String? {
        val connection = XMPPConnectionManager.getInstance().connection
        val opt = if (openOrClose) "close" else "open"
        val req = GroupIq(v.mJid, opt)
        // The collector is created before sending, so a reply that arrives quickly is still
        // captured.
        val collector = connection!!.createStanzaCollector(StanzaIdFilter(req.stanzaId))
        try {
            connection.sendStanza(req)
            val response = collector
                .nextResult<GroupIq>(
                    SmackConfiguration.getDefaultReplyTimeout().toLong()
                )
            collector.cancel()// 停止请求results（否则将在内存中保持收集的所有对象）
            // A missing reply returns null, success records the response versionCode under
            // "my_private_info" and returns "success", and anything else returns "failed".
            val result: String = if (response == null) {
                Log.i(TAG, "server_unavaiable")
                return null
            } else if (response.isSuccess) {
                SyncManager.getSingleton().updateSyncInfo(
                    "my_private_info"
                    , response.versionCode
                )
                "success"
            } else {
                "failed"
            }
            return result
        } catch (e: Exception) {
            // The collector is cancelled on the error path too, and null is returned.
            collector.cancel()
            e.printStackTrace()
            Log.i(TAG, "exception")
        }
        return null
    }

    override fun getIBase(): IBaseActivity {
        return iBaseActivity
    }
    override fun getActivity(): Activity {
        return this
    }
    /**
     * Assumes init found a user; the presenter reads the user through this.
     */
    override fun getmUser(): User {
        return mUser!!
    }

    @SuppressLint("StaticFieldLeak")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // The tips extra is read for every code but used only by codes 50 and 51.
            val tips = data?.getStringExtra("ver_tips_key") ?: ""
            when (requestCode) {
                8 -> {
                    val newNickname = data?.getStringExtra("nicknameremark") ?: ""
                    if (newNickname != mUser?.remarkNickName)
                    {
                        NicknameRemarkTask(
                            newNickname,
                            this,
                            activityContext,
                            mUser?.jid
                        ).execute()
                    }
                }
                // Codes 50 and 51 both send the add-friend request with the returned tips, post
                // FriendRequestSentEvent, and close the screen.
                50, 51 -> {
                    Log.i(TAG, "presence tips :$tips")
                    sendAddFriendRequest(tips)
                    EventBus.getDefault().post(FriendRequestSentEvent())
                    finish()
                }
            }
        }
    }

    /**
     * The layout must be set before init because init binds views immediately, and EventBus is
     * registered before init.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        setContentView(R.layout.activity_new_user_info)
        EventBusUtils.register(this)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }
    /**
     * getStrangerResult runs on an EventBus background thread; the role is then applied on the UI
     * thread, followed by rebinding account status and identification.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventAsync(e: NicknameHolder) {
        val role = userInfoPresenterImpl?.getStrangerResult(e.nickname, mUser, mGroupName)
        runOnUiThread {
            mRole = role
            bindAccountStatus()
            refreshIdentityLater(this)
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: VoipConfigEvent?) {
        updateCallButtonVisibility()
    }
    /**
     * Unregisters the receiver that onResume registers, so each resume is paired with one
     * registration.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(userInfoReceiver)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(ActionConstants.AUKEY_STATUS_UPDATE_ACTION)
        filter.addAction(ActionConstants.PRESENCE_CHANGED_ACTION)
        filter.addAction(ActionConstants.UNSTABLE_CHAT_CALL_STATE_ACTION)
        AkeyChatUtils.registerNewReceiver(this, userInfoReceiver, filter)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: UserStatus) {
        // A status change for the displayed user, matched by name, rebinds the whole screen, as
        // after NicknameRemarkTask succeeds.
        if (mUser != null && e.user.name == mUser!!.name) init()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PhoneInfoChangedEvent?) {
        bindPhoneInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: RoleInfoChangedEvent?) {
        // The role is reloaded from the current user's role id before the badge is rebound.
        mRole = RoleManager.getInstance().getRoleByIdFromDam(mUser!!.user_role_id)
        bindIdentification()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: ActivityHolder) {
        // Any instance other than the one carried in the event finishes.
        if (e.activity != this) finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: UserWrapper) {
        // Closes the screen when the event names the displayed user.
        if (e.user != null && mUser != null && e.user.name == mUser!!.name) finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: ForbiddenAddFriendEvent) {
        // Clears open dialogs and shows the event's tips, or the default forbidden text when the
        // tips are empty.
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(if (TextUtils.isEmpty(e.tips)) ResourceUtils.getString(activityContext, R.string.forbidden_add_friend) else e.tips!!)
    }

}
