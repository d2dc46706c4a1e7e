/*
 * Receives the test link's answer and turns each JSON object under pages into a Page built against
 * the fragment's current page. It then starts the loop at step 0 on the handler. A failed request
 * is logged and shown as an error dialog.
 */
package nl.brileto.designtest.utilities

import android.os.Handler

import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.structure.Page

import org.json.JSONObject

/**
 * The test link answers with "pages"; each becomes one step of the loop. A page that cannot be
 * read stays in the list as null, and the loop passes over it.
 */
class TestLoopCallback(private val pageFragment: PageFragment, private val handler: Handler, private val step: TestLoopStep) : RestClient.ResponseCallback {
    override fun success(response: JSONObject) {
        val pages = response.getJSONObjectArray("pages").map {
            try {
                Page(it, pageFragment.getPage())
            } catch (e: Exception) {
                AlmaLog.e(e)
                null
            }
        }
        // With no pages, step(0, pages) returns the starter, so the fragment is refreshed at once.
        handler.post(step(0, pages))
    }

    override fun fail(error: Exception) {
        AlmaLog.e(error)
        pageFragment.showErrorDialogFromString(error.message ?: "")
    }
}
