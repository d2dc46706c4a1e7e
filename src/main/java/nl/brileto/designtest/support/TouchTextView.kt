/*
 * Handles touches on the TextView itself rather than through a movement method. The touch point is
 * mapped to a character, the clickable spans there are found, and the first one is clicked on
 * finger-up.
 */
package nl.brileto.designtest.support

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * Opens the link under the finger of a TextView whose links were added by autoLink, without making
 * the rest of the text clickable or scrollable. The TextView's own text carries the link spans;
 * the given text is used when it has none.
 */
class TouchTextView(private val spannable: SpannableString) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val widget = v as TextView
        val layout = widget.layout
        // Only down and up are considered; moves and cancels return false so the view handles them
        // normally.
        if (layout == null || (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_DOWN)) {
            return false
        }
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        val text = widget.text as? Spanned ?: spannable
        val links = text.getSpans(offset, offset, ClickableSpan::class.java)
        if (links.isEmpty()) {
            return false
        }
        if (event.action == MotionEvent.ACTION_UP) {
            links[0].onClick(widget)
        }
        // Claiming the down as well as the up keeps the rest of the gesture coming to this
        // listener. Touches off a link return false and fall through to the view.
        return true
    }
}
