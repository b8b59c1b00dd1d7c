package ak.im.modules.akey

import ak.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.settings.PasscodeActivity
import ak.im.utils.Log
import android.content.Intent
import com.asim.protobuf.Akeychat
import io.reactivex.Observable

/**
 * Runs the passcode step of the security operations (opening the secure mode, closing the
 * security): the passcode screen is started for a result, and the screen that asked gets the
 * passcode back in onActivityResult under its request code and verifies it.
 */
class KeyManagerHolder private constructor() {

    private var stateListener: ASCKeyStateListener? = null

    companion object {
        private const val TAG = "KeyManagerHolder"
        private val holder: KeyManagerHolder by lazy { KeyManagerHolder() }

        @JvmStatic
        fun getInstance(): KeyManagerHolder = holder
    }

    /**
     * Asks the user for the passcode of the key data before the operation; the passcode comes back
     * to the activity of iBase with requestCode. listener (may be null) is the screen that shows
     * the safety-card state; it is kept until onDestroy.
     */
    fun queryUserASKeyDataState(iBase: IBaseActivity, operate: Akeychat.SecurityOperate, requestCode: Int, listener: ASCKeyStateListener?) {
        Log.i(TAG, "passcode asked for $operate, request $requestCode")
        stateListener = listener
        val intent = Intent(iBase.getContext(), PasscodeActivity::class.java)
        intent.putExtra("verify_type_key", 0x100)
        iBase.getActivity().startActivityForResult(intent, requestCode)
    }

    /**
     * Turns the passcode of the bound key on (open) or off with the passcode the user gave: the
     * binding is sent again with the new passcode switch. Emits the text to show; fails with the
     * text of the failure.
     */
    fun openOrClosePassCode(iBase: IBaseActivity, open: Boolean, passcode: String?): Observable<String> = Observable.fromCallable {
        val me = UserManager.getInstance().getUserMe()
        val context = iBase.getContext()
        if (me == null || !AKeyManager.getInstance().bindAKey(me.bindingID, passcode, if (open) "on" else "off"))
            throw IllegalStateException(context.getString(R.string.setup_passcode_failed))
        me.passcodeSwitch = open
        UserManager.getInstance().setUserMe(me)
        Log.i(TAG, "passcode switch now $open")
        context.getString(if (open) R.string.passcode_opened else R.string.passcode_closed)
    }

    /** The screen that asked is gone: it is not told anything any more. */
    fun onDestroy() {
        stateListener = null
    }
}
