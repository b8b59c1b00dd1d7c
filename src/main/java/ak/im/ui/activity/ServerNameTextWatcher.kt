package ak.im.ui.activity

import ak.im.event.ServerInputEvent
import ak.im.utils.EventBusUtils
import android.text.Editable
import android.text.TextWatcher

/**
 * Watches the server name on the login screen: each change posts it as the server the user typed
 * (a ServerInputEvent), which the launcher stores and answers by clearing the login form.
 */
class ServerNameTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        EventBusUtils.sendEvent(ServerInputEvent(s?.toString() ?: ""))
    }
}
