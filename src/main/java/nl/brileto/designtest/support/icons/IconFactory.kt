/*
 * Turns icon names into bitmap drawables through CustomIcon. The rendered bitmap is cached per
 * normalised name, pixel size and colour until clearAll runs.
 */
package nl.brileto.designtest.support.icons

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import nl.brileto.designtest.utilities.AppColor

object IconFactory {
    private val cache = HashMap<String, Bitmap>()

    /**
     * The icon name drawn in color, size dp square, with its bounds set. Icons are rendered once per
     * name, size and colour; each call returns a new drawable over the cached bitmap. A blank name
     * gives null.
     */
    fun getDrawable(context: Context, name: String, size: Int, color: AppColor): Drawable? {
        if (name.isBlank()) return null
        // Converts dp to pixels, with a minimum of 1 so createBitmap never gets zero. For example,
        // 24 dp at density 2.75 gives 66 px.
        val px = Math.max(1, Math.round(size * context.resources.displayMetrics.density))
        val bitmap = cache.getOrPut(CustomIcon.key(name) + "|" + px + "|" + color.toInt()) {
            val b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            CustomIcon(name, color.toInt()).apply { setBounds(0, 0, px, px) }.draw(Canvas(b))
            b
        }
        return BitmapDrawable(context.resources, bitmap).apply { setBounds(0, 0, px, px) }
    }

    fun clearAll() {
        cache.clear()
    }
}
