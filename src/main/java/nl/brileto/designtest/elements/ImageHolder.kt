/*
 * Either draws a named icon through IconFactory or loads a URL through Glide into itself; setImage
 * picks between them by whether the string holds "://".
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import com.bumptech.glide.Glide

import nl.brileto.designtest.support.icons.IconFactory
import nl.brileto.designtest.utilities.AppColor

/**
 * An ImageView that shows either a named icon or an image loaded from a URL.
 */
open class ImageHolder(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /** Drawable resource shown while an image loads; 0 shows nothing. */
    var placeholder: Int = 0
    /** Drawable resource shown when an image fails to load; 0 shows nothing. */
    var error_fallback: Int = 0

    /** Draws the icon name in size dp and color; a blank name clears the view. */
    fun setIcon(name: String, size: Int, color: AppColor) {
        // Cancels any pending Glide load on this view, so a URL requested earlier can't replace
        // the icon when it finishes.
        Glide.clear(this)
        setImageDrawable(IconFactory.getDrawable(context, name, size, color))
    }

    fun setIcon(name: String, size: Int, color: Int) {
        // Wraps the colour int in an AppColor and draws the icon the same way.
        setIcon(name, size, AppColor(color))
    }

    fun setImage(image: String) {
        // Without a colour, icon names are drawn in black.
        setImage(image, Color.BLACK)
    }

    /**
     * A URL ("scheme://...") loads through Glide with the placeholder and error_fallback; anything
     * else is an icon name, drawn 24 dp in color.
     */
    fun setImage(image: String, color: Int) {
        if (image.contains("://")) {
            Glide.with(context)
                    .load(image)
                    .placeholder(placeholder)
                    .error(error_fallback)
                    .into(this)
        } else {
            // Goes through setIcon, which also cancels any earlier Glide load.
            setIcon(image, 24, color)
        }
    }
}
