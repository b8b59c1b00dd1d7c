/*
 * Shows one group's profile screen and lets the current user edit it, with the controls offered
 * depending on the user's role. onCreate resolves the group named by the "aim_group" extra into
 * mGroup, and init then derives the role flags and wires every view. Edits go out through
 * UserInfoModActivity with request codes 6, 7 and 25, or through the avatar codes 3, 4 and 5, and
 * return in onActivityResult. From there they reach the server either through updateGroupSetting
 * (Rx) or through a SetAliasEvent handled on an async EventBus thread. EventBus is registered in
 * onCreate and unregistered in onDestroy, while updateReceiver is registered in onResume and
 * unregistered in onPause. init re-runs on every resume and on refresh or update events, so the
 * views track mGroup.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.AppAction
import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.module.GroupUser
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GlobalValueProvider
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.SyncManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import app.im.task.BackgroundTask
import ak.im.ui.view.CapacityFormatter
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.EmojiconTextView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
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
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSONObject
import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import ak.im.event.AkeyIdModifyEvent
import ak.im.event.CodeHolder
import ak.im.event.ComposedGroupAvatarEvent
import ak.im.event.ContactTarget
import ak.im.event.ContactsRefreshEvent
import ak.im.event.CopyGroupFailedEvent
import ak.im.event.GroupCountChangeEvent
import ak.im.event.GroupEvent
import ak.im.event.GroupForbiddenCheckMemberInfoEvent
import ak.im.event.GroupUpdateEvent
import ak.im.event.GroupMemberHideEvent
import ak.im.event.GroupRefreshEvent
import ak.im.event.MemberNickChangedEvent
import ak.im.event.NicknameProhibitEvent
import ak.im.event.ProhibitFlag
import ak.im.event.SetAliasEvent
import ak.im.event.TitleSubtitle
import ak.im.event.TypeWithPair
import app.config.FlavorConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.net.ApiObserver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.filter.StanzaIdFilter
import ak.im.res.ActionConstants
import ak.im.R
import ak.im.utils.UserNameUtils
import ak.im.utils.ViewUtils
import java.io.File
import java.io.IOException

/**
 * Nearly every member dereferences mGroup with !!. They rely on onCreate and onResume having
 * already found the group, because both finish the activity when the lookup fails. init is reached
 * only after those checks.
 */
class NewGroupInfoActivity : OldActivity() {
    /**
     * Current group. It is replaced when updateReceiver gets refreshGroupInfoAction, and the
     * activity finishes if it cannot be resolved.
     */
    var mGroup: Group? = null

    /**
     * Role flags for the logged-in username, computed in init. Click listeners read them when a
     * click happens, not when the listener is built. updateReceiver refreshes isOwnerOrManager
     * only; isOwner changes only when init runs again.
     */
    var isOwnerOrManager: Boolean = false
    var isOwner: Boolean = false

    /**
     * Holds the camera photo file wrapped for cropping when request code 4 returns.
     */
    private var tempCaptureFile: File? = null

    /**
     * Session key that queryMiyunCapacity passes to the capacity query. It is empty until onCreate
     * fills it from an existing session or derives it from the group's simple name and the
     * username.
     */
    var sessionId: String = ""


    /**
     * Registered in onResume for four actions, but it reacts only to refreshGroupInfoAction. It
     * re-resolves the group and the manager flag without redrawing any view; redrawing is left to
     * init.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ActionConstants.refreshGroupInfoAction) {
                // Same two-step lookup as onCreate: the "aim_group" extra is turned into a simple
                // name, and the group is then fetched by that simple name.
                this@NewGroupInfoActivity.mGroup = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(this@NewGroupInfoActivity.intent.getStringExtra("aim_group")))
                if (this@NewGroupInfoActivity.mGroup == null) {
                    finish()
                    return
                }
                // Only the owner-or-manager flag is refreshed here; isOwner keeps its old value
                // until init runs.
                this@NewGroupInfoActivity.isOwnerOrManager = this@NewGroupInfoActivity.mGroup!!.isOwnerOrManager(AccountManager2.getInstance().getUsername())
            }
        }
    }


    /**
     * Hides the count when the account setting does not publicly show room counts and the user
     * (checked by JID) is not owner or manager. Otherwise it shows members over the account-wide
     * maximum, for example 37 entries in memberMap with a maximum of 500 gives "37/500".
     */
    private fun updateMemberCount() {
        val isHideCount = !AccountManager2.getInstance().isPublicDisplayMucroomCount && !this.mGroup!!.isOwnerOrManager(UserManager.getInstance().userMe.getJID())
        if (isHideCount) {
            ViewUtils.gone(this.findViewById<View>(R.id.group_member_count) as CustomTextView)
        } else {
            ViewUtils.visible(this.findViewById<View>(R.id.group_member_count) as CustomTextView)
            (this.findViewById<View>(R.id.group_member_count) as TextView).text = String.format("%s/%s", mGroup!!.memberMap.size, AccountManager2.getInstance().getmMaxMemberCount())
        }
    }

    /**
     * p is the group's prohibited-info flag. When it is set and the user is neither owner nor
     * manager, eight views are hidden. In every other case seven are shown, and the member row is
     * left to updateMemberCountVisibility so that the member-hide property still wins.
     */
    private fun updateProhibitedView(p: Boolean) {
        if (p && !isOwnerOrManager) {
            ViewUtils.gone(this.findViewById<View>(R.id.share_card_btn))
            ViewUtils.gone(this.findViewById<View>(R.id.group_qr_btn))
            ViewUtils.gone(this.findViewById<View>(R.id.file_size) as TextView)
            ViewUtils.gone(this.findViewById<View>(R.id.ios_screen_layout))
            ViewUtils.gone(this.findViewById<View>(R.id.group_id_layout))
            ViewUtils.gone(this.findViewById<View>(R.id.permission_layout))
            ViewUtils.gone(this.findViewById<View>(R.id.group_owner_layout))
            ViewUtils.gone(this.findViewById<View>(R.id.group_member_layout))
        } else {
            ViewUtils.visible(this.findViewById<View>(R.id.share_card_btn))
            ViewUtils.visible(this.findViewById<View>(R.id.group_qr_btn))
            ViewUtils.visible(this.findViewById<View>(R.id.file_size) as TextView)
            ViewUtils.visible(this.findViewById<View>(R.id.ios_screen_layout))
            ViewUtils.visible(this.findViewById<View>(R.id.group_id_layout))
            ViewUtils.visible(this.findViewById<View>(R.id.permission_layout))
            ViewUtils.visible(this.findViewById<View>(R.id.group_owner_layout))
            updateMemberCountVisibility()
        }
    }

