/*
 * Draws grid dividers for a RecyclerView of workspace items: getItemOffsets reserves dividerWidth
 * below every item and to the right of items not at index 3 of each group of four, and onDraw
 * paints those gaps with one Paint whose color is resolved from a color resource when the
 * decoration is built. needHDivider turns the vertical gaps off in both methods.
 */
package ak.im.ui.view

import ak.im.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 网格布局workspace使用的 item
 */
class WorkspaceAppDecoration @JvmOverloads constructor(private val context: Context,
                             color: Int = R.color.main_bg_dark,
                             /**
                              * item 之间的宽度
                              */
                             private val dividerWidth: Int = context.resources.getDimensionPixelSize(R.dimen.workspace_item_divider_w))
    : RecyclerView.ItemDecoration() {
    private val paint = Paint()
    private val tag = "WorkspaceAppDecoration"
    /**
     * 是否需要竖分割线
     */
    var needHDivider = true

    /**
     * Context.getColor exists only from API 23, so older versions fall back to the deprecated
     * Resources.getColor.
     */
    init {
        paint.isAntiAlias = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            paint.color = context.getColor(color)
        } else {
            @Suppress("DEPRECATION")
            paint.color = context.resources.getColor(color)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val pos = parent.getChildAdapterPosition(view)
        outRect.bottom += dividerWidth
        if (needHDivider) {
            // Positions 3, 7, 11 and so on get no right gap: 6 % 4 = 2 gets one, 7 % 4 = 3 does
            // not.
            if (pos % 4 != 3) {
                outRect.right += dividerWidth
            }
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        val cc = parent.childCount
        // Each horizontal strip runs from the child's left edge to the parent's right edge,
        // covering the bottom gap together with the right gaps along that row.
        for (i in 0 until cc) {
            val cv = parent.getChildAt(i)
            val top = cv.bottom.toFloat()
            val bottom = (cv.bottom + dividerWidth).toFloat()
            canvas.drawRect(cv.left.toFloat(), top, parent.right.toFloat(),
                    bottom, paint)
        }

        if (needHDivider) {
            for (i in 0 until cc) {
                if (i % 4 != 3) {
                    val child = parent.getChildAt(i)
                    val top = child.top.toFloat()
                    val bottom = child.bottom.toFloat()
                    canvas.drawRect(child.right.toFloat(), top,
                            (child.right + dividerWidth).toFloat(), bottom, paint)
                }
            }
        }
    }
}
