// Stand-in for the barcode-reader library's BarcodeRetriever callback interface (the library drives a camera).
package xyz.belvi.mobilevisionbarcodescanner

import android.util.SparseArray
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic
import com.google.android.gms.vision.barcode.Barcode

interface BarcodeRetriever {
    fun onRetrieved(barcode: Barcode)
    fun onRetrievedMultiple(closetToClick: Barcode, barcodeGraphics: List<BarcodeGraphic>)
    fun onBitmapScanned(sparseArray: SparseArray<Barcode>)
    fun onRetrievedFailed(reason: String)
    fun onPermissionRequestDenied()
}
