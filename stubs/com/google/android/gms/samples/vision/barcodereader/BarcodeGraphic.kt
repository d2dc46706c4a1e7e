// Stand-in for the barcode-reader library's BarcodeGraphic (overlay of one detected code).
package com.google.android.gms.samples.vision.barcodereader

import com.google.android.gms.vision.barcode.Barcode

class BarcodeGraphic(val barcode: Barcode)
