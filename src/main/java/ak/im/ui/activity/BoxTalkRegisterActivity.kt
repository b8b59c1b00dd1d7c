/*
 * Runs the phone sign-up screen: it checks the entered number, requires the privacy box to be
 * ticked and the network to be up, then looks up a server and asks for a sign-up request before
 * opening the code entry screen. The continue button drives getFormattedPhone, then requestSignUp,
 * then discover, which retries itself on failure and tracks attempts in the retryTimes field.
 * EventBus events update the server's user input or close the screen, and onResume refreshes the
 * server name and logo each time the screen returns. The activity registers with EventBus in
 * onCreate and unregisters in onDestroy.
 */
package ak.im.ui.activity

import ak.event.FindBoxFailedEvent
import ak.event.NeedShowHintFromServerException
import ak.im.BeepSettingActivity
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.RoundImageView
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import ak.im.event.InputEvent
import ak.im.event.LoginType
import app.network.NetworkUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.res.ActionConstants
import ak.im.R
import io.reactivex.schedulers.Schedulers
import ak.im.utils.ViewUtils

class BoxTalkRegisterActivity : SlideBaseActivity() {
    
    /**
     * Set once in onCreate from the "purpose" extra; it picks where discovery is sent and hides
     * the login and server choice controls.
     */
    var isRegisterForMaster = false
    /**
     * Passed to getRequestIdBeforeSign on every attempt; it is increased only when a request fails
     * with the network down or after retries run out.
     */
    var smsSendCount = 0
    /**
     * Counts automatic retries inside discover; it is reset to 0 on any response and when retrying
     * stops.
     */
    var retryTimes = 0
    /**
     * Enterprise name last drawn by refreshServerInfo, so a resume with the same server skips
     * reloading the logo and text.
     */
    private var enterpriseName = ""
    /**
     * Built on the first call to showPrivacyPopupwindow and reused after that.
     */
    var privacyPopupwindow: PopupWindow? = null
    
    //返回完整手机号，号码为空或不正确时返回空串
    private fun getFormattedPhone(): String {
        // Clears any earlier error first, so a valid number leaves the error line empty.
        findViewById<CustomTextView>(R.id.phone_error).text = ""
        // Spaces are removed before checking, so "138 0013 8000" is measured as 11 digits.
        val phone =  findViewById<ClearEditText>(R.id.accountInput).text.toString().trim().replace(" ","")
        if (phone.isEmpty()) {
            findViewById<CustomTextView>(R.id.phone_error).text = ResourceUtils.getString(context, R.string.phone_should_not_be_null)
            return ""
        }
        // Only Chinese country codes get the length check; for other codes any non-empty input is
        // accepted.
        val countryCode = AccountManager2.getInstance().countryCode
        //不是中国， 就不验证手机号的格式
        if (!AkeyChatUtils.isChina(countryCode)){
        } else if (phone.length != 11) {
            findViewById<CustomTextView>(R.id.phone_error).text = ResourceUtils.getString(context, R.string.illegal_phone_number)
            return ""
        }
        // Leading zeros are stripped before the country code is joined on, so the same number
        // typed with or without a leading 0 gives one full phone.
        return AkeyChatUtils.getWholePhone(countryCode, AKTools.removeLeadingZeros(phone))
    }
    
