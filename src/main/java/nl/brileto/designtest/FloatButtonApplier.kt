/*
 * Draws the page's float button on a page view, and is run from PageFragment.applyPage each time a
 * page is drawn. The first Page.FloatButton decides between the SpeedDialView menu and the plain
 * FloatingActionButton. Menu items get generated ids, which FloatMenuItemSelectedListener maps
 * back to their links. The plain button gets FloatButtonClickListener. Both listeners send the
 * chosen link through ActionHandler with this applier's fragment and activity.
 */
package nl.brileto.designtest

import android.app.Activity
import android.content.res.ColorStateList
import android.support.design.widget.FloatingActionButton
import android.view.View
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import nl.brileto.designtest.extensions.createNewRandomId
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.support.icons.IconFactory
import nl.brileto.designtest.utilities.AppColor

/**
 * fragment and activity are read by the click and menu listeners; contrastColor tints the open
 * menu and the plain button.
 */
internal class FloatButtonApplier(
        val fragment: PageFragment,
        val page: Page,
        val contrastColor: Int,
        val activity: Activity
) : (Activity, View) -> Unit {
    override fun invoke(a: Activity, view: View) {
        // Only the first float button is used; any others are ignored.
        val floatButton = page.floatButton.firstOrNull()
        val button = view.findViewById<FloatingActionButton>(R.id.bottom_float_button_home)
        val bottom_float_button_menu = view.findViewById<SpeedDialView>(R.id.bottom_float_button_menu)

        if (floatButton != null) {
            // A MultiLink shows the speed-dial menu, and any other link shows the plain button.
            // Exactly one of the two is ever visible.
            if (floatButton.link.equalsType(Link.Types.MultiLink)) {
                button.hide()
                bottom_float_button_menu.show()

                // Each item gets its id before the listener is built, so a selected action id can
                // be mapped back to its item.
                val menuItemsWithId = floatButton.link.items.map { Pair<Int, Link.Item>(bottom_float_button_menu.createNewRandomId(), it) }

                // When open, the main button is the contrast colour with a white icon. When
                // closed, it is white with a black icon.
                bottom_float_button_menu.setMainFabOpenBackgroundColor(contrastColor)
                bottom_float_button_menu.setMainFabCloseBackgroundColor(AppColor.white().toInt());
                // The main icon is drawn at size 40 and the sub-item icons at size 20 in grey.
                bottom_float_button_menu.setMainFabOpenDrawable(IconFactory.getDrawable(activity, floatButton.icon, 40, AppColor.white()))
                bottom_float_button_menu.setMainFabCloseDrawable(IconFactory.getDrawable(activity, floatButton.icon, 40, AppColor.black()))
                bottom_float_button_menu.setOnActionSelectedListener(FloatMenuItemSelectedListener(this, menuItemsWithId))


                // Items from an earlier call are removed so the menu is not filled twice.
                bottom_float_button_menu.actionItems.forEach {
                    bottom_float_button_menu.removeActionItem(it)
                }

                menuItemsWithId.forEach {
                    val (id, item) = it
                    val subFabIcon = IconFactory.getDrawable(activity, item.icon, 20, AppColor.grey())
                    // Create actionItem
                    val actionItem = SpeedDialActionItem.Builder(id, subFabIcon)
                            .setLabel(item.title)
                            .create()
                    // The items are added after the old ones were removed, so the menu holds
                    // exactly this page's items.
                    bottom_float_button_menu.addActionItem(actionItem)
                }
            } else {
                bottom_float_button_menu.hide()

                button.show()
                val buttonIcon = IconFactory.getDrawable(activity, floatButton.icon, 40, AppColor.white())
                // The plain button uses the same contrast colour as the open menu, with a white
                // ripple and icon.
                button.backgroundTintList = ColorStateList.valueOf(contrastColor)
                button.rippleColor = AppColor.white().toInt()
                button.setImageDrawable(buttonIcon)
                button.setOnClickListener(FloatButtonClickListener(this, floatButton))

            }
        } else {
            // With no float button, both the plain button and the menu are hidden.
            button.hide()

            bottom_float_button_menu.hide()

        }
    }
}
