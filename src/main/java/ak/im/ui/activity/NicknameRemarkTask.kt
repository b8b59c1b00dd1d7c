/*
 * Finishes a remark-nickname update started from the profile screen's edit result: on a true
 * result, it stores the remark on the activity's user, saves it, broadcasts a refresh and posts
 * UserStatus, which makes that screen rerun init.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.UserManager
import app.im.task.AddNickNameTask
import ak.im.utils.EventBusUtils
import android.content.Context
import ak.im.event.UserStatus
import ak.im.res.BroadcastHelper

class NicknameRemarkTask(private val nickname: String, private val
activity: NewUserInfoActivity, context: Context, jid: String?):
    AddNickNameTask(context, jid, nickname) {
    override fun onPostExecute(result: Boolean?) {
        if (result!!) {
            activity.mUser?.remarkNickName=nickname
            UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(activity.mUser)
            BroadcastHelper.sendRefreshUserInfo(activity.mUser, "REQCODE_MOD_NICKNAMEREMARK")
            EventBusUtils.sendEvent(UserStatus(true, activity.mUser))
        }
    }
}
