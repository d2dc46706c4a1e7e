/*
 * Re-fetches a page that was shown from cache and, when the server's answer counts as newer,
 * stores it and has the fragment redraw it. The Runnable makes one request for the link with the
 * given form data. The success callback compares the cached entry's timeout with the current time
 * minus the page's cache_timeout. Entries with a real timeout reload once they expire, while
 * entries marked -1 reload only when the answer's hash differs from the one the cached page was
 * shown with. Both reload paths write through Async.setContent before calling
 * loadPageHandleSuccess.
 */
package nl.brileto.designtest

import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.Async
import org.json.JSONObject

internal class ServerUpdateCheck(
        private val fragment: PageFragment,
        private val link: Link,
        private val parameters: FormData,
        private val cacheContent: Async.CacheObject,
        private val hashOfPage: String
) : Runnable {
    override fun run() {
        AlmaLog.d("loadPageDoRequest: " + link)
        // The answer is handled only in the callback below, and run itself changes neither the
        // cache nor the fragment.
        RestClient.getDefaultConnection().getNoContent(link, parameters, object : RestClient.ResponseCallback {


            override fun success(response: JSONObject) {
                var pageObj: JSONObject? = null

                if (response.has("page")) {
                    pageObj = response.getJSONObject("page")
                }
                // With no "page" object or no cache_timeout, this is 0 and no leniency applies.
                val cache_timeout: Int = pageObj?.optInt("cache_timeout") ?: 0
                // The time is in seconds, the same unit as cacheContent.timeout and cache_timeout,
                // which it is compared and combined with below.
                val currentTime = System.currentTimeMillis() / 1000;
                // For example, currentTime 1000 with cache_timeout 60 gives 940.
                val currentTimeWithLeniency = currentTime - cache_timeout;

                // Refresh only once the stored timeout has passed and lies more than 5 s before
                // the lenient time. For example, timeout 900 refreshes against 940, but 936 does
                // not.
                if (currentTime >= cacheContent.timeout && cacheContent.timeout + 5 < currentTimeWithLeniency) {
                    // Entries with a timeout of -1 are refreshed only when the page hash changes
                    if (cacheContent.timeout != -1L) {
                        // The new entry's timeout is the lenient time, not the current time.
                        Async.setContent(link, Async.CacheObject(response.toString(), currentTimeWithLeniency))
                        fragment.loadPageHandleSuccess(response, PageFragment.LoadSettings());
                    } else {
                        val hash = response.getStringWithDefault("hash", "");
                        // On the -1 path the loader is hidden whether or not the page is reloaded.
                        fragment.showLoader(false)
                        // An empty stored hash never counts as a match, so the page always
                        // reloads.
                        if (hashOfPage.isNotEmpty() && hashOfPage == hash) {
                            AlmaLog.d("Hash match '" + hashOfPage + "'")
                        } else {
                            // The timeout stays -1 so the entry keeps being checked by hash.
                            Async.setContent(link, Async.CacheObject(response.toString(), -1L))
                            AlmaLog.d("Hash diff '" + hashOfPage + "'(or is empty) != '" + hash + "' ")
                            fragment.loadPageHandleSuccess(response, PageFragment.LoadSettings());
                        }
                    }
                }
            }

            // Failures are ignored and the cache is left unchanged.
            override fun fail(error: Exception) {

            }
        })
    }
}
