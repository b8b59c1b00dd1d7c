/*
 * Drives the DLP user-limit screen from the shared DLPManger state. The mode and the allowed-name
 * list are read once at construction, and every view update goes through updateViewByMode. That
 * method picks one of four view handlers from the mode and from whether the list is empty.
 * prepareData resolves the stored names for the first render, picker results flow through
 * onActivityResult into addSelectedUsers, and saveData writes the list back into the same DLPInfo.
 */
package ak.im.modules.dlp

import ak.im.module.User
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import android.app.Activity
import android.content.Intent

/**
 * Desc: 当前dlp 规则限制的用户UI视图的Presenter
 *
 */
class DLPLimitPresenterImpl private constructor(val mView: DLPLimitView) : DLPLimitPresenter {
    private val dlpManager = DLPManger.instance
    /**
     * Captured once in init, so later changes to DLPManger's mode do not reach an existing
     * presenter.
     */
    private val mode: DLPModeEnum
    private var dlpInfo: DLPInfo? = null
    private var selectedUserNames: MutableList<String>? = null

    init {
        mode = dlpManager.mCurrentMode
        val dlpConfigExtraInfo = dlpManager.mDLPConfigExtraInfo
        dlpInfo = dlpConfigExtraInfo?.dlpInfo
        // This is the same list object as dlpInfo.accessUserNameList, so appending to it while it
        // is non-empty also changes dlpInfo. When it is null or empty, addSelectedUsers swaps in a
        // new list that dlpInfo does not see.
        selectedUserNames = dlpInfo?.accessUserNameList
    }

    private fun onUserListResult(data: Intent?) {
        data?.let {
            val list = it.getStringArrayListExtra("aim_user_list")
            addSelectedUsers(list)
        }
    }

    private fun refreshSelection(selectedUserNames: List<User>?) {
        mView.refreshSelectedUser(selectedUserNames)
        // update view as per the data result
        updateViewByMode()
    }

    /**
     * update view as per the data result
     */
    private fun updateViewByMode() {
        val accessUserNameList = this.selectedUserNames
        val userListNullOrEmpty = accessUserNameList.isNullOrEmpty()
        // Emptiness is judged on the names, not on resolved users, so names that no longer resolve
        // still lead to a limit-user handler. For any other mode value no handler runs.
        if (mode == DLPModeEnum.VIEW_MODE && userListNullOrEmpty) {
            mView.handleShowModeFullAccess()
        } else if (mode == DLPModeEnum.VIEW_MODE && !userListNullOrEmpty) {
            mView.handleShowModeLimitUser()
        } else if (mode == DLPModeEnum.CONFIG_MODE && userListNullOrEmpty) {
            mView.handleConfigModeFullAccess()
        } else if (mode == DLPModeEnum.CONFIG_MODE && !userListNullOrEmpty) {
            mView.handleConfigModeLimitUser()
        }
    }

    /**
     * Config mode allows unlimited picks; otherwise the cap is the current list size, e.g. 3
     * stored names give 3 and a null list gives 0.
     */
    override fun getMaxCount(): Int = if (this.mode == DLPModeEnum.CONFIG_MODE) Int.MAX_VALUE else (selectedUserNames?.size ?: 0)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handle the user list picked for request code 16
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                16 -> onUserListResult(data)
            }
        }
    }

    override fun prepareData() {
        val selectedList: List<User>? = if (selectedUserNames != null) {
            // Names that UserManager cannot resolve are dropped, so stored names "a" and "b" with
            // only "b" known render one user.
            selectedUserNames?.mapNotNull { userName ->
                UserManager.getInstance().getUserInfoByName(userName, false, false)
            }?.toMutableList()
        } else {
            null
        }
        // With nothing resolved, the selected-user list is not refreshed; only the mode-dependent
        // view state is updated.
        if (selectedList.isNullOrEmpty()) {
            updateViewByMode()
        } else {
            refreshSelection(selectedList)
        }
    }

    override fun saveData(needSavedNameList: List<String>) {
        // nothing need to do in VIEW_MODE
        if (mode != DLPModeEnum.CONFIG_MODE) {
            Log.i("DLPLimitPresenterImpl", "VIEW_MODE do not save data")
            return
        }
        val info: DLPInfo? = dlpInfo
        if (info == null) {
            Log.e("DLPLimitPresenterImpl", "dlp info should not be null")
            return
        }
        val selectedUserNames = needSavedNameList
        // An empty selection is stored as null, the state that updateViewByMode treats as full
        // access.
        info.accessUserNameList = if (selectedUserNames.isEmpty()) null else selectedUserNames
    }

    override fun startSelectUser(activity: IBaseActivity, forbiddenNameList: ArrayList<String>) {
        // If a group is registered under DLPManger's group simple name, the member picker of that
        // group is used. Both pickers are uncapped and exclude forbiddenNameList.
        when (GroupManager.getInstance().getGroupBySimpleName(DLPManger.instance.mGroupSimpleName)) {
            null -> {
                // pick users outside of a group
                AkeyChatUtils.startSelectUserActivity(activity, forbiddenNameList, false, Int.MAX_VALUE, null)
            }
            else -> {
                // pick members of the current group
                AkeyChatUtils.startSelectGroupMembers4DLP(activity, DLPManger.instance.mGroupSimpleName, forbiddenNameList, Int.MAX_VALUE)
            }
        }
    }

    companion object Factory {
        fun newInstance(view: DLPLimitView): DLPLimitPresenterImpl = DLPLimitPresenterImpl(view)
    }

    /**
     * Desc: Dlp添加选择的结果用户
     *
     */

    private fun addSelectedUsers(list: ArrayList<String>?) {
        val foundUserList = mutableListOf<User>()
        if (list == null) {
            return
        }
        list.forEach {
            // Only the text before the first '@' is looked up, e.g. "bob@host" becomes "bob";
            // unknown users are skipped.
            UserManager.getInstance().getUserInfoByName(it.split("@".toRegex()).dropLastWhile { part -> part.isEmpty() }.toTypedArray()[0], false, false)?.let { user ->
                foundUserList.add(user)
            }
        }
        if (selectedUserNames.isNullOrEmpty()) {
            selectedUserNames = mutableListOf()
        }
        selectedUserNames?.addAll(foundUserList.map {
            it.name
        })
        // Only the newly found users are passed to the view, not the whole selection.
        refreshSelection(foundUserList)
    }
}
