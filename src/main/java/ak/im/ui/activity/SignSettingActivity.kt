/*
 * Edits a group's sign-in settings: whether sign-in is on, whether records are public, whether
 * sign-in is automatic, and the sign-in message. The values arrive as intent extras and are stored
 * in companion fields. The switches and the text field change those fields. The confirm button
 * compares them with the cached Group found by simpleName and sends only the keys that differ to
 * the server through GroupManager. On a "success" reply the switch state is pushed to the local
 * group, a broadcast and two EventBus events, and then the screen closes.
 */
package ak.im.ui.activity

import ak.im.module.Group
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.SignManager
import ak.im.ui.view.ContentEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKSwitchBtn
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SignSettingActivity : SlideBaseActivity() {

    /**
     * Companion fields are shared by every instance and outlive it. onCreate overwrites all of
     * them except oldTime and newTime, so those throttle timestamps carry over between visits.
     */
    companion object {
        var switch = false           //是否打开签到功能
        var `public` = false           //是否公开签到记录
        var auto = false             //是否自动签到
        lateinit var message: String             //签到码消息
        var oldTime:Long = 0           //签到码重试前时间
        var newTime:Long = 0           //签到码重试当前时间
        var simpleName: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_setting)
        switch = intent.getBooleanExtra("sign_in_switch", false)
        `public` = intent.getBooleanExtra("sign_in_public", false)
        auto = intent.getBooleanExtra("sign_in_auto", false)
        message = intent.getStringExtra("sign_in_message")?: ""
        simpleName = intent.getStringExtra("aim_group")?: ""
        //判断签到功能显隐状态(默认关闭)
        updateSignViews(switch)
        findViewById<CustomTextView>(R.id.tv_title_back)!!.setOnClickListener {
            finish()
        }
        findViewById<AKSwitchBtn>(R.id.sign_function_btn)!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                switch = !switch
                // When the button goes off, the typed text is kept in message, because
                // updateSignViews refills the field from message when the block is shown again.
                if (!findViewById<AKSwitchBtn>(R.id.sign_function_btn)!!.isChecked) message = findViewById<ContentEditText>(R.id.sign_password_edit)!!.text.toString()
                updateSignViews(findViewById<AKSwitchBtn>(R.id.sign_function_btn)!!.isChecked)
            }
        })
        // public and auto are flipped on each click instead of being read from the button. They
        // reach the server only when the confirm button is pressed.
        findViewById<AKSwitchBtn>(R.id.sign_public_btn)!!.setOnClickListener {
            `public` = !`public`
        }
        findViewById<AKSwitchBtn>(R.id.sign_auto_btn)!!.setOnClickListener {
            auto = !auto
        }
        findViewById<LanButton>(R.id.sureBtn)!!.setOnClickListener {
            submitSettings()
        }
        // Hands the reset to SignManager along with a confirmation text and the group's
        // simpleName.
        findViewById<CustomTextView>(R.id.sign_repeat_btn)!!.setOnClickListener {
            SignManager.getInstance().handleResetSignData(this, ResourceUtils.getString(context, R.string.reset_sign_dialog), simpleName)
        }
        findViewById<ContentEditText>(R.id.sign_password_edit)!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Caps the message at 20 characters. Writing the cut text back fires this listener
                // again, but at length 20 it does nothing, so it does not loop.
                if (findViewById<ContentEditText>(R.id.sign_password_edit)!!.text.toString().length > 20) {
                    // Toasts at most about once per 800 ms of overflow attempts. The first
                    // overflow (oldTime 0) toasts at once; later ones compare with the previous
                    // overflow. Example: an overflow at t=1000 toasts and sets both times to 1000;
                    // at t=1500 the gap is 500, so no toast; at t=2600 the gap to 1500 is 1100, so
                    // it toasts.
                    if(oldTime==(0).toLong()){
                        oldTime=System.currentTimeMillis()
                        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.sign_setting_message))
                    } else{
                        oldTime=newTime
                    }
                    newTime=System.currentTimeMillis()
                    if(newTime-oldTime>=800){
                        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.sign_setting_message))
                    }
                    findViewById<TextView>(R.id.sign_password_edit)!!.text = findViewById<ContentEditText>(R.id.sign_password_edit)!!.text.toString().substring(0, 20)
                    findViewById<ContentEditText>(R.id.sign_password_edit)!!.setSelection(findViewById<ContentEditText>(R.id.sign_password_edit)!!.text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Shows or hides the isOpen block. When shown, it also pushes the three flags and message into
     * the switches and the text field, so those views match the companion fields.
     */
    private fun updateSignViews(show: Boolean) {
        //若启用签到，则显示自助签到页面
        val isOpen = findViewById<LinearLayout>(R.id.isOpen)!!
        if (show) {
            isOpen.visible()
            findViewById<AKSwitchBtn>(R.id.sign_function_btn)!!.setCheckedImmediately(switch)
            findViewById<AKSwitchBtn>(R.id.sign_auto_btn)!!.setCheckedImmediately(auto)
            findViewById<AKSwitchBtn>(R.id.sign_public_btn)!!.setCheckedImmediately(`public`)
            findViewById<ContentEditText>(R.id.sign_password_edit)!!.setText(message)
        } else {
            isOpen.gone()
        }
    }

    /**
     * 确定按钮点击事件
     */
    private fun submitSettings() {
        // Builds parallel lists of changed keys and their string values. If no group is cached
        // under simpleName, every comparison with null counts as a change, but nothing is sent.
        var keys = mutableListOf<String>()
        var values = mutableListOf<String>()
        val group = GroupManager.getInstance().getGroupBySimpleName(simpleName)
        if (group?.isOpenOfSign() != switch) {
            keys.add("sign_in_switch")
            values.add(switch.toString())
        }
        if (group?.isPublicOfSign() != `public`) {
            keys.add("sign_in_public")
            values.add(`public`.toString())
        }
        if (group?.isAutoOfSign() != auto) {
            keys.add("sign_in_auto")
            values.add(auto.toString())
        }
        // An empty message is replaced by a default text before the checks, so this screen never
        // submits an empty sign-in message.
        if (findViewById<ContentEditText>(R.id.sign_password_edit)!!.text.isNullOrEmpty()) {
            findViewById<ContentEditText>(R.id.sign_password_edit)!!.setText(ResourceUtils.getString(context, R.string.setting_sign_three))
        }
        // Sensitive text stops the whole submission, including the switch changes already
        // collected.
        if (AccountManager2.getInstance().checkSensitive(findViewById<ContentEditText>(R.id.sign_password_edit)!!.text.toString())) {
            iBaseActivity.showToast(R.string.lng_sensitive_signin_fobid_send_info)
            return
        }
        if (group?.passwordOfSign != findViewById<ContentEditText>(R.id.sign_password_edit)!!.text.toString()) {
            keys.add("sign_in_message")
            values.add(findViewById<ContentEditText>(R.id.sign_password_edit)!!.text.toString())
        }
        if (group != null) {
            updateGroupSign(keys.toTypedArray(), values.toTypedArray(), group)
        }
    }

    /**
     * Shows a progress dialog, runs the update on the io scheduler and handles the string reply on
     * the main thread. The first argument carries the keys and the second carries their values, in
     * submitSettings' order.
     */
    private fun updateGroupSign(values: Array<String>, properties: Array<String>, mGroup: Group) {
        val message = ResourceUtils.getString(context, R.string.changeing_group)
        iBaseActivity.showPGDialog(null, message, true)
        GroupManager.getInstance()
            .updateGroupInfoToServerWithRx(mGroup, values, properties)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only the literal reply "success" counts. Any other reply is shown as a toast and
                // the screen stays open. On success, only isOpenOfSign is written to the cached
                // group here.
                if (it == "success") {
                    iBaseActivity.showToast(ResourceUtils.getString(context, R.string.setting_sign_success))
                    val group = GroupManager.getInstance().getGroupBySimpleName(simpleName)
                    if (group != null) {
                        group.isOpenOfSign = switch
                        // the chat's grid and the group's info (and its permissions) show the new setting
                        ak.im.res.BroadcastHelper.sendRefreshGroupInfoBrocast(group.name)
                        ak.im.utils.EventBusUtils.sendEvent(ak.im.event.GroupSignChangedEvent(switch))
                        ak.im.utils.EventBusUtils.sendEvent(ak.im.event.ChangeSignEvent(switch))
                    }
                    finish()
                } else {
                    iBaseActivity.showToast(it)
                }
            }, {
                // An error ends the stream without onComplete, so the dialog must also be
                // dismissed here.
                iBaseActivity.dismissPGDialog()
                it.printStackTrace()
                Log.w("SignSettingActivity", "update group info error")
            }, {
                iBaseActivity.dismissPGDialog()
            })
    }
}
