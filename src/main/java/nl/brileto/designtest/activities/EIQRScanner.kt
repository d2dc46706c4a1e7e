/*
 * Scans QR codes with the camera and hands the decoded text back to the activity that started the
 * scan. The companion's startQRScanner stores a callback and asks Dexter for the CAMERA
 * permission. The caller's onActivityResult then routes the returned "return_data" extra by
 * request code. QR_SCAN_CODE leads to a QR login through RestClient, and QR_BROADCAST_SCAN_CODE
 * leads to the stored callback. The scanner screen takes its top bar title and color from a sticky
 * StartupResponse event on EventBus, or from a built-in default when there is none. While resumed,
 * it also receives live StartupResponse updates. The companion callback is shared static state, so
 * only the most recently started scan's callback is kept.
 */
package nl.brileto.designtest.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.SparseArray
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic
import com.google.android.gms.vision.barcode.Barcode
import com.karumi.dexter.Dexter
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setAppColor
import nl.brileto.designtest.extensions.setRoundedBackground
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever

class EIQRScanner : AppCompatActivity(), BarcodeRetriever {
    abstract class Result
    class Success(val result: String) : Result()
    class Fail(val exception: Exception) : Result()
    class Nothing : Result()

    /**
     * Holds the startup dialog shown by dialogBuilder.show().
     */
    private var popup: AlertDialog? = null

    /**
     * Only logs the denial; no result is set, so the scanner stays open without scanning results.
     */
    override fun onPermissionRequestDenied() {
        AlmaLog.e(Exception("No permissions"));
    }


