/*
 * Drives a form screen for one workflow type: it builds field views, validates and collects what
 * the user entered, and submits it as one JSON object. initializeViewByType must run first,
 * because it sets the lateinit workflow that every other method reads. checkBaseFieldsBeforeSubmit
 * fills three maps (plain values, user names, attachments) from the view, and submitWorkflow and
 * checkIsInputSmt read those maps straight after calling it. User picking is split in two steps:
 * prepareForSelectUsers remembers the target adapter and field, and handleSelectedUsers later
 * fills that adapter. Signature areas arrive as a JSON string that is kept alongside its parsed
 * array, and both go to the PDF preview and to the submitted payload.
 */
package app.presenter

import app.adapter.SelectedUserAdapter
import app.contract.UploadPresenter
import app.contract.WorkflowPresenter
import app.network.NetworkUtils
import app.presenter.view.WorkflowView
import ak.application.AKApplication
import ak.im.event.ToastEvent
import ak.im.module.AKStrException
import ak.im.module.AttachField
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.DateTimeField
import ak.im.module.DepartmentField
import ak.im.module.InputField
import ak.im.module.OrganizationBean
import ak.im.module.SelectField
import ak.im.module.TextAreaField
import ak.im.module.TransmissionBean
import ak.im.module.User
import ak.im.module.UserField
import ak.im.res.BroadcastHelper
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.ManagerRegistry
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.signature.PDFPreviewActivity
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.asim.protobuf.Akeychat.Level
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File

class WorkflowPresenterImpl(var mView: WorkflowView) : WorkflowPresenter {

    /**
     * Set only by initializeViewByType; any other method called before it throws because the
     * property is uninitialized.
     */
    private lateinit var mWorkflow: BaseWorkflow
    /**
     * This field and pendingUserField are set together by prepareForSelectUsers and read by
     * handleSelectedUsers, so a selection result lands in whichever field was prepared last.
     */
    private var userFieldAdapter: SelectedUserAdapter? = null
    private var pendingUserField: BaseField? = null
    private var uploadPresenter: UploadPresenter? = null
    /**
     * Reset to false at the start of every validation pass and set only while checking approver
     * fields of a 61Suo workflow; submitWorkflow uses it to decide whether an extra approver must
     * be looked up.
     */
    var isSelectedSuoZhang = false
    /**
     * Raw JSON of the picked signature areas, passed to the PDF preview and sent as signatorys;
     * kept in step with pickedAreaArray whenever an area is removed.
     */
    private var pickedAreaJson: String? = null
    private var pickedAreaArray: JSONArray? = null


    companion object {
        private const val TAG = "IWorkflowPresenterImpl"
    }

    override fun prepareForSelectUsers(adapter: SelectedUserAdapter, baseField: BaseField) {
        userFieldAdapter = adapter
        pendingUserField = baseField
    }

    override fun initializeViewByType(type: String) {
        // The workflow must exist for the given type; a missing one fails at the non-null
        // assertions below.
        val baseWorkflowById = WorkflowManager.getInstance().getBaseWorkflowById(type)
        Log.i("", "check work-flow:" + baseWorkflowById)
        mView.inflateTitle(baseWorkflowById?.name!!)
        mWorkflow = baseWorkflowById!!
        val fields = mWorkflow.getFields()
        if (fields != null) {
            // Fields form a map, and one view is added per entry in the map's iteration order, so
            // the form shows fields in that order, with the submit view always last.
            val iterator = fields.iterator()
            while (iterator.hasNext()) {
                val (_, value) = iterator.next()
                mView.addViewByType(mWorkflow, value)
            }
        }
        mView.addSubmitView()
    }


