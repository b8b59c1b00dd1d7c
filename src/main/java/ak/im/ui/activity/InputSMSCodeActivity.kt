/*
 * Shows the SMS code entry screen for either the sign-up or the reset-password flow, with the flow
 * picked by isForSignUp and isForResetPwd. On create it starts a 60-second resend countdown only
 * if AccountManager2 already holds the request result for that flow, and shows the phone number
 * the code went to. Typing enables the next button. Pressing it, or the keyboard's next action,
 * verifies the trimmed code against the stored reqId and opens the password screen when returnCode
 * is 0; otherwise it shows the error through hintError. Every network subscription goes into
 * requestDisposables, and onDestroy releases them together with the timer.
 */
package ak.im.ui.activity

import ak.im.module.AKHttpException
import ak.im.module.RequestSignUpResult
import ak.im.module.ResetPwdData
import ak.im.net.BaseResult
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.utils.AkeyChatUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import app.config.FlavorConfig
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

/**
 * 提供用户输入sms验证码操作的activity界面
 */
class InputSMSCodeActivity : BaseInputActivity() {


	/**
	 * Seconds left before a resend is allowed. startCountdown resets it to 60, the map step lowers
	 * it on an IO thread, and the value is read on the main thread.
	 */
	private var countdown = 60
	/**
	 * startCountdown overwrites this field, so any running timer must be disposed through
	 * stopCountdown first, as the resend handlers do.
	 */
	private var timer : Disposable? = null
	/**
	 * Collects every verify and resend request so onDestroy can drop their callbacks at once.
	 */
	private val requestDisposables = CompositeDisposable()

	/**
	 * Passed with each resend request. It goes up after every resend reply or error, success or
	 * not, so the second tap sends 2.
	 */
	var smsSendCount =1

	override fun showErrorMessage(resId : Int) {
		val hint_message = getString(resId)
		hintError(hint_message)
	}

	/**
	 * An empty string clears the error state, and in sign-up it also turns the divider back to
	 * gray. A non-empty string closes the keyboard, and in sign-up only it paints the divider red.
	 * hintTV is made visible in both cases, even when the text is empty.
	 */
	override fun hintError(str: String) {
		if(isForSignUp()){
			if(str.isEmpty())
				findViewById<View>(R.id.hintDivider).setBackgroundResource(R.color.gray_d8)
			else {
				//关闭输入法
				iBaseActivity.closeInput()
				findViewById<View>(R.id.hintDivider).setBackgroundResource(R.color.error_hint_red)
			}
		}else{
			if(!str.isEmpty()){
				//关闭输入法
				iBaseActivity.closeInput()
			}
		}
		val hint = findViewById<CustomTextView>(R.id.hintTV)
		if(null != hint){
			hint.text = str
			visible(hint)
		}
	}

