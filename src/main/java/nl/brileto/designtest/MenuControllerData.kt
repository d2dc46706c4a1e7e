/*
 * Immutable snapshot of everything the page header shows: colours, icons, texts, search settings,
 * callbacks and menu items. PageFragment builds one per page in setHeader and resets to the
 * default in onResume. The header listeners keep the snapshot they were built with, so they call
 * its callbacks.
 */
package nl.brileto.designtest

import android.view.View
import nl.brileto.designtest.callbacks.AlmanCallback
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.utilities.AppColor

/**
 * One header snapshot, compared by value in MenuController.update.
 */
data class MenuControllerData(
        val backgroundColor: AppColor = AppColor.white(),
        val textColor: AppColor = AppColor.black(),
        val baseColor: AppColor = AppColor.white(),
        val contrastColor: AppColor = AppColor.grey(),
        val highLightTextColor: AppColor = AppColor.black(),
        val highLightBackgroundColor: AppColor = AppColor.white(),
        val backIcon: String = "",
        val style: String = "",
        val title: String = "",
        val subTitle: String = "",
        val clearIcon: String = "md-close",
        val pageMode: String = "",
        val searchHint: String = "",
        val progress: Double = 0.0,
        val allow_shadow: Boolean = true,
        val backCallback: AlmanCallback<View>? = null,
        val searchEnabled: Boolean? = null,
        val searchText: String = "",
        val searchQueryCallbackHolder: AlmanCallback<String>? = null,
        val searchButtonClick: AlmanCallback<View>? = null,
        val actionButton: Page.MenuItem? = null,
        val menuItems: List<Page.MenuItem> = emptyList()) {
    /**
     * The status bar always takes the header's background colour.
     */
    fun statusBarColor(): AppColor = backgroundColor
}
