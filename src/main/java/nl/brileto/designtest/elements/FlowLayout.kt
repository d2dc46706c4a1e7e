/*
 * Measures every child with the parent's specs, groups the children into rows by measured width
 * and stacks the rows. onMeasure and onLayout both rebuild the rows from the same measured widths,
 * so they agree.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out left to right and starts a new row when the next child no longer fits;
 * with setUseCentered(true) each row is centred.
 */
class FlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private var useCentered = false

    fun setUseCentered(centered: Boolean) {
        useCentered = centered
        requestLayout()
    }

    /** The visible, measured children split into rows no wider than maxWidth. */
    private fun rows(maxWidth: Int): List<List<View>> {
        val rows = mutableListOf<MutableList<View>>()
        var rowWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // A new row starts only once the current row holds a child, so a child wider than
            // maxWidth gets a row to itself instead of leaving an empty row. With maxWidth 100 and
            // widths 40, 50 and 30, the rows are [40, 50] and [30].
            if (rows.isEmpty() || (rowWidth + child.measuredWidth > maxWidth && rows.last().isNotEmpty())) {
                rows.add(mutableListOf())
                rowWidth = 0
            }
            rows.last().add(child)
            rowWidth += child.measuredWidth
        }
        return rows
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // An unspecified width has no limit, so every child lands in one row.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
                       else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val rows = rows(maxWidth)
        // The width is the widest row plus padding, and the height is the sum of each row's
        // tallest child; resolveSize then fits both to the parent's specs.
        val width = (rows.map { row -> row.sumOf { it.measuredWidth } }.maxOrNull() ?: 0) + paddingLeft + paddingRight
        val height = rows.sumOf { row -> row.map { it.measuredHeight }.maxOrNull() ?: 0 } + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var y = paddingTop
        for (row in rows(maxWidth)) {
            // Centring splits the leftover width: with maxWidth 100, a row 70 wide starts at
            // paddingLeft + 15.
            var x = paddingLeft + if (useCentered) (maxWidth - row.sumOf { it.measuredWidth }) / 2 else 0
            for (child in row) {
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
                x += child.measuredWidth
            }
            y += row.map { it.measuredHeight }.maxOrNull() ?: 0
        }
    }
}
