/*
 * Lets a group member compose a review (a subject, optional attachments, scoring indices and a
 * visibility choice) and sends it to the server for the group named in the "aim_group" extra. init
 * finds that group, wires the views and builds the attachment presenter, which handles picking,
 * uploading and the attachment list. submitReview runs permission, subject, upload and index
 * checks in order and stops at the first failure with a toast or hint. Only if all pass does it
 * call createMucReview off the main thread and, on success, open the new review's detail screen.
 * canExit tracks whether the subject is blank and decides whether leaving needs confirmation.
 */
package ak.im.ui.activity

import ak.event.SpeakException
import ak.im.module.AKStrException
import ak.im.module.Group
import ak.im.module.IQException
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.ui.view.ReviewIndexLayout
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import app.presenter.view.AttachmentHost
import ak.im.net.ApiObserver
import app.contract.UploadPresenter
import app.presenter.AttachmentPresenter
import ak.im.res.ActionConstants
import ak.im.R
import java.util.HashMap
import java.util.concurrent.TimeUnit
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Acts as the AttachmentHost for its AttachmentPresenter, so the presenter's attachment list is
 * shown in this screen's RecyclerView.
 */
class LaunchReviewActivity : SlideBaseActivity(), AttachmentHost {
    companion object {
        private const val TAG = "LaunchReviewActivity"
    }

    private var shareToView: TextView? = null
    /**
     * Visibility choice: 1 (default) maps to ONESELF, 2 to MUCOWNER_AND_ADMINISTRATOR and 3 to
     * ALL, both for the label and for the request; it is replaced by the result of request code
     * 32.
     */
    private var shareToK = 1
    /**
     * Resolved once in init from the "aim_group" extra; if it is not found the screen finishes
     * before the presenter is created.
     */
    private var group: Group? = null
    private var titleBack: TextView? = null
    private var launchReview: TextView? = null
    private var mainHead: View? = null
    private var attachmentPick: TextView? = null
    private lateinit var editReviewSubject: EditText
    private var attachRecyclerView: RecyclerView? = null
    private lateinit var reviewIndexLayout: ReviewIndexLayout
    private lateinit var uploadPresenter: UploadPresenter

