/*
 * A LinearLayout that builds editable rows, each with a name, a min and a max field, and reads
 * them back as ReviewIndex values. The first attach adds one fixed row and then an add row, which
 * always stays the last child. Each tap on the add row inserts a removable row just before it,
 * then notifies addCallback. getCurrentReviewIndex reads every row except the last child, and the
 * two check methods turn those values into codes: 0 valid, 1 name missing, 2 amount missing.
 */
package ak.im.ui.view

import ak.im.module.ReviewIndex
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import ak.im.event.ToastEvent
import ak.im.utils.invisible
import ak.im.utils.visible
import ak.im.R
import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

class ReviewIndexLayout @JvmOverloads constructor(private val mContextX: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(mContextX, attrs, defStyleAttr) {

    /**
     * Stays null until addAddButton runs, so it also marks whether the rows have been built yet.
     */
    private var inflater: LayoutInflater? = null

    interface AddCallback {
        fun callback()
    }

    var addCallback: AddCallback? = null

    companion object {
        const val TYPE_TEXT_VIEW = 0
        const val TYPE_ADD_BUTTON = 1
    }

    private fun addItem(type: Int) {
        // childCount includes the add row, so the count stops growing at 22 children: with 21
        // children a tap toasts and adds nothing.
        if (childCount > 20) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.review_index_add_too_much_x))
            return
        }
        val item = inflater!!.inflate(R.layout.review_index_item, null) as RelativeLayout
        item.findViewById<EditText>(R.id.tv_index).filters = arrayOf(InputFilter.LengthFilter(20))
        val min = item.findViewById<EditText>(R.id.tv_min)
        val max = item.findViewById<EditText>(R.id.tv_max)
        min.filters = arrayOf(InputFilter.LengthFilter(3))
        max.filters = arrayOf(InputFilter.LengthFilter(3))
        // The hint is cleared while the field has focus and restored when focus leaves it.
        min.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus) {
                editText.hint = null
            } else {
                editText.hint = ResourceUtils.getString(mContextX, R.string.min_value)
            }
        }
        // Unlike min, max also shows its cursor only while focused.
        max.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus) {
                editText.hint = null
                editText.isCursorVisible = true
            } else {
                editText.hint = ResourceUtils.getString(mContextX, R.string.max_value)
                editText.isCursorVisible = false
            }
        }
        val icon = item.findViewById<ImageView>(R.id.iv_icon)
        when (type) {
            TYPE_ADD_BUTTON -> {
                icon.visible()
                // The index is looked up at click time, because earlier removals shift the
                // positions of later rows.
                icon.setOnClickListener {
                    removeItem(indexOfChild(item))
                }
                icon.setImageResource(R.drawable.ic_vote_op_minus)
            }
            // The fixed first row has no remove icon, so at least one row always remains.
            TYPE_TEXT_VIEW -> {
                icon.invisible()
            }
            else -> {
            }
        }
        if (type == TYPE_ADD_BUTTON)
            // Inserting at childCount - 1 keeps the add row last, which getCurrentReviewIndex
            // relies on.
            addView(item, childCount - 1)
        else
            addView(item)
        // The callback is queued to run on a later pass of the UI thread, not during addItem.
        post {
            addCallback?.callback()
        }
    }

    /**
     * 添加一个按钮
     * 用来增加其他项，再点击添加按钮时会自动增加其他项到列表中
     */
    private fun addAddButton() {
        inflater = LayoutInflater.from(mContextX)
        // 添加一行文本View
        addItem(TYPE_TEXT_VIEW)
        val item = inflater!!.inflate(R.layout.add_review_index_layout, null)
        val add = item.findViewById<ImageView>(R.id.iv_add_index)
        add.setOnClickListener {
            addItem(TYPE_ADD_BUTTON)
        }
        item.setOnClickListener {
            addItem(TYPE_ADD_BUTTON)
        }
        addView(item)
    }

    private fun removeItem(index: Int) {
        removeViewAt(index)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (inflater == null) addAddButton()
    }

    /**
     * Examples: name "A", min "", max "5" gives 2; name "", min "1" gives 1; all three empty gives
     * 0 only when allowEmpty is true.
     */
    fun checkReviewIndexDataIsValid(ri: ReviewIndex, allowEmpty: Boolean): Int {
        return if (ri.index.isEmpty() && ri.min.isEmpty() && ri.max.isEmpty()) {
            // 全部都是空的
            if (allowEmpty) {
                0
            } else {
                1
            }
        } else {
            if (ri.index.isNotEmpty() && (ri.min.isEmpty() || ri.max.isEmpty())) {
                // 名额名字不是空的，但是数额是空的，就不通过
                2
            } else {
                if (ri.index.isEmpty()) {
                    // 名字是空的，就不通过
                    1
                } else {
                    0
                }
            }

        }
    }

    /**
     * Returns the first non-zero code, so one blank row fails the whole list with 1; an empty list
     * gives 0.
     */
    fun checkReviewIndexDataList(reviewIndexList: List<ReviewIndex>): Int {
        for (ri in reviewIndexList) {
            val code = checkReviewIndexDataIsValid(ri, false)
            if (code != 0) {
                return code
            }
        }
        return 0
    }

    fun getCurrentReviewIndex(): List<ReviewIndex> {
        val reviewIndexList = ArrayList<ReviewIndex>(childCount)
        // Stops before the last child, which is the add row.
        for (i in 0 until childCount - 1) {
            val v = getChildAt(i)
            if (v is RelativeLayout) {
                val index = v.findViewById<EditText>(R.id.tv_index)
                val min = v.findViewById<EditText>(R.id.tv_min)
                val max = v.findViewById<EditText>(R.id.tv_max)
                // Trimming every char up to ' ' removes control characters as well as spaces.
                val indexText = index.text.toString().trim { it <= ' ' }
                val minText = min.text.toString().trim { it <= ' ' }
                val maxText = max.text.toString().trim { it <= ' ' }
                if (indexText.isEmpty() && minText.isEmpty()) {
                    // 名额名字和最小值都是空的
                    if (maxText.isEmpty() && i == 0 && childCount == 2) {
                        // 这个名额是第一个，并且是最后一个，说明只有一个名额，且是空的，不允许这样的出现
                        break
                    }
                }
                reviewIndexList.add(ReviewIndex(indexText, minText, maxText))
            }
        }
        return reviewIndexList
    }

}
