/*
 * Contract for the DLP user-limit screen's logic: start a user picker, load and save the allowed
 * names, report a count cap and take picker results.
 */
package ak.im.modules.dlp

import ak.im.ui.activity.IBaseActivity
import android.content.Intent

interface DLPLimitPresenter {
    fun startSelectUser(activity: IBaseActivity, forbiddenNameList: ArrayList<String>)

    fun prepareData()

    fun saveData(needSavedNameList: List<String>)

    fun getMaxCount(): Int

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