    @SuppressLint("CheckResult")
    private fun requestSignUp(phone : String) {
        // Without consent no request is made; the hint popup points at the checkbox instead.
        if (!findViewById<CheckBox>(R.id.check_privacy).isChecked) {
            showPrivacyPopupwindow()
            return
        }
        // The progress dialog stays up through discover and its retries, and each exit path there
        // dismisses it.
        iBaseActivity.showPGDialog(R.string.please_wait)
        findViewById<CustomTextView>(R.id.phone_error).text = ""
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.please_check_your_network_configure)){
                run {
                    iBaseActivity.dismissAlertDialog()
                }
            }
            return
        }
        //获取注册请求ID
        val discoverIP = if (isRegisterForMaster) EnterpriseManager.getInstance().currentEnterpriseInfo.discoverServerIP else AccountManager2.getInstance().serverId
        discover(phone, discoverIP)
    }

    @SuppressLint("CheckResult")
    fun discover(wholePhone: String, path : String) {
        // Set on completion but never read in this class.
        var isCancelTimer = false
        // The bare typed number is read again here and sent as "purePhone", next to the full
        // number with its country code.
        val phone =  findViewById<ClearEditText>(R.id.accountInput).text.toString().trim().replace(" ","")
        // Discovery runs first; the sign-up request is made in its callback whatever the discovery
        // result.
        AKCDiscoverManager.getInstance().getServer(path, 2, {
            response ->
            if (response.error.code == -1) {
                AccountManager2.getInstance().setAndSaveServerInfo(response.server)
            }
            // The request runs on the IO scheduler and its result is handled on the main thread,
            // so the views can be changed directly.
            AccountManager2.getInstance().getRequestIdBeforeSign(wholePhone, smsSendCount,phone).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                retryTimes = 0
                isCancelTimer = true
                iBaseActivity.dismissPGDialog()
                // A return code of 0 saves the result with the full phone attached for the next
                // screen.
                if (it.returnCode == 0) {
                    
                    it.phone = wholePhone
                    AccountManager2.getInstance().setReqSignUpResult(it)
                    // When the SMS service is not supported the screen only logs, and the user
                    // stays here with the dialog closed.
                    if (AccountManager2.isSupportSmsService()){

                        startActivity(Intent(this, BoxTalkRegisteCodeActivity::class.java).apply {
                            putExtra("phone", wholePhone)
                            putExtra("purePhone", phone)
                        })
                    }else {
                        Log.d("BoxTalkRegisterActivity", "dont support register")
                    }
                } else if (it.returnCode == 0x20000) {
                    //提示去登录
                    iBaseActivity.closeInput(findViewById(R.id.accountInput))
                    // For return code 0x20000 the server's description is shown and confirming it
                    // closes this screen, going back to whatever started it.
                    iBaseActivity.showTIPAlertDialog(it.description, ResourceUtils.getString(context, R.string.go_to_login)) {
                        iBaseActivity.dismissAlertDialog()
                        finish()
                    }
                } else {
                    // Any other return code shows the server's description under the input.
                    Log.d("BoxTalkRegisterActivity", "phone error is ${it.description}")
                    findViewById<CustomTextView>(R.id.phone_error).text = it.description
                }
            }, {
                Log.i("BoxTalkRegisterActivity", "retryTimes is $retryTimes")
                // A failed server lookup is shown at once and is never retried.
                if (it is FindBoxFailedEvent) {
                    iBaseActivity.dismissPGDialog()
                    iBaseActivity.showAlertDialog(it.error) { iBaseActivity.dismissAlertDialog() }
                } else if (!NetworkUtils.isNetWorkAvailableInPhysical() || retryTimes >= 3){
                    retryTimes = 0
                    iBaseActivity.dismissPGDialog()
                    // Certificate errors and server hints are only checked once retrying has
                    // stopped, and they return before smsSendCount changes.
                    if (AkeyChatUtils.IsOrContainCertificateException(it)) {
                        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.certificate_verify_failed)) { iBaseActivity.dismissAlertDialog() }
                        return@subscribe
                    } else if (it is NeedShowHintFromServerException) {
                        iBaseActivity.showAlertDialog(it.error){iBaseActivity.dismissAlertDialog()}
                        return@subscribe
                    }
                    // A plain network failure counts toward smsSendCount and shows a generic
                    // failure message.
                    isCancelTimer = true
                    smsSendCount ++
                    iBaseActivity.dismissPGDialog()
                    findViewById<CustomTextView>(R.id.phone_error).text = ResourceUtils.getString(context, R.string.net_err_op_failed)
                } else {
                    // Before retrying, discovery is asked again; on error code -1 the new server
                    // is saved and discover calls itself with the saved server id, not the first
                    // path.
                    retryTimes++
                    AKCDiscoverManager.getInstance().getServer(path,1,{
                        // Any other code ends the retry chain with the server's error description
                        // in a dialog.
                        if (it.error.code == -1){
                            AccountManager2.getInstance().setAndSaveServerInfo(it.server)
                            val serverIP = AccountManager2.getInstance().serverId
                            discover(wholePhone,serverIP)
                        }else {
                            iBaseActivity.dismissPGDialog()
                            queryEnterpriseFail(it.error.description)
                        }
                    },true)
                    
                }
            })
        })
        
    }
    

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate and setContentView, because a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_register)
        
        // The server name title starts hidden; the watcher below shows it only while the server
        // name text is not empty.
        ViewUtils.gone(findViewById<CustomTextView>(R.id.server_name_txt_title))
        findViewById<CustomTextView>(R.id.app_name).text = ResourceUtils.getString(context, R.string.signup_btn) + ResourceUtils.getString(context, R.string.app_name)
        findViewById<CustomTextView>(R.id.server_name_txt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val content = findViewById<CustomTextView>(R.id.server_name_txt).text
                if (content?.isNotEmpty() == true) {
                    ViewUtils.visible(findViewById<CustomTextView>(R.id.server_name_txt_title))
                } else {
                    ViewUtils.gone(findViewById<CustomTextView>(R.id.server_name_txt_title))
                }
            }
        })
        // Paired with the unregister in onDestroy so the two event handlers stop after the screen
        // is gone.
        EventBusUtils.register(this)
        
        // Master registration hides the login link and server choice and disables the server row,
        // so the user cannot switch servers.
        isRegisterForMaster = ActionConstants.PURPOSE_REGISTER_FOR_MASTER == intent.getStringExtra("purpose")
        if (isRegisterForMaster){
            ViewUtils.gone(findViewById<CustomTextView>(R.id.to_login))
            ViewUtils.gone(findViewById<CustomTextView>(R.id.choose_server))
            findViewById<RelativeLayout>(R.id.beep_choose_server_layout).isEnabled = false
        }
        initView()
    }


    fun initView() {
        // Both links share one intent; each click overwrites the "purpose" extra before starting
        // it.
        val webActivityIntent = Intent(this, WebViewActivity::class.java)
        findViewById<CustomTextView>(R.id.tv_policy).setOnClickListener {
            webActivityIntent.putExtra("purpose", "62c151646774c20e")
            startActivity(webActivityIntent)
        }
        findViewById<CustomTextView>(R.id.tv_privacy).setOnClickListener {
            webActivityIntent.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(webActivityIntent)
        }
        findViewById<CustomTextView>(R.id.to_login).setOnClickListener {
            finish()
        }
        // Shows the saved country code at start; onActivityResult updates it later.
        val countryCode = AccountManager2.getInstance().countryCode
        setCountryCode(countryCode)
        findViewById<CustomTextView>(R.id.set_btn).setOnClickListener {
            this.startActivity(Intent(this, BeepSettingActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.beep_choose_server_layout).setOnClickListener {
            AkeyChatUtils.startChooseEnterpriseActivity(this,"scan_server")
        }
        findViewById<CustomTextView>(R.id.countryCodeTV).setOnClickListener {
            AkeyChatUtils.startSelectCountry(this)
        }
        findViewById<ClearEditText>(R.id.accountInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // The continue button is enabled only while the input holds text, and typing
                    // clears any old error.
                    findViewById<CustomTextView>(R.id.sign_continue).isEnabled = findViewById<ClearEditText>(R.id.accountInput).text.isNotEmpty()
                    findViewById<CustomTextView>(R.id.phone_error).text = ""
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<CustomTextView>(R.id.sign_continue).setOnClickListener {
            val formatPhoneNum = getFormattedPhone()
            if (formatPhoneNum.isEmpty()) return@setOnClickListener
            requestSignUp(formatPhoneNum)
        }

        // Done after the watcher is attached, so a prefilled number also enables the continue
        // button.
        findViewById<ClearEditText>(R.id.accountInput).setText(getIntent().getStringExtra("register_phone"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 25 with RESULT_OK is handled; other results are ignored.
        if (resultCode == RESULT_OK && requestCode == 25) {
            data?.let {
                // A missing extra becomes an empty code, which is still saved and shown as "+".
                val countryCode = it.getStringExtra("countryNumber") ?: ""
                AccountManager2.getInstance().setCountryCode(countryCode)
                setCountryCode(countryCode)
            }
        }
    }

    /**
     * Shows the code with a "+" in front, for example "86" becomes "+86".
     */
    fun setCountryCode(countryCode: String){
        findViewById<CustomTextView>(R.id.countryCodeTV).text = "+$countryCode"
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * Stores typed server input on the current server; refreshServerInfo prefers it over the
     * enterprise id when it is not empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: InputEvent) {
        AccountManager2.getInstance().server.userInput = event.input
    }
    override fun onResume() {
        super.onResume()
        // The consent box is cleared on every resume, so the user must tick it again after coming
        // back from another screen.
        findViewById<CheckBox>(R.id.check_privacy).isChecked = false
        refreshServerInfo()
    }

    /**
     * Any LoginType event closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: LoginType) {
        finish()
    }
    
    private fun refreshServerInfo(){
        val server = AccountManager2.getInstance().server
        if (server != null) {
            // Returns early if the enterprise name matches the last one drawn, so a changed
            // userInput alone does not update the text.
            if (server.enterpriseName == enterpriseName) return
            GlideImageManager.getInstance().displayImage(server.enterpriseLogo,R.drawable.ic_default_server,findViewById<RoundImageView>(R.id.server_name_img))
            findViewById<CustomTextView>(R.id.server_name_txt).text = AccountManager2.getInstance().server.userInput.takeIf { it?.isNotEmpty() == true } ?: server.enterpriseId
            enterpriseName = server.enterpriseName
        }
    }
    /**
     * Shows a failure text in a dialog that closes when confirmed.
     */
    fun queryEnterpriseFail(string : String) {
        iBaseActivity.showAlertDialog(string){
            iBaseActivity.dismissAlertDialog()
        }
    }
    fun showPrivacyPopupwindow(){
        // A new view is inflated on each call, but only the first one is put into the popup.
        val contentView: View = View.inflate(this, R.layout.popuwindow_privacy_layout, RelativeLayout(this))
        if (privacyPopupwindow == null) {
            privacyPopupwindow = PopupWindow(contentView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                isTouchable = true
            }
            // A transparent background is set on the popup.
            privacyPopupwindow?.setBackgroundDrawable(ColorDrawable(0))
        }
        // The popup is moved 46dp to the left of the checkbox's start edge and shown below it.
        val dp2px = ViewUtils.dp2px(46f,this)
        privacyPopupwindow?.showAsDropDown(findViewById<CheckBox>(R.id.check_privacy),-dp2px,0,Gravity.START)
        // The popup is closed after two seconds; the wait runs off the main thread and the dismiss
        // runs back on it.
        doAsync {
            Thread.sleep(2000)
            uiThread {
                privacyPopupwindow?.dismiss()
            }
        }
    }

    companion object

}
