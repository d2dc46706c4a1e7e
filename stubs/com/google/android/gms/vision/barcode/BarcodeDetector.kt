// Stand-in for Play services vision's BarcodeDetector (no camera device or detector model here).
package com.google.android.gms.vision.barcode

import android.content.Context
import com.google.android.gms.vision.Detector

class BarcodeDetector private constructor(val formats: Int) : Detector<Barcode>() {
    class Builder(context: Context) {
        private var formats = 0
        /**
         * Stored only: no code is filtered out by format, as the real detector would do.
         */
        fun setBarcodeFormats(formats: Int): Builder = apply { this.formats = formats }
        fun build(): BarcodeDetector = BarcodeDetector(formats)
    }
}
