/*
 * Edits how many days a group's messages are stored. onCreate finds the group by the simple name
 * passed in the group_info_storage_day_type extra and closes if the name or group is missing;
 * otherwise it shows the current day count and wires the back and save buttons. Saving sends two
 * group properties to the server on an io thread, and both the result handler and the error
 * handler close the progress dialog and show a toast.
 */
package ak.im.ui.activity

import ak.im.module.Group
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GroupManager
import ak.im.ui.view.CustomTextView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import ak.im.event.ToastEvent
import ak.im.utils.gone
import ak.im.utils.visible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ak.im.R

class SetGroupStorageDayActivity : SlideBaseActivity() {
    companion object {
        private const val TAG="SetGroupStorageDayActivity"
    }

    private val viewCache = mutableMapOf<Int, View>()

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onSaveClicked(group: Group, v: View) {
        // In off-server mode only a dialog is shown and nothing is sent.
        if (AccountManager2.getInstance().isOffServerModel) {
            AkeyChatUtils.showServerOffDialog(this@SetGroupStorageDayActivity)
        } else {
            iBaseActivity.showPGDialog(ResourceUtils.getString(this, R.string.waiting))
            val value = arrayOf("1", "")
            // The two arrays are parallel: group_info_storage_day_type is sent as "1" and
            // group_message_store_day receives the entered count.
            val property = arrayOf("group_info_storage_day_type", "group_message_store_day")
            val storageDayStr = id<EditText>(R.id.day_text).text.toString()
            val storageDayInt = storageDayStr.toIntOrNull()
            // Counts above Short.MAX_VALUE, 32767, are refused with a toast; for example "40000"
            // stops here while "30" is sent.
            if (storageDayInt != null && storageDayInt > Short.MAX_VALUE) {
                iBaseActivity.dismissPGDialog()
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(this, R.string.lng_group_message_storage_days_edit_invalid)))
                return
            }
            // An empty field is sent as "-1", a negative value that onCreate later shows as an
            // empty field.
            value[1] = if (storageDayStr.isEmpty()) "-1" else storageDayStr
            GroupManager.getInstance().updateGroupInfoToServerWithRx(group, property, value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe(
                    { onUpdateResult(it) },
                    { onUpdateError(it) })
        }
    }

    private fun onUpdateResult(result: String?) {
        iBaseActivity.dismissPGDialog()
        // Only the exact string "success" closes the screen; any other reply, including null,
        // keeps it open for another try.
        if ("success" == result) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(this, R.string.modify_success)))
            finish()
        } else {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(this, R.string.modify_failed)))
        }
    }

    private fun onUpdateError(tx: Throwable) {
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(this, R.string.modify_failed)))
        iBaseActivity.dismissPGDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_storage_day)
        doNotRefreshTitle=false
        val name = intent.getStringExtra("group_info_storage_day_type")
        if (name.isNullOrEmpty()) {
            Log.d(TAG, "name is null ,finish")
            finish()
            return
        }
        val groupInfo = GroupManager.getInstance().getGroupBySimpleName(name)
        if (groupInfo == null) {
            Log.d(TAG, "group is null ,finish:$name")
            finish()
            return
        }
        val rawDay = groupInfo.groupMessageStoreDay
        // Any negative stored count is shown as an empty field.
        id<EditText>(R.id.day_text).setText(if (rawDay >= 0) rawDay.toString() else "")
        // The tips text is shown only when storageDaySetType is 0.
        if (groupInfo.storageDaySetType == 0) {
            id<CustomTextView>(R.id.tips_txt).visible()
        } else {
            id<CustomTextView>(R.id.tips_txt).gone()
        }
        id<ImageView>(R.id.back).setOnClickListener { onBackClicked(it) }
        id<CustomTextView>(R.id.save_btn).setOnClickListener { onSaveClicked(groupInfo, it) }
    }

    /** 查找视图并缓存 */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> id(viewId: Int): T {
        // Views are cached by id after the first lookup that finds them.
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view as T
    }
}
