/*
 * Collects a new password, checks it locally, then continues either a sign-up or a password-reset
 * flow, chosen by isForSignUp and isForResetPwd. Both flows read and write state held by the
 * AccountManager2 singleton: the pending sign-up result or the reset request data. The next-step
 * button click carries all the logic, and the keyboard's next action reuses it through
 * performClick. The error hint is cleared on every edit and on resume, so a message only stays
 * visible until the user acts again.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.R
import com.jakewharton.rxbinding2.widget.RxTextView
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

class InputPasswordActivity : BaseInputActivity() {

    companion object {
        private const val TAG = "InputPhoneActivity"
    }

    /**
     * Turns the resource id into text so that both error paths show the same hint label.
     */
    override fun showErrorMessage(resId: Int) {
        hintError(ResourceUtils.getString(this, resId))
    }

    /**
     * Only a non-empty message closes the soft input, so clearing the hint with an empty string
     * leaves the keyboard open. A missing hintTV is skipped without error.
     */
    override fun hintError(message: String) {
        if (message.isNotEmpty())
            iBaseActivity.closeInput()
        val hintTv = findViewById<CustomTextView>(R.id.hintTV)
        if (hintTv != null) {
            with(hintTv) {
                text = message
                visible(this)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_password)
        findViewById<CustomTextView>(R.id.tv_title_back).text = ""
        // Starts with an empty hint, which also leaves the keyboard as it is.
        hintError("")
        AKTools.addClickListenerForPasswordSwitch(findViewById(R.id.codeInput), findViewById(R.id.passwordSwitch))
        findViewById<LanButton>(R.id.nextStep).setOnClickListener {
            // The input is trimmed, so leading and trailing spaces never become part of the
            // password.
            val pwd = findViewById<ClearEditText>(R.id.codeInput).text.toString().trim()
            // A positive value is the resource id of the rule that failed; zero or less means the
            // password passed.
            val errorMessageId = AKTools.checkAKPwd(pwd)
            if (errorMessageId > 0) {
                Log.w(TAG, "check password filed:${getString(errorMessageId)}")
                showErrorMessage(errorMessageId)
            } else {
                // If the purpose is neither sign-up nor reset, a valid password leads to no
                // action.
                if (isForSignUp()) {
                    // Without SMS service, the pending sign-up request is verified with a fixed
                    // code string before the profile step. If reqSignUpResult is null, the click
                    // does nothing.
                    if (!AccountManager2.isSupportSmsService()) {
                        val result = AccountManager2.getInstance().reqSignUpResult
                        if (result != null)
                            // The request runs on the io scheduler, and the result is delivered on
                            // the main thread because the handlers touch views.
                            AccountManager2.getInstance().verifySMSCodeForSignUp(result.reqId, "1024").subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                                        it ->
                                        run {
                                            iBaseActivity.dismissPGDialog()
                                            if (it.returnCode == 0) {
                                                // The singleton is read again when the response
                                                // arrives, instead of using the result captured
                                                // before the call.
                                                val result = AccountManager2.getInstance().reqSignUpResult
                                                if (result != null) {
                                                    result.password = pwd
                                                }
                                                // mPurpose is passed on so the profile screen
                                                // continues the same flow.
                                                AkeyChatUtils.startInputProfilesActivity(iBaseActivity, mPurpose)
                                            } else {
                                                hintError(it.description)
                                            }
                                        }
                                    }, {
                                        iBaseActivity.dismissPGDialog()
                                        // A failed request is only logged, so the user sees no
                                        // hint.
                                        Log.w(TAG, "verify sign-up request failed:${it.message}")
                                    })
                    } else {
                        // With SMS service, the password is stored on the shared sign-up result
                        // and the flow moves on with no network call.
                        val result = AccountManager2.getInstance().reqSignUpResult
                        if (result != null) {
                            result.password = pwd
                        }
                        AkeyChatUtils.startInputProfilesActivity(iBaseActivity, mPurpose)
                    }
                } else if (isForResetPwd()) {
                    // Null data means there is no pending reset request, so no dialog is shown and
                    // nothing is sent.
                    val data = AccountManager2.getInstance().getmReqsetPwdData()
                    if (data != null) {
                        iBaseActivity.showPGDialog(R.string.please_wait)
                        AccountManager2.getInstance().doResetPwd(data.reqId, pwd).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                                        {
                                            iBaseActivity.dismissPGDialog()
                                            if (it.returnCode == 0) {
                                                // A successful reset clears the cached password, so
                                                // the old one is no longer held in memory.
                                                AccountManager2.getInstance().password = ""
                                                val localPhone = AccountManager2.getInstance().getmReqsetPwdData().phone
                                                // An empty phone skips both the account scan and the
                                                // save.
                                                if (localPhone.isNotEmpty()) {
                                                    // Because of the break, only the first saved account
                                                    // with a matching phone has its password cleared.
                                                    for (info in AccountManager2.getInstance().accountInfos) {
                                                        if (localPhone == info.phone) {
                                                            info.pwd = ""
                                                            break
                                                        }
                                                    }
                                                    // 保存账户
                                                    AccountManager2.getInstance().saveAccountInfos()
                                                }
                                                iBaseActivity.showToast(R.string.password_reset_success)
                                                // Calling finish removes this screen, so pressing
                                                // back from the success screen does not return here.
                                                val intent = Intent(this, BoxTalkResetPwdSuccessActivity::class.java)
                                                startActivity(intent)
                                                finish()
                                            } else {
                                                hintError(it.description)
                                            }
                                        },
                                        {
                                            // A failed reset only closes the dialog and shows no
                                            // message.
                                            iBaseActivity.dismissPGDialog()
                                        })
                    }
                }
            }

        }
        // Every edit clears the hint. The button is enabled only while the text is non-empty, so
        // deleting the last character disables it.
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                hintError("")
                p0?.also {
                    findViewById<LanButton>(R.id.nextStep).isEnabled = it.isNotEmpty()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        // throttleFirst drops repeated editor actions within the default response window. Only
        // IME_ACTION_NEXT triggers the button, which runs the same validation. The subscription is
        // handed to setDisposable.
        setDisposable(RxTextView.editorActionEvents(findViewById<ClearEditText>(R.id.codeInput)).throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS).subscribe {
            if (it.actionId() == EditorInfo.IME_ACTION_NEXT) {
                findViewById<LanButton>(R.id.nextStep).performClick()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Clears any stale error when the user returns to this screen.
        hintError("")
    }
}
