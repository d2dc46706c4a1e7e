/*
 * Clips its children to a mask drawable: dispatchDraw draws them into an offscreen layer, then
 * draws the mask through a DST_IN paint, which keeps only the pixels the mask covers. With no
 * mask, or before the view has a size, the children draw normally.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.FrameLayout

import nl.brileto.designtest.R
import nl.brileto.designtest.extensions.convertDpToPixel

/**
 * Shows its children only where the mask drawable is opaque.
 */
class MaskableFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var mask: Drawable? = null
    /**
     * DST_IN keeps the children's pixels where the mask is drawn, scaled by the mask's alpha, and
     * drops them everywhere else; the mask's colour does not matter.
     */
    private val maskPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }

    fun setMask(drawableRes: Int) {
        setMask(ContextCompat.getDrawable(context, drawableRes)!!)
    }

    fun setMask(drawable: Drawable) {
        mask = drawable
        invalidate()
    }

    /** "circle" (or "round", "oval"), "egg" and "rounded" mask; any other name (square, rectangle, heading) shows all. */
    fun setMaskShapeBasedOnName(name: String) {
        mask = when (name) {
            "circle", "round", "oval" -> GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.BLACK)
            }
            "egg" -> ContextCompat.getDrawable(context, R.drawable.egg)
            "rounded" -> GradientDrawable().apply {
                cornerRadius = context.convertDpToPixel(10f).toFloat()
                setColor(Color.BLACK)
            }
            else -> null
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val m = mask
        if (m == null || width == 0 || height == 0) {
            super.dispatchDraw(canvas)
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        // The first layer holds the children; the second, saved with maskPaint, holds the mask and
        // is blended into the first when it is restored.
        val count = canvas.saveLayer(0f, 0f, w, h, null)
        super.dispatchDraw(canvas)
        canvas.saveLayer(0f, 0f, w, h, maskPaint)
        m.setBounds(0, 0, width, height)
        m.draw(canvas)
        // Restoring to the first count pops both layers in order: the mask into the children, then
        // the masked result onto the canvas.
        canvas.restoreToCount(count)
    }
}
