// Stand-in for the speed-dial library (com.leinardi.android.speeddial; only AndroidX builds are
// served): a main button that opens a column of labelled action items. Only the members the app uses.
package com.leinardi.android.speeddial

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class SpeedDialActionItem private constructor(val id: Int, val fabImageDrawable: Drawable?, val label: String?) {
    class Builder(private val id: Int, private val drawable: Drawable?) {
        private var label: String? = null
        fun setLabel(label: String?): Builder = apply { this.label = label }
        fun create() = SpeedDialActionItem(id, drawable, label)
    }
}

class SpeedDialView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface OnActionSelectedListener {
        /** Returning false closes the menu. */
        fun onActionSelected(actionItem: SpeedDialActionItem): Boolean
    }

    private val items = mutableListOf<Pair<SpeedDialActionItem, View>>()
    private val mainFab = FloatingActionButton(context)
    private var listener: OnActionSelectedListener? = null
    private var openColor = 0
    private var closeColor = 0
    private var openDrawable: Drawable? = null
    private var closeDrawable: Drawable? = null
    var isOpen = false
        private set

    val actionItems: List<SpeedDialActionItem> get() = items.map { it.first }

    init {
        orientation = VERTICAL
        gravity = Gravity.END
        addView(mainFab)
        mainFab.setOnClickListener { if (isOpen) close() else open() }
    }

    fun show() { visibility = View.VISIBLE }
    fun hide() { close(); visibility = View.GONE }

    fun open() { isOpen = true; paint() }
    fun close() { isOpen = false; paint() }

    private fun paint() {
        // Items appear and vanish at once, while the real view animates opening and closing.
        items.forEach { it.second.visibility = if (isOpen) View.VISIBLE else View.GONE }
        mainFab.backgroundTintList = ColorStateList.valueOf(if (isOpen) openColor else closeColor)
        mainFab.setImageDrawable(if (isOpen) openDrawable else closeDrawable)
    }

    fun setMainFabOpenBackgroundColor(color: Int) { openColor = color; paint() }
    fun setMainFabCloseBackgroundColor(color: Int) { closeColor = color; paint() }
    fun setMainFabOpenDrawable(d: Drawable?) { openDrawable = d; paint() }
    fun setMainFabCloseDrawable(d: Drawable?) { closeDrawable = d; paint() }
    fun setOnActionSelectedListener(l: OnActionSelectedListener?) { listener = l }

    fun addActionItem(item: SpeedDialActionItem) {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = item.label })
            addView(FloatingActionButton(context).apply { size = FloatingActionButton.SIZE_MINI; setImageDrawable(item.fabImageDrawable) })
            setOnClickListener { if (listener?.onActionSelected(item) != true) close() }
            getChildAt(1).setOnClickListener { performClick() }
        }
        items.add(Pair(item, row))
        addView(row, childCount - 1)
        paint()
    }

    fun removeActionItem(item: SpeedDialActionItem) {
        items.firstOrNull { it.first === item }?.let { removeView(it.second); items.remove(it) }
    }
}
