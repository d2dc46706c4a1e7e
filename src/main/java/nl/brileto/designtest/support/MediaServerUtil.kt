/*
 * Starts Fresco's image pipeline, which must happen before any Fresco drawee view is inflated.
 */
package nl.brileto.designtest.support

import android.content.Context
import com.facebook.drawee.backends.pipeline.Fresco

object MediaServerUtil {
    fun initFrescoLibrary(context: Context) {
        Fresco.initialize(context)
    }
}
