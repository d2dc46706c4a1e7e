/*
 * Builds a row of equal tab buttons from TabDescriptions and keeps the selected index, the badge
 * counts and the two callbacks. updateButtons rebuilds every button; selectAndPaintView and
 * setBadge then repaint them in place. Both rely on each button being a FrameLayout whose child 0
 * is the icon-and-title column and whose child 1 is the badge. setTabCallback must run before the
 * user can tap, because the default callbacks do nothing.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.datastructures.TabDescription

/**
 * The bottom tab bar: one button per TabDescription (icon, title, badge). A tap on another tab
 * calls the select callback, a tap on the selected tab the reselect (reload) callback.
 */
class CustomBottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var onSelect: (Int) -> Unit = {}
    private var onReselect: (Int) -> Unit = {}
    private var tabs: List<TabDescription> = emptyList()
    /**
     * Counts by tab index. They survive updateButtons, so a count set earlier wins over the tab's
     * own badge.
     */
    private val badges = mutableMapOf<Int, Int?>()
    /**
     * Kept across updateButtons, which repaints the same index after rebuilding.
     */
    private var current = 0
    /**
     * The four colours are read only while painting, so a change shows after the next
     * selectAndPaintView.
     */
    var icon_highlight = AppColor.white()
    var icon_lowlight = AppColor.black()
    var background_highlight = AppColor.black()
    var background_lowlight = AppColor.white()

    init {
        orientation = HORIZONTAL
    }

    /** The bar's own colour; the buttons paint their icons and titles with the highlight colours. */
    fun setColor(background: AppColor, foreground: AppColor) {
        setBackgroundColor(background.toInt())
    }

    fun setTabCallback(select: (Int) -> Unit, reselect: (Int) -> Unit) {
        onSelect = select
        onReselect = reselect
    }

    fun updateButtons(tabs: List<TabDescription>) {
        this.tabs = tabs
        removeAllViews()
        tabs.forEachIndexed { i, tab ->
            if (!badges.containsKey(i)) badges[i] = tab.badge
            val button = FrameLayout(context)
            val column = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                addView(ImageHolder(context, null), LayoutParams(context.convertDpToPixel(24f), context.convertDpToPixel(24f)))
                addView(TextView(context).apply { text = tab.title; textSize = 11f; gravity = Gravity.CENTER })
            }
            button.addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            button.addView(BadgeIcon(context, null), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            // i is captured per button and current is read at tap time, so a tap is compared
            // against the selection as it stands then.
            button.setOnClickListener { if (i == current) onReselect(i) else selectAndOpenTab(i, true) }
            // Width 0 with weight 1 shares the bar's width equally among the tabs; each tab is 56
            // dp high.
            addView(button, LayoutParams(0, context.convertDpToPixel(56f), 1f))
        }
        selectAndPaintView(current)
    }

    /** Selects the tab; with open the select callback opens its page too. */
    fun selectAndOpenTab(index: Int, open: Boolean) {
        selectAndPaintView(index)
        if (open) onSelect(index)
    }

    /** Marks the tab selected without opening it; an index without a tab deselects all. */
    fun selectAndPaintView(index: Int) {
        current = index
        for (i in 0 until childCount) {
            // Assumes that every child came from updateButtons and that tabs has an entry for each
            // child.
            val button = getChildAt(i) as FrameLayout
            val selected = i == index
            button.setBackgroundColor((if (selected) background_highlight else background_lowlight).toInt())
            val column = button.getChildAt(0) as LinearLayout
            (column.getChildAt(0) as ImageHolder).setIcon(tabs[i].icon, 24, if (selected) icon_highlight else icon_lowlight)
            (column.getChildAt(1) as TextView).setTextColor((if (selected) icon_highlight else icon_lowlight).toInt())
            paintBadge(button.getChildAt(1) as BadgeIcon, badges[i])
        }
    }

    /**
     * Stores the count even when no button exists at that index yet; the safe casts then skip
     * painting, and updateButtons paints the count later.
     */
    fun setBadge(index: Int, count: Int?) {
        badges[index] = count
        ((getChildAt(index) as? FrameLayout)?.getChildAt(1) as? BadgeIcon)?.let { paintBadge(it, count) }
    }

    private fun paintBadge(badge: BadgeIcon, count: Int?) {
        if (count == null || count <= 0) {
            badge.visibility = View.GONE
        } else {
            badge.visibility = View.VISIBLE
            // 5 shows "5", 99 shows "99", and 100 or more shows "99+"; a count of 0, below 0 or
            // null hides the badge.
            badge.settings = BadgeIcon.Settings(if (count < 100) count.toString() else "99+", AppColor.red(), 0, AppColor.white(), padding = 4f)
        }
    }

    fun getCurrentTabIndex(): Int = current

    fun show() { visibility = View.VISIBLE }
    fun hide() { visibility = View.GONE }
}
