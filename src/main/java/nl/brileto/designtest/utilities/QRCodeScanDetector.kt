/*
 * Ties a SurfaceView to a QR-only Mobile Vision detector and camera. cameraInit builds both and
 * registers a surface callback that starts the preview once the surface exists, then reports
 * decoded text and the preview size through the given lambdas. When the surface is destroyed, the
 * callback unregisters itself and calls detatch, which releases the camera and detector on the
 * view's message queue. isAttached makes detatch act once per cameraInit, so a view that is shown
 * again needs a fresh cameraInit.
 */
package nl.brileto.designtest.utilities

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast

import com.google.android.gms.common.images.Size
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

class QRCodeScanDetector(val cameraView: SurfaceView) {
    private var barcodeDetector: BarcodeDetector? = null
    private var cameraSource: CameraSource? = null

    /**
     * cameraInit sets this and detatch clears it, so repeated detaches never release anything
     * twice.
     */
    private var isAttached = false

    fun cameraInit(context: Context, onResult: (String) -> Unit, getSizes: (Size) -> Unit) {
        isAttached = true

        barcodeDetector = BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build()


        barcodeDetector!!.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                // Only the first item of each detection batch is reported, and onResult fires
                // again for every later batch that still holds a code.
                if (barcodes.size() > 0) {
                    val code = barcodes.valueAt(0).displayValue

                    onResult(code)
                }
            }
        })


        // A non-operational detector only triggers a dialog; setup continues and the camera is
        // still built and started.
        if (!barcodeDetector!!.isOperational) {
            //Check for errors..
            AlertDialog.Builder(context).setMessage("Barcode detector could not be set up on your device :(").show()
        }

        // 15 frames per second is a requested rate; the camera may deliver a different one.
        cameraSource = CameraSource.Builder(context, barcodeDetector!!)
                .setAutoFocusEnabled(true)
                .setRequestedFps(15f)
                .build()

        cameraView.holder.addCallback(object : SurfaceHolder.Callback {
            @SuppressLint("MissingPermission")
            override fun surfaceCreated(holder: SurfaceHolder) {
                cameraSource?.let {
                    try {
                        // Starting has to wait for surfaceCreated, because the holder has no
                        // surface to draw on before then.
                        it.start(cameraView.holder)
                        val size = it.previewSize
                        getSizes(size)
                    } catch (e: SecurityException) {
                        Toast.makeText(context, "No rights to open the camera", Toast.LENGTH_LONG).show()

                        AlmaLog.e(e)
                    } catch (e: Exception) {
                        Toast.makeText(context, "Camera error: " + e.message, Toast.LENGTH_LONG).show()

                        AlmaLog.e(e)
                    }

                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // cameraInit adds a new callback, so this one goes.
                holder.removeCallback(this)
                detatch()
            }
        })
    }

    fun detatch() {
        if (!isAttached) {
            return
        }
        isAttached = false

        // The release is posted to the view's thread instead of running inside the caller, so it
        // happens after the current surface callback returns.
        cameraView.post(Runnable {
            try {
                cameraSource?.release()
                barcodeDetector?.release()
                cameraSource = null
                barcodeDetector = null
            } catch (e: NullPointerException) {
                AlmaLog.client_error(e)
                AlmaLog.d("Nullpointer Something")
            }
        })
    }
}
