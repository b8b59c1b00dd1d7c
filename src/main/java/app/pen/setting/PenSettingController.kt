/*
 * Drives a pen settings panel for a PDF handwriting view. The user picks one of four pen types, a
 * size from a seek bar and a color from a horizontal palette, and each type's size and color are
 * kept in the "pen_info" preferences. Construction opens the preferences. initLayout must then be
 * called with the panel view: it binds the widgets, reads the saved type, color and size, and
 * posts updatePen to refresh the UI. Type taps, palette taps and seek-bar releases each push size,
 * color and type to the handwriting view through setPenInfo and write them back. Types are coded 0
 * ball pen, 1 brush, 2 pencil and 3 water pen, and any other value is treated as the ball pen.
 */
package app.pen.setting

import ak.im.R
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.Log
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kinggrid.iapppdf.emdev.ui.AbstractActionActivity
import com.kinggrid.iapppdf.ui.viewer.PDFHandWriteView
import kotlin.math.max
import kotlin.math.min

/**
 * penType, penSize and penColor are shared state that every listener reads and rewrites. The
 * public getters return whatever the last tap or drag left there, so they are all 0 until
 * initLayout has run.
 */
class PenSettingController(val iBase: IBaseActivity) {

    private lateinit var settingView: View
    private var penSettingLayout: View? = null
    private var handWriteView: PDFHandWriteView? = null

    private lateinit var seekBar: SeekBar
    private lateinit var previewLine: TextView
    private var penColorAdapter: PenColorAdapter? = null

    /**
     * prefs is opened once in init, and the load helpers dereference it with !!.
     */
    private var prefs: SharedPreferences? = null
    /**
     * One editor is created once and reused for every write, so anything staged by one save method
     * is flushed by whichever apply or commit runs next.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    private var penColor: Int = 0
    private var penSize: Int = 0
    private var penType: Int = 0

    private var res: Resources? = null
    private var name: String? = null

    /**
     * Preference key for the saved type. An absent entry reads as 0, which selects the ball pen.
     */
    private var ball_pen_type_key = "penType"
    /**
     * Each default size is also the minimum for its type, because the seek bar adds 0 to
     * max_progress on top of it. So the brush spans 70 to 120 and the ball pen spans 2 to 52.
     */
    private val brush_pen_default_size = 70
    private val ball_pen_default_size = 2
    private val pencil_default_size = 5
    private val water_pen_default_size = 30
    private val max_progress = 50


    /**
     * The same array instance is handed to PenColorAdapter, so the isSelect flags set by
     * selectColorItem are exactly what the adapter draws.
     */
    private var penColors = arrayOf(
        PenColor(R.color.pen_color_1, R.drawable.shape_pen_color1),
        PenColor(R.color.pen_color_2, R.drawable.shape_pen_color2),
        PenColor(R.color.pen_color_3, R.drawable.shape_pen_color3),
        PenColor(R.color.pen_color_4, R.drawable.shape_pen_color4),
        PenColor(R.color.pen_color_5, R.drawable.shape_pen_color5),
        PenColor(R.color.pen_color_6, R.drawable.shape_pen_color6),
        PenColor(R.color.pen_color_7, R.drawable.shape_pen_color7),
        PenColor(R.color.pen_color_8, R.drawable.shape_pen_color8),
        PenColor(R.color.pen_color_9, R.drawable.shape_pen_color9)
    )

    /**
     * Size and color are stored per type, so switching type restores that type's last size and
     * color.
     */
    private val brushPenSizeKey = "brushPenSize"
    private val brushPenColorKey = "brushPenColor"
    private val ballPenSizeKey = "ballPenSize"
    private val ballPenColorKey = "ballPenColor"
    private val pencilPenSizeKey = "pencilPenSize"
    private val pencilPenColorKey = "pencilPenColor"
    private val waterPenSizeKey = "waterPenSize"
    private val waterPenColorKey = "waterPenColor"

    /**
     * Opens the preferences at construction, so the load helpers work once bindViews runs.
     */
    init {
        initPreferences()
    }

    private fun loadSavedInt(type: String): Int {
        return prefs!!.getInt(type, 0);
    }