    /**
     * When GroupManager reports that the member-hide property limits this group, both the count
     * text and the member row are hidden. Because initView calls this after updateMemberCount, a
     * hide here overrides the visible count set there.
     */
    private fun updateMemberCountVisibility() {
        if (GroupManager.getInstance().isLimitedByMemberHideProperty(this.mGroup!!.simpleName)) {
            findViewById<TextView>(R.id.group_member_count).visibility = View.GONE
            this.findViewById<View>(R.id.group_member_layout).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.group_member_count).visibility = View.VISIBLE
            this.findViewById<View>(R.id.group_member_layout).visibility = View.VISIBLE
        }
    }

    /**
     * 修改用户的别名
     */
    private fun modifyGroupAlias() {
        // Nothing to edit without a group.
        if (null == this.mGroup) {
            return
        }
        // Offline-server mode blocks the edit before the editor opens.
        if (AccountManager2.getInstance().isOffServerModel) {
            AkeyChatUtils.showServerOffDialog(this)
            return
        }
        // Opens the shared editor in mode 25, prefilled with the user's current nickname in this
        // group. The result returns under request code 25, which posts a SetAliasEvent.
        val i = Intent()
        i.setClass(this.activityContext, UserInfoModActivity::class.java)
        if (null != mGroup) {
            i.putExtra("from_name", mGroup!!.simpleName)
        }
        i.putExtra("mod_type", 25)
        i.putExtra("group_alias", this.mGroup!!.getMemberByName(AccountManager2.getInstance().getUsername()).getmNickname())
        startActivityForResult(i, 25)
    }

    /**
     * Shows the user's own nickname in this group. A missing member record (group still loading)
     * is logged and skipped, and a null nickname leaves the previous text in place.
     */
    private fun updateNickName() {
        if (null != mGroup) {
            val user = mGroup!!.getMemberByName(AccountManager2.getInstance().getUsername())
            if (null == user) {
                Log.w(TAG, "g is null ,may be group is not init finish,ignore")
                return
            }
            val nickName = user.getmNickname()
            if (null != nickName) {
                (this.findViewById<View>(R.id.nick_name_txt) as TextView).text = nickName
            }
        }
    }

    /**
     * Called after an avatar is saved, and from the TitleSubtitle and ComposedGroupAvatarEvent
     * handlers.
     */
    private fun updateGroupAvatar() {
        GlideImageManager.getInstance().displayGroupAvatar(mGroup, findViewById<View>(R.id.user_avatar_layout) as CircleImageView)
    }

    /**
     * 退出本群聊
     */
    private fun showExitDialog() {
        // Confirmation dialog for leaving the group. Touching outside does not close it, so the
        // user must pick yes or no.
        val exitDialog = AKeyDialog(this)
        exitDialog.setTip(ResourceUtils.getString(this.activityContext, R.string.group_exit))
        exitDialog.setCanceledOnTouchOutside(false)
                .setPositiveButton(ResourceUtils.getString(this.activityContext, R.string.yes)) {
                    exitDialog.dismiss()
                    // The quit request is handed to BackgroundTask together with the quiting_group
                    // string and the task name "quitgroup", not run inside the click handler.
                    BackgroundTask({
                        val group = mGroup!!
                        var result: String? = null
                        try {
                            // The full group name is sent. An exception leaves result null, and
                            // that null is still passed to handleExitGroupResult, which decides
                            // the outcome.
                            result = GroupManager.getInstance().quitFromExistGroup(group.name)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        GroupManager.getInstance().handleExitGroupResult(group, result)
                    }, R.string.quiting_group, true, getIBaseActivity()).execute("quitgroup")
                }
                .setNegativeButton(ResourceUtils.getString(this.activityContext, R.string.no)) { exitDialog.dismiss() }
        exitDialog.show()
    }


    /**
     * 解散群聊天
     */
    private fun showDissolveDialog() {
        // Confirmation dialog for dissolving the group. Its checkbox starts unchecked and decides
        // whether members are notified.
        val disDialog = AKeyDialog(this)
        disDialog.setTip(ResourceUtils.getString(this.activityContext,
                R.string.dissolution_group, mGroup!!.nickName))
        disDialog.setCheck(false)
        disDialog.setJournal(ResourceUtils.getString(this.activityContext, R.string.notify_group_members))
        disDialog.setPositiveButton(ResourceUtils.getString(this.activityContext, R.string.know)) {
            disDialog.dismiss()
            // The checkbox state is read once here and captured in a val, so the background task
            // uses the value at the moment of confirmation.
            val isNotify = disDialog.checked
            BackgroundTask({ AkeyChatUtils.destroyGroup(mGroup!!.name, isNotify) }, R.string.desing_group, true, getIBaseActivity()).execute("desgroup")
        }
                .setNegativeButton(ResourceUtils.getString(this.activityContext, R.string.cancel)) { disDialog.dismiss() }
        disDialog.setCanceledOnTouchOutside(true)
        disDialog.show()
    }

    /**
     * Sends one group property to the server. key1 is one of "subject", "news", "akeyid",
     * "screenshot_punish" or "read_screenshot_punish", and value1 is its new value as text.
     * Switches have already flipped by the time this runs, so every failure path flips them back
     * with !value1. For example, turning ios_screen_btn on passes "true", and a failure sets it
     * back to false without firing its listener.
     */
    private fun updateGroupSetting(key1: String, value1: String) {
        if (AccountManager2.getInstance().isOffServerModel) {
            // In offline mode the text keys have nothing to undo, because their views change only
            // after success; only the two screenshot switches are reverted.
            if ("subject" == key1 || "news" == key1) {
            } else if ("screenshot_punish" == key1) {
                (findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(!java.lang.Boolean.parseBoolean(value1))
            } else if ("read_screenshot_punish" == key1) {
                (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(!java.lang.Boolean.parseBoolean(value1))

            }
            AkeyChatUtils.showServerOffDialog(this)
            return
        }
        // Picks the progress text by key. "read_screenshot_punish" and any other key fall to the
        // generic changeing_group text.
        var progressRes: String? = null
        if ("subject" == key1) {
            progressRes = ResourceUtils.getString(this.activityContext, R.string.updateing_group)
        } else if ("news" == key1) {
            progressRes = ResourceUtils.getString(this.activityContext, R.string.updateing_group_description)
        } else if ("akeyid" == key1) {
            progressRes = ResourceUtils.getString(this.activityContext, R.string.setting_akey_id)
        } else if ("screenshot_punish" == key1) {
            progressRes = ResourceUtils.getString(this.activityContext, R.string.setting_screenshot_punish)
        } else {
            progressRes = ResourceUtils.getString(this.activityContext, R.string.changeing_group)
        }

        getIBaseActivity().showPGDialog(null, progressRes, true)
        // The manager takes parallel arrays of property names and values; here each holds a single
        // entry.
        val propertyArr = arrayOf(key1)
        val valueArr = arrayOf(value1)
        GroupManager.getInstance().updateGroupInfoToServerWithRx(this.mGroup, propertyArr, valueArr)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(object : ApiObserver<String>() {
                    // t is "success", "failed", or other text that is shown to the user as the
                    // failure message.
                    override fun onNext(t: String) {
                        if ("success" == t) {
                            if ("subject" == key1) {
                                (findViewById<View>(R.id.nick_name_txt) as TextView).text = value1
                            } else if ("news" == key1) {
                                (findViewById<View>(R.id.group_news_t) as TextView).text = value1
                            } else if ("screenshot_punish" == key1) {
                                // Turning screenshot punishment on forces the file-read switch on
                                // and disables it. Turning it off only re-enables that switch and
                                // leaves its checked state alone. initView applies the same rule.
                                if ((findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).isChecked) {
                                    (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).isEnabled = false
                                    (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(true)
                                } else {
                                    (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).isEnabled = true
                                }
                            }
                            getIBaseActivity().showToast(ResourceUtils.getString(activityContext, R.string.modify_success))
                        } else {
                            // A plain "failed" is replaced by the localized message; any other
                            // server text is shown as it is.
                            getIBaseActivity().showToast(if ("failed" == t) ResourceUtils.getString(this@NewGroupInfoActivity.activityContext, R.string.modify_failed) else t)
                            if ("subject" == key1 || "news" == key1) {
                            } else if ("screenshot_punish" == key1) {
                                (findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(!java.lang.Boolean.parseBoolean(value1))

                            } else if ("read_screenshot_punish" == key1) {
                                (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(!java.lang.Boolean.parseBoolean(value1))

                            }
                        }
                    }

                    // Errors are logged and the progress dialog is closed without a toast. The
                    // switch reverts use the same !value1 rule as the failure branch.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        Log.w(TAG, "update group info error")
                        getIBaseActivity().dismissPGDialog()
                        if ("screenshot_punish" == key1) {
                            (findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(!java.lang.Boolean.parseBoolean(value1))
                        } else if ("read_screenshot_punish" == key1) {
                            (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(!java.lang.Boolean.parseBoolean(value1))
                        }
                    }

                    // The progress dialog is closed in onComplete, or in onError, which also
                    // reverts a screenshot switch.
                    override fun onComplete() {
                        getIBaseActivity().dismissPGDialog()
                        Log.i(TAG, "update group info finish")
                    }
                })
    }


    /**
     * 检测群自身的创建权限与用户配置的成员权限
     * 当自己被创建群的权限被禁用时则返回false，否则返回用户配置的创建权限
     */
    private fun canCreateGroup(): Boolean {
        // Example outcomes: a non-owner gets false; an owner whose role disallows group creation
        // gets false and a log line; an owner with no role loaded gets true.
        if (null == mGroup) {
            Log.i(TAG, "allowCreateGroup group is null")
            return false
        }
        if (!mGroup!!.isOwner(AccountManager2.getInstance().getUsername())) {
            return false
        }
        // The role check applies only after ownership has been confirmed.
        val role = RoleManager.getInstance().getUserMeRole()
        if (null != role) {
            val result = role.isAllow_create_group()
            if (!result) {
                Log.i(TAG, "my role is forbidden create group," + role.getId())
            }
            return result
        }
        // A missing role is logged as an error but does not block creation.
        Log.e(TAG, "my role is null")
        return true

    }


    /**
     * Chooses where the crop output is written. Above API 28 (VERSION_CODES.P) it uses FileUtil's
     * shared crop path; otherwise it uses the group's own avatar path. The cropped result returns
     * under request code 5.
     */
    private fun cropAvatar(uri: Uri) {
        var avatarTmpPath = ""
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            avatarTmpPath = FileUtil.getImagePickCropAndroidR()
        } else {
            avatarTmpPath = ImageUtil.generateGroupAvatarAbsolutePath(mGroup!!.simpleName)
        }
        AkeyChatUtils.crop(uri, Uri.fromFile(File(avatarTmpPath)), getIBaseActivity())
    }

    /**
     * Moves the crop output to a per-upload file, decodes it, and starts the upload. fd only
     * appears in the log. tmpUri is set only on API 29 and above when the crop returned without
     * FLAG, and it is then read through the content resolver instead of the file path.
     */
    private fun handleAvatarFile(avatarTmpPath1: String, tmpUri: Uri?, fd: Boolean) {
        val oriAvatarPath1 = ImageUtil.generateGroupAvatarAbsolutePath(mGroup!!.simpleName)
        // The destination is the group's avatar path with the current time appended. For example,
        // generated path P and time T give the file "PT", so each upload gets a distinct name.
        val avatarPath1 = oriAvatarPath1 + DateUtils.getRightTime()
        var isOpExists = FileUtil.isFileExist(avatarTmpPath1)
        var path1 = avatarTmpPath1
        // On API 29 and above the copy is attempted even when the temp path does not exist,
        // because the content may be reachable only through tmpUri.
        if (isOpExists || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            try {
                if (null != tmpUri) {
                    FileUtil.copyFile(contentResolver.openInputStream(tmpUri), avatarPath1)
                } else {
                    FileUtil.copyFile(File(avatarTmpPath1), avatarPath1)
                }
                // The temp file is removed only after a successful copy. A failed copy falls to
                // the catch and keeps path1 pointing at the temp file.
                FileUtil.deleteFile(avatarTmpPath1)
                path1 = avatarPath1
            } catch (e: IOException) {
                Log.e(TAG, "copy avatarPath failed , reason is " + e.message)
                e.printStackTrace()
            }

        }
        // An image that cannot be decoded ends the flow here, with no upload and no toast.
        val bit = FileUtil.readBitmapFromLocalFile(path1)
        Log.w(TAG, "group avatarUrl path is :" + path1 + ",flag:" + fd)
        if (null == bit) {
            Log.w(TAG, "set group avatarUrl get null bitmap so return:" + path1)
            return
        }
        // Runs with the saved location once the upload side hands it back. It caches the bitmap on
        // the group, stores the group, redraws the avatar, and shows a progress dialog. That
        // dialog stays up until a later dismissPGDialog call, for example from the TitleSubtitle
        // handler. It then broadcasts groupAvatarUploadAction with the group name and the
        // location.
        val onAvatarSaved = { it: String ->
            mGroup!!.headImg = bit
            GroupManager.getInstance().addGroupIntoRamAndDB(mGroup)
            updateGroupAvatar()
            getIBaseActivity().showPGDialog(null, ResourceUtils.getString(activityContext, R.string.uploading_avatar_pls_wait))
            Log.i(TAG, "crop new group avatarUrl for " + mGroup!!.name + " , save on " + it)
            val i = Intent()
            i.action = ActionConstants.groupAvatarUploadAction
            i.putExtra("immessage.group.key.group.name", mGroup!!.name)
            i.putExtra("immessage.group.key.group.info", it)
            sendBroadcast(i)
        }
        val file = File(path1)
        // An API token for an "image" upload is fetched first; DealHeadObserver receives the
        // result together with the file, the callback and this activity.
        var ob = AkeyChatUtils.getCheckApiToken("image")
        // A subscribeOn(io) is added here only on the main thread, and the chain below also
        // subscribes on io. Either way, the result is observed on the main thread.
        ob = if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {
            ob.subscribeOn(Schedulers.io())
        } else {
            ob
        }
        ob.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DealHeadObserver(file, onAvatarSaved, path1, this))
    }

    /**
     * Rebuilds the whole screen from the current mGroup. It runs in onCreate and again in every
     * onResume (so twice on first launch), and also on GroupRefreshEvent and matching
     * GroupUpdateEvent. Re-setting listeners replaces the earlier ones.
     */
    private fun init() {
        isOwnerOrManager = mGroup!!.isOwnerOrManager(AccountManager2.getInstance().getUsername())
        isOwner = mGroup!!.isOwner(AccountManager2.getInstance().getUsername())
        initView()
        // Called last because it resets visibilities that initView has just set.
        updateProhibitedView(mGroup!!.isProhibitedGroupInfo)
    }

    /**
     * Binds every view and listener to mGroup and the role flags. Listeners check role or offline
     * state when clicked, not when bound.
     */
    private fun initView() {
        (findViewById<View>(R.id.back) as ImageView).setOnClickListener { this@NewGroupInfoActivity.finish() }
        (findViewById<View>(R.id.edit_btn) as ImageView).visibility = if (isOwnerOrManager) View.VISIBLE else View.GONE
        // The avatar is shown to everyone; only owners and managers get the image chooser.
        updateGroupAvatar()
        (findViewById<View>(R.id.user_avatar_layout) as CircleImageView).setOnClickListener {
            if (!this@NewGroupInfoActivity.isOwnerOrManager) {
                return@setOnClickListener
            }
            AkeyChatUtils.showDialogChooseImage(this@NewGroupInfoActivity.getIBaseActivity())
        }
        (findViewById<View>(R.id.group_name) as EmojiconTextView).text = this.mGroup!!.nickName
        (findViewById<View>(R.id.edit_btn) as ImageView).setOnClickListener {
            if (!this@NewGroupInfoActivity.isOwnerOrManager) {
                return@setOnClickListener
            }
            val groupname = Intent()
            groupname.setClass(this@NewGroupInfoActivity.activityContext, UserInfoModActivity::class.java)
            if (null != this@NewGroupInfoActivity.mGroup) {
                groupname.putExtra("from_name", this@NewGroupInfoActivity.mGroup!!.simpleName)
            }
            groupname.putExtra("mod_type", 6)
            groupname.putExtra("group_name", this@NewGroupInfoActivity.mGroup!!.nickName)
            this@NewGroupInfoActivity.startActivityForResult(groupname, 6)
        }

        (findViewById<View>(R.id.group_qr_btn) as FrameLayout).setOnClickListener {
            if (null != mGroup) {
                AkeyChatUtils.startQRCodeActivity(
                    this@NewGroupInfoActivity,
                    "groupinfo",
                    mGroup!!.simpleName,
                    null
                )
            }
        }

        (findViewById<View>(R.id.edit_btn) as ImageView).visibility = if (this.isOwnerOrManager) View.VISIBLE else View.GONE

        (findViewById<View>(R.id.group_id_txt) as CustomTextView).text = this.mGroup?.akeyId
        (findViewById<View>(R.id.group_id_layout) as LinearLayout).setOnClickListener {
            if (null != mGroup) {
                if (!isOwnerOrManager) {
                    return@setOnClickListener
                }
                if (AccountManager2.getInstance().isOffServerModel) {
                    AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                    return@setOnClickListener
                }
                val i = Intent()
                i.setClass(this@NewGroupInfoActivity.activityContext, ModifyAsimIdActivity::class.java)
                i.putExtra("set_akey_id_type_key", 1)
                i.putExtra("set_akey_id_group_key", mGroup!!.simpleName)
                startActivity(i)
            }
        }
        // The owner name is filled only when the group is complete and the owner is found among
        // its members; otherwise the field is cleared. Here the name is formatted with the group's
        // prohibit rules.
        val user = this.mGroup!!.getMemberByName(this.mGroup!!.owner)
        if (null != this.mGroup && this.mGroup!!.isComplete && user != null) {
            (findViewById<View>(R.id.owner_name) as CustomTextView).text = UserNameUtils.getUserDisplayNameWithGroupProhibit(user, this.mGroup!!)
        } else {
            (findViewById<View>(R.id.owner_name) as CustomTextView).text = ""
        }
        // The announcement text view is hidden when the news is null or empty.
        val news = mGroup?.news
        (findViewById<View>(R.id.group_news_t) as CustomTextView).visibility = if (news.isNullOrEmpty()) View.GONE else View.VISIBLE
        (findViewById<View>(R.id.group_news_t) as CustomTextView).text = this.mGroup?.news

        (findViewById<View>(R.id.group_announce_layout) as LinearLayout).setOnClickListener {
            if (!isOwnerOrManager) {
                if ((findViewById<View>(R.id.group_news_t) as TextView).text.isNotEmpty()) {
                    getIBaseActivity().showAlertDialog(mGroup?.news, ResourceUtils.getString(activityContext, R.string.know), { v ->
                        getIBaseActivity().dismissAlertDialog()
                    }, true)
                }
                return@setOnClickListener
            }
            val it = Intent()
            it.setClass(this@NewGroupInfoActivity.activityContext, UserInfoModActivity::class.java)
            if (null != mGroup) {
                it.putExtra("from_name", mGroup!!.simpleName)
            }
            it.putExtra("mod_type", 7)
            it.putExtra("group_description", mGroup!!.news)
            this@NewGroupInfoActivity.startActivityForResult(it, 7)
        }

        // This order matters: updateMemberCountVisibility runs after updateMemberCount, so a
        // member-hide rule overrides a visible count.
        updateMemberCount()
        updateMemberCountVisibility()
        (findViewById<View>(R.id.file_layout) as LinearLayout).setOnClickListener {
            AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "group_ak_cloud_check", mGroup!!.name, 0L, false)
        }

        (findViewById<View>(R.id.permission_layout) as LinearLayout).setOnClickListener {
            var permissionIntent = Intent(this@NewGroupInfoActivity, GroupPermissionActivity::class.java)
            permissionIntent.putExtra("aim_group", mGroup?.name)
            startActivity(permissionIntent)
        }

        // The nickname row stays visible unless nicknames are prohibited for non-managers;
        // NicknameProhibitEvent applies the same rule later.
        updateNickName()
        (findViewById<View>(R.id.nick_layout) as LinearLayout).setOnClickListener { modifyGroupAlias() }
        if (null != mGroup) {
            if (mGroup!!.isProhibitedNickname && !mGroup!!.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                (findViewById<View>(R.id.nick_layout) as LinearLayout).visibility = View.GONE

            }
        }
        (findViewById<View>(R.id.following_layout) as LinearLayout).setOnClickListener {
            val attentionList = mGroup!!.getmAttentionList()
            if (null != attentionList && attentionList.size != 0) {
                val i = Intent()
                i.setClass(this@NewGroupInfoActivity.activityContext, NewGroupMemberListActivity::class.java)
                i.putExtra("display_whole_group_member", false)
                i.putExtra("aim_group", mGroup!!.simpleName)
                this@NewGroupInfoActivity.startActivity(i)
            } else {
                getIBaseActivity().showToast(ResourceUtils.getString(activityContext, R.string.no_special_atten_mem))
            }
        }

        (findViewById<View>(R.id.mute_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(mGroup!!.getPushStatus())
        (findViewById<View>(R.id.mute_btn) as AKSwitchBtn).setOnCheckedChangeListener { buttonView, isChecked ->
            var result = ""
            // The push setting is sent on a background thread, and result is written there and
            // then read on the UI thread. The status sent is derived from mGroup.getPushStatus(),
            // not from isChecked.
            doAsync {
                // Without an effective connection nothing is sent, and result stays "failed".
                if (!XMPPConnectionManager.getInstance().isEffective()) {
                    result = "failed"
                } else {
                    val connection = XMPPConnectionManager.getInstance().connection
                    val groupName = mGroup!!.name
                    // The stored push status is mapped to "open" for true and "close" for false.
                    val pushStatus = if (mGroup!!.getPushStatus()) "open" else "close"
                    try {
                        val groupIQ = GroupIq(groupName, pushStatus)
                        // The collector is created before the stanza is sent, so a fast reply with
                        // the same stanza id is not missed.
                        val collector = connection!!.createStanzaCollector(StanzaIdFilter(groupIQ.stanzaId))
                        // Waits at most the Smack default reply timeout; the collector is
                        // cancelled afterwards, also when sending fails, so it stops collecting.
                        val iqResult = try {
                            connection.sendStanza(groupIQ)
                            collector.nextResult<GroupIq>(SmackConfiguration.getDefaultReplyTimeout().toLong())
                        } finally {
                            collector.cancel()
                        }
                        if (null == iqResult) {
                            Log.i(TAG, "server_unavaiable")
                            // A missing reply leaves result as "failed", so the switch is rolled
                            // back on the UI thread.
                        }
                        // A reply counts as success only when it arrives and its isSuccess is
                        // true.
                        result = if (iqResult?.isSuccess == true) {
                            "success"
                        } else {
                            "failed"
                        }
                    } catch (e: Exception) {
                        // An exception leaves result at its initial empty string, which the UI
                        // step treats like a failure.
                        e.printStackTrace()
                        Log.i(TAG, "exception")
                    }
                }
                runOnUiThread {
                    if ("success" == result) {
                        Log.i(TAG, "result is success")
                    } else {
                        Log.i(TAG, "result is " + result)
                        (findViewById<View>(R.id.mute_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(!mGroup!!.getPushStatus())
                        mGroup!!.setPushStatus((findViewById<View>(R.id.mute_btn) as AKSwitchBtn).isChecked)
                    }
                }
            }
        }

        (findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(mGroup!!.isScreenShotPunish)
        (findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if (!isOwner) {
                return@setOnCheckedChangeListener
            }
            val punishFlag = (findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).isChecked
            updateGroupSetting("screenshot_punish", punishFlag.toString() + "")
            AkeyChatUtils.logNormalAppAction(true, mGroup!!.simpleName, AppAction.APP_ACTION_9, punishFlag.toString() + "", 0L)
        }
        (findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).isEnabled = isOwner
        (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(mGroup!!.isReadScreenShotPunish)
        (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if (!isOwner) {
                return@setOnCheckedChangeListener
            }
            if ((findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).isChecked) {
                (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).isEnabled = false
                return@setOnCheckedChangeListener
            }
            updateGroupSetting("read_screenshot_punish", (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).isChecked
                    .toString() + "")
        }

        // The read-screenshot row appears only when the account allows the read icon.
        if (!AccountManager2.getInstance().isShowOnlyReadIcon) {
            ViewUtils.gone(findViewById<View>(R.id.ios_read_screen_layout))
        }

        (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).isEnabled = isOwner && !(findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).isChecked

        if (isOwner && (findViewById<View>(R.id.ios_screen_btn) as AKSwitchBtn).isChecked) {
            (findViewById<View>(R.id.ios_file_screen_btn) as AKSwitchBtn).setCheckedImmediatelyNoEvent(true)
        }

        (findViewById<View>(R.id.chat_btn) as LinearLayout).setOnClickListener {
            val i = Intent()
            i.setClass(this@NewGroupInfoActivity.activityContext, GroupChatActivity::class.java)
            i.putExtra("message.prop.chattype", "group")
            i.putExtra("aim_group", this@NewGroupInfoActivity.mGroup!!.name)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.putExtra("start_mode_key", AKeyManager.isSecurity())
            this@NewGroupInfoActivity.startActivity(i)

        }

        (findViewById<View>(R.id.share_card_btn) as LinearLayout).setOnClickListener {
            if (null == this@NewGroupInfoActivity.mGroup) {
                return@setOnClickListener
            }
            if (AccountManager2.getInstance().isOffServerModel) {
                AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                return@setOnClickListener
            }
            val message = ChatMessage()
            val cardObj = JSONObject()
            message.readStatus = "read"
            message.dir = "send_message"
            message.from = UserManager.getInstance().userMe.getJID()
            message.type = "card"
            message.destroy = "never_burn"
            message.setmAttention(null)
            // getRightTime is read twice, once for the date and once for the timestamp string.
            message.time = DateUtils.getDate(DateUtils.getRightTime())
            message.timestamp = DateUtils.getRightTime().toString() + ""
            message.security = "encryption"
            MessageManager.setSecurity(message, true)
            message.uniqueId = StringUtils.genMessageUniqueId()
            // The card JSON carries the simple name, nickname, akeyId, avatar URL and card_type
            // "group". It is stored both as content and through loadsCardInfo.
            cardObj.put("name", mGroup!!.simpleName)
            cardObj.put("nickname", mGroup!!.nickName)
            cardObj.put("akeyid", mGroup!!.akeyId)
            cardObj.put("photo_thumb_url", mGroup!!.avatarUrl)
            cardObj.put("card_type", "group")
            message.content = cardObj.toString()
            message.loadsCardInfo(cardObj.toString())
            GlobalValueProvider.setForwardTip(message.uniqueId, R.string.dialog_share_card)
            AkeyChatUtils.prepareTransmitMsg(message, this@NewGroupInfoActivity)
        }

        (findViewById<View>(R.id.more_btn) as FrameLayout).setOnClickListener {
            if (AccountManager2.getInstance().isOffServerModel) {
                AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                return@setOnClickListener
            }
            val dialog = Dialog(this@NewGroupInfoActivity)
            val root = this@NewGroupInfoActivity.layoutInflater.inflate(R.layout.new_user_info_dialog, null)
            val reportLabel = root.findViewById<LinearLayout>(R.id.root_view)
            val text1 = TextView(this@NewGroupInfoActivity)
            text1.text = ResourceUtils.getString(activityContext, R.string.complain_title)
            // Every row is 44dp high, converted to pixels by anko's dip.
            text1.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(44))
            text1.gravity = Gravity.CENTER
            text1.setTextColor(ContextCompat.getColor(this@NewGroupInfoActivity, R.color.bonchat_text_black))
            text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F)
            text1.setOnClickListener {
                dialog.dismiss()
                if (AccountManager2.getInstance().isOffServerModel) {
                    AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                    return@setOnClickListener
                }
                AkeyChatUtils.complaintUser(this@NewGroupInfoActivity, this@NewGroupInfoActivity.mGroup!!.name, "mucroom")
            }
            val text2 = TextView(this@NewGroupInfoActivity)
            text2.text = ResourceUtils.getString(activityContext, R.string.exit_group_btn)
            text2.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(44))
            text2.gravity = Gravity.CENTER
            text2.setTextColor(Color.parseColor("#ff4d4f"))
            text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F)
            text2.setOnClickListener {
                dialog.dismiss()
                if (AccountManager2.getInstance().isOffServerModel) {
                    AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                    return@setOnClickListener
                }
                // Leaving needs a live connection; otherwise a toast is shown and nothing is sent.
                if (AkeyChatUtils.checkIsConnected()) {
                    showExitDialog()
                } else {
                    AkeyChatUtils.showToast(R.string.message_server_unavailable)
                    Log.w(TAG, "The client is disconnected, can not send packet")
                }
            }


            reportLabel.addView(text1)
            if (this@NewGroupInfoActivity.isOwner) {
                val text3 = TextView(this@NewGroupInfoActivity)
                text3.text = ResourceUtils.getString(this@NewGroupInfoActivity.activityContext, R.string.copy_group)
                text3.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(44))
                text3.gravity = Gravity.CENTER
                text3.setTextColor(ContextCompat.getColor(this@NewGroupInfoActivity, R.color.bonchat_text_black))
                text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F)
                // Checks ownership and canCreateGroup again before confirming. After a copy
                // starts, the TypeWithPair and CopyGroupFailedEvent handlers close the progress
                // dialog.
                text3.setOnClickListener {
                    dialog.dismiss()
                    if (!this@NewGroupInfoActivity.isOwner) {
                        return@setOnClickListener
                    }
                    if (AccountManager2.getInstance().isOffServerModel) {
                        AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                        return@setOnClickListener
                    }
                    if (!canCreateGroup()) {
                        return@setOnClickListener
                    }
                    val dialogC = AKeyDialog(getIBaseActivity().getContext())
                    dialogC.setTitle(ResourceUtils.getString(getIBaseActivity().getContext(), R.string.copy_group))
                    dialogC.setMessage(ResourceUtils.getString(getIBaseActivity().getContext(), R.string.copy_group_dialog_messag))
                    dialogC.setCanceledOnTouchOutside(false)
                            .setPositiveButton(ResourceUtils.getString(getIBaseActivity().getContext(), R.string.ok), View.OnClickListener {
                                dialogC.dismiss()
                                if (AkeyChatUtils.checkIsConnected()) {
                                    AkeyChatUtils.handleCopyGroupClick(this@NewGroupInfoActivity.mGroup, getIBaseActivity())
                                } else {
                                    AkeyChatUtils.showToast(R.string.message_server_unavailable)
                                    Log.w(TAG, "The client is disconnected, can not send packet")
                                }
                            })
                            .setNegativeButton(ResourceUtils.getString(getIBaseActivity().getContext(), R.string.cancel), View.OnClickListener {
                                dialogC.dismiss()
                            })

                    dialogC.show()
                }

                val text4 = TextView(this@NewGroupInfoActivity)
                text4.text = ResourceUtils.getString(this@NewGroupInfoActivity.activityContext, R.string.transfer_group_owner)
                text4.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(44))
                text4.gravity = Gravity.CENTER
                text4.setTextColor(Color.parseColor("#ff4d4f"))
                text4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F)
                // The transfer target is chosen in UserListActivity with the purpose
                // "select_a_user_transfer" for this group.
                text4.setOnClickListener {
                    dialog.dismiss()
                    if (null == this@NewGroupInfoActivity.mGroup || !this@NewGroupInfoActivity.isOwner) {
                        return@setOnClickListener
                    }
                    if (AccountManager2.getInstance().isOffServerModel) {
                        AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                        return@setOnClickListener
                    }
                    val contact = Intent()
                    contact.setClass(this@NewGroupInfoActivity.activityContext, UserListActivity::class.java)
                    contact.putExtra("purpose", "select_a_user_transfer")
                    contact.putExtra("aim_group", this@NewGroupInfoActivity.mGroup!!.simpleName)
                    this@NewGroupInfoActivity.startActivity(contact)
                }

                val text5 = TextView(this@NewGroupInfoActivity)
                text5.text = ResourceUtils.getString(this@NewGroupInfoActivity.activityContext, R.string.destroy_group_all_messages)
                text5.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(44))
                text5.gravity = Gravity.CENTER
                text5.setTextColor(Color.parseColor("#ff4d4f"))
                text5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F)
                // Clearing all group messages requires ownership, online mode and a live
                // connection.
                text5.setOnClickListener {
                    dialog.dismiss()
                    if (null == this@NewGroupInfoActivity.mGroup || !this@NewGroupInfoActivity.isOwner) {
                        return@setOnClickListener
                    }
                    if (AccountManager2.getInstance().isOffServerModel) {
                        AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                        return@setOnClickListener
                    }
                    if (AkeyChatUtils.checkIsConnected()) {
                        AkeyChatUtils.destroyGroupAllMsgs(this.getIBaseActivity(), this.mGroup)
                    } else {
                        AkeyChatUtils.showToast(R.string.message_server_unavailable)
                        Log.w(TAG, "The client is disconnected, can not send packet")
                    }
                }

                val dissolveView = TextView(this@NewGroupInfoActivity)
                dissolveView.text = ResourceUtils.getString(this@NewGroupInfoActivity.activityContext, R.string.dissolution_group_btn)
                dissolveView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(44))
                dissolveView.gravity = Gravity.CENTER
                dissolveView.setTextColor(Color.parseColor("#ff4d4f"))
                dissolveView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F)
                // Dissolving requires a live connection before the confirmation dialog is shown.
                dissolveView.setOnClickListener {
                    dialog.dismiss()
                    if (null == this@NewGroupInfoActivity.mGroup || !this@NewGroupInfoActivity.isOwner) {
                        return@setOnClickListener
                    }
                    if (AccountManager2.getInstance().isOffServerModel) {
                        AkeyChatUtils.showServerOffDialog(this@NewGroupInfoActivity)
                        return@setOnClickListener
                    }

                    if (AkeyChatUtils.checkIsConnected()) {
                        showDissolveDialog()
                    } else {
                        AkeyChatUtils.showToast(R.string.message_server_unavailable)
                        Log.w(TAG, "The client is disconnected, can not send packet")
                    }
                }

                // The copy row is added only when canCreateGroup passes. The clear-messages row is
                // skipped when FlavorConfig.needHideRemote() is true.
                if (this@NewGroupInfoActivity.canCreateGroup()) {
                    reportLabel.addView(text3)
                }

                reportLabel.addView(text4)
                if (!FlavorConfig.needHideRemote()) {
                    reportLabel.addView(text5)
                }
                reportLabel.addView(dissolveView)
            } else {
                reportLabel.addView(text2)
            }

            // Both the cancel button and the outer area close the sheet.
            val dialogBtn = root.findViewById<View>(R.id.cancel_btn)
            dialogBtn.setOnClickListener { dialog.dismiss() }
            val outModifyBtn = root.findViewById<View>(R.id.outBtn)
            outModifyBtn.setOnClickListener { dialog.dismiss() }
            dialog.setContentView(root)
            dialog.show()

            // The window is made transparent and full size so that the inflated layout draws the
            // whole sheet, including its outer dismiss area.
            val dialogWindow = dialog.window
            dialogWindow!!.setBackgroundDrawableResource(R.color.transparent_absolute)
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        (findViewById<View>(R.id.group_member_layout) as LinearLayout).setOnClickListener {
            if (null != mGroup) {
                if (null != mGroup!!.memberMap
                        && mGroup!!.memberMap.keys.size > 200
                ) {
                    getIBaseActivity().showPGDialog(ResourceUtils.getString(activityContext, R.string.waiting))
                }
                // The one-item Observable only serves to run the map step on the io scheduler.
                Observable.just("")
                        .map { s ->
                            for (key in mGroup!!.memberMap.keys) {
                                (mGroup!!.memberMap[key] as GroupUser).refreshPY()
                            }
                            s
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(bindAutoDispose())
                        .subscribe(object : ApiObserver<Any>() {
                            override fun onError(e: Throwable) {
                                getIBaseActivity().dismissPGDialog()
                                val i = Intent()
                                i.setClass(this@NewGroupInfoActivity.activityContext, NewGroupMemberListActivity::class.java)
                                i.putExtra("display_whole_group_member", true)
                                i.putExtra("aim_group", mGroup!!.simpleName)
                                startActivity(i)
                            }

                            override fun onNext(t: Any) {
                                getIBaseActivity().dismissPGDialog()
                                val i = Intent()
                                i.setClass(this@NewGroupInfoActivity.activityContext, NewGroupMemberListActivity::class.java)
                                i.putExtra("display_whole_group_member", true)
                                i.putExtra("aim_group", mGroup!!.simpleName)
                                startActivity(i)
                            }
                        })

            }
        }
    }

    /**
     * Order: full-screen flags, layout, EventBus, group lookup, session id, init. A missing group
     * finishes the activity before init runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getIBaseActivity().requestFullScreenAndLayoutStable(true)
        setContentView(R.layout.activity_new_group_info)
        EventBusUtils.register(this)
        val groupname = this.intent.getStringExtra("aim_group")
        this.mGroup = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(groupname))
        if (this.mGroup == null) {
            Log.w(TAG, "group is null")
            finish()
            return
        } else {
            // An existing session for the full group name supplies the id; otherwise the id is
            // derived from the simple name and the username.
            val akSession = SessionManager.getInstance().getAKSession(groupname)
            sessionId = if (akSession != null) {
                akSession.sessionId
            } else {
                StringUtils.getSessionIdByName(mGroup!!.simpleName, AccountManager2.getInstance().username)
            }
        }

        init()
    }

    /**
     * Pairs with the register call in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * Mirrors the rule in initView: the nickname row is hidden only when nicknames are prohibited
     * and the user is neither owner nor manager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NicknameProhibitEvent) {
        (findViewById<View>(R.id.nick_layout) as LinearLayout).visibility = if (event.prohibit && !isOwnerOrManager) View.GONE else View.VISIBLE
    }

    /**
     * The receiver is registered only when onResume gets past its checks, so unregistering can
     * throw; the error is swallowed.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(updateReceiver)
        } catch (e: Throwable) {

        }
    }

    /**
     * Closes the screen when the group is missing or no longer exists in GroupManager. Otherwise
     * it registers the receiver, rebuilds the views and refreshes the cloud capacity.
     */
    override fun onResume() {
        super.onResume()
        if (this.mGroup == null) {
            Log.w(TAG, "object group is null")
            finish()
            return
        } else if (!GroupManager.getInstance().isGroupExist(this.mGroup!!.simpleName)) {
            Log.w(TAG, " group is destroyed:" + this.mGroup!!.simpleName)
            finish()
            return
        }
        // Only refreshGroupInfoAction is handled by the receiver; the other three actions are
        // received and ignored.
        val filter = IntentFilter()
        filter.addAction(ActionConstants.groupUpdateAction)
        filter.addAction(ActionConstants.refreshGroupListAction)
        filter.addAction(ActionConstants.refreshGroupInfoAction)
        filter.addAction(ActionConstants.groupInvitingAction)
        AkeyChatUtils.registerNewReceiver(this, this.updateReceiver, filter)
        init()
        queryMiyunCapacity()
    }

    /**
     * The entry's key is the used capacity and its value is the maximum. When both are negative
     * the field reads no_limit; otherwise both go through CapacityFormatter and are placed as max
     * then used. If only one is negative, both are still formatted.
     */
    fun queryMiyunCapacity() {
        Observable.create { subscriber: ObservableEmitter<Map.Entry<Long, Long>> ->
            subscriber.onNext(SyncManager.getSingleton().queryAkeyCloudCapacity(sessionId))
            subscriber.onComplete()
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe { cap: Map.Entry<Long, Long> ->
                    Log.i(TAG, "curr capacity:" + cap + " max cap:" + cap.value)
                    if (cap.key < 0 && cap.value < 0) {
                        (findViewById<View>(R.id.file_size) as TextView).text = ResourceUtils.getString(activityContext, R.string.no_limit)
                        return@subscribe
                    }
                    val showCurr = CapacityFormatter.getShowCapacity(cap.key)
                    val showMax = CapacityFormatter.getShowCapacity(cap.value)
                    (findViewById<View>(R.id.file_size) as TextView).text = getString(R.string.total_capacity_x_used_x, showMax, showCurr)
                }

    }

    /**
     * A contacts refresh redraws only the member count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(v: ContactsRefreshEvent?) {
        updateMemberCount()
    }

    /**
     * Any TypeWithPair event is treated as a successful copy: the progress dialog closes and a
     * copy toast is shown. When it names a target, the chat is opened and this screen finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(typeWithPair: TypeWithPair) {
        getIBaseActivity().dismissPGDialog()
        getIBaseActivity().showToast(ResourceUtils.getString(this.activityContext, R.string.copy_success_tips))
        if (!TextUtils.isEmpty(typeWithPair.with)) {
            AkeyChatUtils.startChatActivity(this, typeWithPair.with, null, typeWithPair.type, null)
            finish()
        }
    }

    /**
     * A failed copy only closes the progress dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CopyGroupFailedEvent?) {
        getIBaseActivity().dismissPGDialog()
    }

    /**
     * Ignores events for other groups. On success it stores the new id on the group, persists it
     * and shows it. On failure, a null or "failed" result shows the localized message, and any
     * other text is shown as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(akeyIdModifyEvent: AkeyIdModifyEvent) {
        if (null != mGroup) {
            if (mGroup?.simpleName != akeyIdModifyEvent.groupSimpleName) {
                return;
            }

            if ("success" == akeyIdModifyEvent.result) {
                mGroup!!.akeyId = akeyIdModifyEvent.akeyId
                GroupManager.getInstance().addGroupIntoRamAndDB(this.mGroup)
                (findViewById<View>(R.id.group_id_txt) as CustomTextView).text = akeyIdModifyEvent.akeyId
                getIBaseActivity().showToast(ResourceUtils.getString(activityContext, R.string.group_akey_id_modify_success))
            } else {
                getIBaseActivity().showToast(if (akeyIdModifyEvent.result == null || "failed" == akeyIdModifyEvent.result) ResourceUtils.getString(activityContext, R.string.modify_failed) else akeyIdModifyEvent.result!!)
            }
        }
    }

    /**
     * 更新群的减员或者增员
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(groupSimpleEv: CodeHolder) {
        if (null == groupSimpleEv.code) {
            Log.w(TAG, "simple is null,ignore this event")
            return
        }
        if (this.mGroup != null && this.mGroup!!.simpleName == groupSimpleEv.code) {
            updateMemberCount()
        }
    }

    /**
     * 更新群最大人数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(c: GroupCountChangeEvent) {
        if (c.count <= 0) {
            Log.w(TAG, "simple maxCount is error,ignore this event")
            return
        }
        if (this.mGroup != null) {
            updateMemberCount()
        }
    }

    /**
     * 成员昵称更改
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(memberModifyEvent: MemberNickChangedEvent) {
        Log.i(TAG, "member g-nick changed:${memberModifyEvent.groupSimpleName},${memberModifyEvent.memberName}")
        if (this.mGroup != null && this.mGroup!!.simpleName == memberModifyEvent.groupSimpleName) {
            if (mGroup!!.isOwner(memberModifyEvent.memberName)) {
                (findViewById<View>(R.id.owner_name) as CustomTextView).text = mGroup!!.getMemberByName(memberModifyEvent.memberName).displayName
            }
        } else {
            if (null != mGroup) {
                Log.w(TAG, "other:" + mGroup!!.name + "," + mGroup!!.getMemberByName(memberModifyEvent.memberName))
            } else {
                Log.w(TAG, "group is null ")
            }
        }
    }

    /**
     * id is a member name; the owner label is refreshed only when it names this group's owner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(createP: ContactTarget) {
        val p = createP.id
        if (null == p) {
            return
        }
        if (null != this.mGroup && this.mGroup!!.isOwner(p)) {
            (findViewById<View>(R.id.owner_name) as CustomTextView).text = mGroup!!.getMemberByName(p).displayName
        }
    }

    /**
     * Redraws the avatar and closes any progress dialog, such as the one shown while an avatar
     * uploads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(refreshEvent: TitleSubtitle?) {
        updateGroupAvatar()
        getIBaseActivity().dismissPGDialog()
    }

    /**
     * Any GroupRefreshEvent rebuilds the whole screen, whichever group it concerns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(g: GroupRefreshEvent?) {
        init()
    }

    /**
     * Event types 1, 2 and 3 for this group's simple name close the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(g: GroupEvent?) {
        if ((null != mGroup) && (null != g)) {
            val eventType = g.getmEventType()
            if ((mGroup!!.simpleName == g.getmGroupSimpleName()) && (1 == eventType || 3 == eventType
                            || 2 == eventType)) {
                finish()
            }
        }
    }

    /**
     * A null group in the event is ignored; otherwise the screen is rebuilt only for a matching
     * simple name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(g: GroupUpdateEvent) {
        val target = g.group ?: return
        if (target.simpleName == mGroup!!.simpleName) {
            init()
        }
    }

    /**
     * Compares by full group name before redrawing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(g: ComposedGroupAvatarEvent) {
        if (g.g.name == mGroup!!.name) {
            updateGroupAvatar()
        }
    }

    /**
     * Applied without checking which group the flag belongs to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(g: ProhibitFlag) {
        updateProhibitedView(g.prohibit)
    }

    /**
     * Handled when the event carries this exact group object or a group with the same name;
     * skipped only when both differ.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(g: GroupMemberHideEvent) {
        if (this.mGroup !== g.g && this.mGroup!!.name != g.g.name) {
            Log.w(TAG, "not this group")
            return
        }
        updateMemberCountVisibility()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(g: GroupForbiddenCheckMemberInfoEvent) {
        if (this.mGroup !== g.g && this.mGroup!!.name != g.g.name) {
            Log.w(TAG, "not this group")
            return
        }
        updateMemberCountVisibility()
    }

    /**
     * 修改群成员别名
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventMainThread(setAliasEvent: SetAliasEvent) {
        val nickN = setAliasEvent.alias
        if (null == mGroup) {
            return
        }
        if (mGroup!!.simpleName != setAliasEvent.groupSimpleName) {
            return
        }
        val iqResult = GroupManager.getInstance().setGroupAlias(mGroup!!.simpleName, nickN)
        runOnUiThread { dismissProgress() }
        if (null == iqResult) {
            Log.w(TAG, "iq ext is null")
            return
        }
        val result = iqResult.result
        val new_g_ver = iqResult.getmGroupVersionCode()
        val new_list_ver = iqResult.getmListVersionCode()
        Log.i(TAG, "local g-ver-code:" + mGroup!!.getmVersionCode()
                + ",remote-ver-code:" + new_g_ver
                + ",list-ver-code:" + new_list_ver
                + ",result:" + result)
        if ("success" == result) {
            val member = mGroup!!.getMemberByName(AccountManager2.getInstance().getUsername())
            member.setmNickname(nickN)
            // The change is applied locally only when the new group version is exactly one above
            // the local one and dontNeedSyncAllGroup accepts the list version with a step of 1.
            // For example, local 12 and remote 13 update the DB in place, while remote 15 triggers
            // a full group-list sync.
            if ((new_g_ver - 1) == mGroup!!.getmVersionCode()
                    && StringUtils.dontNeedSyncAllGroup(GroupManager.getInstance().groupListVersionCode, new_list_ver, 1)) {
                mGroup!!.setmVersionCode(new_g_ver)
                GroupManager.getInstance().updateGroupMembersInfoInDB(mGroup)
                GroupManager.getInstance().updateGroupsListSyncInfo(new_list_ver)
            } else {
                GroupManager.getInstance().syncGroupsListInfo(new_list_ver)
            }

        }
        // Runs for every non-null reply, so a failure result reaches the toast in
        // updateOwnerNameResult.
        runOnUiThread {

            updateOwnerNameResult(result, nickN)
        }

    }

    /**
     * On success it refreshes the user's own nickname. If the user is the owner, the owner label
     * shows the new alias, or the owner's displayName when the alias is empty. Any other result is
     * shown raw as a toast.
     */
    private fun updateOwnerNameResult(result: String?, nickN: String?) {
        if ("success" == result) {
            updateNickName()
            //当修改本人时刷新群主的名称
            if (mGroup!!.isOwner(AccountManager2.getInstance().getUsername())) {
                if (!TextUtils.isEmpty(nickN)) {
                    (findViewById<View>(R.id.owner_name) as CustomTextView).text = nickN
                } else {
                    val memberOwner = mGroup!!.getMemberByName(mGroup!!.owner)
                    if (null != mGroup && mGroup!!.isComplete && memberOwner != null) {
                        (findViewById<View>(R.id.owner_name) as CustomTextView).text = memberOwner.displayName
                    } else {
                        (findViewById<View>(R.id.owner_name) as CustomTextView).text = ""
                    }
                }
            }
        } else {
            getIBaseActivity().showToast(result)
        }
    }

    private fun dismissProgress() {
        getIBaseActivity().dismissPGDialog()
    }

    /**
     * Request codes 3 (album), 4 (camera) and 5 (crop) form the avatar flow; 6, 7 and 25 return
     * edits from UserInfoModActivity. A non-OK result clears the picking flag only for the avatar
     * codes.
     */
    @SuppressLint("StaticFieldLeak")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 3
                    || requestCode == 4
                    || requestCode == 5) {
                AKApplication.isPickingImage = false
            }
            return
        }
        when (requestCode) {
            // cropped avatar
            5 -> {
                AKApplication.isPickingImage = false
                // The avatar is uploaded only with an effective connection; otherwise a failure
                // toast is shown.
                if (XMPPConnectionManager.getInstance().isEffective()) {
                    if (data == null) {
                        return
                    }
                    // With FLAG set, the image path comes from the "data" extra. Without it, API
                    // 29 and above use the shared crop path and the returned URI, falling back to
                    // a file URI of that path; older versions use the group's avatar path.
                    val flag = data.getBooleanExtra("FLAG", false)
                    var path1: String? = null
                    var tmpUri: Uri? = null
                    if (flag) {
                        path1 = data.getStringExtra("data")
                        Log.i(TAG, "avatarUrl path:" + path1)
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            path1 = FileUtil.getImagePickCropAndroidR()
                            tmpUri = data.data
                            if (null == tmpUri) {
                                tmpUri = Uri.fromFile(File(FileUtil.getImagePickCropAndroidR()))
                            }
                        } else {
                            path1 = ImageUtil.generateGroupAvatarAbsolutePath(mGroup!!.simpleName)
                        }
                    }
                    handleAvatarFile(path1!!, tmpUri, flag)

                } else {
                    Toast.makeText(activityContext,
                            ResourceUtils.getString(activityContext, R.string.update_avatar_fail),
                            Toast.LENGTH_SHORT).show()
                }

            }
            // photo taken with the camera
            4 -> {
                // The temp picture path is wrapped in a FileProvider URI before cropping.
                val tPic = AccountManager2.getInstance().getTempPic()
                val imageUri = AkeyChatUtils.getUriByFileProvider(this@NewGroupInfoActivity, File(tPic).also { tempCaptureFile = it })
                cropAvatar(imageUri)
            }
            // image picked from the album
            3 -> {
                data?.let {
                    var imageUri = it.data
                    if (null == imageUri) {
                        Log.e(TAG, "uri is null")
                        return
                    }

                    // When the album URI resolves to a real path, it is replaced by a FileProvider
                    // URI for that file; otherwise the original URI is cropped.
                    val path = FileUtil.getPath(this, imageUri)
                    if (!TextUtils.isEmpty(path)) {
                        imageUri = AkeyChatUtils.getUriByFileProvider(this, File(path)) as Uri
                    }
                    cropAvatar(imageUri)
                }
            }
            25 -> {
                // The server call happens in the SetAliasEvent handler, which also closes the
                // progress dialog shown here.
                val sub = data!!.getStringExtra("group_alias")
                if (null != mGroup) {
                    getIBaseActivity().showPGDialog(null, ResourceUtils.getString(activityContext, R.string.setting_group_alias))
                    EventBus.getDefault().post(SetAliasEvent(mGroup!!.simpleName, sub))
                }
            }
            6 -> {
                // An unchanged name sends nothing.
                val sub = data!!.getStringExtra("group_name")
                if (mGroup!!.nickName != sub) {
                    updateGroupSetting("subject", sub!!)
                }
            }
            7 -> {
                val news = data!!.getStringExtra("group_description")
                // An unchanged, non-null announcement sends nothing. A null stored announcement is
                // always sent, even when the edit returns the same text.
                if (null != mGroup!!.news && mGroup!!.news == news) {
                    return
                }
                updateGroupSetting("news", news!!)
            }
        }
    }

    companion object {
        private const val TAG = "NewGroupInfoActivity"
    }

}
