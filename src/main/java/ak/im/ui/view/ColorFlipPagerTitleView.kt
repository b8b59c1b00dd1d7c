/*
 * Implements the navigator's IPagerTitleView callbacks. All four callbacks go through show, which
 * sets either the normal or the selected colour and, when the size is set, the text size.
 */
package ak.im.ui.view

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

/**
 * A tab title that switches from its normal colour and size to the selected ones halfway
 * through a page scroll. Text sizes are in pixels.
 */
class ColorFlipPagerTitleView(context: Context) : AppCompatTextView(context), IPagerTitleView {
    /**
     * Unset colours stay 0, which is a fully transparent colour.
     */
    var normalColor: Int = 0
    var selectedColor: Int = 0
    var normalTextSize: Int = 0
    var selectedTextSize: Int = 0

    init {
        gravity = Gravity.CENTER
        val padding = (10 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        setSingleLine()
    }

    private fun show(selected: Boolean) {
        setTextColor(if (selected) selectedColor else normalColor)
        val size = if (selected) selectedTextSize else normalTextSize
        // A size of 0, the default, leaves the current text size in place, so sizes are optional.
        if (size > 0) setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    override fun onSelected(index: Int, totalCount: Int) = show(true)

    override fun onDeselected(index: Int, totalCount: Int) = show(false)

    /**
     * A leaving tab stays selected below halfway: a leavePercent of 0.4 keeps the selected look,
     * and 0.5 switches it to normal.
     */
    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) =
            show(leavePercent < 0.5f)

    /**
     * An entering tab becomes selected from halfway on, so at 0.5 both tabs switch together.
     */
    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) =
            show(enterPercent >= 0.5f)
}
