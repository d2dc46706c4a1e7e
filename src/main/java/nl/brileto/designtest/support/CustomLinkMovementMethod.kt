/*
 * Routes taps on URL links in a TextView to an optional callback before the platform's link
 * handling. Only the finger-up event is inspected; everything else, including any link the
 * callback declines, goes to LinkMovementMethod.
 */
package nl.brileto.designtest.support

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A LinkMovementMethod that hands a tapped link's URL to OnLinkClick first; when that returns
 * false (or none is set) the link opens as usual.
 */
class CustomLinkMovementMethod : LinkMovementMethod() {
    private var onLinkClick: OnLinkClick? = null

    interface OnLinkClick {
        fun onClick(callback: String): Boolean
    }

    fun setOnLinkClick(onLinkClick: OnLinkClick) {
        this.onLinkClick = onLinkClick
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val layout = widget.layout
        if (event.action == MotionEvent.ACTION_UP && layout != null) {
            // Converts the touch point from view coordinates to layout coordinates by removing the
            // padding and adding the scroll, so padded or scrolled text still maps to the right
            // character.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val link = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            if (link != null && onLinkClick?.onClick(link.url) == true) {
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
