/*
 * Decides whether forwarding or sharing to a recipient needs a confirmation dialog, and builds
 * that dialog's text. forwardConfirm asks shouldShowForwardConfirm, which checks the purpose
 * against two fixed purpose lists and AkeyChatUtils.isOutsideSend. On a match it shows a dialog
 * whose text comes from getConfirmTip; its confirm button runs the supplied action and its cancel
 * button only dismisses. Otherwise the action runs at once. getConfirmTip prefers a per-message
 * tip registered in GlobalValueProvider over the purpose-based strings.
 */
package ak.im.sdk.manager

import ak.im.module.ChatMessage
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.UserListActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.view.View
import ak.im.res.BroadcastHelper
import ak.im.R

class ForwardHelper {

    companion object {
        private const val TAG = "ForwardHelper"
        /**
         * Matched by exact string equality against the purpose argument; a match selects the
         * forward wording in getConfirmTip.
         */
        private val transmitPurposes = listOf("dHJhbnNtaXQtbmV3LW1zZw==", "dHJhbnNtaXRfbXNncw==", "dHJhbnNtaXQtYQ==")
        /**
         * Purposes that get the share wording; getConfirmTip also sends any purpose accepted by
         * AkeyChatUtils.isOutsideSend down the same branch.
         */
        private val outsidePurposes = listOf("outside_send", "me.akey.boxtalk.ak_share_action")

        @JvmStatic
        fun forwardConfirm(
            iBaseActivity: IBaseActivity,
            nickName: String,
            purpose: String?,
            message: ChatMessage?,
            forwardOrDoOtherThings: () -> Unit,
        ) {
            // Without a dialog the action runs immediately; with one it runs only after confirm
            // and never after cancel.
            if (shouldShowForwardConfirm(purpose)) {
                iBaseActivity.showAlertDialog(
                    getConfirmTip(iBaseActivity.activity, purpose, message, nickName),
                    { onConfirmClick(forwardOrDoOtherThings, iBaseActivity, it) },
                    { onCancelClick(iBaseActivity, it) },
                )
                Log.i(TAG, "show forward confirm  purpose is $purpose")
            } else {
                forwardOrDoOtherThings.invoke()
                Log.i(TAG, "not need show forward confirm, purpose is $purpose")
            }
        }

        /**
         * Joins contact nicknames with the splitflag string in list order. An ID not found in
         * contacts adds no name but still gets a separator, so three IDs with the middle one
         * unknown give first, separator, separator, third. An empty list gives an empty string.
         * Results over 15 characters are cut to 12 plus "...".
         */
        @JvmStatic
        fun getBroadcastName(users: List<String>): String {
            var string = ""
            val count = users.size
            var num = 0
            for (userID in users) {
                val user = UserManager.getInstance().getUserIncontacters(userID)
                if (user != null) {
                    string += user.nickName
                }
                num += 1
                if (num < count) {
                    string = string + ResourceUtils.getString(BroadcastHelper.getResource(), R.string.splitflag)
                }
            }
            if (string.length > 15) {
                string = string.substring(0, 12)
                string += "..."
            }
            return string
        }

        /**
         * A tip ID that GlobalValueProvider holds for the message's uniqueId wins, with -1 meaning
         * none. When isOnlyRead is set, the nickname is returned unchanged after that lookup. An
         * unmatched purpose logs an error and returns the empty string.
         */
        @JvmStatic
        fun getConfirmTip(activity: Activity, purpose: String?, chatMessage: ChatMessage?, nickName: String, isOnlyRead: Boolean = false): String {
            var forwardTip = ""
            if (chatMessage != null) {
                val tipStringId = GlobalValueProvider.getForwardTip(chatMessage.uniqueId) ?: -1
                if (tipStringId != -1) {
                    forwardTip = ResourceUtils.getString(activity, tipStringId, nickName)
                }
            }
            if (isOnlyRead)
                return nickName

            if (forwardTip.isEmpty()) {
                if (purpose in transmitPurposes) {
                    // A nickname containing "、" in UserListActivity gets the current user's
                    // nickname prefixed. The joined text is then cut like getBroadcastName: over
                    // 15 characters it becomes 12 plus "...".
                    if (activity is UserListActivity && nickName.contains("、")) {
                        val me = UserManager.getInstance().userMe
                        var newNick = me.nickName + "、" + nickName
                        if (newNick.length > 15) {
                            newNick = newNick.substring(0, 12)
                            newNick += "..."
                        }
                        forwardTip = ResourceUtils.getString(activity, R.string.new_transform_6, newNick)
                    } else {
                        forwardTip = ResourceUtils.getString(activity, R.string.dialog_forward_message, nickName)
                    }
                } else if (purpose in outsidePurposes || AkeyChatUtils.isOutsideSend(purpose)) {
                    forwardTip = if (activity is UserListActivity)
                        ResourceUtils.getString(
                            activity,
                            R.string.new_transform_6,
                            nickName
                        )
                    else
                        ResourceUtils.getString(activity, R.string.dialog_share_content, nickName)
                } else {
                    Log.e(TAG, "purpose not find, purpose is $purpose")
                }
            }
            return forwardTip
        }

        /**
         * The action runs first and the dialog is dismissed afterwards.
         */
        private fun onConfirmClick(forwardOrDoOtherThings: () -> Unit, iBaseActivity: IBaseActivity, view: View) {
            forwardOrDoOtherThings.invoke()
            iBaseActivity.dismissAlertDialog()
        }

        private fun onCancelClick(iBaseActivity: IBaseActivity, view: View) {
            iBaseActivity.dismissAlertDialog()
        }

        /**
         * A null purpose never matches the lists, so it returns true only if isOutsideSend accepts
         * it.
         */
        private fun shouldShowForwardConfirm(purpose: String?): Boolean {
            if (purpose in transmitPurposes || purpose in outsidePurposes)
                return true
            if (AkeyChatUtils.isOutsideSend(purpose))
                return true
            Log.i(TAG, "not in list, so no need show forward confirm purpose is $purpose")
            return false
        }
    }

}
