// Stand-in for Play services vision's Detector: there is no camera, so detections arrive only when the
// camera stand-in (CameraSource) is shown a frame by a test.
package com.google.android.gms.vision

import android.util.SparseArray

abstract class Detector<T> {
    private var processor: Processor<T>? = null

    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>)
    }

    class Detections<T>(val detectedItems: SparseArray<T>)

    fun setProcessor(processor: Processor<T>) {
        this.processor = processor
    }

    /**
     * Always true here, while the real detector reports false until its native libraries are
     * available.
     */
    open val isOperational: Boolean
        get() = true

    open fun release() {
        processor?.release()
        processor = null
    }

    /** Stand-in only: what the camera source hands over for one frame. */
    fun receiveFrame(items: SparseArray<T>) {
        processor?.receiveDetections(Detections(items))
    }
}
