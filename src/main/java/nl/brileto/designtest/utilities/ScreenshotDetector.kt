/*
 * start registers a ContentObserver on the external image store and keeps the activity and
 * observer so that stop can unregister it. Every change notification logs a Screenshot event
 * carrying the activity's simple class name, which is captured when start is called.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore

import com.crashlytics.android.answers.CustomEvent

/**
 * Watches the image store while the activity runs; a new image there is a screenshot of it, and
 * it is logged as an event.
 */
class ScreenshotDetector {
    private var activity: Activity? = null
    private var observer: ContentObserver? = null

    fun start(activity: Activity) {
        val screen = activity.javaClass.simpleName
        // Handler() binds to the calling thread's looper, so start must be called on a thread that
        // has one, such as the main thread.
        val observer = object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                AlmaLog.event(CustomEvent("Screenshot").putCustomAttribute("Screen", screen))
            }
        }
        activity.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        this.activity = activity
        this.observer = observer
    }

    fun stop() {
        // After stop, both fields are null, so calling stop again, or without start, does nothing
        // further.
        observer?.let { activity?.contentResolver?.unregisterContentObserver(it) }
        observer = null
        activity = null
    }
}
