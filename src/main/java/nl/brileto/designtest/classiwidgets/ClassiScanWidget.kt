/*
 * Shows a titled row with an optional icon and a live camera preview that scans QR codes. When a
 * code is read, its text is stored, added to the link's parameters under submit_name, and the link
 * is opened. configureView fills in the title and icon, then calls getQRscanner. That method asks
 * Dexter for camera permission and, once granted, schedules the camera start. The cameraStart
 * token and detector are shared between getQRscanner, its delayed block and onDetach, which
 * cancels a pending start and releases the camera.
 */
package nl.brileto.designtest.classiwidgets

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.util.UUID

import nl.brileto.designtest.R
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiScanWidget
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setWidgetStyle
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.QRCodeScanDetector

import org.json.JSONObject

class ClassiScanWidget(val obj: JSONObject, parent: Node?): Widget(obj, parent){

    /**
     * Parsed once from obj when the widget is built, so later changes to obj are not seen.
     */
    val data = DataStructureClassiScanWidget(obj)
    var detector: QRCodeScanDetector? = null
    /** Marks the last getQRscanner call; onDetach of its row clears it, so its camera never starts. */
    private var cameraStart: Any? = null

    override fun viewResourceIdentifier(): Int {
        return R.layout.classi_scan_widget
    }

    /**
     * Each read hashes a new random UUID, and the setter discards assignments, so two reads
     * practically never match.
     */
    override var contentHash: Int get() {
        return UUID.randomUUID().hashCode()
    }

    set(hashCode) {}

    override fun configureView(view: View){
        view.findViewById<TextView>(R.id.title).text = data.title
        view.findViewById<TextView>(R.id.title).setWidgetStyle(data.title_style.invoke(this))
        // The icon is set only when data.icon exists; a null icon color falls back to the app text
        // color.
        if(data.icon != null){
            val icon = data.icon.icon
            val color = data.icon.color
            view.findViewById<ImageHolder>(R.id.icon).setIcon(icon, 40, color ?: AppColor.textColor(this))
        }

        getQRscanner(view)
    }

    private fun getQRscanner(view: View){
        val frame = view.findViewById<FrameLayout>(R.id.camera_view_holder)
        // Clears a preview left by an earlier configureView so a reused view does not stack camera
        // surfaces.
        frame.removeAllViews()
        // A new object whose identity alone marks this call; the delayed block compares it with
        // !==, so a later call or a detach makes this start stale.
        val start = Any()
        cameraStart = start

        Dexter.checkPermission(object: PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                // Permission is checked again even though Dexter reported it granted; if that
                // check fails, only an error is logged and no preview starts.
                if(ContextCompat.checkSelfPermission(view.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // The camera view is built and added 700 ms later, on the view's message
                    // queue, unless the row was detached or configured again meanwhile.
                    view.postDelayed({
                        if (cameraStart !== start) return@postDelayed
                        val cameraView = SurfaceView(view.context)

                        // The camera of an earlier configureView is released first.
                        detector?.detatch()
                        detector = QRCodeScanDetector(cameraView)

                        // The first callback receives the decoded string and the second receives
                        // the preview size used to lay out the surface.
                        detector?.let { detector ->
                            detector.cameraInit(view.context, { str ->
                                this@ClassiScanWidget.detector?.detatch()
                                // The scanner is detached before the UI work is posted to the
                                // frame's thread, which stores the result, fills the link
                                // parameter, opens the link and removes the preview.
                                frame.post {
                                    lastResult = str
                                    data.link.parameters.put(data.submit_name, str)
                                    openLink(data.link)
                                    frame.removeAllViews()
                                }
                            }, {
                                // A 1280x720 preview becomes 720 wide by 1280 high, with topMargin
                                // -(560/2) = -280, so equal parts are cut off at top and bottom.
                                if (it.width > it.height) {
                                    // Landscape preview size: swap to portrait and center it vertically
                                    val layoutParams = FrameLayout.LayoutParams(it.height, it.width)
                                    layoutParams.topMargin = -((it.width - it.height) / 2)
                                    cameraView.layoutParams = layoutParams
                                }
                            })
                        }

                        frame.addView(cameraView)
                    }, 700)
                }else{
                    AlmaLog.e(Exception("Trying to open QR scanner without rights"))
                }
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                AlmaLog.d("No permission maps")
                // A plain denial is only logged; the toast appears only when the denial is
                // permanent.
                if(response.isPermanentlyDenied) {
                    AlmaLog.e(Exception("QR code scanner is denied"))
                    Toast.makeText(this@ClassiScanWidget.activity, R.string.app_camera_permission, Toast.LENGTH_LONG).show()
                }
            }

            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken?) {
                AlmaLog.d("Camera: show rationale permission popup")
                // Continuing lets Dexter show the system prompt without a rationale; with a null
                // token nothing happens.
                token?.continuePermissionRequest()
            }
        }, Manifest.permission.CAMERA)
    }

    override fun onDetach(view: View){
        // A camera start still to come for this row is dropped.
        if (view === this.view) cameraStart = null
        // The detector is released on any detach, even when the token was left in place for a
        // different view.
        detector?.detatch()
        detector = null
    }

    /**
     * Stays empty until a scan succeeds, so formData submits an empty string before then.
     */
    var lastResult: String = ""
    override fun formData(): FormData {
        // The local name shadows the data field, so the field is reached as this.data below.
        val data = super.formData()
        data.put(this.data.submit_name, lastResult)
        return data
    }

}
