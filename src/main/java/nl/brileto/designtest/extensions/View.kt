/*
 * Extension functions for Android views that switch visibility, hand out view ids, build
 * background drawables and update layout params. Most background helpers build a fresh drawable
 * from AppColor values and set it as the view's background, replacing whatever was there. The
 * ripple helpers wrap such a drawable through Ripple, which decides how it looks on older API
 * levels. setGradientBackgroundColor and setGradientBorder only change an existing background, so
 * they must run after setRoundedBackground has installed a GradientDrawable. None of the functions
 * keep state, except the id counter that createNewRandomId uses on old API levels.
 */
package nl.brileto.designtest.extensions

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.util.concurrent.atomic.AtomicInteger

import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.elements.MaskableFrameLayout
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.support.icons.IconFactory
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.R

/**
 * The caller picks T, as in findByIdAndType<TextView>(id); the search covers this view and its
 * descendants.
 */
fun <T : View> View.findByIdAndType(id: Int): T {
    return this.findViewById(id)
}

/**
 * False maps to GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
 */
fun View.setIsVisibleBool(is_visible: Boolean) {
    this.visibility = if (is_visible) View.VISIBLE else View.GONE
}

/**
 * Process-wide counter shared by every view; it is only read on API levels below 17.
 */
private val sNextGeneratedId = AtomicInteger(1)
/**
 * Lock-free loop: it reads the counter, computes the next value and retries if another thread
 * changed it in between. The value read is returned, so the first call gives 1, and a counter at
 * 0x00FFFFFF returns 0x00FFFFFF and stores 1.
 */
fun View.createNewRandomId(): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        while (true) {
            val result = sNextGeneratedId.get()
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            var newValue = result + 1
            if (newValue > 0x00FFFFFF) newValue = 1 // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result
            }
        }
    } else {
        return View.generateViewId()
    }
}

/**
 * Builds a new GradientDrawable on each call. A radius of zero or less keeps square corners, a
 * null border adds no stroke, and border_size goes to setStroke unchanged.
 */
fun View.setRoundedBackground(
    background: AppColor,
    border: AppColor? = null,
    border_size: Int = 1,
    border_radius: Float = 0f
) {

    var shape = GradientDrawable()

    shape.setColor(background.toInt())

    if (border_radius > 0f) {
        shape.cornerRadius = border_radius
    }

    if (border != null) {
        shape.setStroke(border_size, border.toInt())
    }

    setBackground(shape)
}

/**
 * Both known types set one solid color from toInt(). Any other type is logged and leaves the text
 * color unchanged.
 */
fun TextView.setAppTextColor(color: AppColor) {
    if (color.type == "normal") {
        setTextColor(color.toInt())
    } else if (color.type == "horizontal-gradient") {
        setTextColor(color.toInt())
    } else {
        AlmaLog.e(Exception("Unknown Color type ${color.type}"))
    }
}


/**
 * "normal" sets a flat color. "horizontal-gradient" paints a shader that is rebuilt whenever the
 * drawable is resized. Unknown types are logged and keep the old background.
 */
fun View.setAppColor(color: AppColor) {

    if (color.type == "normal") {
        setBackgroundColor(color.toInt())
    } else if (color.type == "horizontal-gradient") {
        val sf = object : ShapeDrawable.ShaderFactory() {
            override fun resize(width: Int, height: Int): Shader {

                var gradient_colors: IntArray = color.gradient_colors.toIntArray()
                val gradient_percentages = color.gradient_percentages.toFloatArray()

                // The gradient runs from x = 0 to the view's current width at y = 0, so it only
                // varies horizontally. The colors and percentages must have matching lengths, and
                // MIRROR reflects the ramp past its ends.
                return LinearGradient(
                    0f,
                    0f,
                    getWidth().toFloat(),
                    0f,
                    gradient_colors,
                    gradient_percentages,
                    Shader.TileMode.MIRROR
                )
            }
        }
        val paint = PaintDrawable()
        paint.setShape(RectShape())
        paint.setShaderFactory(sf)
        this.setBackground(LayerDrawable(listOf(paint).toTypedArray()))
    } else {
        AlmaLog.e(Exception("Unknown Color type ${color.type}"))
    }

}


/**
 * Same horizontal shader as setAppColor, but takes raw color ints and fractional stops, and adds
 * optional rounded corners.
 */
fun View.setGradientBackground(colors: List<Int>, percentages: List<Float>, corner_radius: Float = 0f) {

    val sf = object : ShapeDrawable.ShaderFactory() {
        override fun resize(width: Int, height: Int): Shader {
            return LinearGradient(
                0f,
                0f,
                getWidth().toFloat(),
                0f,
                colors.toIntArray(),
                percentages.toFloatArray(),
                Shader.TileMode.MIRROR
            )
        }
    }

    val paint = PaintDrawable()
    paint.setShape(RectShape())
    paint.setShaderFactory(sf)

    if (corner_radius > 0f) {
        // Eight values are four corners, each with an x and a y radius, so every corner gets the
        // same rounding.
        paint.setCornerRadii(
            floatArrayOf(
                corner_radius, corner_radius,
                corner_radius, corner_radius,
                corner_radius, corner_radius,
                corner_radius, corner_radius
            )
        )
    }

    this.setBackground(LayerDrawable(listOf(paint).toTypedArray()))
}


