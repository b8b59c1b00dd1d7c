package ak.im.modules.akey

import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.settings.PasscodeActivity
import ak.im.utils.Log
import android.content.Intent
import com.asim.protobuf.Akeychat

/**
 * Runs the passcode step of the security operations (opening the secure mode, closing the
 * security): the passcode screen is started for a result, and the screen that asked gets the
 * passcode back in onActivityResult under its request code and verifies it.
 */
class KeyManagerHolder private constructor() {

    private var stateListener: FileSendAction? = null

    companion object {
        private const val TAG = "KeyManagerHolder"
        private val instance: KeyManagerHolder by lazy { KeyManagerHolder() }

        @JvmStatic
        fun getInstance(): KeyManagerHolder = instance
    }

    /**
     * Asks the user for the passcode of the key data before the operation; the passcode comes back
     * to the activity of iBase with requestCode. listener (may be null) is the screen that shows
     * the safety-card state; it is kept until onDestroy.
     */
    fun queryUserASKeyDataState(iBase: IBaseActivity, operate: Akeychat.SecurityOperate, requestCode: Int, listener: FileSendAction?) {
        Log.i(TAG, "passcode asked for $operate, request $requestCode")
        stateListener = listener
        val intent = Intent(iBase.getContext(), PasscodeActivity::class.java)
        intent.putExtra("verify_type_key", 0x100)
        iBase.getActivity().startActivityForResult(intent, requestCode)
    }

    /** The screen that asked is gone: it is not told anything any more. */
    fun onDestroy() {
        stateListener = null
    }
}
