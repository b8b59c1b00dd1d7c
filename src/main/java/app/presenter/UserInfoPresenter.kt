/*
 * Acts on one contact's page: shareCard2Friends sends the stored contact's card, and
 * switchRecvMessage sends the receive-message switch to the server over XMPP. Both look the
 * contact up through loadUser and do nothing when it is not among the contacts. The switch request
 * runs on the io scheduler, and its reply either stores the new push status or puts the switch
 * back.
 */
package app.presenter

import ak.im.module.User
import ak.im.sdk.manager.SyncManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.smack.GroupIq
import app.presenter.contract.UserInfoActions
import app.presenter.view.MoreUserInfoView
import ak.im.net.ApiObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.filter.StanzaIdFilter

/**
 * The "more" page of a contact, whose jid is targetUserId.
 */
class UserInfoPresenter(private val targetUserId: String, private val view: MoreUserInfoView) : UserInfoActions {
    private val tag = "UserInfoPresenter"

    // The assistant account is kept under the "customerservice" contact.
    private fun loadUser(): User? = UserManager.getInstance().getUserIncontacters(
            if (AkeyChatUtils.isAKeyAssistant(targetUserId)) "customerservice" else targetUserId)

    override fun shareCard2Friends() {
        val user = loadUser() ?: return
        AkeyChatUtils.sendCard(view.iBaseActivity, user)
    }

    /**
     * Only "success" keeps the switch's new state on the user; anything else puts the switch
     * back to the stored state.
     */
    override fun switchRecvMessage() {
        val user = loadUser() ?: return
        // Observable.just reads the switch on the calling thread before the request is sent; the
        // user fetched above holds the state to restore.
        Observable.just(view.isChecked4ReceiveMessage()).map { sendPushStatus(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiObserver<String>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        view.setCheckedImmediatelyNoEvent(user.pushStatus)
                    }

                    override fun onNext(t: String) {
                        if (t == "success") {
                            // The switch is read again here, on the main thread, and that value is
                            // saved and passed to updateContactPushStatus.
                            user.pushStatus = view.isChecked4ReceiveMessage()
                            UserManager.getInstance().updateContactPushStatus(user)
                        } else {
                            Log.i(tag, "push status result is $t")
                            view.setCheckedImmediatelyNoEvent(user.pushStatus)
                        }
                    }
                })
    }

    // A checked switch sends "close" and an unchecked one "open". No reply gives "".
    private fun sendPushStatus(checked: Boolean): String {
        val connection = XMPPConnectionManager.getInstance().connection ?: return ""
        val req = GroupIq(targetUserId, if (checked) "close" else "open")
        // The collector is created before sending, so a quick reply is not missed. finally cancels
        // it on every path, including a throw from sendStanza, which reaches onError and restores
        // the switch.
        val collector = connection.createStanzaCollector(StanzaIdFilter(req.stanzaId))
        try {
            connection.sendStanza(req)
            // nextResult returns null once the default reply timeout passes, which gives "". A
            // reply with isSuccess false gives "failed", and only a successful reply records its
            // versionCode under "my_private_info".
            val response = collector.nextResult<GroupIq>(SmackConfiguration.getDefaultReplyTimeout().toLong())
                    ?: return ""
            if (!response.isSuccess) return "failed"
            SyncManager.getSingleton().updateSyncInfo("my_private_info", response.versionCode)
            return "success"
        } finally {
            collector.cancel()
        }
    }
}
