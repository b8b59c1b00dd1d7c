/*
 * Three wallet server calls for the send-red-packet screen, each run on an IO thread, answered on
 * the main thread and disposed with the view through bindAutoDispose. getPocketTheme refreshes the
 * shared theme list, checkRedPocket hands the server's check to the pay dialog, and send adds the
 * chat peer and session type to the request. Only a send the server accepts prepares the red
 * packet chat message, tells the dialog true and closes the screen.
 */
package app.redpacket

import ak.im.net.ApiObserver
import ak.im.net.WealedgerApiFactory
import ak.im.utils.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Talks to the wallet server for the send-red-packet screen. A packet the server accepted goes
 * into the chat as a red packet message; the pay dialog hears whether it worked.
 */
class ThemePresenter(private val view: RedPacketView) : SendRedPocketPresenter {
    companion object {
        private const val TAG = "ThemePresenter"
    }

    override fun getPocketTheme() {
        WealedgerApiFactory.getWealedgerAPI().getPocketTheme()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(view.bindAutoDispose())
                .subscribe(object : ApiObserver<RedPackageThemeData>() {
                    override fun onNext(t: RedPackageThemeData) {
                        // A nonzero returnCode or an empty list leaves the shared themes untouched
                        // and only shows the server's description.
                        if (t.returnCode != 0 || t.data.isEmpty()) {
                            view.getIBaseActivity().showToast(t.description)
                            return
                        }
                        // The shared list is cleared and refilled in place, so every holder of
                        // that list sees the new themes.
                        val themes = RedPackageThemeManager.getRedPackageThemeList()
                        themes.clear()
                        themes.addAll(t.data)
                        view.refreshRedPackagesTheme(t)
                    }

                    // A failed load is only logged; no toast is shown and the shared list is left
                    // as it was.
                    override fun onError(e: Throwable) {
                        Log.w(TAG, "load themes failed: " + e.message)
                    }
                })
    }

    override fun checkRedPocket(sum: String, num: String) {
        WealedgerApiFactory.getWealedgerAPI().checkRedPocket(sum, num)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(view.bindAutoDispose())
                .subscribe(object : ApiObserver<PayDialogParams>() {
                    // The answer goes to the view whatever its returnCode; the view reads the code
                    // and the balance.
                    override fun onNext(t: PayDialogParams) {
                        view.showPayDialog(t)
                    }

                    override fun onError(e: Throwable) {
                        Log.w(TAG, "check red packet failed: " + e.message)
                        view.getIBaseActivity().showToast(e.message)
                    }
                })
    }

    override fun send(params: Map<String, String>) {
        // Read once, so the request and the prepared message name the same peer.
        val with = view.getWith()
        // A copy, so the caller's map is not changed; "to" and "sessionType" overwrite any keys of
        // those names in params.
        val request = LinkedHashMap(params)
        request["to"] = with
        request["sessionType"] = view.getSessionType()
        WealedgerApiFactory.getWealedgerAPI().sendRedPocket(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(view.bindAutoDispose())
                .subscribe(object : ApiObserver<RedPacketSendResponse>() {
                    override fun onNext(t: RedPacketSendResponse) {
                        val body = t.data
                        // A nonzero returnCode or a missing body both count as failure: the dialog
                        // hears false and the server's description is shown.
                        if (t.returnCode != 0 || body == null) {
                            view.handleDialog(false)
                            view.getIBaseActivity().showToast(t.description)
                            return
                        }
                        // Runs only after the server accepted the packet, and before the screen
                        // closes.
                        RedPacketMessageManager.newInstance().prepareSendRedPacketMessage(body, with, view.getSessionType())
                        view.handleDialog(true)
                        view.closePage()
                    }

                    // Network and parse errors take the same path as a refused packet, with the
                    // exception's message as the toast.
                    override fun onError(e: Throwable) {
                        Log.w(TAG, "send red packet failed: " + e.message)
                        view.handleDialog(false)
                        view.getIBaseActivity().showToast(e.message)
                    }
                })
    }
}