/**
 * Blank text, meaning empty or only whitespace, hides the label with GONE. The color is applied
 * only when the label is shown.
 */
fun View.configureLabel(id: Int, text: String, color: Int) {
    val label = findByIdAndType<TextView>(id)
    if (text.isNotBlank()) {
        label.text = text
        label.setTextColor(color)
        label.setVisibility(View.VISIBLE)
    } else {
        label.setVisibility(View.GONE)
    }
}

fun View.updateLinearLayoutParams(
    width: Int? = null,
    height: Int? = null,
    weight: Float? = null,
    leftMargin: Int? = null,
    rightMargin: Int? = null,
    topMargin: Int? = null,
    bottomMargin: Int? = null,
    gravity: Int? = null
) {

    // Params of any other type, such as FrameLayout params, are replaced, so their old margins and
    // gravity are dropped.
    val layoutParams = this.layoutParams

    // Existing LinearLayout params are reused; new ones default to MATCH_PARENT, WRAP_CONTENT, 0.
    // Width, height and weight apply to either when given.
    val params = if (layoutParams is LinearLayout.LayoutParams) {
        layoutParams
    } else {
        LinearLayout.LayoutParams(width ?: ViewGroup.LayoutParams.MATCH_PARENT, height ?: ViewGroup.LayoutParams.WRAP_CONTENT, weight ?: 0f)
    }

    if (width != null) {
        params.width = width
    }
    if (height != null) {
        params.height = height
    }
    if (weight != null) {
        params.weight = weight
    }

    if (leftMargin != null) {
        params.leftMargin = leftMargin
    }
    if (rightMargin != null) {
        params.rightMargin = rightMargin
    }
    if (topMargin != null){
        params.topMargin = topMargin
    }
    if (bottomMargin != null){
        params.bottomMargin = bottomMargin
    }
    if (gravity != null){
        params.gravity = gravity
    }

    // Setting the params again is needed even when the existing object was changed in place,
    // because the call makes the view lay itself out again.
    setLayoutParams(params)
}


fun View.setColoredCircle(
    color: AppColor
) {
    // A filled oval that stretches to the view's bounds, so it is a circle only when the view is
    // square.
    val oval = ShapeDrawable(OvalShape())

    oval.paint.setColor(color.toInt())
    this.setBackground(oval)
}

/**
 * Throws if the background is not a GradientDrawable, including when it is null;
 * setRoundedBackground leaves a suitable one.
 */
fun View.setGradientBackgroundColor(color: AppColor) {
    (background as GradientDrawable).setColor(color.toInt())
}

fun View.setGradientBorder(size: Int, color: AppColor) {
    (background as GradientDrawable).setStroke(size, color.toInt())
}

/**
 * Passing null for the inset and inner radii gives a filled rounded rectangle with the same radius
 * at each corner.
 */
fun View.setColoredPill(
    color: AppColor,
    corner_radius: Float = 10f
) {
    val r = corner_radius

    val oval =
        ShapeDrawable(RoundRectShape(floatArrayOf(r, r, r, r, r, r, r, r), null, null))

    oval.paint.setColor(color.toInt())
    this.setBackground(oval)
}


fun View.setRippleTransparentWhite() {
    setRipple(AppColor.transparent(), AppColor.white())
}

fun View.setRipple(widget: Widget) {
    // Throws if the widget is not a Node. The ripple color comes from the same background color
    // through makeDarker(-0.2f).
    val node = widget as Node
    setRipple(AppColor.backgroundColor(node), AppColor.backgroundColor(node).makeDarker(-0.2f))
}

fun View.setRipple(background: AppColor, ripple_color: AppColor) {
    this.setBackground(Ripple.getAdaptiveRippleDrawable(background, ripple_color))
}

/**
 * The rounded shape acts only as the ripple's mask, with a fixed 100 px radius, while the visible
 * content stays transparent.
 */
fun View.setCircleRipple(
    ripple_color: AppColor
) {
    val r = 100f

    val shape = RoundRectShape(floatArrayOf(r, r, r, r, r, r, r, r), null, null)
    val shapeDrawable = ShapeDrawable(shape)

    val colorStateList = ColorStateList.valueOf(ripple_color.toInt())


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val rippleDrawable =
            android.graphics.drawable.RippleDrawable(colorStateList, ColorDrawable(Color.TRANSPARENT), shapeDrawable)
        this.setBackground(rippleDrawable)
    } else {
        // Below API 21 RippleDrawable is unavailable, so Ripple builds a state-list fallback over
        // a transparent base.
        this.setBackground(Ripple.getStateListDrawableFallback(ColorDrawable(Color.TRANSPARENT), ripple_color.toInt()))
    }
}


fun View.setRippleWithDrawable(drawable: Drawable, ripple_color: AppColor) {
    this.setBackground(Ripple.getAdaptiveRippleDrawable(drawable, ripple_color))
}


