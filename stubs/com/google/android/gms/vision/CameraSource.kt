// Stand-in for Play services vision's CameraSource. There is no camera device: a started source only
// passes on the codes a test shows it (showCode), as the camera would pass frames to its detector.
package com.google.android.gms.vision

import android.content.Context
import android.util.SparseArray
import android.view.SurfaceHolder
import com.google.android.gms.common.images.Size
import com.google.android.gms.vision.barcode.Barcode

class CameraSource private constructor(private val detector: Detector<*>) {
    class Builder(context: Context, private val detector: Detector<*>) {
        /**
         * Both settings are ignored here, while the real builder applies them to the camera.
         */
        fun setAutoFocusEnabled(enabled: Boolean): Builder = this
        fun setRequestedFps(fps: Float): Builder = this
        fun build(): CameraSource = CameraSource(detector)
    }

    /**
     * Fixed here, while the real source reports the size the camera actually chose.
     */
    val previewSize = Size(1280, 720)

    fun start(holder: SurfaceHolder): CameraSource {
        running = this
        return this
    }

    fun release() {
        if (running === this) running = null
    }

    companion object {
        /** Stand-in only: the started camera, if any. */
        var running: CameraSource? = null

        /** Stand-in only: a test holds a QR code in front of the started camera. */
        @Suppress("UNCHECKED_CAST")
        fun showCode(value: String) {
            val source = running ?: return
            (source.detector as Detector<Barcode>).receiveFrame(SparseArray<Barcode>().apply { put(0, Barcode(value)) })
        }
    }
}
