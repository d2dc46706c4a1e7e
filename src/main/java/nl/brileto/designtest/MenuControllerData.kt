package nl.brileto.designtest

import android.view.View
import nl.brileto.designtest.callbacks.AlmanCallback
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.utilities.AppColor

/**
 * One header snapshot, compared by value in MenuController.update. HandleSearchAction writes the
 * search fields under their constructor names (searchActive, searchTitle, searchUpdate,
 * searchButton, actions); MenuController reads the same values under the names in the body.
 */
@Suppress("UNCHECKED_CAST")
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
        val searchActive: Boolean? = null,
        val searchTitle: String = "",
        val searchUpdate: AlmanCallback<*>? = null,
        val searchButton: AlmanCallback<*>? = null,
        val actionButton: Page.MenuItem? = null,
        val actions: List<Page.MenuItem> = emptyList()) {
    val searchEnabled = searchActive
    val searchText = searchTitle
    val searchQueryCallbackHolder = searchUpdate as AlmanCallback<String>?
    val searchButtonClick = searchButton as AlmanCallback<View>?
    val menuItems = actions

    fun statusBarColor(): AppColor = backgroundColor
}
