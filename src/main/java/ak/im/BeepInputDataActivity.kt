/*
 * Collects the password and nickname that finish a pending sign-up, then submits the account and
 * keeps the credentials for an automatic login. The continue button calls submitPassword. That
 * method checks the password and, depending on AccountManager2.isSupportSmsService, either
 * verifies an SMS code first or goes straight to register. register builds a SignUpBuilder from
 * AccountManager2's reqSignUpResult, which every step reads and updates. It sends the request on
 * the io scheduler and handles the outcome on the main thread. The EventBus registration lasts
 * from onCreate to onDestroy, so a FinishEvent can close the screen.
 */
package ak.im

import ak.im.module.SignUpBuilder
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.utils.Md5Util
import ak.im.event.FinishEvent
import ak.im.event.LoginType
import ak.im.net.BaseResult
import app.network.NetworkUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import io.reactivex.schedulers.Schedulers

class BeepInputDataActivity : SlideBaseActivity() {
    private val tag = "BeepInputDataActivity"
    /**
     * Compared in updateServerInfo so the logo and label are reloaded only when the server's
     * enterprise name differs from the one last shown.
     */
    private var lastEnterpriseName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beep_input_data)
        // Paired with the unregister in onDestroy; while registered, onEventMainThread receives
        // FinishEvent.
        EventBusUtils.register(this)
        initView()
    }

    private fun initView() {
        // 初始化密码输入框
        val checkCodeEdt = findViewById<ClearEditText>(R.id.codeInput)
        val hidePassSwitch = findViewById<ImageView>(R.id.displayHideSwitch)
        AKTools.addClickListenerForPasswordSwitch(checkCodeEdt, hidePassSwitch)

        
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener { onBackClick(it) }
        // One watcher serves both fields, and any edit re-checks both of them. Continue is enabled
        // only while neither field is empty. The text is not trimmed here, so spaces alone enable
        // the button; register trims the nickname and rejects a blank one.
        val etListener = object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(s: Editable?) {
                s?.apply {
                    findViewById<CustomTextView>(R.id.sign_continue).isEnabled =
                        (findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
                                && findViewById<ClearEditText>(R.id.nickNameInput).text.isNotEmpty())
                }
            }

        }
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(etListener)
        findViewById<ClearEditText>(R.id.nickNameInput).addTextChangedListener(etListener)
        findViewById<CustomTextView>(R.id.sign_continue).setOnClickListener { onContinueClick(it) }
    }

    private fun submitPassword() {
        val password = findViewById<ClearEditText>(R.id.codeInput).text.toString().trim()
        // checkAKPwd returns a string resource id. A positive value is the reason for rejection,
        // shown under the password field; anything else lets the sign-up continue.
        val reason = AKTools.checkAKPwd(password)
        if(reason > 0){
            Log.w(tag,"check password filed:${getString(reason)}")
            findViewById<CustomTextView>(R.id.error_pwd).text = ResourceUtils.getString(this,reason)
        }else{
            // This progress dialog is closed on every later path: the verify handlers, the missing
            // sign-up data branch, or the first line of register.
            getIBaseActivity().showPGDialog("")
            // Without SMS service, the pending request id is verified with a fixed code string
            // before registering. The password is attached only after that verification returns
            // code 0.
            if(!AccountManager2.isSupportSmsService()) {
                //verify code first, then register
                val signUpData = AccountManager2.getInstance().reqSignUpResult
                if(signUpData != null){
                    AccountManager2.getInstance().verifySMSCodeForSignUp(
                            signUpData.reqId,
                        "1024")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({onVerifySmsResult(password,it)},{onVerifySmsError(it)}) //do register action
                } else {
                    // No pending sign-up data, so the dialog is closed and nothing else happens.
                    getIBaseActivity().dismissPGDialog()
                }
            }else{
                // With SMS service, the password is stored on the pending data directly and
                // registration starts at once.
                val signUpData =  AccountManager2.getInstance().reqSignUpResult
                if(signUpData!=null){
                    signUpData!!.password = password
                }
                register()
            }
        }
    }

    private fun onVerifySmsResult(pwd:String,result: BaseResult) {
        getIBaseActivity().dismissPGDialog()
        if (result.returnCode == 0) {
            val signUpData = AccountManager2.getInstance().reqSignUpResult
            if (signUpData != null) {
                signUpData.password = pwd
            }
            //save password first
            //then register
            register()
        } else {
            // A non-zero verification result shows its description under the password field, and
            // register is not called.
            findViewById<CustomTextView>(R.id.error_pwd).text = result.description
        }
    }

    private fun onVerifySmsError(error:Throwable){
        getIBaseActivity().dismissPGDialog()
        Log.d(tag,"verifySMSCodeForSignUp failed")
        // Falls back to toString when the throwable has no message.
        findViewById<CustomTextView>(R.id.error_pwd).text = error.message ?: error.toString()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onContinueClick(view: View) {
        submitPassword()
    }

    /**
     * On code 0 the screen is finished first, and then the credentials are kept. The password is
     * saved as an MD5 hash plus a public-key encrypted copy, and the phone becomes the login key.
     * A LoginType event then requests automatic login. Failures appear under the nickname field.
     */
    private fun onSignUpResult(t:BaseResult) {
        getIBaseActivity().dismissPGDialog()
        if (t.returnCode == 0) {
            //dismiss signup  activity
            finish()
            val signUpData = AccountManager2.getInstance().reqSignUpResult
            if (signUpData != null) {
                val md5 = Md5Util.MD5Encode(signUpData!!.password)
                val encryptPass = AKeyManager.getInstance().encryptPasswordByPublicKey(signUpData.password)
                AccountManager2.getInstance().savePassword(md5, encryptPass)
                AccountManager2.getInstance().loginKey = signUpData.phone
                EventBusUtils.sendEvent(LoginType("auto_login_after_sign_up"))
            }
        } else {
            Log.w(tag, "check error:${t.description}")
            findViewById<CustomTextView>(R.id.error_name).text = t.description
        }
    }

    private fun onSignUpError(e:Throwable) {
        getIBaseActivity().dismissPGDialog()
        Log.w(tag, "check error message:${e.message}")
        // Logged through AkeyChatUtils as well as shown, unlike the SMS verification error path.
        AkeyChatUtils.logException(e)
        findViewById<CustomTextView>(R.id.error_name).text = e.message ?: e.toString()
    }

    /**
     * Runs inside map on the io scheduler, before the result reaches the main thread. It copies
     * the user name and phone into AccountManager2 only when returnCode is 0. It returns its
     * argument unchanged, so onSignUpResult sees the same result.
     */
    private fun saveSignUpInfo(baseData: BaseResult):BaseResult{
        if(baseData.returnCode == 0) {
            val signUpData = AccountManager2.getInstance().reqSignUpResult
            if(signUpData !=null) {
                AccountManager2.getInstance().username = signUpData.userName
                AccountManager2.getInstance().phone = signUpData.phone
            }
        }
        return baseData
    }

    private fun updateServerInfo(){
        val serverData = AccountManager2.getInstance().server
        // Redraws only when the enterprise name changed; the label itself is filled from
        // enterpriseId.
        if(serverData != null && serverData!!.enterpriseName != lastEnterpriseName) {
            GlideImageManager.getInstance().displayImage(serverData!!.enterpriseLogo,
                    R.drawable.ic_default_server, findViewById(R.id.server_name_img))
            findViewById<CustomTextView>(R.id.server_name_txt).text = serverData!!.enterpriseId
            lastEnterpriseName = serverData!!.enterpriseName
        }
    }

    /**
     * Sends the sign-up request with the entered nickname and the pending sign-up data.
     */
    private fun register(){
        // Closes the dialog left by submitPassword, so the early returns below leave no dialog
        // open. It is shown again just before the network call.
        getIBaseActivity().dismissPGDialog()
        val nickName = findViewById<ClearEditText>(R.id.nickNameInput).text.toString().trim()
        if(nickName.isEmpty()){
            findViewById<CustomTextView>(R.id.error_name).text = ResourceUtils.getString(context, R.string.nickname_not_null)
            return
        }
        if(!NetworkUtils.isNetWorkAvailableInPhysical()){
            findViewById<CustomTextView>(R.id.error_name).text = ResourceUtils.getString(context, R.string.have_not_accessiable_network)
            return
        }
        val wechatEdt =findViewById<ClearEditText>(R.id.nickNameInput)
        val wechatNickName = wechatEdt?.text.toString().trim()
        val signUpData = AccountManager2.getInstance().reqSignUpResult
        // When no sign-up data is pending, nothing is sent and no message is shown.
        if(signUpData != null){
            signUpData.nickname = nickName
            AccountManager2.getInstance().phone = signUpData.phone
            val accountManager = AccountManager2.getInstance()
            val builder = SignUpBuilder()
            builder.setReqId(signUpData.reqId)
            builder.setPassword(signUpData.password)
            builder.setUserName(signUpData.userName)
            builder.setNickname(signUpData.nickname)
            // The first element of the returned array goes to setKeydata and the second to setSn,
            // so it must hold at least two entries.
            val data = AKeyManager.getInstance().bindingAkeyWhenSignUp()
            builder.setKeydata(data[0])
            builder.setSn(data[1])
            // The contact fields this screen does not collect are sent as empty strings.
            builder.setEmailAddress("")
            builder.setWeChatNickName(wechatNickName)
            builder.setBdsId("")
            builder.setThurayaId("")
            builder.setWhatsAppId("")
            getIBaseActivity().showPGDialog("")
            // The request runs on the io scheduler and its result is delivered on the main thread.
            // Through bindAutoDispose the subscription is tied to this activity's lifecycle.
            accountManager.doRealSignUp(builder)
                    .map { this.saveSignUpInfo(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(bindAutoDispose())
                    .subscribe({onSignUpResult(it)},{onSignUpError(it)})
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * Lets other screens close this one on the main thread by posting a FinishEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: FinishEvent) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the server header on every resume, so a server change made elsewhere shows up
        // on return.
        updateServerInfo()
    }
}