    /**
     * Picks the color key from the current penType, so penType must be set before this call. With
     * nothing stored it returns Color.BLACK.
     */
    private fun loadPenColor(): Int {
        return prefs!!.getInt(
            when (penType) {
                1 -> brushPenColorKey
                2 -> pencilPenColorKey
                3 -> waterPenColorKey
                else -> ballPenColorKey
            }, Color.BLACK
        )
    }

    /**
     * Sizes are stored as floats. A missing key yields the default size of the type that key
     * belongs to, and callers truncate the result with toInt.
     */
    private fun loadPenSize(type: String): Float {
        return prefs!!.getFloat(
            type,
            when (type) {
                waterPenSizeKey -> water_pen_default_size
                brushPenSizeKey -> brush_pen_default_size
                pencilPenSizeKey -> pencil_default_size
                else -> ball_pen_default_size
            }.toFloat()
        )
    }

    private var penTypeLayout: View? = null
    private var penTypeText: TextView? = null
    private var penTypeIndicator: View? = null
    private var pencilTypeLayout: View? = null
    private var pencilTypeText: TextView? = null
    private var pencilTypeIndicator: View? = null
    private var brushTypeLayout: View? = null
    private var brushTypeText: TextView? = null
    private var brushTypeIndicator: View? = null
    private var waterPenIndicator: View? = null
    private var waterPenTypeText: TextView? = null
    private var waterPenTypeLayout: View? = null

