package ak.im.ui.activity

import ak.im.event.ServerInputEvent
import ak.im.utils.EventBusUtils
import android.text.Editable
import android.text.TextWatcher

/**
 * Watches the server name on the login screen: a change to another server posts it as the server the user typed
 * (a ServerInputEvent), which the launcher stores and answers by clearing the login form. The name the launcher
 * first shows (its saved server, over the layout's text) is no change: the saved account stays in the form.
 */
class ServerNameTextWatcher : TextWatcher {
    private var before = ""
    private var shown = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        before = s?.toString() ?: ""
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (shown && before != s?.toString()) EventBusUtils.sendEvent(ServerInputEvent(s?.toString() ?: ""))
        shown = true
    }
}
