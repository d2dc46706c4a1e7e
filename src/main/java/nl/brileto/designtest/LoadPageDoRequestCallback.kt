/*
 * Handles the REST response for a page load. On success it caches internal-link responses and
 * applies the page only when the server's hash differs from the known one. On failure it shows an
 * indefinite snackbar whose retry action repeats the request with the same link, form data and
 * settings.
 */
package nl.brileto.designtest

import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.TextView
import nl.brileto.designtest.extensions.findByIdAndType
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.snackbar
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.Async
import org.json.JSONObject

class LoadPageDoRequestCallback(private val pageFragment: PageFragment, private val link: Link, private val hashOfPage: String, private val settings: PageFragment.LoadSettings, private val parameters: FormData) : RestClient.ResponseCallback {

    override fun success(response: JSONObject) {
        // Only internal links are cached, keyed by the link.
        if (link.equalsType(Link.Types.InternLink)) {
            Async.setContent(link, Async.CacheObject(response.toString(), -1))
        }

        val hashOfResponse = response.getStringWithDefault("hash", "")
        pageFragment.showLoader(false)
        // A matching hash means the page is unchanged, so nothing is reapplied, and an empty known
        // hash never counts as a match.
        if (!hashOfPage.isEmpty() && hashOfPage.equals(hashOfResponse)) {
            AlmaLog.d("Hash match '$hashOfPage'")
        } else {
            AlmaLog.d("Hash diff '$hashOfPage'(or is empty) != '$hashOfResponse' ")

            pageFragment.loadPageHandleSuccess(response, settings)
        }
    }

    override fun fail(error: Exception) {
        error.printStackTrace()
        pageFragment.onActivityAvailable { _, v ->
            error.printStackTrace()
            // Any previous snackbar is dismissed first so retries don't stack. If the coordinator
            // layout is missing, no snackbar appears but the loader is still hidden.
            pageFragment.snackbar?.dismiss()

            val snackbar: Snackbar? = v.findViewById<CoordinatorLayout>(R.id.pagefragment_comp)?.let { it.snackbar(error.message ?: "Error", Snackbar.LENGTH_INDEFINITE) }
            if (snackbar != null) {
                snackbar.setAction(R.string.app_error_login_retry, View.OnClickListener {
                    // The retry reads the hash when the button is clicked and prefers the base
                    // page over the in-page tab page.
                    pageFragment.loadPageDoRequest(link, parameters, pageFragment.basePage?.hashcode ?: pageFragment.inpageTabPage?.hashcode ?: "", settings)
                })
                snackbar.view.findByIdAndType<TextView>(R.id.snackbar_text).maxLines = 6
                snackbar.show()
                pageFragment.snackbar = snackbar
            }
            pageFragment.showLoader(false)
        }
    }
}