/**
 * Same oval as setColoredCircle, but handed to Ripple so that touches show ripple_color over it.
 */
fun View.setColoredCircleButton(
    color: AppColor,
    ripple_color: AppColor
) {
    val oval = ShapeDrawable(OvalShape())

    oval.paint.setColor(color.toInt())
    setRippleWithDrawable(oval, ripple_color)
}

fun View.setColoredPillButton(
    color: AppColor,
    ripple_color: AppColor,
    corner_radius: Float = 10f
) {
    val r = corner_radius

    val oval =
        ShapeDrawable(RoundRectShape(floatArrayOf(r, r, r, r, r, r, r, r), null, null))

    oval.paint.setColor(color.toInt())

    setRippleWithDrawable(oval, ripple_color)
}


/**
 * The layout must contain imageView, iconView and maskView. An image wins over an icon, and when
 * both are blank both views become INVISIBLE, keeping their space.
 */
fun View.setIconAndImage(icon: String, image: String, mask: Boolean, defaultColor: AppColor) {

    val imageHolder = findByIdAndType<ImageHolder>(R.id.imageView)
    val iconView = findByIdAndType<ImageView>(R.id.iconView)
    val maskView = findByIdAndType<MaskableFrameLayout>(R.id.maskView)

    // the image takes precedence over the icon
    if (image.isNotBlank()) {
        // use the image view and hide the icon view
        imageHolder.setBackgroundColor(AppColor.lightgrey().toInt())
        imageHolder.setImage(image)
        imageHolder.visibility = View.VISIBLE
        iconView.visibility = View.INVISIBLE

        // With mask on, the egg drawable shapes the image; otherwise a solid black drawable is
        // used as the mask.
        if (mask) {
            maskView.setMask(R.drawable.egg)
        } else {
            maskView.setMask(ColorDrawable(Color.BLACK))
        }

    } else if (icon.isNotBlank()) {
        // Icons are drawn at size 30 in defaultColor.
        iconView.setImageDrawable(IconFactory.getDrawable(context, icon, 30, defaultColor))
        imageHolder.visibility = View.INVISIBLE
        iconView.visibility = View.VISIBLE
    } else {
        // hide both
        iconView.visibility = View.INVISIBLE
        imageHolder.visibility = View.INVISIBLE
    }
}


/**
 * With no params, the fallback is changed in place and installed; without a fallback nothing
 * happens. Existing params of a listed type get width and height set and are assigned back to
 * trigger layout. Other types are logged and left as they are.
 */
fun View.layoutParamsSetSize(width: Int? = null, height: Int? = null, fallback: ViewGroup.LayoutParams? = null) {

    if (layoutParams == null) {
        if (fallback != null) {
            if (width != null) {
                fallback.width = width
            }
            if (height != null) {
                fallback.height = height
            }
            layoutParams = fallback
        }
    } else {
        if (layoutParams is LinearLayout.LayoutParams){
            val p = layoutParams as LinearLayout.LayoutParams
            if (width != null) {
                p.width = width
            }
            if (height != null) {
                p.height = height
            }
            layoutParams = p
        } else if (layoutParams is RelativeLayout.LayoutParams){
            val p = layoutParams as RelativeLayout.LayoutParams
            if (width != null) {
                p.width = width
            }
            if (height != null) {
                p.height = height
            }
            layoutParams = p
        } else if (layoutParams is FrameLayout.LayoutParams){
            val p = layoutParams as FrameLayout.LayoutParams
            if (width != null) {
                p.width = width
            }
            if (height != null) {
                p.height = height
            }
            layoutParams = p
        } else if (layoutParams is RecyclerView.LayoutParams){
            val p = layoutParams as RecyclerView.LayoutParams
            if (width != null) {
                p.width = width
            }
            if (height != null) {
                p.height = height
            }
            layoutParams = p
        } else if (layoutParams is ConstraintLayout.LayoutParams){
            val p = layoutParams as ConstraintLayout.LayoutParams
            if (width != null) {
                p.width = width
            }
            if (height != null) {
                p.height = height
            }
            layoutParams = p
        } else {
            AlmaLog.e(Exception("this ${this::class.java} -> Unknown layout params type  ${layoutParams::class.java}"))
        }
    }

}


/**
 * Null or blank text hides the view with GONE. Otherwise it is shown with the text.
 */
fun TextView.setLabelOrHide(text: String?) {
    if (text == null || text.isBlank()) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        setText(text)
    }
}

/**
 * As above, but also sets the text color, and only when the label is shown.
 */
fun TextView.setLabelOrHide(text: String?, textColor: AppColor) {
    if (text == null || text.isBlank()) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        setText(text)
        setTextColor(textColor.toInt())
    }
}


/**
 * Does nothing below API 21, where views have no elevation property.
 */
fun Button.setAppCompatElevation(height: Float) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        elevation = height
    }
}

/**
 * Only creates the Snackbar, which the caller must still show().
 */
fun CoordinatorLayout.snackbar(text: String, duration: Int = Snackbar.LENGTH_LONG): Snackbar {
    return Snackbar.make(this, text, duration)
}
