/*
 * Application class that sets up process-wide services on start and holds two Volley request
 * queues, one for regular requests and one for cache requests. onCreate builds both queues, each
 * with an HurlStack using the socket factory from PubKeyManager unless is_pentest is set. It also
 * configures crash reporting, locale, fonts, RestClient settings, Fresco and Dexter. Other code
 * reaches the queues through the companion's instance, which is set in onCreate. Enqueue and
 * cancel calls do nothing while a queue is still null. clearAllCaches empties the in-memory caches
 * of several helpers and cancels everything on the cache queue.
 */
package nl.brileto.designtest

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import android.text.format.DateFormat
import android.util.Log

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.karumi.dexter.Dexter

import io.fabric.sdk.android.Fabric

import java.util.UUID

import nl.brileto.designtest.support.MediaServerUtil
import nl.brileto.designtest.support.icons.CustomIcon
import nl.brileto.designtest.support.icons.IconFactory
import nl.brileto.designtest.utilities.Async
import nl.brileto.designtest.utilities.FontCache
import nl.brileto.designtest.utilities.PubKeyManager
import nl.brileto.designtest.utilities.Translations

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

open class AppController : Application() {

    /**
     * Stays null until onCreate runs, and every call below uses ?.run, so early enqueues are
     * silently dropped rather than failing.
     */
    var requestQueue: RequestQueue? = null
    var requestQueueCache: RequestQueue? = null

    override fun onCreate() {
        super.onCreate()
        // The 24-hour setting is read once per process start, so a change made while the app is
        // running is not seen here.
        is24HourFormat = DateFormat.is24HourFormat(this)

        instance = this
        Fabric.with(Fabric.Builder(this).kits(Crashlytics()).build())
        Translations.updateLocale(this)
        CalligraphyConfig.initDefault(null)

        // is_pentest depends only on the application id, so every launch of a given build takes
        // the same branch.
        if (is_pentest) {
            Log.d("Certificate ", "pinning is disabled")
            this.requestQueue = Volley.newRequestQueue(applicationContext)
            this.requestQueueCache = Volley.newRequestQueue(applicationContext)
        } else {
            Log.d("Certificate ", "pinning is enabled")
            // One socket factory is shared by both queues, so both apply the same certificate
            // handling.
            val sslSocketFactory = PubKeyManager().createCerSafety(this)
            this.requestQueue = Volley.newRequestQueue(applicationContext, HurlStack(null, sslSocketFactory))
            this.requestQueueCache = Volley.newRequestQueue(applicationContext, HurlStack(null, sslSocketFactory))
        }

        FacebookSdk.sdkInitialize(this.applicationContext)
        RestClient.uniqueID = DeviceID.uniqueID(this)
        RestClient.baseUrl = getString(R.string.server_url)
        RestClient.containerUrl = getString(R.string.server_url)
        RestClient.userType = getString(R.string.usertype)
        MediaServerUtil.initFrescoLibrary(this)

        Dexter.initialize(this)
    }

    fun <T> enqueueRequest(request: Request<T>, tag: String = "") {
        // An empty tag becomes "default", so cancelPendingRequests("default") cancels every
        // request enqueued without a tag.
        request.tag = if (tag.isEmpty()) "default" else tag
        requestQueue?.run {
            add(request)
        }
    }

    fun cancelPendingRequests(tag: Any) {
        requestQueue?.run {
            cancelAll(tag)
        }
    }

    /**
     * The filter matches every request, so all requests in both queues are cancelled whatever
     * their tag.
     */
    fun cancelAllPendingRequests() {
        requestQueue?.run {
            cancelAll(RequestQueue.RequestFilter { true })
        }
        requestQueueCache?.run {
            cancelAll(RequestQueue.RequestFilter { true })
        }
    }

    fun <T> enqueueCacheRequest(request: Request<T>, tag: String = "") {
        request.tag = if (tag.isEmpty()) "default" else tag
        requestQueueCache?.run {
            add(request)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so the extra dex files are loaded before
        // onCreate touches library classes.
        MultiDex.install(this)
    }

    fun clearAllCaches() {
        Async.clearCache()
        CustomIcon.cache.clear()
        FontCache.clearAll()
        IconFactory.clearAll()
        Fresco.getImagePipeline().clearCaches()
        Glide.get(this).clearMemory()
        // Only the cache queue is cancelled here; requests on requestQueue keep running.
        requestQueueCache?.run {
            cancelAll(RequestQueue.RequestFilter { true })
        }
    }

    companion object {
        /**
         * Six characters of a fresh random UUID, so the value is new on each process start.
         */
        var unique_tag = UUID.randomUUID().toString().substring(0, 6)
        /**
         * These flags test the application id, so their value never changes within a build.
         */
        val is_pentest = BuildConfig.APPLICATION_ID.contains("nl.eventinsight.199", ignoreCase = true) || BuildConfig.APPLICATION_ID.contains("nl.eventinsight.app199", ignoreCase = true) // pentest
        /**
         * A debug build, or an id containing "designtest", makes this true, which in turn makes
         * is_classi and is_eventinsight true below.
         */
        val is_test_app = BuildConfig.BUILD_TYPE == "debug" || BuildConfig.APPLICATION_ID.contains("designtest", ignoreCase = true)
        var is_vindicat = BuildConfig.APPLICATION_ID.contains("vindicat", ignoreCase = true)
        var is_classi = BuildConfig.APPLICATION_ID.contains("classi", ignoreCase = true) || is_test_app
        var is_eventinsight = BuildConfig.APPLICATION_ID.contains("classi", ignoreCase = true) || is_test_app
        var disableAutoLogin = false
        /**
         * Set in onCreate; null before then.
         */
        var instance: AppController? = null
        var is24HourFormat = false
    }

}
