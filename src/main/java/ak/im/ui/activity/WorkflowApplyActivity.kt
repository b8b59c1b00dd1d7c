/*
 * Builds a workflow application form at runtime and collects its input. init creates
 * WorkflowPresenterImpl, hands it the "purpose" extra, and the presenter calls back through
 * WorkflowView methods such as addViewByType, addSubmitView and inflateTitle; each of these
 * inflates a row into contentLayout and tags it with its BaseField. The presenter later finds rows
 * again by that tag through queryViewByBaseField and reads values, selected users or upload
 * presenters from them, and writes validation messages into each row's tv_hint, which taps
 * elsewhere hide again. Picker results come back through onActivityResult request codes, an
 * EventBus ChooseDepartment event and an IPC key-value callback, and several of these write into
 * the row saved in currentFieldView before the picker was opened.
 */
package ak.im.ui.activity

import ak.comm.IPCTaskManager
import ak.im.event.ChooseDepartment
import ak.im.module.AttachField
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.DatePickItem
import ak.im.module.DateTimeField
import ak.im.module.DayPickItem
import ak.im.module.DepartmentField
import ak.im.module.HourPick
import ak.im.module.InputField
import ak.im.module.SelectField
import ak.im.module.TextAreaField
import ak.im.module.TransmissionBean
import ak.im.module.User
import ak.im.module.UserField
import ak.im.res.ActionConstants
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.ManagerRegistry
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SelectedUserAdapter
import app.presenter.AttachmentPresenter
import app.presenter.WorkflowPresenterImpl
import app.presenter.view.AttachListAdapterApi
import app.presenter.view.WorkflowView
import ak.im.utils.ValueConvertUtils
import ak.im.listener.KvCallback
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.view.WheelView
import app.contract.UploadPresenter
import app.contract.WorkflowPresenter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ak.im.utils.ViewUtils
import java.util.Calendar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The presenter holds the form's data and its validation. This class creates, finds and fills
 * views and launches pickers for it, and is passed to the presenter as its WorkflowView in init.
 */
class WorkflowApplyActivity : SlideBaseActivity(), WorkflowView {

    private var titleView: TextView? = null
    private lateinit var contentLayout: LinearLayout
    private lateinit var scrollView: NestedScrollView
    private lateinit var presenter: WorkflowPresenter
    /**
     * downX, downY and startTime record the ACTION_DOWN of a touch on the scroll view, so the
     * matching ACTION_UP can decide whether the gesture was a tap.
     */
    private var downX:Float = 0.toFloat()
    private var downY:Float = 0.toFloat()
    var startTime: Long = 0
    /**
     * The select or department row whose picker is open. Request code 15 and the ChooseDepartment
     * event dereference it with !!, so a result that arrives before any such row was clicked
     * throws.
     */
    private var currentFieldView: ViewGroup? = null