	@SuppressLint("SetTextI18n")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_input_sms_code)
		if(FlavorConfig.isFlavor("boxtalk")){
			//boxtalk,更换布局标题的返回
			findViewById<CustomTextView>(R.id.tv_title_back).setText("")
		}
		//设置点击获取验证码按钮
		findViewById<CustomTextView>(R.id.obtainSMSCode).setOnClickListener(::onSendCodeClick)
		// The timer starts only when the earlier screen stored a request result for this flow.
		// Without one, no countdown runs.
		if(isForSignUp()){
			val result = AccountManager2.getInstance().reqSignUpResult
			if(result != null){
				//启动定时器
				startCountdown()
			}else{
				Log.w("InputSMSCodeActivity","result is null do not start timer down")
			}
		}else if(isForResetPwd()){
			val resultData = AccountManager2.getInstance().getmReqsetPwdData()
			if(resultData != null){
				//启动定时器
				startCountdown()
			}else{
				Log.w("InputSMSCodeActivity","result is null do not start timer down")
			}
		}

		//初始化下一步的显示

		findViewById<CustomTextView>(R.id.obtainSMSCode).text = ResourceUtils.getString(context,R.string.get_sms_again,countdown)
		// Next starts disabled, and the watcher below enables it once the field has at least one
		// character. A field holding only spaces also enables it, although onNextClick trims them
		// before sending.
		findViewById<LanButton>(R.id.nextStep).setOnClickListener(::onNextClick)
		findViewById<LanButton>(R.id.nextStep).isEnabled = false
		findViewById<ClearEditText>(R.id.smsCodeInput).addTextChangedListener(object :TextWatcher{
			override fun afterTextChanged(s: Editable?) {
				if(s != null)
					findViewById<LanButton>(R.id.nextStep).isEnabled = s.length > 0
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

			}

		})
		// Editor actions are throttled by the activity's click response time, so repeated keyboard
		// presses inside that window fire only once.
		setDisposable(RxTextView.editorActionEvents
		(findViewById<ClearEditText>(R.id.smsCodeInput)).throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS).subscribe(::onEditorAction))
		//根据目的改变界面上的内容显示
		if(isForSignUp()){
			//提示用户验证码发送的位置
			val signUpResult = AccountManager2.getInstance().reqSignUpResult
			val phone_area_code = AccountManager2.getInstance().countryCode
			if(signUpResult != null)
				findViewById<CustomTextView>(R.id.smsSendHint).text = ResourceUtils.getString(context, R.string.sms_code_had_sent_hint, AkeyChatUtils.getDisplayPhone(phone_area_code,signUpResult.phone))
		} else if(isForResetPwd()){
			val result = AccountManager2.getInstance().getmReqsetPwdData()
			val phone_area_code = AccountManager2.getInstance().countryCode
			if(result != null)
				findViewById<CustomTextView>(R.id.smsSendHint).text = ResourceUtils.getString(context,R.string.sms_code_had_sent_hint, AkeyChatUtils.getDisplayPhone(phone_area_code,result.phone))
		}

		//更改sms_code_hint显示布局
		if(!FileUtil.currentLanguageIsChinese(this)){
			findViewById<LinearLayout>(R.id.layout_back).orientation = LinearLayout.VERTICAL
		}
		findViewById<CustomTextView>(R.id.code_hint).setOnClickListener(::onCodeHintClick)
	}



	/**
	 * Next is disabled to block duplicate submits until one of the result callbacks enables it
	 * again.
	 */
	private fun onNextClick(view : View){

		findViewById<LanButton>(R.id.nextStep).isEnabled = false
		//发送/确认sms验证码
		val sms_code_get = findViewById<ClearEditText>(R.id.smsCodeInput).text.toString().trim()
		iBaseActivity.showPGDialog(R.string.please_wait)
		if(isForSignUp()){
			val result = AccountManager2.getInstance().reqSignUpResult
			requestDisposables.add(AccountManager2.getInstance().verifySMSCodeForSignUp(result.reqId,sms_code_get)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe({onSignUpVerified(it)},{onSignUpVerifyError(it)}))
		}else if(isForResetPwd()){
			//如果验证成功，则跳转到下一个界面
			val resultData = AccountManager2.getInstance().getmReqsetPwdData()
			resultData?.let {
				val requestId = it.reqId
				requestDisposables.add(AccountManager2.getInstance().verifySMSCodeForResetPwd(requestId,sms_code_get)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe({onResetPwdVerified(it)},{onResetPwdVerifyError(it)}))

			}
		}
	}

	/**
	 * A returnCode of 0 means the code was accepted. Any other value shows the server's
	 * description.
	 */
	private fun onResetPwdVerified(data :ResetPwdData){
		iBaseActivity.dismissPGDialog()
		findViewById<LanButton>(R.id.nextStep).isEnabled = true
		if(0==data.returnCode){
			//跳转到下一个界面
			AkeyChatUtils.startInputPasswordActivity(iBaseActivity,mPurpose)
		}else{
			val desc = data.description
			hintError(desc)
		}
	}

	private fun onResetPwdVerifyError(e :Throwable){
		iBaseActivity.dismissPGDialog()
		findViewById<LanButton>(R.id.nextStep).isEnabled = true
		Log.w("InputSMSCodeActivity","check error:" + e.message)
		// An AKHttpException's message is shown unchanged. Any other error maps to the generic
		// failure string.
		if(e is AKHttpException) {
			hintError(e.message!!)
		}else{
			showErrorMessage(R.string.net_err_op_failed)

		}
	}

	private fun onSignUpVerified(result:BaseResult){
		iBaseActivity.dismissPGDialog()
		//下一个界面的onclick事件再次开启
		findViewById<LanButton>(R.id.nextStep).isEnabled = true
		if(0==result.returnCode){
			AkeyChatUtils.startInputPasswordActivity(iBaseActivity,mPurpose)
		}else{
			val desc = result.description
			hintError(desc)
		}
	}

	/**
	 * Unlike the reset path, every sign-up verification error shows the generic failure text,
	 * whatever the exception type.
	 */
	private fun onSignUpVerifyError(e:Throwable){
		iBaseActivity.dismissPGDialog()
		//下一个界面的onclick事件再次开启
		findViewById<LanButton>(R.id.nextStep).isEnabled = true
		hintError(ResourceUtils.getString(context,R.string.net_err_op_failed))
	}


	/**
	 * Only IME_ACTION_NEXT is handled, and only while next is enabled. An empty field or a request
	 * still in flight therefore makes the key do nothing.
	 */
	private fun onEditorAction(event : TextViewEditorActionEvent){
		if(event.actionId() == EditorInfo.IME_ACTION_NEXT){
			val next = findViewById<LanButton>(R.id.nextStep)
			if(next.isEnabled) next.performClick()
		}
	}

	/**
	 * Stopping the timer and clearing the requests keeps callbacks from touching views after the
	 * activity is gone.
	 */
	override fun onDestroy() {
		super.onDestroy()
		stopCountdown()
		requestDisposables.clear()
	}

	private fun onCodeHintClick(view : View){
		startActivity(Intent(this, TipsActivity::class.java))
	}

	@SuppressLint("CheckResult")
	private fun onSendCodeClick(view : View){
		// Both branches ask for a new code with the stored phone and smsSendCount. The button is
		// not disabled here; the success handlers disable it through startCountdown.
		if(isForSignUp()){
			val result = AccountManager2.getInstance().reqSignUpResult
			iBaseActivity.showPGDialog(R.string.please_wait)
			requestDisposables.add(AccountManager2.getInstance().getRequestIdBeforeSign(result.phone, smsSendCount,"")
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							{onSignUpCodeRequested(result, it)},
							{onSignUpCodeRequestError(it)}))
		}else if(isForResetPwd()){
			val resultData = AccountManager2.getInstance().getmReqsetPwdData()
			resultData?.let {
				val phone = it.phone
				requestDisposables.add(AccountManager2.getInstance().getRequestAndSMSCodeForResetPwd(phone,smsSendCount)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(
							{onResetCodeRequested(it)}, {onResetCodeRequestError(it) }

						))
			}
		}
	}

	@SuppressLint("CheckResult")
	private fun onSignUpCodeRequested(result:RequestSignUpResult,requestId: RequestSignUpResult){
		//启动重新获取验证码的功能，开始倒计时
		requestId.phone = result.phone
		// The new result replaces the stored one, with the previous phone copied in, so the next
		// verify uses the new reqId.
		AccountManager2.getInstance().setReqSignUpResult(requestId)
		smsSendCount ++
		iBaseActivity.dismissPGDialog()
		if(requestId.returnCode == 0){
			//关闭上次的倒计时

			stopCountdown()
			// stopCountdown disposes the old timer before startCountdown creates a new one, so
			// only one timer writes to the label.
			startCountdown()
			//禁用获取验证码
			findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = false
		}else{
			//如果请求失败，则重新启用请求
			findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = true
			val desc = requestId.description
			hintError(desc)
		}
	}

	@SuppressLint("CheckResult")
	private fun onSignUpCodeRequestError(it:Throwable){
		smsSendCount ++
		iBaseActivity.dismissPGDialog()
		Log.d("InputSMSCodeActivity", "error is ${it.message}")
		//启用获取验证码
		hintError(ResourceUtils.getString(context,R.string.net_err_op_failed))
		findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = true
	}

	private fun onResetCodeRequested(resetPwdData:ResetPwdData){
		smsSendCount ++
		handleResetPwdResult(resetPwdData,false)
		// The countdown restarts only on returnCode 0. A failed reply leaves the button enabled so
		// the user can try again.
		if(0==resetPwdData.returnCode){
			//启动倒计时
			stopCountdown()
			startCountdown()
		}


		iBaseActivity.dismissPGDialog()

	}

	private fun onResetCodeRequestError(throwable: Throwable){
		smsSendCount ++
		iBaseActivity.dismissPGDialog()
		Log.w("InputSMSCodeActivity","check error:"+throwable.message)
		if(throwable is AKHttpException) {
            hintError(throwable.message!!)
        }else{
            showErrorMessage(R.string.net_err_op_failed)

        }
	}

	//启动倒计时
	@SuppressLint("CheckResult")
	private fun startCountdown(){
		// Resets the count and disables the button. Callers that may have a timer running call
		// stopCountdown first.
		countdown = 60
		findViewById<CustomTextView>(R.id.obtainSMSCode).isEnabled = false
		// The interval fires with no delay, but each map call sleeps 1000 ms on the IO thread
		// first. The label therefore reads 59, 58, and so on down to 1, about one second apart,
		// and the value 0 then ends the countdown.
		timer = Flowable.interval(0,1,TimeUnit.SECONDS).observeOn(Schedulers.io()).map {
			Thread.sleep(1000)
			countdown -= 1
			countdown
		}.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					// At 0 the button gets its get-code text back and is enabled, and
					// stopCountdown disposes this subscription.
					if(it==0){
						//启用按钮
						val timerText = findViewById<CustomTextView>(R.id.obtainSMSCode)
						timerText.text = ResourceUtils.getString(timerText.context,R.string.get_verify_code)
						timerText.isEnabled = true

						//关闭定时器
						stopCountdown()

					}else{
						findViewById<CustomTextView>(R.id.obtainSMSCode).text = ResourceUtils.getString(context,R.string.get_sms_again,it)
					}
				}
	}

	//关闭倒计时
	private fun stopCountdown(){
		// A null timer is skipped. The button is always reset to the get-code text and enabled,
		// which is why the resend success handlers call startCountdown right after to disable it
		// again.
		timer?.dispose()
		val timerText = findViewById<CustomTextView>(R.id.obtainSMSCode)
		timerText.text = ResourceUtils.getString(timerText.context,R.string.get_verify_code)
		timerText.isEnabled = true
	}

	override fun onResume() {
		super.onResume()
		// Clears any earlier error whenever the screen comes back to the foreground. In sign-up
		// this also resets the divider to gray.
		hintError("")
	}

	companion object


}
