/*
 * Shows a full-screen dialog in which the user toggles the tags of a Link, and on save passes
 * control to ActionHandler.handleOnDone. handleInternChooseTags resets each tag's working choice,
 * inflates the layout, fills the menu bar and draws the badges. redrawTags rebuilds every badge
 * from scratch; each badge click flips currentSelected on the shared Tag and calls redrawTags
 * again. The Tag objects in link.tags are the state the dialog edits, with isSelected keeping the
 * loaded value and currentSelected the pending choice.
 */
package nl.brileto.designtest.actions

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.R
import nl.brileto.designtest.elements.BadgeIcon
import nl.brileto.designtest.elements.FlowLayout
import nl.brileto.designtest.elements.MenuBar
import nl.brileto.designtest.extensions.findByIdAndType
import nl.brileto.designtest.extensions.inflate
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.DialogManager
import org.jetbrains.anko.backgroundColor
import org.json.JSONObject

class ChooseTagsAction {
    fun handleInternChooseTags(dependencies: ActionHandler.DepInjection) {
        val link = dependencies.link
        val activity = dependencies.activity

        // Throws if the fragment has no page; every colour below is derived from this node.
        val page_object = dependencies.page_fragment.getPage()!!

        // Closing with md_close leaves edited currentSelected values on the Tag objects, so this
        // reset drops choices from an earlier unsaved dialog.
        for (t in link.tags)
            t.currentSelected = t.isSelected

        val dialog =
            Dialog(activity, android.R.style.Theme_Light_NoTitleBar)

        val view = activity.inflate(R.layout.intern_choose_tags);

        view.findViewById<FlowLayout>(R.id.tag_group).setUseCentered(true)

        val menu = view.findByIdAndType<MenuBar>(R.id.menu)
        view.findViewById<View>(R.id.separator).backgroundColor =
            AppColor.separatorColor(
                page_object
            ).toInt()


        // An empty query filters nothing out, so every tag is drawn.
        redrawTags(page_object, activity, link, "", view)

        // Dismisses first, then hands the same dependencies on to the done handler.
        val submitButton: () -> Unit = {
            dialog.dismiss()
            ActionHandler.handleOnDone(dependencies)
        }

        menu.update(
            MenuBar.MenuStructure(
                AppColor.invertedTextColor(page_object),
                AppColor.headerBackgroundColor(page_object),
                AppColor.headerBackgroundColor(page_object),
                link.title,
                listOf(
                    MenuBar.MenuButton("md_close") {
                        dialog.dismiss()
                    }
                ),
                if (link.save_button != null) {
                    // Without save_button the bar gets no right-hand button, and nothing in this
                    // dialog calls submitButton.
                    listOf(
                        MenuBar.MenuButton(link.save_button.icon, submitButton)
                    )
                } else listOf()
            )
        )
        dialog.setContentView(view)
        dialog.show()
        DialogManager.registerNewDialog(dialog)
    }

    internal fun redrawTags(
        page_object: Node,
        activity: Activity,
        link: Link,
        query: String,
        view: View
    ) {
        // Clearing is needed because each click redraws; without it every click would append
        // another full set of badges.
        view.findViewById<FlowLayout>(R.id.tag_group).removeAllViews()

        val selectedColor = AppColor.baseColor(page_object)
        val unselectedColor = AppColor.invertedTextColor(page_object)

        val tags = link.tags

        for (tag in tags) {
            // Case-insensitive substring match: query "ap" keeps "Apple" and skips "Pear"; a blank
            // or whitespace-only query keeps all.
            if (query.isNotBlank() && !tag.title.contains(query, ignoreCase = true)) continue

            tag.apply {
                val bi = BadgeIcon(activity, null)
                // The two colours swap slots between states, so a selected badge has baseColor
                // where an unselected one has invertedTextColor, and the reverse.
                bi.settings = BadgeIcon.Settings(
                        tag.title, if (currentSelected) selectedColor else unselectedColor,
                        1, if (currentSelected) unselectedColor else selectedColor,
                        if (currentSelected) unselectedColor else selectedColor, 10f, 5f, 10f
                    )
                bi.setOnClickListener {
                    currentSelected = !currentSelected
                    // Redraws with the same query so the current filter survives the toggle.
                    redrawTags(page_object, activity, link, query, view)
                }

                view.findViewById<FlowLayout>(R.id.tag_group).addView(
                    FrameLayout(activity, null).apply {
                        setPadding(20, 20, 20, 20)
                        addView(bi)
                    }
                )
            }
        }
    }

    data class Tag(
        val submitName: String,
        val title: String,
        val isSelected: Boolean,
        var currentSelected: Boolean
    ) {
        companion object {
            /**
             * Both booleans come from "current_value", so a freshly parsed tag has no pending
             * change; a missing key makes these getters throw JSONException.
             */
            fun fromJSON(json: JSONObject) = Tag(
                json.getString("submit_name"),
                json.getString("title"),
                json.getBoolean("current_value"),
                json.getBoolean("current_value")
            )
        }
    }
}
