/*
 * Caches loaded typefaces by asset path in a process-wide map. Failures are logged and not cached,
 * so each later call retries the load.
 */
package nl.brileto.designtest.utilities

import android.content.Context
import android.graphics.Typeface

/**
 * Typefaces from the app's assets (e.g. "fonts/GT-Walsheim-Pro-Bold.otf"), each loaded once.
 */
object FontCache {
    private val cache = HashMap<String, Typeface>()

    /** Null when the asset is missing or not a font. */
    fun getTypeface(asset: String, context: Context): Typeface? {
        cache[asset]?.let { return it }
        return try {
            // createFromAsset throws a RuntimeException for a missing or unreadable font, which is
            // why only that is caught.
            Typeface.createFromAsset(context.assets, asset).also { cache[asset] = it }
        } catch (e: RuntimeException) {
            AlmaLog.d(e)
            null
        }
    }

    fun clearAll() {
        cache.clear()
    }
}
