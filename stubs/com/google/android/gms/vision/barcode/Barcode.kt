// Stand-in for Play services vision's Barcode: a detected code; only a test creates one and hands it in.
package com.google.android.gms.vision.barcode

class Barcode(@JvmField var displayValue: String) {
    companion object {
        const val QR_CODE = 256
    }
}