    // will be called when a barcode is detected.
    override fun onRetrieved(barcode: Barcode) {
        AlmaLog.d("Barcode read:  ${barcode.displayValue}")
        // Hops to the main thread before touching the activity: it sets the RESULT_OK intent
        // carrying the barcode's displayValue and finishes.
        runOnUiThread {
            val returnIntent = Intent()
            returnIntent.putExtra("return_data", barcode.displayValue)
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    override fun onRetrievedMultiple(closetToClick: Barcode, barcodeGraphics: List<BarcodeGraphic>) {
        runOnUiThread {
            // Each iteration overwrites the previous result, so the value the caller receives
            // comes from the last graphic in the list. With an empty list no result is set and the
            // activity stays open.
            barcodeGraphics.forEach {

                val returnIntent = Intent()
                returnIntent.putExtra("return_data", it.barcode.displayValue)
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        }
    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>) {

    }

    override fun onRetrievedFailed(reason: String) {
        // not used
    }

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ei_activity_qrscanner)


        // When there are no extras or no "is_startup" key, this defaults to false, which is the
        // plain scan path.
        val isStartup = intent?.extras?.getBoolean("is_startup") ?: false
        // The safe cast yields null when the fragment is missing or of another type. The
        // setRetrieval calls are then skipped and no barcode is ever delivered.
        val barcodeFragment = supportFragmentManager.findFragmentById(R.id.barcode) as? BarcodeCapture

        // Top bar text and color setup
        val initialData = EventBus.getDefault().getStickyEvent(RestClient.Companion.StartupResponse::class.java)
                ?: RestClient.Companion.StartupResponse(false, true,
                        "Qr Scanner",
                        "QR scanner",
                        false, true,
                        AppColor.defaultGradient()
                )
        // Applies the title and color immediately, without waiting for an EventBus delivery.
        updateTopbarBroadcast(initialData)

        // qr scanner startup procedure
        if (isStartup) {
            updateTopbarBroadcast(initialData)
            // build alert dialog
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(initialData.qrFastLoginText)
            dialogBuilder.setMessage(initialData.qrLoginText)
            // The dialog cannot be dismissed without OK. Retrieval is attached only in the OK
            // handler, so no barcode can be returned before the user acknowledges the prompt.
            dialogBuilder.setCancelable(false)
            dialogBuilder.setPositiveButton(R.string.app_ok) { _, _ ->
                barcodeFragment?.setRetrieval(this)
                AlmaLog.d("Close popup")
            }
            this.popup = dialogBuilder.show()
        } else {
            val title = getString(R.string.app_qr_code_scan_prompt);
            // copy keeps the colors from initialData and replaces only the title text, which is
            // taken from the scan prompt string resource.
            updateTopbarBroadcast(initialData.copy(qrFastLoginText = title, qrLoginText = ""))
            barcodeFragment?.setRetrieval(this)
        }
        findViewById<TextView>(R.id.topbar_text).setTextColor(AppColor.white().toInt())
        findViewById<ImageHolder>(R.id.backIcon).setIcon("md-close", 20, AppColor.white().toInt())
        findViewById<ImageHolder>(R.id.backIcon).setOnClickListener {
            finish()
        }

    }

    /**
     * Called directly from onCreate and also by EventBus on the main thread, but only between
     * onResume and onPause, while this activity is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopbarBroadcast(event: RestClient.Companion.StartupResponse) {
        // Only recolor when a topbar color is given
        if (event.topbarColor != null) {
            // The !! is backed by the null check just above.
            findViewById<LinearLayout>(R.id.topbarlineair).setAppColor(event.topbarColor!!)
            findViewById<FrameLayout>(R.id.aimTool).setRoundedBackground(AppColor.transparent(), event.topbarColor!!, 5, 20f)
        }

        findViewById<TextView>(R.id.topbar_text).text = event.qrFastLoginText
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * The two request codes tell the two result handlers apart: 3548 goes to
         * handleOnActivityResult and 3549 to handleOnBroadcastActivityResult.
         */
        val QR_SCAN_CODE: Int = 3548
        val QR_BROADCAST_SCAN_CODE: Int = 3549

        /**
         * Stores call in the companion before anything else. If Dexter already has a request
         * running, OnDone is invoked at once without checking the permission. Otherwise
         * StartPermissionListener, wrapping the same OnDone, receives the CAMERA permission
         * outcome.
         */
        fun startQRScanner(activity: Activity, code: Int, call: (String) -> Unit = {}) {
            this.callback = call
            var dexterCallback = OnDone(activity, code)
            val permissionListener = StartPermissionListener(dexterCallback, activity)
            if (Dexter.isRequestOngoing()) {
                // A permission request is already running; continue directly
                dexterCallback()
            } else {
                // Ask for the camera permission first
                Dexter.checkPermission(permissionListener, Manifest.permission.CAMERA)
            }
        }

        /**
         * Companion-wide state; a later startQRScanner replaces it. Only
         * handleOnBroadcastActivityResult invokes it, and the default does nothing.
         */
        var callback: (String) -> Unit = {}

        /**
         * Handle an incoming QR broadcast result
         */
        fun handleOnBroadcastActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity) {
            AlmaLog.d("QRURL ${requestCode} ${resultCode} ${data}");
            // Other request codes are ignored silently. Nothing is returned, so the caller cannot
            // tell whether the result was handled.
            if (requestCode == QR_BROADCAST_SCAN_CODE) {
                val qrData = data?.getStringExtra("return_data")
                // RESULT_OK with no "return_data" fails this test, but it is not RESULT_CANCELED
                // either. It is therefore logged as an error, using the "error" extra or else
                // "Unknown QR scanner error".
                if (resultCode == RESULT_OK && qrData != null) {
                    // Handle callbacks
                    callback(qrData);
                } else if (resultCode != RESULT_CANCELED) {
                    val errorMessage = data?.getStringExtra("error") ?: "Unknown QR scanner error"
                    AlmaLog.e(Exception(errorMessage))
                }
            }
        }

        /**
         * Handle an incoming QR result
         */
        fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity): Boolean {
            AlmaLog.d("QRURL ${requestCode} ${resultCode} ${data}");
            // Returns true whenever the request code matches, even when the scan failed or was
            // cancelled, so the caller can stop looking for another handler.
            if (requestCode == QR_SCAN_CODE) {
                val qrData = data?.getStringExtra("return_data")
                if (resultCode == RESULT_OK && qrData != null) {
                    handleQrRequest(qrData, activity)
                } else if (resultCode != RESULT_CANCELED) {
                    val errorMessage = data?.getStringExtra("error") ?: "Unknown QR scanner error"
                    AlmaLog.e(Exception(errorMessage))
                }
                return true
            }

            return false
        }

        fun handleQrRequest(loginUrl: String, activity: Activity) {
            // The current session is dropped before the QR login request is sent, so the QR login
            // does not run alongside the old session.
            SessionManager.getInstance().forgetSession()

            // Login with the QR url
            RestClient.getReliableConnection().loginQr(loginUrl, QrResponseCallback(activity))
        }
    }
}
