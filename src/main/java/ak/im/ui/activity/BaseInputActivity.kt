/*
 * Base for input screens whose behaviour depends on the "purpose" extra ("for_reset_pwd" or
 * "for_sign_up"). It turns a reset-password server result into an error message or the next step,
 * and closes itself on EventBus events that match its purpose. It registers with the bus in
 * onCreate, unregisters in onDestroy, and wires the title back button on each onStart.
 */
package ak.im.ui.activity

import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AccountManager2
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import ak.im.event.ClearPasswordEvent
import ak.im.event.SignUpSuccessEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ak.im.R

abstract class BaseInputActivity : SlideBaseActivity() {

    /**
     * Read once in onCreate; if the extra is absent it is null, and neither purpose check matches.
     */
    protected var mPurpose: String? = null
        private set

    protected abstract fun showErrorMessage(strResId: Int)

    protected abstract fun hintError(error: String)

    /**
     * Code 0 stores data on AccountManager2 and opens SMS-code input with the same purpose unless
     * startSmsInput is false. Code 1 shows the description, or the server error if it is null (an
     * empty description is still shown). Codes 2 and 3 show fixed messages. Any other code shows
     * the description if it is non-empty, else the server error.
     */
    protected fun handleResetPwdResult(data: ResetPwdData, startSmsInput: Boolean = true) {
        if (data.returnCode == 0) {
            AccountManager2.getInstance().setmReqsetPwdData(data)
            if (startSmsInput)
                AkeyChatUtils.startInputSMSCodeActivity(this.iBaseActivity, mPurpose)
        } else if (data.returnCode == 1) {
            if (null != data.description)
                hintError(data.description)
            else
                showErrorMessage(R.string.server_error_try_later)
        } else if (data.returnCode == 2) {
            showErrorMessage(R.string.check_connection)
        } else if (data.returnCode == 3) {
            showErrorMessage(R.string.varified_verf_code_fail)
        } else {
            if (data.description.isNullOrEmpty()) {
                showErrorMessage(R.string.server_error_try_later)
            } else {
                hintError(data.description)
            }
        }
    }


    protected fun isForResetPwd(): Boolean {
        return "for_reset_pwd" == mPurpose
    }

    protected fun isForSignUp(): Boolean {
        return "for_sign_up" == mPurpose
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        mPurpose = intent.getStringExtra("purpose")
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        // The held Disposable is disposed before super.onDestroy.
        getDisposable()?.dispose()

        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SignUpSuccessEvent) {
        // A sign-up success closes only screens opened for sign-up.
        if (isForSignUp()) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // find throws if the layout has no tv_title_back.
        find<TextView>(R.id.tv_title_back).setOnClickListener {
            this@BaseInputActivity.finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ClearPasswordEvent) {
        // A clear-password event closes only screens opened for a password reset.
        if (isForResetPwd()) {
            finish()
        }
    }
}
