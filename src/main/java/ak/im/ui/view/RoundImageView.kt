package ak.im.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView with rounded corners. mCornerType 1 rounds only the top corners (the picture sits
 * above a quote in a chat bubble); any other value rounds all four. mBorderExist draws a
 * highlight border around it (a selected item).
 */
class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    var mCornerType: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var mBorderExist: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    /** Draws the picture (not the border) at this opacity, 0..1. */
    fun setContentAlpha(alpha: Float) {
        imageAlpha = (alpha * 255).toInt().coerceIn(0, 255)
    }

    private val radius = 6 * resources.displayMetrics.density
    private val borderWidth = 2 * resources.displayMetrics.density
    private val clip = Path()
    private val rect = RectF()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
        color = Color.parseColor("#F5A623")
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        val radii = if (mCornerType == 1) floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        else FloatArray(8) { radius }
        clip.reset()
        clip.addRoundRect(rect, radii, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
        if (mBorderExist) {
            val half = borderWidth / 2
            rect.inset(half, half)
            canvas.drawRoundRect(rect, radius, radius, borderPaint)
        }
    }
}
