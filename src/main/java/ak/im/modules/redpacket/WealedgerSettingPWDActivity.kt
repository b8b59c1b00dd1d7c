/*
 * Checks the two typed passwords locally, then sends the first to set_pay_password on an io thread
 * and handles the answer on the main thread; the screen closes only on a zero return code.
 */
package ak.im.modules.redpacket

import ak.im.R
import ak.im.net.ApiObserver
import ak.im.net.BaseResult
import ak.im.net.WealedgerApiFactory
import ak.im.ui.activity.SlideBaseActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import app.redpacket.WalletPasswordManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Sets the wallet's payment password (6 digits, typed twice) that sending a red packet asks for.
 */
class WealedgerSettingPWDActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wealedger_setting_pwd)
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.submit).setOnClickListener { submit() }
    }

    private fun submit() {
        val pwd = findViewById<EditText>(R.id.et_pwd).text.toString()
        // matches needs the whole text to fit, so "12345", "1234567" or "12a456" are refused
        // before the server is asked.
        if (!pwd.matches(Regex("\\d{6}"))) {
            iBaseActivity.showToast(R.string.wallet_pwd_six_digits)
            return
        }
        // Checked only after the format, so a mismatched pair is reported only once the first
        // entry is six digits.
        if (pwd != findViewById<EditText>(R.id.et_pwd_again).text.toString()) {
            iBaseActivity.showToast(R.string.wallet_pwd_not_same)
            return
        }
        iBaseActivity.showPGDialog(R.string.please_wait)
        WealedgerApiFactory.getWealedgerAPI().setPayPassword(pwd)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiObserver<BaseResult>() {
                override fun onNext(t: BaseResult) {
                    iBaseActivity.dismissPGDialog()
                    // A nonzero return code is a refusal explained in description; the screen
                    // stays open for another try.
                    if (t.returnCode != 0) {
                        iBaseActivity.showToast(t.description)
                        return
                    }
                    // Reached only after the server took the password, before the success toast
                    // and finish.
                    WalletPasswordManager.newInstance().savePWdSet()
                    iBaseActivity.showToast(R.string.submit_success)
                    finish()
                }

                override fun onError(e: Throwable) {
                    iBaseActivity.dismissPGDialog()
                    iBaseActivity.showToast(e.message)
                }
            })
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // With a null context nothing is started.
            context?.startActivity(Intent(context, WealedgerSettingPWDActivity::class.java))
        }
    }
}
