/*
 * Shows one box member passed in the "member" intent extra, and lets the user either deactivate
 * that member through the box management API or send them a friend request. onCreate fills the
 * views and chooses which actions are offered. The delete path runs showCancelDialog, then
 * deleteMember, and on success opens BoxTalkDeleteSuccessActivity. The add-friend path stores the
 * fetched user in u, which onActivityResult later reads. The activity is registered on the event
 * bus from onCreate to onDestroy, and any BoxInfoEvent it receives closes the screen.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.BoxTalkMember
import ak.im.module.User
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.NoticeManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.Window
import io.reactivex.schedulers.Schedulers
import ak.im.event.AddUserResultEvent
import ak.im.event.BoxInfoEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_boxtalk_manage_detail.*
import app.network.ApiService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import ak.im.R
import ak.im.utils.ViewUtils

class BoxTalkManageDetailActivity : BoxTalkManagerBaseActivity() {

    companion object {
        /**
         * Inside the companion object `this` is the companion itself, so TAG is the companion's
         * class name.
         */
        val TAG: String = this.javaClass.name
    }

    /**
     * Set once in onCreate; the AddUserResultEvent handler reads it to match the incoming user.
     */
    var member: BoxTalkMember? = null
    /**
     * Stays null until onAddFriendClick finds this member on the server; onActivityResult uses
     * whatever value is held at that point.
     */
    var u: User? = null
    /**
     * Both dialogs are built on first use and then reused; only their text changes between shows.
     */
    var dialog: AKeyDialog? = null
    var failedDialog: AKeyDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before any content is set, which is why it comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_detail)
        EventBusUtils.register(this)
        mIVBack.setOnClickListener { onBackClick(it) }
        // A missing extra or one of another type throws here, so the screen cannot open without a
        // member.
        val member = intent.getParcelableExtra<Parcelable>("member")!! as BoxTalkMember
        this.member = member
        name.text = member.nickname
        count.text = member.akeyid
        // A creationdate that does not parse as a Long throws, is caught and logged, and the time
        // field is left blank.
        time.text = try {
            DateUtils.formatDate(member.creationdate.toLong())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i("BoxTalkManageActivity", "time is error,${e.message}")
            ""
        }
        // Each known register_type maps to a fixed label; any other value gets the else label.
        way.text =
            (when (member.register_type) {
                "app" -> "用户自行注册"
                "oss" -> "盒主添加"
                "sync" -> "系统同步"
                else -> "接口注册"
            })
        delete.setOnClickListener { onDeleteClick(member, it) }
        // The box master cannot be deleted and is never offered add-friend; other members get the
        // button only when they are not already friends.
        if (member.username == AccountManager2.getInstance().boxMasterName) {
            ViewUtils.gone(delete)
            ViewUtils.visible(masterLayout)
        } else {
            if (!UserManager.getInstance().isMyFriend(member.username)) {
                ViewUtils.visible(add_friend)
                add_friend.setOnClickListener { onAddFriendClick(member, it) }
            }
        }
    }

    private fun onAddFriendClick(member: BoxTalkMember, view: View) {
        // The progress dialog is dismissed on both the success and the exception path.
        getIBaseActivity().showPGDialog("")
        doAsync {
            try {
                // Runs on the doAsync worker thread, so UI calls below are posted with
                // runOnUiThread.
                val users = UserManager.getInstance().getStrangerFromServer(member.username)
                runOnUiThread {
                    getIBaseActivity().dismissPGDialog()
                }
                // If the server returns no entry for this username, nothing further happens beyond
                // closing the progress dialog.
                if (users != null && users.containsKey(member.username)) {
                    u = users[member.username]
                    runOnUiThread {
                        AkeyChatUtils.addFriendByUser(u, getIBaseActivity())
                    }
                }
            } catch (e: Throwable) {
                runOnUiThread {
                    getIBaseActivity().dismissPGDialog()
                }
                AkeyChatUtils.logException(e)
            }
        }
    }

    private fun onDeleteClick(member: BoxTalkMember, it: View) {
        showCancelDialog(member)
    }

    private fun onBackClick(it: View) {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK answer to request code 50 is handled; nJid is only logged.
        if (resultCode == Activity.RESULT_OK && requestCode == 50) {
            val tips = data?.getStringExtra("ver_tips_key")
            val nJid = data?.getStringExtra("aim_user")
            Log.i(TAG, "modify user key,jid:" + nJid)
            val id = NoticeManager.getInstance().newAddFriendRequestNotice(u)
            // A notice id of -1 skips sending the request; tips is passed as null when null or
            // empty, and passed unchanged otherwise.
            if (id != -1L) {
                AkeyChatUtils.addUser(u, if (tips?.isEmpty() == true) null else tips, true)
            } else {
                Log.d(TAG, "The database did not write data")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED")
    fun onEventMainThread(event: BoxInfoEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED")
    fun onEventMainThread(event: AddUserResultEvent) {
        // Hides add_friend only when the event's user name equals this member's username.
        val user = event.user
        if (user != null && member != null) {
            if (user.name == member!!.username) {
                ViewUtils.gone(add_friend)
            }
        }
    }

    fun showCancelDialog(member: BoxTalkMember) {
        // The positive-button lambda captures the member from the first call, while title and
        // message are reset on every show.
        if (dialog == null) {
            dialog = AKeyDialog(this).apply {
                setPositiveButton("注销") {
                    onCancelConfirmClick(member, it)
                }
            }
            dialog?.setNegativeButton("取消") {
                onDialogDismissClick(it)
            }
        }
        dialog?.setTitle("注销盒子成员 ${member.nickname}")
        dialog?.setMessage("注销后该账号将无法使用，30 天后将永久删除账号。如需恢复，可在密信盒子后台管理系统操作")
        dialog?.show()
    }

    fun showFailedDialog(description: String) {
        if (failedDialog == null) {
            failedDialog = AKeyDialog(this).apply {
                setPositiveButton(ResourceUtils.getString(context, R.string.know)) {
                    onFailedConfirmClick(it)
                }
            }
        }
        failedDialog?.setMessage(description)
        failedDialog?.setTitle(AKApplication.getAppName())
        failedDialog?.show()
    }

    private fun onDialogDismissClick(it: View) {
        dialog?.dismiss()
    }

    private fun onCancelConfirmClick(member: BoxTalkMember, view: View) {
        deleteMember(member)
    }

    @SuppressLint("CheckResult")
    fun deleteMember(member: BoxTalkMember) {
        // The body carries only the username, sent with the "cancel" action.
        val map = HashMap<String, Any>()
        map.put("username", member.username)
        AkeyChatUtils.boxtalkBaseApi().create(ApiService::class.java)
            .boxMemberManagerBase(AccountManager2.getInstance().accessToken, "cancel", map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dialog?.dismiss()
                // A return_code of 0 opens the success screen and broadcasts BoxInfoEvent so other
                // subscribers can react before this screen finishes.
                if (it.return_code == 0) {
                    val intent = Intent(this, BoxTalkDeleteSuccessActivity::class.java)
                    intent.putExtra("name", member.nickname)
                    startActivity(intent)
                    EventBusUtils.sendEvent(BoxInfoEvent())
                    finish()
                } else {
                    val msg = it.description
                    showFailedDialog(msg)
                }
            }, {
                dialog?.dismiss()
                // An error whose message contains "404" gets the explanatory dialog; any other
                // error, including one with no message, only gets a toast.
                if (!it.message.isNullOrEmpty() && it.message!!.contains("404")) {
                    showFailedDialog("密信盒子版本低，不支持注销账号，请联系客服升级密信盒子")
                } else {
                    getIBaseActivity().showToast("注销失败")
                }
                it.printStackTrace()
            })
    }

    private fun onFailedConfirmClick(it: View) {
        failedDialog?.dismiss()
        EventBusUtils.sendEvent(BoxInfoEvent())
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onCreate, so events stop reaching a destroyed activity.
        EventBusUtils.unregister(this)
    }
}
