/*
 * Draws an icon as a filled path of squares scaled to the drawable's bounds. The path is computed
 * once per normalised name and cached in the companion, where every instance shares it.
 * IconFactory renders these into bitmaps.
 */
package nl.brileto.designtest.support.icons

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Stand-in for an icon font glyph: the icon fonts are not available, so each icon name is drawn as a
 * plain pattern of squares taken from the name, which keeps different names apart. "md-close" and
 * "md_close" name the same icon.
 */
class CustomIcon(name: String, color: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    /**
     * key is applied before the lookup, so names that differ only in surrounding spaces share one
     * cached path.
     */
    private val shape: Path = cache.getOrPut(key(name)) { placeholderPath(key(name)) }

    override fun draw(canvas: Canvas) {
        val matrix = Matrix()
        // The cached path lies in the unit square, so scaling by width and height and then moving
        // to the top-left corner fits it to bounds. For example, bounds 10,10 to 58,58 turn the
        // first column's 0.1..0.26 into 14.8..22.48.
        matrix.setScale(bounds.width().toFloat(), bounds.height().toFloat())
        matrix.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
        val path = Path()
        shape.transform(matrix, path)
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        /** Shapes per icon name, in a unit square. */
        val cache = HashMap<String, Path>()

        fun key(name: String) = name.trim().replace('-', '_')

        // A left-right symmetric 5x5 pattern of squares whose cells are bits of the mixed name hash
        // (16384 patterns); the middle square is always drawn.
        private fun placeholderPath(key: String): Path {
            // The shifts and multiplies spread the string hash so that similar names get unrelated
            // bits.
            var h = key.hashCode()
            h = h xor (h ushr 16)
            h *= 0x85ebca6b.toInt()
            h = h xor (h ushr 13)
            h *= 0xc2b2ae35.toInt()
            h = h xor (h ushr 16)
            val path = Path()
            for (row in 0 until 5) {
                for (col in 0 until 3) {
                    if ((h shr (row * 3 + col)) and 1 == 1 || (row == 2 && col == 2)) {
                        // A set is used so the middle column, whose mirror is itself, is added
                        // once and not twice.
                        for (c in setOf(col, 4 - col)) {
                            path.addRect(0.1f + c * 0.16f, 0.1f + row * 0.16f, 0.26f + c * 0.16f, 0.26f + row * 0.16f, Path.Direction.CW)
                        }
                    }
                }
            }
            return path
        }
    }
}