    /**
     * Clamps the size into the current type's range, syncs the seek bar, palette and type tabs,
     * then pushes the result to the handwriting view. Example: a brush with a stored size of 200
     * gives min(120, max(70, 200)) = 120 and progress 50. A ball pen with 10 gives 10 and progress
     * 8.
     */
    private fun updatePen(currSize: Int, currColor: Int) {
        // baseSize must match penType before clamping; otherwise the range of the previously
        // selected type would be used.
        updateBaseSize()
        penSize = min(baseSize + max_progress, max(baseSize, currSize))
        seekBar.progress = penSize - baseSize
        updateLineSize()
        penColor = currColor
        // This can replace penColor with the first palette color when currColor matches no entry.
        selectColorItem(currColor)
        penColorAdapter?.notifyDataSetChanged()
        // Each branch paints one tab's indicator and text in zhf_black_3 at the selected text
        // size. The other three tabs get a transparent indicator and zhf_gray_9 text at the
        // unselected size. The else branch covers the ball pen.
        when (penType) {
            1 -> {
                //单独处理选择毛笔
                penTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                pencilTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                brushTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.zhf_black_3))
                waterPenIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))

                penTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                penTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                pencilTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                pencilTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                brushTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.select_pen_type_text_size)
                )
                brushTypeText?.setTextColor(iBase.getColor(R.color.zhf_black_3))
                waterPenTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                waterPenTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
            }

            2 -> {
                //单独处理选择铅笔
                penTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                pencilTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.zhf_black_3))
                brushTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                waterPenIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))

                penTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                penTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                pencilTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.select_pen_type_text_size)
                )
                pencilTypeText?.setTextColor(iBase.getColor(R.color.zhf_black_3))
                brushTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                brushTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                waterPenTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                waterPenTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
            }
            3 -> {
                //单独处理选择水笔
                penTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                pencilTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                brushTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                waterPenIndicator?.setBackgroundColor(iBase.getColor(R.color.zhf_black_3))

                penTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                penTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                pencilTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                pencilTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                brushTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                brushTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                waterPenTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.select_pen_type_text_size)
                )
                waterPenTypeText?.setTextColor(iBase.getColor(R.color.zhf_black_3))

            }
            else -> {
                penTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.zhf_black_3))
                pencilTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                brushTypeIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))
                waterPenIndicator?.setBackgroundColor(iBase.getColor(R.color.transparent_absolute))

                penTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.select_pen_type_text_size)
                )
                penTypeText?.setTextColor(iBase.getColor(R.color.zhf_black_3))
                pencilTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                pencilTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                brushTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                brushTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))
                waterPenTypeText?.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    iBase.getContext().getResources().getDimension(R.dimen.unselect_pen_type_text_size)
                )
                waterPenTypeText?.setTextColor(iBase.getColor(R.color.zhf_gray_9))

            }
        }
        // penSize here is the clamped value, and penColor may have been replaced by
        // selectColorItem.
        handWriteView?.setPenInfo(penSize, penColor, penType)
    }

    private fun updateLineSize() {
        val layoutParams = previewLine.layoutParams as RelativeLayout.LayoutParams
        val length = 0
        layoutParams.width = length
        layoutParams.height = length
        previewLine.layoutParams = layoutParams
    }

    /**
     * Lint flags edit() without a commit. The editor is kept and committed or applied later by the
     * save methods.
     */
    @SuppressLint("CommitPrefEdits")
    private fun initPreferences() {
        prefs = AbstractActionActivity.context.getSharedPreferences("pen_info", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
    }

    /**
     * Minimum size of the current type, set by updateBaseSize. The pen size equals baseSize plus
     * the seek progress.
     */
    private var baseSize = 0

    // 预览线首次变化时记录的尺寸与边距，-1 表示尚未记录
    private var startPenSize = -1
    private var baseMarginStart = -1
    private var baseMarginBottom = -1


    /**
     * Reads views from the panel, loads saved state and wires all listeners. penType is loaded
     * first because the color and size lookups depend on it.
     */
    private fun bindViews(view: View): View {
        res = AbstractActionActivity.context.getResources()
        name = AbstractActionActivity.context.packageName

        settingView = view.findViewById(R.id.penSetting)!!
        seekBar = settingView.findViewById(R.id.seekBar)!!
        // Progress 0..50 maps to sizes baseSize..baseSize+50.
        seekBar.max = max_progress

        penType = loadSavedInt(ball_pen_type_key)
        var cachePenColor = loadPenColor()
        // The loaded size is not clamped here; the posted updatePen clamps it to the type's range.
        penSize = loadPenSize(
            when (penType) {
                1 -> brushPenSizeKey
                2 -> pencilPenSizeKey
                3 -> waterPenSizeKey
                else -> ballPenSizeKey
            }
        ).toInt()
        Log.d("AreaSignDialog", "penSize = " + penSize)
        updateBaseSize()
        Log.d("AreaSignDialog", "penSize1 = " + penSize)
        penColor = cachePenColor
        previewLine = view.findViewById(R.id.textshow)!!

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Resizes the preview to penSize pixels square. It also shifts the start and bottom
            // margins by half the growth, so the preview expands around its original spot.
            // Example: the first call at 30 records 30; moving to 40 gives diff 5, so both margins
            // shrink by 5. Integer division means a 1-pixel change shifts nothing.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val checkedLinearLayoutManager =
                    previewLine.layoutParams as RelativeLayout.LayoutParams
                penSize = this@PenSettingController.baseSize + progress
                // Only the first callback after construction records the reference point. Later
                // callbacks, even after a type change, measure from that same size and margins.
                if (startPenSize == -1) {
                    startPenSize = penSize
                    baseMarginStart = checkedLinearLayoutManager.marginStart
                    baseMarginBottom = checkedLinearLayoutManager.bottomMargin
                }
                checkedLinearLayoutManager.width = penSize
                checkedLinearLayoutManager.height = penSize
                val diff = (penSize - startPenSize) / 2
                checkedLinearLayoutManager.marginStart = baseMarginStart - diff
                checkedLinearLayoutManager.bottomMargin = baseMarginBottom - diff
                previewLine.layoutParams = checkedLinearLayoutManager

                updateSizeFromProgress(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                updateLineSize()
            }

            // The size is persisted only when the drag ends, not on every progress step.
            // savePenData also pushes the final values to the handwriting view.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                updateLineSize()
                savePenData()
            }
        })

        // Marks the palette entry that matches the loaded color before the adapter is built, so
        // the first bind shows it as selected.
        selectColorItem(penColor)
        val penColorList = settingView.findViewById<RecyclerView>(R.id.pen_color_selector)
        val adapter = PenColorAdapter(AbstractActionActivity.context, penColors)
        // Must be assigned before the adapter is attached, because onCreateViewHolder binds
        // itemClick to each holder when it is created.
        adapter.itemClick = View.OnClickListener { v: View ->
            val penColor = v.tag as PenColor
            // Clears the flags without notifying, so the list redraws only once below.
            adapter.resetSelectState()
            // Resolves the resource to an ARGB value, the same form that selectColorItem compares
            // against.
            this@PenSettingController.penColor = iBase.getColor(penColor.resId)

            penColor.isSelect = true
            adapter.notifyDataSetChanged()

            handWriteView?.setPenInfo(
                this@PenSettingController.penSize,
                this@PenSettingController.penColor,
                this@PenSettingController.penType
            )
            // Only the color is saved here; size and type stay as they were.
            saveColor(this@PenSettingController.penColor)
        }
        penColorAdapter = adapter
        penColorList.adapter = adapter
        penColorList.setLayoutManager(
            LinearLayoutManager(
                AbstractActionActivity.context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )

        penTypeLayout = view.findViewById(R.id.penTypeLayout)
        pencilTypeLayout = view.findViewById(R.id.pencilTypeLayout)
        brushTypeLayout = view.findViewById(R.id.brushTypeLayout)
        waterPenTypeLayout = view.findViewById(R.id.waterPenTypeLayout)
        penTypeText = view.findViewById(R.id.penTypeTV)
        pencilTypeText = view.findViewById(R.id.pencilTypeTV)
        brushTypeText = view.findViewById(R.id.brushTypeTV)
        waterPenTypeText = view.findViewById(R.id.waterPenTypeTV)

        penTypeIndicator = view.findViewById(R.id.penTypeIndicator)
        pencilTypeIndicator = view.findViewById(R.id.pencilTypeIndicator)
        brushTypeIndicator = view.findViewById(R.id.brushTypeIndicator)
        waterPenIndicator = view.findViewById(R.id.waterPenTypeIndicator)

        // Each type tab stores its type right away, then reloads that type's saved color and size
        // and lets updatePen clamp and apply them.
        penTypeLayout?.setOnClickListener {
            penType = 0
            savePenType(0)
            cachePenColor = loadPenColor()
            penSize = loadPenSize(ballPenSizeKey).toInt()
            updatePen(penSize, cachePenColor)
        }

        pencilTypeLayout?.setOnClickListener {
            penType = 2
            savePenType(2)
            cachePenColor = loadPenColor()
            penSize = loadPenSize(pencilPenSizeKey).toInt()
            updatePen(penSize, cachePenColor)
        }

        brushTypeLayout?.setOnClickListener {
            penType = 1
            savePenType(1)
            cachePenColor = loadPenColor()
            penSize = loadPenSize(brushPenSizeKey).toInt()
            updatePen(penSize, cachePenColor)
        }

        waterPenTypeLayout?.setOnClickListener {
            penType = 3
            savePenType(3)
            cachePenColor = loadPenColor()
            penSize = loadPenSize(waterPenSizeKey).toInt()
            updatePen(penSize, cachePenColor)
        }

        // Deferred to the view's message queue, so it runs after bindViews has bound every view
        // and returned.
        settingView.post {
            updatePen(penSize, cachePenColor)
        }

        return settingView
    }

    /**
     * Writes to the current penType's color key. apply writes asynchronously and also flushes
     * anything else staged on the shared editor.
     */
    private fun saveColor(mCurrColor: Int) {
        prefsEditor?.putInt(
            when (penType) {
                1 -> brushPenColorKey
                2 -> pencilPenColorKey
                3 -> waterPenColorKey
                else -> ballPenColorKey
            }, mCurrColor
        )
        prefsEditor?.apply()
    }


    /**
     * Must run whenever penType changes, before any size is derived from the seek progress.
     */
    private fun updateBaseSize() {
        baseSize = when (penType) {
            1 -> brush_pen_default_size
            2 -> pencil_default_size
            3 -> water_pen_default_size
            else -> ball_pen_default_size
        }
    }

    private fun updateSizeFromProgress(progress: Int) {
        penSize = progress + baseSize
    }

    /**
     * commit writes synchronously, unlike the apply used for colors and sizes.
     */
    private fun savePenType(currType: Int) {
        prefsEditor?.putInt(ball_pen_type_key, currType)
        prefsEditor?.commit()
    }


    /**
     * Sets isSelect on every entry whose resolved color equals currColor, and selectState stays 1
     * once any match is seen. With no match, the first entry is selected and penColor becomes its
     * color, which is the value later pushed and saved.
     */
    private fun selectColorItem(currColor: Int) {
        if (penColors.isNotEmpty()) {
            var selectState = 0
            for (penColor in penColors) {
                val tempColor = ContextCompat.getColor(AbstractActionActivity.context, penColor.resId)
                if (selectState == 0) {
                    selectState = if (currColor == tempColor) 1 else 0
                }
                penColor.isSelect = currColor == tempColor
            }
            if (selectState == 0) {
                penColors[0].isSelect = true
                penColor = ContextCompat.getColor(AbstractActionActivity.context, penColors[0].resId)
            }
        }
    }


    fun getChangeColor(): Int {
        return penColor
    }

    fun getChangeType(): Int {
        return penType
    }

    /**
     * Returns the size in pixels as last set by clamping or by the seek bar.
     */
    fun getPenStrokWidth(): Float {
        return penSize.toFloat()
    }


    /**
     * Entry point after construction. v must be non-null, or the !! throws. handWriteView may be
     * null, in which case every setPenInfo call is skipped.
     */
    fun initLayout(v: View?, handWriteView: PDFHandWriteView?) {
        this.penSettingLayout = v
        this.handWriteView = handWriteView
        bindViews(v!!)
    }

    public fun returnPenSettingLayout(): View? {
        return penSettingLayout
    }

    /**
     * Pushes the current state to the handwriting view, then stores the type (committed), the
     * color and the size under the current type's keys.
     */
    public fun savePenData() {
        handWriteView?.setPenInfo(penSize, penColor, penType)
        savePenType(penType)
        saveColor(penColor)
        val penSizeKeyToSave = when (penType) {
            1 -> brushPenSizeKey
            2 -> pencilPenSizeKey
            3 -> waterPenSizeKey
            else -> ballPenSizeKey
        }

        // The size is staged on the shared editor and written by the apply below.
        prefsEditor?.putFloat(penSizeKeyToSave, penSize.toFloat())
        prefsEditor?.apply()
    }


    /**
     * A palette entry. resId is the color resource that is compared and applied, and shapeResId is
     * the drawable shown. isSelect is mutable and shared with the adapter.
     */
    class PenColor(resId: Int, shapeResId: Int, isSelect: Boolean = false) {
        val resId: Int
        val shapeResId: Int
        var isSelect: Boolean

        init {
            this.resId = resId
            this.shapeResId = shapeResId
            this.isSelect = isSelect
        }
    }

    /**
     * img is null if the item layout has no pen_color view; onBindViewHolder then leaves that row
     * untouched.
     */
    class PenColorViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        public var img: ImageView? = null

        init {
            img = item.findViewById(R.id.pen_color)
        }
    }

    class PenColorAdapter(
        private val context: Context,
        private val penColorArray: Array<PenColor>
    ) : RecyclerView.Adapter<PenColorViewHolder>() {
        var itemClick: View.OnClickListener? = null

        /**
         * By default this does not refresh the list, so callers can set the new selection and then
         * call notifyDataSetChanged once.
         */
        fun resetSelectState(notifyDataSetChanged: Boolean = false) {
            for (item in penColorArray) {
                item.isSelect = false
            }

            if (notifyDataSetChanged) {
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return penColorArray.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Selected entries get the larger pen_color_select_item_wh square and the others the
         * unselected size. The tag carries the PenColor that the click listener reads back.
         */
        override fun onBindViewHolder(viewHolder: PenColorViewHolder, position: Int) {
            val image = viewHolder.img
            if (image != null) {
                val item = penColorArray[position]
                image.setImageResource(item.shapeResId)
                if (item.isSelect) {
                    image.getLayoutParams().width =
                        image.getContext().getResources().getDimensionPixelSize(
                            R.dimen.pen_color_select_item_wh
                        )
                    image.getLayoutParams().height =
                        image.getContext().getResources().getDimensionPixelSize(
                            R.dimen.pen_color_select_item_wh
                        )
                } else {
                    image.getLayoutParams().width =
                        image.getContext().getResources().getDimensionPixelSize(
                            R.dimen.pen_color_unselect_item_wh
                        )
                    image.getLayoutParams().height =
                        image.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.pen_color_unselect_item_wh)
                }
                image.tag = item
            }
        }

        /**
         * The click listener is read at creation time, so holders created before itemClick is set
         * get no listener.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PenColorViewHolder {
            val inflater = LayoutInflater.from(context)
            val viewHolder =
                PenColorViewHolder(inflater.inflate(R.layout.pen_color_item, parent, false))
            val penColorImage = viewHolder.img
            penColorImage?.setOnClickListener(itemClick)
            return viewHolder
        }

    }


}
