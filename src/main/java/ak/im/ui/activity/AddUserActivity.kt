/*
 * Shows the add-friend entry screen: the signed-in user's akey id, a search entry, and bot,
 * channel and phone-contact entries. onCreate hides the address-book row and the more-options
 * icon, and it hides the channel and bot rows when AccountManager2 reports them unsupported.
 * updateQrCodeVisibility then decides whether the id text carries a QR icon and can be clicked.
 * Each public method taking a View opens another screen. EventBus events rerun the QR check when
 * the role changes and hide the address-book row again.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import ak.im.event.RoleInfoChangedEvent
import ak.im.event.ShowContactsEvent
import ak.im.utils.gone
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ak.im.R

/**
 * 添加好友activity
 */
class AddUserActivity : SlideBaseActivity() {

    private var backButton: TextView? = null
    private var akeyIdText: TextView? = null
    private var moreOpButton: ImageView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)
        EventBusUtils.register(this)

        backButton = find(this, R.id.tv_title_back) as TextView?
        akeyIdText = find(this, R.id.tv_akey_id) as TextView?
        moreOpButton = find(this, R.id.iv_other_op) as ImageView?
        moreOpButton.gone()

        backButton?.text = ResourceUtils.getString(context, R.string.add_user_title)
        backButton?.setOnClickListener { view -> finish() }

        // 初始化显示Akey Id
        val user = UserManager.getInstance().getUserMe()
        // The current user's akeyId from UserManager is formatted into the my_akey_id string
        // resource.
        akeyIdText?.text = ResourceUtils.getString(context, R.string.my_akey_id, user.akeyId)

        // 屏蔽通讯录入口
        gone(find(this, R.id.ll_address))

        // Each entry row is checked and hidden separately, so channel support and bot support
        // switch independently.
        if (!AccountManager2.isSupportChannel()) {
            gone(find(this, R.id.ll_channel))
        }
        if (!AccountManager2.isSupportBot()) {
            gone(find(this, R.id.ll_bot))
        }
        //更新QRCode界面
        updateQrCodeVisibility()
    }

    private fun updateQrCodeVisibility(){
        // Looks up the current user's role through RoleManager by user_role_id.
        val role = RoleManager.getInstance()
                .getRoleByIdFromDam(UserManager.getInstance().getUserMe().user_role_id)
        // A missing role and a false or null share flag all take this branch, which removes the QR
        // icon and the click handling.
        if (role?.isShare_invitation_code != true) {
            akeyIdText?.setCompoundDrawables(null, null, null, null)
            akeyIdText?.isClickable = false
        } else {
            val drawable: Drawable = resources
                    .getDrawable(R.drawable.ic_qrcode_add_user, null)
            // setCompoundDrawables draws using the drawable's own bounds, so without setBounds the
            // icon would have zero size.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            akeyIdText?.setCompoundDrawables(null, null, drawable, null)
            akeyIdText?.isClickable = true
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the event handlers stop once the activity is
        // destroyed.
        EventBusUtils.unregister(this)
    }

    //查看通信录中好友新
    fun clickAddAddress(view: View) {
        val intent = Intent(this, AddressBookActivity::class.java)
        startActivity(intent)
    }

    //查看通信录中好友信息
    fun clickAddUser(view: View) {
        val intent = Intent(this, AddPhoneActivity::class.java)
        startActivity(intent)
    }

    fun searchUser(view: View) {

        val hint = ResourceUtils.getString(context, R.string.search_hint)
        AkeyChatUtils.startSearchActivity(this
                , "user_search", true, hint)
    }

    fun findBot(view: View) {
        AkeyChatUtils.startBotListActivity(this)
    }

    fun findChannel(view: View) {
        AkeyChatUtils.startChannelListActivity(this)
    }


    fun gotoQRCode(view: View) {
        val intent = Intent()
        intent.setClass(this, InviteCodeActivity::class.java)
        startActivity(intent)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: RoleInfoChangedEvent) {
        Log.d("AddUserActivity", "role is changed,update the UI.")
        // Reapplies the role check so the QR icon follows a changed share permission while the
        // screen is open.
        updateQrCodeVisibility()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ShowContactsEvent) {
        // Hides the address-book row again, keeping it out of view whenever this event arrives.
        gone(find(this, R.id.ll_address))
    }


    companion object
}