    private fun showPublishingDialog() {
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.review_publishing))
    }

    @SuppressLint("ClickableViewAccessibility", "CheckResult")
    private fun init() {
        titleBack = findViewById<View>(R.id.tv_title_back) as TextView
        launchReview = findViewById<View>(R.id.tv_launch_review) as TextView
        editReviewSubject = findViewById<View>(R.id.et_review_subject) as EditText
        attachmentPick = findViewById<View>(R.id.tv_attachment_pick) as TextView
        shareToView = findViewById<View>(R.id.tv_share_to) as TextView
        // Opens the visibility picker with the current choice; its answer comes back through
        // onActivityResult under request code 32.
        shareToView?.setOnClickListener {
            val i = Intent(this, VoteReviewShareToActivity::class.java)
            i.putExtra("share_to_k",shareToK)
            i.putExtra("op","review")
            startActivityForResult(i,32)
        }
        attachmentPick?.setOnClickListener {
            // The presenter decides whether another attachment may be added; if not, the tap does
            // nothing.
            if (uploadPresenter.isAllowAddAttach) {
                uploadPresenter.startPickFile(null)
            }
        }
        // Once the subject grows past five lines, down and move events ask the parent ScrollView
        // not to intercept, so the text box scrolls itself instead of the page; returning false
        // keeps the EditText's own touch handling.
        editReviewSubject.setOnTouchListener { view, motionEvent ->
            if (editReviewSubject.lineCount > 5) {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> view.parent.requestDisallowInterceptTouchEvent(true)
                    MotionEvent.ACTION_POINTER_UP -> view.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
        RxTextView.textChanges(editReviewSubject)
                .throttleFirst(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A subject that is empty after trimming every character at or below a space
                    // (such as " \n ") sets canExit to true, so nothing typed means nothing to
                    // lose.
                    canExit = TextUtils.isEmpty(it.toString().trim { c -> c <= ' ' })
                }
        mainHead = findViewById(R.id.main_head)
        attachRecyclerView = findViewById<View>(R.id.rv_upload_attach) as RecyclerView
        reviewIndexLayout = findViewById<View>(R.id.rl_index) as ReviewIndexLayout
        // Same rule as onBackPressed: leave at once when the subject is blank, otherwise ask for
        // confirmation.
        titleBack?.setOnClickListener {
            if (canExit) {
                finish()
            } else {
                showAbandonDialog()
            }
        }
        launchReview?.setOnClickListener {
            submitReview()
        }
        // The extra is first turned into a simple name, then looked up; a null result at either
        // step ends the screen below.
        group = GroupManager.getInstance()
                .getGroupBySimpleName(GroupManager.getInstance()
                        .getSimpleNameByGroupname(intent.getStringExtra("aim_group")))
        if (group == null) {
            Log.w(TAG, "group is null finish activity")
            finish()
            // Returning here leaves uploadPresenter uninitialized, so nothing after this point in
            // init runs for a missing group.
            return
        }
        uploadPresenter = AttachmentPresenter(this, getIBaseActivity(), group?.simpleName, 1)
        // Sets the label for the default choice 1, so it reads as "only myself" before the picker
        // is ever used.
        updateShareToLabel(shareToK)
        val sv = findViewById<View>(R.id.sv) as ScrollView
        reviewIndexLayout.addCallback = object : ReviewIndexLayout.AddCallback {

            // Called when an index row is added; rows are assumed to share the first child's
            // height. Example: a 1000px ScrollView with four 300px rows gives 1200 > 1000, so the
            // view scrolls to the bottom.
            override fun callback() {
                //是否超出一屏
                if (sv.height < reviewIndexLayout.childCount * reviewIndexLayout.getChildAt(0).height) {
                    //向下滚动
                    sv.post {
                        // Posted so the scroll runs after the new row has been laid out and the
                        // full height is known.
                        sv.fullScroll(ScrollView.FOCUS_DOWN)
                    }
                }
            }
        }
    }

    private fun dismissPublishingDialog() {
        getIBaseActivity().dismissPGDialog()
    }

    private fun getTrimmedSubject(): String {
        return editReviewSubject.text.toString().trim { it <= ' ' }
    }

    private fun submitReview() {
        // A member who is neither owner nor manager may only create reviews when the group allows
        // members to vote.
        if (!group?.isOwnerOrManager(AccountManager2.getInstance().username)!! && !group?.allowMembersVote!!) {
            getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.review_not_allow_tips))
            return
        }
        // In owner-only-speaking mode a plain member is refused; the hint says whether they are
        // personally banned or the group as a whole is muted.
        if (!group?.isOwnerOrManager(AccountManager2.getInstance().username)!! && group?.isOnlyOwnerVoice!!) {
            if (group?.isMemberBanSpeak(AccountManager2.getInstance().username)!!) {
                getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.you_had_ban))
            } else {
                getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.group_banned_select_mode))
            }
            return
        }
        // Even when other rules allow it, a member who is personally banned from speaking is
        // refused.
        if (group?.isMemberBanSpeak(AccountManager2.getInstance().username)!!) {
            getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.you_had_ban))
            return
        }
        var trimmedSub = getTrimmedSubject()
        if (TextUtils.isEmpty(trimmedSub)) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.vote_sub_empty_hint))
            return
        }
        // Length is counted after trimming. Example: " a " becomes "a", length 1, so the limit
        // toast is shown with 1 filled in; lengths 2 through 1000 pass.
        if (trimmedSub.length < 2 || trimmedSub.length > 1000) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.vote_sub_size_limit_hint), trimmedSub.length))
            return
        }
        if (AccountManager2.getInstance().checkSensitive(trimmedSub)) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.lng_sensitive_topic_fobid_send_info))
            return
        }
        // Sending while an upload is running would miss that attachment, so the user must wait for
        // uploads to finish.
        if (uploadPresenter.isUploading) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.attachment_is_uploading_pls_wait))
            return
        }
        val shareType = when (shareToK) {
            2 -> Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR
            3 -> Akeychat.VisiblePersonnel.ALL
            else -> Akeychat.VisiblePersonnel.ONESELF
        }
        // An empty list skips all index checks, and the review is created with no indices.
        val indexDataList = reviewIndexLayout.getCurrentReviewIndex()
        if (indexDataList.isNotEmpty()) {
            // A single row and several rows are checked by different layout methods. Their result
            // 1 means an index name is missing and 2 means a range is missing; any other value
            // passes.
            val checkResult = if (indexDataList.size == 1) {
                reviewIndexLayout.checkReviewIndexDataIsValid(indexDataList.first(), true)
            } else {
                reviewIndexLayout.checkReviewIndexDataList(indexDataList)
            }
            if (checkResult == 1) {
                getIBaseActivity().showToast(R.string.pls_input_index)
                return
            } else if (checkResult == 2) {
                getIBaseActivity().showToast(R.string.pls_input_review_range)
                return
            }
            // Used only as a set of index names seen so far; the second row with the same name
            // stops the submit.
            val indexMap = HashMap<String, String>()
            indexDataList.forEach {
                if (indexMap.containsKey(it.index)) {
                    getIBaseActivity().showToast(R.string.repeated_review_index)
                    return
                } else {
                    indexMap[it.index] = it.index
                }
                val min = it.min
                val max = it.max
                if (TextUtils.isEmpty(min) || TextUtils.isEmpty(max)) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                    return
                }
                // Each bound must be one or more digits or exactly one letter. Example: "10" and
                // "B" pass, while "AB", "-1" and "1.5" are rejected.
                val minIsNumber = min.matches(Regex("[0-9]+")) || min.matches(Regex("[a-zA-Z]"))
                val maxIsNumber = max.matches(Regex("[0-9]+")) || max.matches(Regex("[a-zA-Z]"))
                if (!minIsNumber || !maxIsNumber) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                    return
                }
                // min == max 不用检测直接拒绝
                if (min == max) {
                    // After the format check, min and max being the same string means an empty
                    // range.
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                    return
                }
                val minIsChar = min.matches(Regex("[a-z,A-Z]+"))
                val maxIsChar = max.matches(Regex("[a-z,A-Z]+"))
                // Letter ranges must be one letter each and of the same case: "A" to "E" passes,
                // while "a" to "E" and "A" to "e" are rejected by the two checks below.
                if (minIsChar && maxIsChar) {
                    //max = min 不需要测试
                    if (min.length > 1) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                        return
                    }
                    if (max.length > 1) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                        return
                    }
                    if (min.matches(Regex("[a-z]")) && max.matches(Regex("[A-Z]"))) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                        return
                    }
                    if (min.matches(Regex("[A-Z]")) && max.matches(Regex("[a-z]"))) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                        return
                    }

                } else {
                    // A letter paired with a number, such as "5" to "B", is rejected.
                    if (minIsChar || maxIsChar) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                        return
                    }
                    // toLongOrNull yields null for digit strings too long for a Long, and the
                    // MAX_VALUE fallback makes them fail this check too. Leading zeros are
                    // allowed, so "0100" reads as 100 and passes.
                    if ((min.toLongOrNull() ?: Long.MAX_VALUE) > 100) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                        return
                    }
                    if ((max.toLongOrNull() ?: Long.MAX_VALUE) > 100) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                        return
                    }
                    // Both bounds are known to be digits no greater than 100 here, so toLong
                    // cannot throw. Example: "0" to "100" passes, while "60" to "20" is rejected.
                    if (min.toLong() >= max.toLong()) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint))
                        return
                    }
                }
            }
        }
        // The progress dialog is shown only once every local check has passed, and each outcome
        // below dismisses it.
        showPublishingDialog()
        GroupManager.getInstance().createMucReview(group?.simpleName, trimmedSub,
                uploadPresenter.uploadedAttachs,
                shareType, indexDataList)
                .map {
                    // Runs on the io thread after the response arrives. A rate-limit code skips
                    // recording, and so do no uploaded transfers or an empty list; otherwise the
                    // uploaded transfer paths are stored under the new review id.
                    if (ActionConstants.isErrorCodeLimit(it.result.returnCode))
                        return@map it
                    val paths = uploadPresenter.uploadedTransmissionBean ?: return@map it
                    if (paths.isEmpty()) return@map it
                    MessageManager.addVoteOrReviewAttachPathList(it.mucReviewId.toString(), paths)
                    return@map  it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiObserver<Akeychat.MucReviewCreateResponse>() {
                    // The super call runs the base observer's handling before the dialog is
                    // dismissed and a message chosen by exception type.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissPublishingDialog()
                        Log.i(TAG, "create muc vote excp")
                        when (e) {
                            is IQException -> AkeyChatUtils.handleIQException(e)
                            is AKStrException -> getIBaseActivity().showToast(e.des)
                            is SpeakException -> {
                                // When the group is missing or its speakFrenquency is not 0, the
                                // wait shown is "10" for frequency 1 and "5" otherwise. Only for
                                // frequency 0 is the exception's own time used, with the first two
                                // characters of the formatted text cut off.
                                val tips = if (group == null || group?.speakFrenquency != 0) {
                                    ResourceUtils.getString(context, R.string.tips_group_speak_limite, (if (group?.speakFrenquency == 1) "10" else "5"))
                                } else {
                                    ResourceUtils.getString(context, R.string.tips_group_speak_limite, e.time.toString())
                                            .substring(2)
                                }
                                getIBaseActivity().showToast(tips)
                            }
                            else -> {
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_publish_failed))
                            }
                        }
                    }

                    override fun onNext(t: Akeychat.MucReviewCreateResponse) {
                        // A rate-limit code counts as a refusal even though onNext was reached, so
                        // the ban hint is shown and the screen stays open.
                        if (ActionConstants.isErrorCodeLimit(t.result.returnCode)) {
                            getIBaseActivity().closeInput()
                            getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.you_had_ban))
                            dismissPublishingDialog()
                            return
                        }
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_publish_success))
                        dismissPublishingDialog()
                        Log.i(TAG, "create muc review success,id:${t.mucReviewId}")
                        // Finishing before starting the next screen means going back from the
                        // review details does not return to this form.
                        finish()
                        val intent = Intent(this@LaunchReviewActivity, ReviewInfoActivity::class.java)
                        intent.putExtra("review_id", t.mucReviewId)
                        intent.putExtra("aim_group", group?.simpleName)
                        startActivity(intent)
                    }
                })

    }

    /**
     * Uses the same 1/2/3 mapping as the visibility choice in submitReview; any other value shows
     * "only myself".
     */
    private fun updateShareToLabel(k:Int){
        when(k){
            2->
                shareToView?.text = ResourceUtils.getString(context,R.string.group_manager)
            3->
                shareToView?.text = ResourceUtils.getString(context,R.string.all_public)
            else->
                shareToView?.text = ResourceUtils.getString(context,R.string.only_myself)
        }
    }

    /**
     * Starts true because the subject is empty; the text-change subscription in init keeps it
     * updated.
     */
    private var canExit: Boolean = true

    /**
     * Registered in onStart and unregistered in onStop, so status-update broadcasts only recolor
     * the title while the screen is visible.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTitleColors()
        }

    }

    private fun updateTitleColors() {
        if (group != null) {
            // A security group gets the secure title colors and selectors for the header, back
            // button and send button; any other group gets the regular ones. With no group nothing
            // changes.
            if (group!!.isSecurity) {
                mainHead?.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
                titleBack?.setBackgroundResource(R.drawable.sec_title_selector)
                launchReview?.setBackgroundResource(R.drawable.sec_title_selector)
            } else if (group != null) {
                mainHead?.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
                titleBack?.setBackgroundResource(R.drawable.unsec_title_selector)
                launchReview?.setBackgroundResource(R.drawable.unsec_title_selector)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lauch_review)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Recolors here as well, since the group's security state may have changed while the
        // screen was hidden and the receiver was not registered.
        updateTitleColors()
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction)
        AkeyChatUtils.registerNewReceiver(this, receiver, intentFilter)
    }

    override fun onStop() {
        unregisterReceiver(receiver)
        super.onStop()
    }

    /**
     * With a non-blank subject, Back asks before discarding it instead of leaving at once.
     */
    override fun onBackPressed() {
        if (canExit) {
            super.onBackPressed()
        } else {
            showAbandonDialog()
        }
    }

    /**
     * Only the confirm button finishes the screen; cancel just closes the dialog, and the draft
     * stays.
     */
    private fun showAbandonDialog() {
        val akeyDialog = AKeyDialog(this)
        akeyDialog.setViewWidth(330)
                .setTip(R.string.whether_to_abandon_the_review)
                .setNegativeButton(R.string.cancel) {
                    akeyDialog.dismiss()
                }
                .setPositiveButton(R.string.confirm) {
                    akeyDialog.dismiss()
                    finish()
                }.show()
    }


    /**
     * Attaches the presenter's adapter with a vertical list layout.
     */
    override fun inflateRecyclerView(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        attachRecyclerView?.layoutManager = LinearLayoutManager(this)
        attachRecyclerView?.adapter = adapter
    }

    override fun recyclerView(): RecyclerView? {
        return attachRecyclerView
    }

    /**
     * Results other than RESULT_OK are ignored, so a cancelled picker changes neither the
     * attachments nor the visibility choice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            13 -> {
                // The account's file-send permission is checked again here, after the picker
                // returns, before a file is queued.
                if (!AccountManager2.getInstance().isSupportFileSend) {
                    Log.w(TAG, "forbidden send file")
                    getIBaseActivity().showToast(R.string.forbidden_send_file)
                    return
                }
                // A null result intent is skipped; otherwise its data Uri is given to the
                // presenter as one more upload task.
                data?.run {
                    val selectedFile = this.data
                    Log.i(TAG, "send file from local: $data")
                    uploadPresenter.addOneUploadFileTask(selectedFile)
                }
            }
            32 ->{
                // Falls back to 1 (only myself) when the picker returns no "share_to_k" extra,
                // then refreshes the label.
                shareToK = data!!.getIntExtra("share_to_k", 1)
                updateShareToLabel(shareToK)
            }
        }
    }
}
