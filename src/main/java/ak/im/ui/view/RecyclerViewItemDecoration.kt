package ak.im.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider line under each row of a vertical list, in a colour resource, with a height and left
 * and right insets in pixels. The last row gets none unless optionEnabled is set (a list of
 * options that is closed by a line).
 */
class RecyclerViewItemDecoration(context: Context, config: Config) : RecyclerView.ItemDecoration() {

    /** What a Builder makes: the colour resource, the height and the insets, in pixels. */
    class Config(val colorRes: Int, val height: Int, val marginLeft: Int, val marginRight: Int)

    class Builder {
        private var colorRes = DEFAULT_COLOR
        private var height = 1
        private var marginLeft = 0
        private var marginRight = 0

        fun setColor(colorRes: Int) = apply { this.colorRes = colorRes }
        fun setHeight(height: Int) = apply { this.height = height }
        fun setMarginLeft(marginLeft: Int) = apply { this.marginLeft = marginLeft }
        fun setMarginRight(marginRight: Int) = apply { this.marginRight = marginRight }
        fun build() = Config(colorRes, height, marginLeft, marginRight)

        companion object {
            /** A 1px line across the whole width. */
            @JvmStatic
            fun newBuilder() = Builder()

            @JvmStatic
            fun defaultZeroMarginBuilder() = Builder()

            /** A 1px line that starts 15dp from the left. */
            @JvmStatic
            fun defaultBuilder(context: Context) =
                    Builder().setMarginLeft((15 * context.resources.displayMetrics.density).toInt())
        }
    }

    private val paint = Paint().apply { color = ContextCompat.getColor(context, config.colorRes) }
    private val height = config.height
    private var marginLeft = config.marginLeft
    private val marginRight = config.marginRight
    var optionEnabled = false

    constructor(context: Context) : this(context, Builder.defaultBuilder(context).build())

    constructor(context: Context, colorRes: Int) : this(context, Builder().setColor(colorRes).build())

    constructor(context: Context, colorRes: Int, height: Int) :
            this(context, Builder().setColor(colorRes).setHeight(height).build())

    fun setMarginLeft(marginLeft: Int) {
        this.marginLeft = marginLeft
    }

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return false
        return optionEnabled || position < (parent.adapter?.itemCount ?: 0) - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (hasDivider(view, parent)) height else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft + marginLeft
        val right = parent.width - parent.paddingRight - marginRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + child.translationY.toInt()
            c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), (top + height).toFloat(), paint)
        }
    }

    companion object {
        private val DEFAULT_COLOR = ak.im.R.color.white_ee
    }
}