    /**
     * Registered with IPCTaskManager in init and removed in onDestroy. Only the key
     * "submit_signature_area" is acted on, and its value goes unchanged to
     * presenter.handlePickedAreaData; all other keys are ignored.
     */
    private var kvHandler = object : KvCallback {
        override fun handleKV(k: String, v: String) {
            if ("submit_signature_area" == k) {
                presenter.handlePickedAreaData(v)
            }
        }
    }
    /**
     * Set to the id of the select or department row being picked, together with currentFieldView.
     */
    private var currentFieldId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature has to be requested before content is added, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_apply)
        // init looks views up by id, so it must run after setContentView.
        init()

    }

    override fun onDestroy() {
        // These calls undo the two registrations made in init. Without them, the bus event or the
        // key-value callback could reach a destroyed activity and its presenter.
        EventBusUtils.unregister(this)
        IPCTaskManager.getInstance().removeKVHandler(kvHandler)
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init() {

        // Registration lets onEventMainThread receive ChooseDepartment events on the main thread.
        EventBusUtils.register(this)
        titleView = findViewById<View>(R.id.tv_title_back) as TextView
        contentLayout = findViewById(R.id.ll)
        findViewById<View>(R.id.ll_2)?.setOnClickListener {
            hideAllHintViews()
        }
        scrollView = findViewById(R.id.sv)
        // The gesture counts as a tap when ACTION_UP comes less than 200 ms after ACTION_DOWN and
        // the finger moved under 30 px on each axis. A 40 px drag is a scroll and leaves the hints
        // in place. The listener returns false, so the scroll view still handles every event.
        scrollView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                startTime = System.currentTimeMillis()
                downX = event.x
                downY = event.y
            } else if (event.action == MotionEvent.ACTION_UP) {
                val endTime = System.currentTimeMillis()
                val dx = Math.abs(event.x - downX)
                val dy = Math.abs(event.y - downY)
                if (endTime - startTime < 200 && dx < 30 && dy < 30) {
                    hideAllHintViews()
                }
            }
            false
        }
        // The title acts as the back button and runs the same exit check as onBackPressed.
        titleView?.let {
            it.setOnClickListener {
                confirmExit()
            }
        }
        // The presenter must exist before initializeViewByType, because that call calls back into
        // this view to add the rows.
        presenter = WorkflowPresenterImpl(this)
        // A missing extra becomes an empty string, so the presenter never receives null.
        val type = intent.getStringExtra("purpose") ?: ""
        presenter.initializeViewByType(type)
        IPCTaskManager.getInstance().configKVHandler(kvHandler)

    }

    /**
     * Only direct children of contentLayout are searched. Children that are not ViewGroups, such
     * as a non-group submit row, are skipped.
     */
    private fun hideAllHintViews() {
        contentLayout.apply {
            repeat(childCount) {
                (getChildAt(it) as? ViewGroup)?.let { itemView ->
                    ViewUtils.gone(itemView.findViewById<View>(R.id.tv_hint))
                }
            }
        }
    }

    /**
     * Does nothing when the row or its tv_hint is missing. The scroll is posted so that it runs
     * after layout, when the hint has a measured height. The target is the row's bottom minus the
     * hint's height and top margin: with bottom 900, hint height 40 and margin 10, it scrolls to
     * 850. The cast assumes the hint sits in a LinearLayout.
     */
    private fun showHintText(group: ViewGroup?, showText: String) {
        if(group == null) return
        val tvHint = group.findViewById<TextView>(R.id.tv_hint) ?: return
        tvHint.text = showText
        ViewUtils.visible(tvHint)
        tvHint.post {
            val layoutParams = tvHint.layoutParams as LinearLayout.LayoutParams
            val relativeY = group.bottom - tvHint.height - layoutParams.topMargin
            scrollView.scrollTo(0, relativeY)
        }
    }

    private fun setupEditText(field: BaseField, inputTextView: EditText) {
        // Focusability and the hint-hiding touch listener are applied 200 ms after this call, not
        // at once.
        inputTextView.postDelayed({
            inputTextView.isFocusable = true
            inputTextView.isFocusableInTouchMode = true
            inputTextView.setOnTouchListener { _, _ ->
                hideAllHintViews()
                false
            }
        }, 200)
        // Only a TextAreaField with maxLen of 0 or more gets a real limit, and a maxLen of 0
        // admits no characters at all. Every other field gets Int.MAX_VALUE here; InputField
        // length is enforced by MaxLengthWatcher instead.
        val maxLen = if (field is TextAreaField && field.maxLen >= 0) field.maxLen else Int.MAX_VALUE
        inputTextView.filters = arrayOf(InputFilter.LengthFilter(maxLen))
        // The generic "please input" hint is the default. An InputField or TextAreaField with a
        // non-null hint replaces it.
        inputTextView.hint = ResourceUtils.getString(inputTextView.context, R.string.please_input)

        if(field is InputField) {
            field.hint?.let {
                inputTextView.hint = it
            }
        } else if(field is TextAreaField) {
            field.hint?.let {
                inputTextView.hint = it
            }
        }
    }

    private fun bindFieldLabel(field: BaseField, textView: TextView) {
        // An attachment label appends a count text built from maxCount to the field name.
        val name = if (field is AttachField) {
            field.name + ResourceUtils.getString(textView.context, R.string.attach_upload_xx, field.maxCount)
        } else {
            field.name
        }
        val labelText: CharSequence
        // A required field is shown as "*name:", with a colour span over index 0..1 only, so just
        // the asterisk is coloured. An optional field is shown as "name:".
        if(field.isRequired) {
            val text = "*$name:"
            val sp = SpannableString(text)
            // The themed getColor overload is only used above API level M; older levels use the
            // overload without a theme.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                sp.setSpan(ForegroundColorSpan(textView.context.resources.getColor(R.color.required_filed_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                sp.setSpan(ForegroundColorSpan(textView.context.resources.getColor(R.color.required_filed_color, theme)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            labelText = sp
        } else {
            labelText = name + ":"
        }
        textView.text = labelText
        // Required labels also get the workflow_left_txt_ml2 left margin. Both LinearLayout and
        // RelativeLayout parents are handled, and any other parent type keeps its margin.
        if(field.isRequired) {
            val layoutParams = textView.layoutParams
            if (layoutParams is LinearLayout.LayoutParams) {
                layoutParams.leftMargin = textView.resources.getDimensionPixelSize(R.dimen.workflow_left_txt_ml2)
            } else if (layoutParams is RelativeLayout.LayoutParams) {
                layoutParams.leftMargin = textView.resources.getDimensionPixelSize(R.dimen.workflow_left_txt_ml2)
            }
        }
    }

    private fun addFieldView(baseField: BaseField, childLayoutId: Int): ViewGroup {
        // The shared row frame is inflated without being attached. The type-specific layout is
        // inserted at index 0, so it comes before the frame's own children.
        val container = LayoutInflater.from(context).inflate(R.layout.workflow_base_item, contentLayout, false) as ViewGroup
        LayoutInflater.from(container.context).inflate(childLayoutId, container, false).apply {
            container.addView(this, 0)
        }
        // queryViewByBaseField and hideAllHintViews depend on this tag and on the row being a
        // direct child of contentLayout. Rows appear in the order the presenter adds them.
        container.tag = baseField
        container.setOnClickListener {
            hideAllHintViews()
        }
        contentLayout.addView(container)
        return container
    }

    private fun confirmExit() {
        // The dialog only appears when the presenter reports entered content, and confirming it
        // finishes the activity. An untouched form closes at once.
        if (presenter.checkIsInputSmt()) {
            iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.clear_content_after_exit)) {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun addSubmitView() {
        val view = LayoutInflater.from(context).inflate(R.layout.workflow_submit_item, contentLayout, false)
        // isDocAndSign is read once, when the view is built. is61Suo is checked at each click.
        val isDocAndSign = presenter.currentWorkflow.isDocApprovalAndSignature
        val submitTextView = view.findViewById<TextView>(R.id.tv)
        // Mode choice: a 61Suo workflow always submits "sequence"; otherwise a
        // doc-approval-and-signature workflow submits "parallel", and any other submits "serial".
        submitTextView.setOnClickListener {
            if(presenter.currentWorkflow.is61Suo()) {
                presenter.submitWorkflow("sequence")
                return@setOnClickListener
            }
            presenter.submitWorkflow(if (isDocAndSign) "parallel" else "serial")
        }

        // Without doc-and-sign, the second button is hidden and the main button gets a 23 dp end
        // margin. With it, the main button is relabelled as the parallel option and tv2 submits
        // "sequence".
        if (!isDocAndSign) {
            val params = submitTextView.layoutParams as LinearLayout.LayoutParams
            params.marginEnd = ValueConvertUtils.dipToPX(this, 23f)
        } else {
            submitTextView.text = ResourceUtils.getString(submitTextView.context, R.string.approval_parallel)
        }
        val serialTextView = view.findViewById<TextView>(R.id.tv2)
        if (isDocAndSign) {
            serialTextView.setOnClickListener {
                presenter.submitWorkflow("sequence")
            }
        }else ViewUtils.gone(serialTextView)
        contentLayout.addView(view)
    }

    override fun addViewByType(baseWorkflow: BaseWorkflow, baseField: BaseField) {
        generateViewByBaseField(baseWorkflow, baseField)
    }

    override fun generateViewByBaseField(baseWorkflow: BaseWorkflow, baseField: BaseField) {
        // Rows are chosen by the field's type string. Unknown types add no view, and "endtime"
        // adds none either.
        when (baseField.type) {
            "input" -> {
                val container = addFieldView(baseField, R.layout.input_view_item)
                bindFieldLabel(baseField, container.findViewById(R.id.tv_1))
                // Only "input" rows get MaxLengthWatcher, which casts the field to InputField.
                container.findViewById<EditText>(R.id.tv_2).apply {
                    addTextChangedListener(MaxLengthWatcher(baseField, container))
                }
                setupEditText(baseField, container.findViewById(R.id.tv_2))
            }
            "textarea"-> {
                val container = addFieldView(baseField, R.layout.textarea_view_item)
                bindFieldLabel(baseField, container.findViewById(R.id.tv_1))
                setupEditText(baseField, container.findViewById(R.id.tv_2))
            }
            "select"-> {
                val container = addFieldView(baseField, R.layout.select_view_item)
                // The row is remembered before the select activity starts, so a returned value can
                // be written into this row's tv_2.
                container.setOnClickListener {
                    hideAllHintViews()
                    currentFieldId = baseField.id!!
                    currentFieldView = it as ViewGroup
                    AkeyChatUtils.startWorkflowSelectActivity(baseWorkflow.id!!, baseField.id!!, this)
                }

                container.tag = baseField
                bindFieldLabel(baseField, container.findViewById(R.id.tv_1))
                val tv2 = container.findViewById<TextView>(R.id.tv_2)
            }
            "user" -> {
                val container = addFieldView(baseField, R.layout.user_view_item)
                // The cast throws if a "user" field is not a UserField.
                val userField = baseField as UserField
                bindFieldLabel(baseField, container.findViewById(R.id.tv_1))
                container.findViewById<RecyclerView>(R.id.rv).apply {
                    setOnTouchListener { _, _ ->
                        hideAllHintViews()
                        false
                    }
                    // Capacity rules: a multiple field uses maxCount when it is positive and is
                    // unlimited otherwise; a single field takes 1. A multiple field with maxCount
                    // 0 therefore has no cap.
                    val mAdapter = SelectedUserAdapter(this@WorkflowApplyActivity, arrayListOf<User>(), if (userField.isMultiple)
                        if (userField.maxCount > 0) userField.maxCount else Int.MAX_VALUE
                    else 1, true).apply {
                        // Deleting a user from the "approvers" field also drops that user's
                        // signature area in the presenter. In a 61Suo workflow, any single
                        // deletion clears the whole list.
                        setDeleteClick {
                            hideAllHintViews()
                            val user = it.tag as User
                            deleteItemByPosition(user)
                            if(baseField.id == "approvers") {
                                presenter.removeSignatureAreaForUser(user.name)
                            }
                            if(baseWorkflow.is61Suo()) {
                                deleteAllUser()
                            }
                        }
                        setAddClick {
                            hideAllHintViews()
                            // prepareForSelectUsers runs before the picker starts, so that the
                            // result handled under request code 16 goes to this adapter and field.
                            presenter.prepareForSelectUsers(this, baseField)
                            // 61Suo approver fields use a dedicated picker that starts with an
                            // empty preselection, using the 61Suo level and the current username.
                            // Other fields pass the current names and a single-select flag when
                            // the field is not multiple.
                            if(baseWorkflow.is61Suo() && (baseField.id == "approver" || baseField.id == "approvers")) {
                                AkeyChatUtils.start61SuoSelectUserActivity(iBaseActivity, arrayListOf<String>(), userField.maxCount, true,
                                    ManagerRegistry.getInstance().level61Suo, AccountManager2.getInstance().getUsername())
                            } else AkeyChatUtils.startSelectUserActivity(iBaseActivity, currentUserNameList, !userField.isMultiple,
                                userField.maxCount, userField.name)
                        }
                        checkInfo = View.OnClickListener {
                            hideAllHintViews()
                            if(it.tag is User) {
                                AkeyChatUtils.startUserInfoActivity(this@WorkflowApplyActivity, (it.tag as User).jid)
                            }
                        }
                    }

                    adapter = mAdapter
                    // Selected users are laid out in a grid of 5 columns.
                    layoutManager = GridLayoutManager(this@WorkflowApplyActivity, 5)
                }
            }
            "attachment" ->{
                val container = addFieldView(baseField, R.layout.attach_view_item)
                // The last AttachmentPresenter argument is 3 for doc-and-sign workflows and 2 for
                // all others.
                val canPreChoose = if (baseWorkflow.isDocApprovalAndSignature) 3 else 2
                bindFieldLabel(baseField, container.findViewById(R.id.tv_1))
                container.findViewById<RecyclerView>(R.id.rv).apply {
                    // This local presenter shadows the activity's presenter, which is why the
                    // activity's own presenter is reached through this@WorkflowApplyActivity
                    // below.
                    val presenter = AttachmentPresenter(AttachmentRecyclerHost(this@apply),
                            iBaseActivity, null, canPreChoose)
                    presenter.iAdapter.addAddFileClickListener {
                        hideAllHintViews()
                        // This upload presenter becomes the current one, so a file returned under
                        // request code 13 is added to this field and not to another attachment
                        // row. The picker asks for PDF files.
                        this@WorkflowApplyActivity.presenter.updateCurrentUploadPresenter(presenter)
                        presenter.startPickFile("application/pdf")
                    }
                    presenter.iAdapter.addFileClickListener {
                        // In doc-and-sign workflows a tapped file is previewed through the
                        // presenter; otherwise its local path is opened.
                        if(this@WorkflowApplyActivity.presenter.currentWorkflow.isDocApprovalAndSignature) {
                            this@WorkflowApplyActivity.presenter.startPreviewPDFWithKingGrid(it.tag as TransmissionBean)
                        }else {
                            AkeyChatUtils.openFile(this@WorkflowApplyActivity, (it.tag as TransmissionBean).localPath)
                        }
                    }
                    val attachField = baseField as AttachField
                    // The field's maxCount and maxSize become the upload limits.
                    presenter.setMaxUploadCount(attachField.maxCount)
                    presenter.setMaxUploadFileSize(attachField.maxSize)
                    val mLayoutManager = LinearLayoutManager(this@WorkflowApplyActivity)
                    mLayoutManager.isSmoothScrollbarEnabled = true
                    mLayoutManager.isAutoMeasureEnabled = true
                    // Nested scrolling is turned off, so the outer NestedScrollView does the
                    // scrolling and this list lays out inside it.
                    setHasFixedSize(true)
                    isNestedScrollingEnabled = false
                    layoutManager = mLayoutManager
                    setOnTouchListener { _, _ ->
                        hideAllHintViews()
                        false
                    }
                }
            }

            "department" -> {
                // Department rows reuse the select layout. They are prefilled with the current
                // user's department organization when it is found, and the organization object is
                // kept in the tag alongside its name.
                val container = addFieldView(baseField, R.layout.select_view_item)
                // The row is remembered, so the ChooseDepartment event can fill it.
                container.setOnClickListener {
                    hideAllHintViews()
                    currentFieldId = baseField.id!!
                    currentFieldView = it as ViewGroup
                    AkeyChatUtils.startChooseDepartmentActivity(iBaseActivity)
                }
                container.tag = baseField
                bindFieldLabel(baseField, container.findViewById(R.id.tv_1))

                // 填值
                val tv2 = container.findViewById<TextView>(R.id.tv_2)
                val me = UserManager.getInstance().userMe
                val org = EnterpriseManager.getInstance().getOrganizationById(me?.getmDepartment()?.toString())
                org?.let {
                    tv2.text = org.mDepartment
                    tv2.tag = org
                }
            }
            "datetime" -> {
                // A "starttime" field builds one row that holds both the start and end pickers.
                // For that reason "endtime" adds nothing, and queryViewByBaseField maps "endtime"
                // onto the starttime row.
                when(baseField.id) {
                    "starttime" -> {
                        val container: ViewGroup = addFieldView(baseField, R.layout.start_end_date_view_item)
                        container.findViewById<ViewGroup>(R.id.rl_start).apply {
                            bindFieldLabel(baseField, findViewById(R.id.tv_1))
                            // Both halves are tagged with the starttime field.
                            tag = baseField
                            // 点击事件
                            // 选择时间，选择日期
                            val tv2 = findViewById<TextView>(R.id.tv_2)
                            tv2.setOnClickListener {
                                val textView = it as TextView
                                startPickDateTime(textView)
                            }
                        }
                        container.findViewById<ViewGroup>(R.id.rl_end).apply {
                            tag = baseField
                            // 点击事件
                            // 选择时间，选择日期
                            bindFieldLabel(WorkflowManager.getInstance().getBaseFieldByWorkflowIdAndFieldId(baseWorkflow.id!!, "endtime")!!, findViewById(R.id.tv_3))
                            // The end value sits in tv_4, which selectViewValue(vg, field) reads
                            // for "endtime".
                            val tv2 = findViewById<TextView>(R.id.tv_4)
                            tv2.setOnClickListener {
                                val textView = it as TextView
                                startPickDateTime(textView)
                            }
                        }
                    }
                    "endtime" -> {
                    }
                    else -> {
                        // 选择时间，选择日期
                        val container: ViewGroup = addFieldView(baseField, R.layout.select_view_item)
                        bindFieldLabel(baseField, container.findViewById(R.id.tv_1))
                        container.findViewById<TextView>(R.id.tv_2).setOnClickListener {
                            val textView = it as TextView
                            startPickDateTime(textView)
                        }
                    }
                }

            }
            else -> {

            }
        }
    }

    override fun hideHint(vg: ViewGroup?) {
        // A null row, or a row without tv_hint, is passed to ViewUtils.gone as null.
        ViewUtils.gone(vg?.findViewById<TextView>(R.id.tv_hint))
    }
    override fun hintError(baseField: BaseField) {
        // When no row matches the field, showHintText returns and no message appears.
        val vg = queryViewByBaseField(baseField)
        // Select, department and datetime fields get a "please choose" text, user and attachment
        // fields a "please add" text, and every other field an "empty" text.
        val text = when(baseField) {
            is SelectField -> ResourceUtils.getString(context, R.string.please_choose_xx, baseField.name)
            is DepartmentField -> ResourceUtils.getString(context, R.string.please_choose_xx, baseField.name)
            is DateTimeField -> ResourceUtils.getString(context, R.string.please_choose_xx, baseField.name)
            is UserField -> ResourceUtils.getString(context, R.string.please_add_xx, baseField.name)
            is AttachField -> ResourceUtils.getString(context, R.string.please_add_xx, baseField.name)
            else -> ResourceUtils.getString(context, R.string.xx_should_not_be_empty, baseField.name)
        }
        showHintText(vg, text)
    }

    override fun hintInputTooShort(vg: ViewGroup?, name: String, min: Int) {
        val text = ResourceUtils.getString(context, R.string.x_must_bigger_than_x2, name, min)
        showHintText(vg, text)
    }

    override fun hintStartTimeBiggerThanEndTime(vg: ViewGroup?, startTimeField: BaseField, endTimeField: BaseField) {
        // The end field's name is the first format argument and the start field's name the second.
        val text = ResourceUtils.getString(context, R.string.x_must_bigger_than_x, endTimeField.name, startTimeField.name)
        showHintText(vg, text)
    }

    override fun inflateTitle(title: String) {
        titleView?.text = title
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when(requestCode) {
            16 -> {
                // user选择返回
                val resultUserList = data?.getStringArrayListExtra("aim_user_list")
                // A missing extra passes null on to the presenter.
                presenter.handleSelectedUsers(resultUserList)
            }

            15 -> {
                // Both !! uses throw if the result has no data or no row was remembered. The
                // chosen text replaces the row's tv_2, and its selected state is cleared.
                val tv2 = data!!.getStringExtra(ActionConstants.selectedValueKey)
                val currentTV2 = currentFieldView!!.findViewById<TextView>(R.id.tv_2)
                currentTV2.text = tv2
                currentTV2.isSelected = false
            }

            13 -> {
                if (data != null) {
                    val uri = data.data
                    Log.i("WorkflowApplyActivity", "upload file from local: $data")
                    uri?.let {
                        // The URI is turned into a path on the io scheduler, and the result is
                        // handled on the main thread.
                        presenter.transferUriToPath(it).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe { filePath ->
                                    if(this@WorkflowApplyActivity.presenter.currentWorkflow.isDocApprovalAndSignature) {
                                        if(!this@WorkflowApplyActivity.presenter.checkIsPDFFile(filePath)) {
                                            iBaseActivity.showToast(R.string.must_be_pdf)
                                            return@subscribe
                                        }
                                    }
                                    this@WorkflowApplyActivity.presenter.currentUploadPresenter()?.addOneUploadFileTask(it)
                                }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back follows the same exit check as the title bar.
        confirmExit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChooseDepartment) {
        // Fills the remembered row with the organization's name and keeps the object in the tag.
        // Throws if no department row was clicked first.
        val tv2 = currentFieldView!!.findViewById<TextView>(R.id.tv_2)
        tv2.text = event.org.mDepartment
        tv2.tag = event.org
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun startPickDateTime(tv: TextView) {
        hideAllHintViews()
        iBaseActivity.closeInput()
        val pickDateView = layoutInflater.inflate(R.layout.date_pick_view, null)
        pickDateView.setOnClickListener {
            iBaseActivity.dismissFullWindowDialog()
        }
        iBaseActivity.showFullWindowDialog(pickDateView)
        pickDateView as ViewGroup
        // The same timestamp is used for the list contents and the initial positions, so they
        // agree.
        val thisYearMonthDayHour = DateUtils.getYearMonthDayHour(System.currentTimeMillis())
        // 默认显示今年，下一年、前一年
        val wheel1 = ArrayList<DatePickItem>()
        // The month wheel has 36 items: 12 months each for the previous, current and next year.
        for (i in thisYearMonthDayHour[0] - 1..thisYearMonthDayHour[0] + 1) {
            for (j in 0..11) {
                val year = DatePickItem()
                year.year = i
                year.month = j
                year.context = this
                wheel1.add(year)
            }
        }
        val adp1 = YearMonthWheelAdapter(wheel1)
        var days = ArrayList<DayPickItem>()
        // The day wheel starts with days 1 to the count at index 4. onMonthWheelSelected later
        // resizes this same list, and the ensure listener reads from it.
        for (i in 1..thisYearMonthDayHour[4]) {
            val day = DayPickItem()
            day.currentYear = thisYearMonthDayHour[0]
            day.currentMonth = thisYearMonthDayHour[1]
            day.day = i
            day.context = this
            days.add(day)
        }

        val adp2 = DayWheelAdapter(days)

        var hours = ArrayList<HourPick>()
        // The hour wheel has 48 half-hour slots, where slot i*2+j is hour i with minute j*30.
        repeat(24) { i ->
            repeat(2) { j ->
                val hour = HourPick()
                hour.hour = i
                hour.minute = j * 30
                hours.add(hour)
            }
        }
        val adp3 = HourWheelAdapter(hours)

        val wheel1BW: WheelView = pickDateView.findViewById<WheelView>(R.id.w1)
        wheel1BW.adapter = adp1
        wheel1BW.setTextColorCenter(Color.parseColor("#ff3c98ff"))
        wheel1BW.setTextSize(15f)
        // Adding 12 skips the previous year's items. A month index of 5 selects item 17, the sixth
        // month of the current year.
        wheel1BW.currentItem = thisYearMonthDayHour[1] + 12
        wheel1BW.setLineSpacingMultiplier(2.4f)
        wheel1BW.setItemsVisible(5)
        // The listener gets the lists, the day adapter and the view, so it can resize the day
        // wheel when the month changes.
        wheel1BW.setOnItemSelectedListener(WheelSelectionListener(wheel1BW, wheel1, days, pickDateView, adp2, this))
        val wheel2BW = pickDateView.findViewById<WheelView>(R.id.w2)
        wheel2BW.setTextColorCenter(Color.parseColor("#ff3c98ff"))
        wheel2BW.setTextSize(15f)
        wheel2BW.adapter = adp2
        // Days are 1-based, so day 1 is index 0.
        wheel2BW.currentItem = thisYearMonthDayHour[2] - 1
        wheel2BW.setItemsVisible(5)
        wheel2BW.setLineSpacingMultiplier(2.4f)
        val wheel3BW = pickDateView.findViewById<WheelView>(R.id.w3)
        wheel3BW.setTextColorCenter(Color.parseColor("#ff3c98ff"))
        wheel3BW.setTextSize(15f)
        wheel3BW.setItemsVisible(5)
        wheel3BW.setLineSpacingMultiplier(2.4f)
        wheel3BW.adapter = adp3
        // The initial slot is always on the hour: at 14:40, index 28 shows 14:00.
        wheel3BW.currentItem = thisYearMonthDayHour[3] * 2


        val emptyArea = pickDateView.findViewById<View>(R.id.empty_area)
        emptyArea.setOnClickListener {
            iBaseActivity.dismissFullWindowDialog()
        }

        val cancel = pickDateView.findViewById<View>(R.id.tv_cancel)
        cancel.setOnClickListener {
            iBaseActivity.dismissFullWindowDialog()
        }

        val ensure = pickDateView.findViewById<View>(R.id.tv_ensure)
        // Month comes from wheel1, day from the possibly resized days list and time from hours,
        // with seconds set to 0. Calendar takes the 0-based month stored in the item directly.
        ensure.setOnClickListener {
            iBaseActivity.dismissFullWindowDialog()

            val monthPick = wheel1[wheel1BW.currentItem]
            val dayPick = days[wheel2BW.currentItem]
            val hourPick = hours[wheel3BW.currentItem]
            val formatTime = Calendar.getInstance()
            formatTime.set(monthPick.year, monthPick.month, dayPick.day, hourPick.hour, hourPick.minute, 0)
            tv.text = DateUtils.date2Str(formatTime.time, (ResourceUtils.getString(ensure.context, R.string.pick_display_format)))
            // The tag keeps epoch milliseconds truncated to whole seconds, for example 1234 ms
            // becomes 1000 ms.
            tv.tag = formatTime.time.time / 1000 * 1000
        }

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.BOTTOM
        // Focus is requested so that the key listener below receives the back key.
        pickDateView.isFocusable = true
        pickDateView.isFocusableInTouchMode = true
        pickDateView.requestFocus()
        pickDateView.layoutParams = layoutParams
        // Back is consumed on ACTION_DOWN only. It closes the dialog without touching tv, as
        // cancel, the empty area and taps on the root view also do.
        pickDateView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                iBaseActivity.dismissFullWindowDialog()
                true
            } else {
                false
            }
        }

    }

    override fun toDetailsActivity(workFlowID:String) {
        val detailIntent = Intent()
        detailIntent.setClass(this, ApprovalDetailsActivity::class.java)
        // The details screen receives the new workflow id and the "created" approval type.
        detailIntent.putExtra("workflowidBundleKey", workFlowID)
        detailIntent.putExtra("EXTRA_APPROVAL_TYPE", "created")
        startActivity(detailIntent)
    }

    /**
     * Returns null when the field has no row or its RecyclerView adapter is not a
     * SelectedUserAdapter.
     */
    override fun querySelectedUser(baseField: BaseField): ArrayList<String>? {
        val vg = queryViewByBaseField(baseField)
        vg?.findViewById<RecyclerView>(R.id.rv)?.apply {
            if(adapter is SelectedUserAdapter) {
                return (adapter as SelectedUserAdapter).currentUserNameList
            }
        }
        return null
    }

    /**
     * Returns the first direct child whose tagged field has the same id. "endtime" also matches
     * the starttime row, because the end picker lives there. Children without a BaseField tag are
     * skipped.
     */
    override fun queryViewByBaseField(baseField: BaseField): ViewGroup? {
        contentLayout.apply {
            repeat(childCount) {
                val view = getChildAt(it)
                val tag = view.tag
                if(tag is BaseField) {
                    if(tag.id == baseField.id || (baseField.id == "endtime" && tag.id == "starttime")) {
                        return view as ViewGroup
                    }
                }
            }
        }
        return null
    }

    override fun selectViewValue(baseField: BaseField): String? {
        val vg = queryViewByBaseField(baseField)
        // Always reads tv_2 of the matched row, and returns null when there is no row or no tv_2.
        vg?.findViewById<TextView>(R.id.tv_2)?.apply {
            return text?.toString()
        }
        return null
    }

    override fun selectViewValue(vg: ViewGroup?, baseField: BaseField): String? {
        // The start and end values share one row, so the field id selects between tv_2 and tv_4.
        val id = if(baseField.id == "endtime") R.id.tv_4 else R.id.tv_2
        vg?.findViewById<TextView>(id)?.let {
            return it.text?.toString()
        }
        return null
    }

    override fun queryUploadPresenter(vg: ViewGroup?): UploadPresenter? {
        vg?.findViewById<RecyclerView>(R.id.rv)?.apply {
            // Only rows whose list adapter implements AttachListAdapterApi, the attachment rows,
            // yield a presenter.
            if(adapter is AttachListAdapterApi) {
                return (adapter as AttachListAdapterApi).returnUploadPresenter()
            }
        }
        return null
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The default result is returned unchanged; hints are hidden on every touch that reaches
        // the activity.
        val res = super.onTouchEvent(event)
        hideAllHintViews()
        return res
    }

    override fun reallyWantToFinish() {
        // Calls the superclass finish directly, skipping the exit check in confirmExit.
        super.finish()
    }

    /**
     * Used only on "input" rows. A maxLen of 0 or less means no limit.
     */
    class MaxLengthWatcher(private val field: BaseField, private val group: ViewGroup) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            s?:return
            val max = (field as InputField).maxLen
            if (s.length > max && max > 0) {
                // Text beyond max is cut and the overflow hint is shown: with max 10, pasting 15
                // characters leaves 10. The replace triggers this watcher again, but the length
                // then equals max, so nothing more changes.
                s.replace(max, s.length, "")
                group.apply {
                    findViewById<TextView>(R.id.tv_hint).apply {
                        text = ResourceUtils.getString(context, R.string.text_over_flow)
                        ViewUtils.visible(this)
                    }
                }

            }
        }

        /**
         * Only afterTextChanged does anything; this method and onTextChanged are empty.
         */
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

    }

    // 滚轮选择器的数据适配器
    class YearMonthWheelAdapter(private val items: ArrayList<DatePickItem>) : WheelAdapter<DatePickItem> {
        override fun getItemsCount(): Int = items.size

        override fun getItem(index: Int): DatePickItem = items[index]

        /**
         * Matching uses the items' equals, and the result is -1 when the item is absent.
         */
        override fun indexOf(o: DatePickItem): Int = items.indexOf(o)
    }

    class DayWheelAdapter(private val items: ArrayList<DayPickItem>) : WheelAdapter<DayPickItem> {
        /**
         * itemsCount reads the live list, so the count follows the resizing done in
         * onMonthWheelSelected once the adapter is set again.
         */
        override fun getItemsCount(): Int = items.size

        override fun getItem(index: Int): DayPickItem = items[index]

        override fun indexOf(o: DayPickItem): Int = items.indexOf(o)
    }

    class HourWheelAdapter(private val items: ArrayList<HourPick>) : WheelAdapter<HourPick> {
        /**
         * Wraps the fixed 48-slot list built in startPickDateTime.
         */
        override fun getItemsCount(): Int = items.size

        override fun getItem(index: Int): HourPick = items[index]

        override fun indexOf(o: HourPick): Int = items.indexOf(o)
    }

    companion object {
        /** The month wheel's selection (WheelSelectionListener): fits days to the chosen month. */
        @JvmStatic
        fun onMonthWheelSelected(wheel1BW: WheelView, wheel1: ArrayList<DatePickItem>, days: ArrayList<DayPickItem>,
                                 pickDateView: ViewGroup, adp2: DayWheelAdapter, activity: WorkflowApplyActivity, index: Int) {
            // The item at the selected index provides the year, month and day that Calendar
            // measures.
            val item = wheel1BW.adapter.getItem(index) as DatePickItem
            // 根据当前选择获取当月多少天
            val cl = Calendar.getInstance()
            cl.set(item.year, item.month + 1, item.day)
            // maxDay is Calendar's actual maximum day-of-month for the date set on the line above.
            val maxDay = cl.getActualMaximum(Calendar.DAY_OF_MONTH)
            Log.w("WorkflowApplyActivity", "current date:${item.year}-${item.month + 1},maxDay:$maxDay")
            // Every day item, kept or added, is restamped with the year and month of the wheel's
            // current item.
            val currentYMW = wheel1[wheel1BW.currentItem]
            days.forEach { day ->
                day.currentYear = currentYMW.year
                day.currentMonth = currentYMW.month
            }
            // The list only changes when its length differs from maxDay. It is trimmed from the
            // end or extended by counting up from the last day: 31 items with maxDay 30 drop day
            // 31, and 28 items with maxDay 31 gain days 29, 30 and 31.
            if (days.size != maxDay) {
                val differ = days.size - maxDay
                if (differ > 0) {
                    val dayCurrentIndex = pickDateView.findViewById<WheelView>(R.id.w2).currentItem
                    repeat(differ) {
                        days.removeAt(days.size - 1)
                    }
                    val dayBW = pickDateView.findViewById<WheelView>(R.id.w2)
                    // Setting the adapter again makes the wheel pick up the new count. The old
                    // index is kept but clamped to the last item, so index 30 in a 30-day list
                    // becomes 29.
                    dayBW.adapter = adp2
                    dayBW.currentItem = if (dayCurrentIndex >= adp2.itemsCount) adp2.itemsCount - 1 else dayCurrentIndex
                } else {
                    repeat(-differ) {
                        val day = DayPickItem()
                        // New days continue from the last existing one, which assumes the list
                        // holds days 1..n in order.
                        day.day = days[days.size - 1].day + 1
                        day.currentYear = currentYMW.year
                        day.currentMonth = currentYMW.month
                        day.context = activity
                        days.add(day)
                    }
                    val dayBW = pickDateView.findViewById<WheelView>(R.id.w2)
                    val dayCurrentIndex = dayBW.currentItem
                    // The day index is read before the adapter is set again, so the clamp uses the
                    // position the user had.
                    dayBW.adapter = adp2
                    dayBW.currentItem = if (dayCurrentIndex >= adp2.itemsCount) adp2.itemsCount - 1 else dayCurrentIndex
                }
            }
        }
    }

}
