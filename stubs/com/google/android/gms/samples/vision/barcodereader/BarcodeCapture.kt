// Stand-in for the barcode-reader library's BarcodeCapture fragment. It has no camera preview; a code
// reaches the retriever only when a test hands one in (scan), and only after setRetrieval.
package com.google.android.gms.samples.vision.barcodereader

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.vision.barcode.Barcode
import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever

class BarcodeCapture : Fragment() {
    private var retriever: BarcodeRetriever? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)

    fun setRetrieval(retriever: BarcodeRetriever) {
        this.retriever = retriever
    }

    /** Stand-in only: the camera saw this code. */
    fun scan(barcode: Barcode) {
        retriever?.onRetrieved(barcode)
    }
}
