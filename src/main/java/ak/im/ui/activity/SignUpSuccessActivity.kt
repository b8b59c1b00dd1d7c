/*
 * Shown after sign-up, or as a complaint-done page when a non-empty type extra is passed. In
 * complaint mode the back text and the main button only close the screen. Otherwise the main
 * button (throttled) and a two-second timer both lead to autoLogin. autoLogin cancels both
 * subscriptions first so login runs once, then stores the new account's credentials and posts an
 * auto-login event.
 */
package ak.im.ui.activity

import ak.im.event.LoginType
import ak.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.utils.Md5Util
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SignUpSuccessActivity : SlideBaseActivity() {
    private var disposable2: Disposable? = null
    var type:String = ""
        set(value){field = value!!}
        get

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_success)
        if (intent.getStringExtra("type") != null) {
            type = intent.getStringExtra("type") ?: ""
        }
        if (type.isNotEmpty()) {
            findViewById<CustomTextView>(R.id.one)!!.gone()
            findViewById<CustomTextView>(R.id.complain_one)!!.visible()
            findViewById<CustomTextView>(R.id.complain_two)!!.visible()
            val view = findViewById<TextView>(R.id.tv_title_back)
            view?.text = ""
            view?.setOnClickListener {
                finish()
            }
            val button = findViewById<LanButton>(R.id.gotoLogin)!!
            button.text = ResourceUtils.getString(button.getContext(), R.string.emoticon_add_complete)
            button.setOnClickListener {
                finish()
            }
        } else {
            // throttleFirst drops repeat taps that come within the default click response time.
            disposable2 = RxView.clicks(findViewById<LanButton>(R.id.gotoLogin)!!)
                .throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
                .subscribe {
                    autoLogin()
                }
            startTimer()
        }
    }

    private fun startTimer() {
        setDisposable(Observable.timer(2, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                autoLogin()
            })
    }

    /**
     * Disposing first stops whichever of the tap and the timer did not fire. The login key is set
     * to the phone number. When a sign-up result is held, the password is saved as an MD5 hash
     * plus the value from encryptPasswordByPublicKey, and the event is sent; with no result, only
     * the login key changes.
     */
    private fun autoLogin() {
        disposeSubscriptions()
        finish()

        val manager = AccountManager2.getInstance()
        manager.setLoginKey(manager.getPhone())
        manager.reqSignUpResult?.let {
            manager.savePassword(Md5Util.MD5Encode(it.password), AKeyManager.getInstance().encryptPasswordByPublicKey(it.password))
            EventBusUtils.sendEvent(LoginType("auto_login_after_sign_up"))
        }
    }

    private fun disposeSubscriptions() {
        getDisposable()?.dispose()
        disposable2?.dispose()
    }

    /**
     * Disposing here too means neither subscription can call autoLogin after the screen is gone.
     */
    override fun onDestroy() {
        disposeSubscriptions()
        super.onDestroy()
    }

}
