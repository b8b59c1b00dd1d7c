/*
 * answer picks the request by the notification's type, shows loading, runs the request on an io
 * thread and handles the reply on the main thread. There, success updates the view, and every
 * reply or error is posted as an event.
 */
package ak.presenter.impl

import ak.im.event.MessageDetails
import ak.im.module.ChatMessage
import ak.im.net.ApiObserver
import ak.im.R
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.presenter.FriendRequestHandler
import app.presenter.view.IHandleNotificationView
import android.content.Context
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Sends the answer to a friend request or a group join request. A result is told to the view
 * ("allow" or "reject") and posted as MessageDetails whose url is "success" or the error text.
 */
class HandleNotificationImpl(private val view: IHandleNotificationView, private val context: Context) : FriendRequestHandler {
    private val tag = "HandleNotificationImpl"

    override fun accept(chatMessage: ChatMessage) = answer(chatMessage, true)

    override fun reject(chatMessage: ChatMessage) = answer(chatMessage, false)

    private fun answer(chatMessage: ChatMessage, accept: Boolean) {
        // A message without notification data is only logged: no request is sent and no loading is
        // shown.
        val bean = chatMessage.notificationBean ?: run {
            Log.w(tag, "no notification in message ${chatMessage.uniqueId}")
            return
        }
        // Types starting with the group prefix go to GroupManager with the room and requester;
        // every other type is answered as a friend request.
        val request: Observable<String> = if (bean.notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
            GroupManager.getInstance().answerJoinGroupRequest(bean.mucroom, bean.requester, accept)
        } else {
            UserManager.getInstance().answerFriendRequest(bean.requester, accept)
        }
        view.showLoading()
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiObserver<String>() {
                    override fun onNext(t: String) {
                        // Only the exact reply "success" tells the view; any other text still goes
                        // out in the event below as the error text.
                        if (t == "success") {
                            view.handleFriendRequestResult(chatMessage, if (accept) "allow" else "reject")
                        }
                        EventBusUtils.sendEvent(MessageDetails(chatMessage, null, null, t))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // An error without a message falls back to the generic failed-operation
                        // string, so the event always carries text.
                        EventBusUtils.sendEvent(MessageDetails(chatMessage, null, null,
                                e.message ?: ResourceUtils.getString(context, R.string.net_err_op_failed)))
                    }
                })
    }
}
