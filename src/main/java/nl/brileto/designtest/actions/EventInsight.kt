/*
 * Shows dialogs for in-app actions described by the link in ActionHandler.DepInjection and reports
 * completion through ActionHandler.handleOnDone. The alert reports completion whenever its dialog
 * is dismissed. The note editor reports it only on save, after copying the edited text back into
 * link.currentValue.
 */
package nl.brileto.designtest.actions

import android.app.AlertDialog
import android.app.Dialog
import android.widget.EditText

import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.R
import nl.brileto.designtest.elements.MenuBar
import nl.brileto.designtest.extensions.findByIdAndType
import nl.brileto.designtest.extensions.inflate
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.DialogManager

class EventInsight {

    fun handleInternAlert(dependencies: ActionHandler.DepInjection) {
        val link = dependencies.link
        val activity = dependencies.activity

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(link.title)
        builder.setMessage(link.message)
        builder.setPositiveButton(link.close_text) { dialog, _ -> dialog.dismiss() }

        // The listener is set on the dialog that show() returns, so a back press or an outside
        // touch reaches handleOnDone as well as the close button.
        builder.show().setOnDismissListener { ActionHandler.handleOnDone(dependencies) }
    }

    fun handleInternNoteEditor(dependencies: ActionHandler.DepInjection) {
        val link = dependencies.link
        val activity = dependencies.activity

        val page_fragment = dependencies.page_fragment
        // Needs the fragment to have a page loaded; the page supplies the menu colours.
        val page = page_fragment.getPage()!!

        // Get the dialog ready
        val mBottomSheetDialog = Dialog(activity, android.R.style.Theme_Light_NoTitleBar)

        // Add menubar etc.
        val view = activity.inflate(R.layout.intern_note_editor)
        val menu = view.findByIdAndType<MenuBar>(R.id.menu)
        val edit_text = view.findByIdAndType<EditText>(R.id.edit_note)

        // Set current value in text and ensure cursor is on last position
        edit_text.setText(link.currentValue)
        // Puts the cursor after the last character, so "abc" gives selection 3.
        edit_text.setSelection(link.currentValue.length)

        // With no save_button the menu holds only the close cross: the dialog can then only be
        // dismissed without saving, and handleOnDone is not called.
        val left_button_list = if(link.save_button == null) emptyList()
        else listOf(MenuBar.MenuButton(link.save_button.icon, {
            link.currentValue = edit_text.text.toString()
            mBottomSheetDialog.dismiss()
            ActionHandler.handleOnDone(dependencies)
        }))
        val menuStructure = MenuBar.MenuStructure(AppColor.invertedTextColor(page), AppColor.headerBackgroundColor(page), AppColor.headerBackgroundColor(page), link.title, listOf(MenuBar.MenuButton("cl-cross", { mBottomSheetDialog.dismiss() })), left_button_list)
        menu.update(menuStructure)

        // Ready setup with the layout
        mBottomSheetDialog.setContentView(view)
        // Show it
        mBottomSheetDialog.show()
        // Hands the dialog to DialogManager after it is shown.
        DialogManager.registerNewDialog(mBottomSheetDialog)
    }

    fun handleExternChat(dependencies: ActionHandler.DepInjection) {
    }

}