    /**
     * Walks every field, reads its value from the view, and stores non-empty values in the three
     * maps. With needHint true the first failing check shows a hint and returns false; with
     * needHint false no check returns early, so the pass only collects values. The maps are
     * cleared first so that values from an earlier pass never leak into this one.
     */
    override fun checkBaseFieldsBeforeSubmit(needHint: Boolean): Boolean {
        fieldValues.clear()
        userFieldValues.clear()
        attachmentValues.clear()
        isSelectedSuoZhang = false
        val fields = mWorkflow.getFields()
        if (fields != null) {
            val fieldIterator = fields.iterator()
            while (fieldIterator.hasNext()) {
                val (_, bf) = fieldIterator.next()

                // These five kinds keep their value in an ordinary view and share the reading and
                // required-field check; attachments and users are read through other view queries
                // below.
                if (bf is SelectField || bf is DepartmentField || bf is DateTimeField || bf is InputField || bf is TextAreaField) {
                    var isStart = false
                    val queryViewByBaseField = mView.queryViewByBaseField(bf)
                    // start and end time live in sub views of the same field view
                    var valueView = queryViewByBaseField
                    // Both time fields are read from sub-views of the same field view, and isStart
                    // is set for both, so the DateTimeField branch below skips them; the endtime
                    // block further down stores both timestamps.
                    if (bf.id == "starttime") {
                        valueView = queryViewByBaseField?.findViewById<View>(R.id.rl_start) as ViewGroup
                        isStart = true
                    } else if (bf.id == "endtime") {
                        valueView = queryViewByBaseField?.findViewById<View>(R.id.rl_end) as ViewGroup
                        isStart = true
                    }
                    val value = mView.selectViewValue(valueView, bf)
                    // An empty string counts as missing, the same as null.
                    if (bf.isRequired) {
                        if (value == null || value.isEmpty()) {
                            if (needHint) {
                                mView.hintError(bf)
                                return false
                            }
                        }
                    }
                    // A date field keeps its timestamp as the tag of tv_2, and only a positive
                    // value is stored, as a decimal string.
                    if (bf is DateTimeField) {
                        if (!isStart && valueView != null) {
                            val view = valueView.findViewById<TextView>(R.id.tv_2)
                            if (view?.tag != null) {
                                val timeStamp = view.tag as Long
                                if (timeStamp > 0L) {
                                    fieldValues[bf] = timeStamp.toString()
                                }
                            }
                        }
                    } else if (bf is InputField) {
                        if (bf.isRequired) {
                            // A minLen of zero or more is enforced only for required fields; for
                            // example a minLen of 5 rejects the value "abc" with a too-short hint.
                            if (bf.minLen >= 0) {
                                if (value!!.length < bf.minLen) {
                                    if (needHint) {
                                        mView.hintInputTooShort(valueView, bf.name!!, bf.minLen)
                                        return false
                                    }
                                }
                            }
                        }
                        if (value != null) {
                            if (value.isNotEmpty()) {
                                fieldValues[bf] = value
                            }
                        }

                    } else if (bf is TextAreaField) {
                        if (bf.isRequired) {
                            if (bf.minLen >= 0) {
                                if (value!!.length < bf.minLen) {
                                    if (needHint) {
                                        mView.hintInputTooShort(valueView, bf.name!!, bf.minLen)
                                        return false
                                    }
                                }
                            }
                        }

                        if (value != null) {
                            if (value.isNotEmpty()) {
                                fieldValues[bf] = value
                            }
                        }

                    } else if (bf is DepartmentField) {
                        // The visible value is only checked for null; the stored value is the id
                        // of the OrganizationBean held in the tag of tv_2.
                        if (value != null && valueView != null) {
                            val tv2 = valueView.findViewById<TextView>(R.id.tv_2)
                            if (tv2 != null) {
                                val tag = tv2.tag
                                if (tag != null) {
                                    val org = tag as OrganizationBean
                                    val orgId = org.mId
                                    fieldValues[bf] = orgId
                                }
                            }


                        }
                    } else {
                        if (value != null) {
                            if (value.isNotEmpty()) {
                                fieldValues[bf] = value
                            }
                        }
                    }
                    // Start comes from the tv_2 tag under rl_start and end from the tv_4 tag under
                    // rl_end, and a missing tag counts as 0. Start must be strictly earlier: start
                    // 1000 with end 1000 is rejected, and so are two missing tags (0 >= 0). The
                    // start value is stored under the starttime field looked up from the manager,
                    // not under this one.
                    if (bf.id == "endtime") {
                        val st = (queryViewByBaseField?.findViewById<View>(R.id.rl_start)?.findViewById<TextView>(R.id.tv_2)?.tag as Long?) ?: 0L
                        val end = (queryViewByBaseField?.findViewById<View>(R.id.rl_end)?.findViewById<TextView>(R.id.tv_4)?.tag as Long?) ?: 0L
                        val queryBaseField: BaseField = WorkflowManager.getInstance().getBaseFieldByWorkflowIdAndFieldId(mWorkflow.id!!, "starttime")!!

                        if (st >= end) {
                            if (needHint) {
                                mView.hintStartTimeBiggerThanEndTime(queryViewByBaseField, queryBaseField, bf)
                                return false
                            }
                        }
                        if (st > 0) {
                            fieldValues[queryBaseField] = st.toString()
                        }
                        if (end > 0) {
                            fieldValues[bf] = end.toString()
                        }
                    }
                    // Reached only when this field passed its checks, so any earlier error hint on
                    // it is cleared.
                    mView.hideHint(queryViewByBaseField)

                } else if (bf is AttachField) {
                    // Each attachment field view owns its own upload presenter; a field with none
                    // is skipped entirely.
                    val queryViewByBaseField = mView.queryViewByBaseField(bf)
                    val `in` = mView.queryUploadPresenter(queryViewByBaseField)
                    if (`in` != null) {
                        if (`in`.isUploading) {
                            if (needHint) {
                                mView.iBaseActivity.showToast(R.string.attachment_is_uploading_pls_wait)
                                return false
                            }
                        }
                        if (bf.isRequired) {
                            if (`in`.uploadedTransmissionBean.isEmpty()) {
                                if (needHint) {
                                    mView.hintError(bf)
                                    return false
                                }
                            }
                        }
                        // Every uploaded file must have a file key, and the toast names the first
                        // file that lacks one. The whole uploaded list is then kept for this
                        // field.
                        if (!`in`.uploadedTransmissionBean.isEmpty()) {
                            for (b in `in`.uploadedTransmissionBean) {
                                if (b.fileKey.isNullOrEmpty() == true) {
                                    if (needHint) {
                                        mView.iBaseActivity.showToast(ResourceUtils.getString(mView.iBaseActivity, R.string.attachment_is_upload_failed_please_upload_again, b.name))
                                        return false
                                    }
                                }
                            }
                            attachmentValues[bf] = `in`.uploadedTransmissionBean
                        }

                    }
                } else if (bf is UserField) {
                    // The names of the users currently shown in this field's selection list.
                    val queryViewByBaseField = mView.querySelectedUser(bf)
                    if (!queryViewByBaseField.isNullOrEmpty()) {
                        // For 61Suo workflows the approvers must include every director level
                        // above the current user's own level. For example, a ROOM_DIRECTOR must
                        // pick a CHIEF_STAFF, a CHARGE_DIRECTOR and an INSTITUTE_DIRECTOR. Any
                        // other level, such as INSTITUTE_DIRECTOR, leaves the list empty and adds
                        // no requirement.
                        if (mWorkflow.is61Suo && (bf.id == "approvers" || bf.id == "approver")) {

                            var directorLevelList: List<String> = arrayListOf()
                            val level = ManagerRegistry.getInstance().level61Suo
                            when (level) {
                                Level.NO_OFFICIAL_POST.name -> {
                                    directorLevelList = arrayListOf(Level.ROOM_DIRECTOR.name, Level.CHIEF_STAFF.name, Level.CHARGE_DIRECTOR.name)
                                }
                                Level.ROOM_DIRECTOR.name -> {
                                    directorLevelList = arrayListOf(Level.CHIEF_STAFF.name, Level.CHARGE_DIRECTOR.name, Level.INSTITUTE_DIRECTOR.name)
                                }
                                Level.CHIEF_STAFF.name -> {
                                    directorLevelList = arrayListOf(Level.CHARGE_DIRECTOR.name, Level.INSTITUTE_DIRECTOR.name)
                                }
                                Level.CHARGE_DIRECTOR.name -> {
                                    directorLevelList = arrayListOf(Level.INSTITUTE_DIRECTOR.name)
                                }
                            }
                            val selectedLevelList = arrayListOf<String>()
                            // Names that do not resolve to a user add no level; picking an
                            // INSTITUTE_DIRECTOR also sets the flag that submitWorkflow reads.
                            queryViewByBaseField.forEach { name ->
                                val u = UserManager.getInstance().getUserInfoByName(name, false, false)
                                if (u != null) {
                                    selectedLevelList.add(u.level61Suo)
                                    if (Level.INSTITUTE_DIRECTOR.name == u.level61Suo) {
                                        isSelectedSuoZhang = true
                                    }
                                    Log.i(TAG, "check selected level:${u.nickName}:${u.level61Suo}")
                                }
                            }
                            val unSelectedLevel = arrayListOf<String>()
                            directorLevelList.forEach { sname ->
                                val s = sname.toString()
                                if (!selectedLevelList.contains(s)) {
                                    unSelectedLevel.add(s)
                                }

                            }
                            // Only the first missing level in the list's order is reported. For
                            // example, with CHIEF_STAFF and INSTITUTE_DIRECTOR selected under a
                            // ROOM_DIRECTOR, the missing list is [CHARGE_DIRECTOR], so the
                            // charge-director toast is shown.
                            if (unSelectedLevel.size > 0) {
                                val lv = unSelectedLevel[0]
                                val stringRes = when (lv) {
                                    Level.ROOM_DIRECTOR.name -> R.string.please_select_room_director
                                    Level.CHIEF_STAFF.name -> R.string.please_select_chief_staff
                                    Level.CHARGE_DIRECTOR.name -> R.string.please_select_charge_director
                                    Level.INSTITUTE_DIRECTOR.name -> R.string.please_select_institute_director
                                    else -> {
                                        -1
                                    }
                                }
                                // A level with no matching string resource maps to -1 and produces
                                // no toast and no failure.
                                if (needHint && stringRes>0) {
                                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(stringRes))
                                    return false
                                }
                            }


                        }
                        mView.hideHint(mView.queryViewByBaseField(bf))
                        if (!queryViewByBaseField.isEmpty()) {
                            userFieldValues[bf] = queryViewByBaseField
                        }
                    } else {
                        // An empty optional user field is simply left out of the map.
                        if (bf.isRequired) {
                            if (needHint) {
                                mView.hintError(bf)
                                return false
                            }
                        }
                    }
                }

            }

        }
        return true
    }

    /**
     * Replaces any areas picked before; the string and its parsed array must describe the same
     * data.
     */
    override fun handlePickedAreaData(jsonArray: String) {
        pickedAreaJson = jsonArray
        pickedAreaArray = JSON.parseArray(pickedAreaJson)
    }

    override fun removeSignatureAreaForUser(name: String) {
        var areaInfo: JSONObject? = null
        // The loop does not stop at a match, so the last entry whose username equals the name is
        // the one removed, and only that one per call.
        pickedAreaArray?.forEach { ar ->
            if ((ar as JSONObject)["username"] == name) {
                areaInfo = ar

            }
        }
        if (areaInfo != null) {
            pickedAreaArray?.remove(areaInfo)
            Log.w(TAG, "we remove area for user:$name")
            // Rebuilt from the array so that later previews and the submitted signatorys no longer
            // include the removed area.
            pickedAreaJson = pickedAreaArray?.toJSONString()
        }

    }


    /**
     * Opens the PDF preview in area-picking mode, passing the users of the approvers field so
     * areas can be assigned to them, along with any areas picked earlier. It requires a field with
     * id approvers; without one it only logs and returns.
     */
    override fun startPreviewPDFWithKingGrid(b: TransmissionBean) {
        if (AKApplication.isX86()) {
            mView.iBaseActivity.showToast("this feature is not supported on x86 platform")
            return
        }
        val bf: BaseField? = mWorkflow.fields?.get("approvers")
        if (bf == null) {
            Log.w(TAG, "illegal bf")
            return
        }
        val adapter = getUserFieldAdapterByBaseField(bf)
        val lis = adapter?.mList
        // The local URI is the intent's data, while the local path goes in a separate extra.
        val intent = Intent(Intent.ACTION_VIEW, b.localUri)
        intent.setClassName(mView.iBaseActivity.context, PDFPreviewActivity::class.java.canonicalName)
        intent.putExtra("pkg_name_key", AKApplication.getAsimPackageName())//call activity's package
        intent.putExtra("pdf_file_key", b.localPath)
        intent.putExtra("k_g_license_key", AccountManager2.getInstance().kingGridLicenseInfo)
        intent.putExtra("server_info_key", AccountManager2.getInstance().server.severData)
        if (lis != null) {
            intent.putExtra("users_key", ArrayList(lis))
        }
        intent.putExtra("aim_user", UserManager.getInstance().userMe)
        pickedAreaJson?.apply {
            intent.putExtra("picked_area_info_array_key", this)

        }
        intent.putExtra("purpose", "add_signature_area")
        // The new-task flag lets the launch work even when this context is not an Activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mView.iBaseActivity.context.startActivity(intent)
    }

    /**
     * Submits only when the network is available and validation with hints passes. The collected
     * values are turned into a JSON object keyed by field id, an extra approver may be appended,
     * the workflow is created on the io scheduler, and the result is handled on the main thread.
     */
    @SuppressLint("CheckResult")
    override fun submitWorkflow(approvalType: String) {
        if (!NetworkUtils.isNetWorkAvailable()) {
            Log.w(TAG, "xmpp is uneffective")
            return
        }

        if (checkBaseFieldsBeforeSubmit(true)) {
            val jo = JSONObject()

            val fields = mWorkflow.getFields()
            if (fields != null) {
                val fieldIterator = fields.iterator()
                while (fieldIterator.hasNext()) {
                    val (_, value) = fieldIterator.next()

                    // Text-like values are sent as strings, while date timestamps and department
                    // ids are converted with toLong and sent as numbers.
                    if (value is SelectField || value is TextAreaField || value is InputField) {
                        val fieldValue = fieldValues[value]
                        if (fieldValue.isNullOrEmpty().not()) {
                            jo[value.id] = fieldValue
                        }

                    } else if (value is DateTimeField || value is DepartmentField) {
                        val dtValue = fieldValues[value]
                        if (dtValue.isNullOrEmpty().not()) {
                            jo[value.id] = dtValue!!.toLong()
                        }

                    } else if (value is UserField) {
                        // A multi-user field is sent as an array, and only when it is not empty. A
                        // single-user field is always written, with its first name or null when
                        // nothing was chosen.
                        if (value.isMultiple) {
                            val ja = JSONArray()
                            val usersForOneValue = userFieldValues[value]
                            usersForOneValue?.forEach { name -> ja.add(name) }
                            if (ja.isEmpty().not()) {
                                jo[value.id] = ja
                            }

                        } else {
                            val usersForOneValue = userFieldValues[value]
                            jo[value.id] = usersForOneValue?.get(0)
                        }


                    } else if (value is AttachField) {
                        // Attachments go under the fixed key attachments rather than the field id:
                        // an array for a multiple field, a single object otherwise. The thumbnail
                        // key is included only when it is present.
                        if (value.isMultiple) {
                            val tbs = JSONArray()
                            val aList = attachmentValues[value]
                            aList?.forEach {
                                val att = JSONObject()
                                att["name"] = it.name
                                att["filekey"] = it.fileKey
                                if (it.thumbKey.isNullOrEmpty().not()) {
                                    att["thumbkey"] = it.thumbKey
                                }
                                att["size"] = it.fileSize
                                tbs.add(att)

                            }
                            if (tbs.isEmpty().not()) {
                                jo["attachments"] = tbs
                            }

                        } else {
                            var att: JSONObject? = JSONObject()
                            val aList = attachmentValues[value]
                            val b = aList?.get(0)
                            if (b != null) {
                                att?.put("name", b.name)
                                att?.put("filekey", b.fileKey)
                                if (b.thumbKey.isNullOrEmpty().not()) {
                                    att?.put("thumbkey", b.thumbKey)
                                }
                                att?.put("size", b.fileSize)
                                jo["attachments"] = att
                            }
                        }
                    }

                }
            }

            // When xiwei holds 否 and no INSTITUTE_DIRECTOR was picked, the approval list of the
            // last approver is queried and the name of its first entry becomes one more approver.
            // This path needs approvers to be a JSONArray, which only the multi-user branch above
            // produces. Otherwise an empty name is emitted and nothing is added.
            var notify2XiWei = false
            Log.i(TAG, "check 否 is equal xiwei data:" + ("否" == jo.get("xiwei")))
            val obs = if ("否" == jo.get("xiwei") && isSelectedSuoZhang.not()) {
                notify2XiWei = true
                val arrayApprovers = jo.get("approvers")
                val lastApproverName = arrayApprovers as JSONArray
                UserManager.getInstance().queryApprovalList(lastApproverName[lastApproverName.size - 1] as String)
                        .map { li ->
                            if (li.size > 0) {
                                li[0].name
                            } else {
                                ""
                            }
                        }
            } else {
                Observable.just("")
            }
            // Only for document approval with signature; the value is the current area JSON, which
            // may be null.
            if (mWorkflow.isDocApprovalAndSignature) {
                jo["signatorys"] = pickedAreaJson
            }

            // The progress dialog is shown before subscribing and is dismissed in both the success
            // and the error callback.
            mView.iBaseActivity.showPGDialog(R.string.please_wait)
            // An empty name while an extra approver was required throws AKStrException; the error
            // callback then reports submit_failed and no workflow is created.
            obs.flatMap { userName ->
                if (userName.isNotEmpty()) {
                    val arrayApprovers = jo.get("approvers")
                    val ja = arrayApprovers as JSONArray
                    ja.add(userName)

                } else if (notify2XiWei) {
                    throw AKStrException("需要添加所长")
                }
                WorkflowManager.getInstance().createWorkflow(mWorkflow.id!!, jo.toJSONString(), approvalType)

            }.map {
                // After a successful create, each attachment list is registered under the new
                // workflow id; a failing return code is only logged here and reported in the
                // subscriber.
                if (it.returnCode == 0) {
                    attachmentValues.entries.forEach { wk ->
                        MessageManager.addVoteOrReviewAttachPathList(it.workflowId, wk.value)
                    }
                } else {
                    Log.w("", "return code is not null:" + it.returnCode + ",des:" + it.description)
                }
                it
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        mView.iBaseActivity.dismissPGDialog()
                        // On success the screen may open the new workflow's details when an id
                        // came back, and it always finishes; on failure the server's description
                        // is shown and the form stays open.
                        if (result.returnCode == 0) {
                            mView.iBaseActivity.showToast(R.string.submit_success)
                            if (!TextUtils.isEmpty(result.workflowId)) {
                                mView.toDetailsActivity(result.workflowId)
                            }
                            mView.reallyWantToFinish()
                        } else {
                            mView.iBaseActivity.showToast(result.description)
                        }
                    }, {
                        mView.iBaseActivity.showToast(R.string.submit_failed)
                        mView.iBaseActivity.dismissPGDialog()
                        AkeyChatUtils.logException(it)
                    })

        }

    }

    /**
     * Resolves each selected name by its part before any @, drops names that do not resolve, and
     * adds the resulting users to the adapter remembered by prepareForSelectUsers.
     */
    override fun handleSelectedUsers(list: ArrayList<String>?) {
        val users = arrayListOf<User>()
        if (list != null) {
            list.forEach { s ->
                val u = UserManager.getInstance().getUserInfoByName(s.split("@")[0], false, false)
                if (u != null) {
                    users.add(u)
                }
            }
        }
        if (pendingUserField != null) {
            val watingField = pendingUserField as UserField
            if (!watingField.isMultiple) {
                userFieldAdapter?.addSomeUsers(users)
                userFieldAdapter?.notifyDataSetChanged()

            } else {
                userFieldAdapter?.apply {
                    // For 61Suo approver fields a new selection replaces the previous one instead
                    // of adding to it.
                    if (mWorkflow.is61Suo) {
                        when (watingField.id) {
                            "approver" -> {
                                clearAllData()
                            }
                            "approvers" -> {
                                clearAllData()
                            }
                            else -> {
                            }
                        }
                    }
                    // A null list adds nothing to a multi-user field, but a single-user field
                    // still receives the empty user list above.
                    if (list != null) {
                        // itemCount minus one is taken as the number already held. For example,
                        // itemCount 4, 3 resolved users and maxCount 5 give 4 - 1 + 3 - 5 = 1, so the
                        // last user is left out.
                        val overSize = itemCount - 1 + (users.size) - watingField.maxCount
                        // A negative maxCount makes overSize positive, and the branch below then
                        // adds every user, so a negative maximum means no limit.
                        if (overSize > 0) {//over max limit
                            if (watingField.maxCount >= 0) {
                                addSomeUsers(users.subList(0, users.size - overSize))
                            } else {
                                addSomeUsers(users)
                            }
                            notifyDataSetChanged()

                        } else {
                            addSomeUsers(users)
                        }
                    }

                }
            }

        }


    }

    /**
     * Filled only by checkBaseFieldsBeforeSubmit and read by submitWorkflow and checkIsInputSmt;
     * each map is keyed by the field object.
     */
    private val fieldValues = HashMap<BaseField, String>()
    private val userFieldValues = HashMap<BaseField, List<String>>()
    private val attachmentValues = HashMap<BaseField, List<TransmissionBean>>()


    /**
     * Runs a silent validation pass to fill the maps, then reports whether any field holds a
     * value. It also overwrites the maps and the 61Suo flag as a side effect.
     */
    override fun checkIsInputSmt(): Boolean {
        checkBaseFieldsBeforeSubmit(false)
        return fieldValues.size > 0 || userFieldValues.size > 0 || attachmentValues.size > 0
    }

    override fun checkIsPDFFile(path: String): Boolean {
        return "application/pdf" == FileUtil.getMIMEType(path)
    }

    override fun updateCurrentUploadPresenter(up: UploadPresenter) {
        uploadPresenter = up
    }

    override fun currentUploadPresenter(): UploadPresenter? {
        return uploadPresenter
    }

    /**
     * Expects the field view to contain a RecyclerView with id rv whose adapter is a
     * SelectedUserAdapter; it returns null only when no view exists for the field.
     */
    override fun getUserFieldAdapterByBaseField(bf: BaseField): SelectedUserAdapter? {
        val queryViewByBaseField = mView.queryViewByBaseField(bf)
        queryViewByBaseField?.apply {
            return findViewById<RecyclerView>(R.id.rv).adapter as SelectedUserAdapter
        }

        return null
    }

    override fun getCurrentWorkflow(): BaseWorkflow {
        return mWorkflow
    }

    /**
     * On Android Q and later the content is copied into the app's external files folder, named by
     * time plus the document's name, and that copy's path is returned. If the copy fails or the
     * version is older, the path is resolved from the URI instead. No scheduler is set, so the
     * copy runs on whichever thread subscribes.
     */
    override fun transferUriToPath(uri: Uri): Flowable<String> {
        return Flowable.just(uri).map { ura ->
            var file: File? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val docFile = DocumentFile.fromSingleUri(mView.iBaseActivity.context, ura)
                    val desPath = mView.iBaseActivity.context.getExternalFilesDir(null)!!.absolutePath + "/" + DateUtils.getRightTime() + "_" + docFile!!.name
                    file = File(desPath)
                    Log.i(TAG, docFile.name + "***" + docFile.type + "send file from local:***" + file.absolutePath)
                    val stream = mView.iBaseActivity.context.contentResolver.openInputStream(ura)
                    FileUtil.copyFile(stream!!, file.absolutePath)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.i(TAG, "${file?.exists()}send file from local: $ura")
            }

            if (file?.exists() == true) {
                file.absolutePath
            } else {
                FileUtil.getPath(BroadcastHelper.get(), ura)
            }

        }
    }
}
