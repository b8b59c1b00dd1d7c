/*
 * Shows extra settings for one contact, whose id comes from the "aim_user" intent extra. onCreate
 * reads that id and looks up the contact, then fills the switches and wires clicks to a presenter
 * built from the id. EventBus events arrive only between onStart and onStop. A status event for
 * the same user name redraws the switches, and a UserWrapper event for that name closes the
 * screen. The share card button shows or hides with AKeyManager.isSecurity, checked on resume and
 * on each security change.
 */
package ak.im.ui.activity

import ak.im.module.User
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import android.os.Bundle
import app.presenter.contract.UserInfoActions
import ak.im.event.UserStatus
import ak.im.event.UserWrapper
import app.presenter.view.MoreUserInfoView
import kotlinx.android.synthetic.main.activity_more_info.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.presenter.UserInfoPresenter
import ak.im.R

class MoreUserInfoActivity : SlideBaseActivity(), MoreUserInfoView {
    private var presenter: UserInfoActions? = null

    private var user: User? = null

    private var targetUserId: String? = null

    private fun initData() {
        loadTargetUser()
        // The assistant contact is looked up under the fixed key "customerservice" instead of its
        // own id.
        if (AkeyChatUtils.isAKeyAssistant(targetUserId)) {
            user = UserManager.getInstance().getUserIncontacters("customerservice")
        } else {
            user = UserManager.getInstance().getUserIncontacters(targetUserId)
        }
        // Without an id the presenter stays null, so the share and push-switch clicks do nothing.
        if (targetUserId != null) {
            presenter = UserInfoPresenter(targetUserId!!, this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_info)
        // initData must run before initView and bindActions, because both read user and presenter.
        initData()
        initView()
        bindActions()
        iBaseActivity.registerSecurityChangedListener {
            refreshShareCardVisibility()
        }
    }

    private fun initView() {
        // If no contact was found, both switches show unchecked.
        mRecvMessageSwitch.setCheckedImmediatelyNoEvent(user?.pushStatus ?: false)
        mScreenShotPunishSwitch.setCheckedImmediatelyNoEvent(user?.isScreenShotPunish ?: false)
        // The screenshot switch only displays the value: it is disabled and dimmed to
        // ALPHA_DISABLE.
        mScreenShotPunishSwitch.isEnabled = false
        mScreenShotPunishSwitch.alpha = (ALPHA_DISABLE)
        tv_title_back.setOnClickListener { finish() }
    }

    private fun loadTargetUser() {
        val i = intent
        this.targetUserId = i?.getStringExtra("aim_user")
    }

    private fun bindActions() {
        tvShareCard.setOnClickListener {
            // In off-server mode a dialog is shown and sharing is skipped.
            if(AccountManager2.getInstance().isOffServerModel()){
                AkeyChatUtils.showServerOffDialog(this)
                return@setOnClickListener
            }
            presenter?.shareCard2Friends()
        }
        //接收推送
        mRecvMessageSwitch.setOnClickListener { presenter?.switchRecvMessage() }
        //账号角色
        val currentUserRole = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().userMe.user_role_id)
        // When the role cannot be read, the delete button stays available.
        if (currentUserRole == null) {
            //获取不到角色数据，都显示可操作
            btnDeleteFriend.visible()
        } else {
            currentUserRole.run {
                if (currentUserRole.isAllow_delete_friend) {
                    btnDeleteFriend.visible()
                } else {
                    btnDeleteFriend.gone()
                }
            }
        }
        //删除好友
        btnDeleteFriend.setOnClickListener { AkeyChatUtils.deleteOneFriend(user,this.getIBaseActivity()) }

        // The listener below is still set when the complaint entry is hidden.
        if (AccountManager2.getInstance().needHideComplain()) {
            complain.gone()
        }
        complain.setOnClickListener {
            AkeyChatUtils.complaintUser(this, targetUserId, "user")
        }
    }


    /**
     * The presenter sets and reads the push switch through these two MoreUserInfoView methods.
     */
    override fun setCheckedImmediatelyNoEvent(b: Boolean) = mRecvMessageSwitch.setCheckedImmediately(b)

    override fun isChecked4ReceiveMessage(): Boolean = mRecvMessageSwitch.isChecked


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(user: UserStatus) {
        // Contacts are matched by name, and initView reads the same user object again.
        if (this.user != null && user.user.name == this.user?.name)
            initView()
    }

    override fun onStart() {
        super.onStart()
        EventBusUtils.register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(user: UserWrapper) {
        if (user.user != null && this.user != null) {
            if (user.user.name == this.user?.name) {
                this@MoreUserInfoActivity.finish()
            }
        }
    }

    /**
     * Runs on each resume and from the security listener registered in onCreate.
     */
    private fun refreshShareCardVisibility() {
        if(!AKeyManager.isSecurity())
            tvShareCard.gone()
        else
            tvShareCard.visible()
    }

    override fun onResume() {
        super.onResume()
        refreshShareCardVisibility()
    }

    companion object {
        private const val ALPHA_DISABLE = 0.4f
    }
}
