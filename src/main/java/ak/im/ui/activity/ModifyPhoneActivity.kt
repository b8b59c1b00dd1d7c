/*
 * Shows the user's current phone number, formatted with its country, and opens
 * IdentityVerifyActivity when changePhone is invoked. The screen subscribes to EventBus from
 * onCreate to onDestroy, so a FinishEvent closes it.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.UserManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import ak.im.event.FinishEvent
import ak.im.utils.ViewUtils
import ak.im.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModifyPhoneActivity : SlideBaseActivity() {
    private var titleBackView: TextView? = null
    private var phoneText: TextView? = null
    private var otherOpView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_phone)
        titleBackView = find(this, R.id.tv_title_back) as TextView
        phoneText = find(this, R.id.tv_phone) as TextView
        otherOpView = find(this, R.id.iv_other_op) as ImageView
        ViewUtils.gone(otherOpView)
        titleBackView?.text = ResourceUtils.getString(context, R.string.modify_phone)
        titleBackView?.setOnClickListener {view -> onTitleBackClicked(view)}
        val userMe = UserManager.getInstance().userMe
        // With a userMe, its phone is used, or "" when that phone is null. AccountManager2's phone
        // is used only when userMe itself is null.
        val phone=
                userMe?.let {
                    userMe.phone?:""
                }?:let {
                    AccountManager2.getInstance().phone
                }
        val countryBean = AccountManager2.getInstance().getCountryBeanByPhone(phone)
        phoneText?.text = AkeyChatUtils.newShowPhone(phone, countryBean)
        // Pairs with the unregister in onDestroy, so this screen receives events only while it
        // exists.
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    private fun onTitleBackClicked(view: View) {
        finish()
    }

    fun changePhone(view: View) {
        this.startActivity(Intent(this, IdentityVerifyActivity::class.java))
    }

    /**
     * Delivered on the main thread; any FinishEvent posted while the screen is registered closes
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: FinishEvent) {
        finish()
    }
}
