/*
 * Runs a three-step flow. requestImagePicker starts the gallery pick and records this instance in
 * the companion's pending slot. handleAfterPickStartCrop starts the crop intent into a cache file,
 * and postCropImageUpload uploads that file and reports to the listener. Because the state lives
 * in pending and cropFile, only one flow runs at a time.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import java.io.File

import nl.brileto.designtest.RestClient

import org.json.JSONObject

/**
 * Pick an image, crop it to the shape and upload it to the settings' url. The activity results
 * arrive in MainActivity, which passes them to the companion; the companion hands them to the
 * subscriber that asked for the picker last.
 */
class ImageUploadPubSub(private val settings: UploadSettings) {

    /**
     * shape picks the crop aspect, and url is where the cropped file is posted.
     */
    class UploadSettings(val url: String, val shape: String)

    /**
     * uploadResponse is the url the server gives the stored image, imageResource the local cropped
     * file and imageId the server's id of the image (0 when it sent none).
     */
    class Success(val uploadResponse: String?, val imageResource: Any?, val imageId: Int?)

    interface Response {
        fun success(result: Success)
        fun error(exception: Exception)
        /**
         * The default only logs, so implementers may leave it out.
         */
        fun cancel() {
            AlmaLog.d("Image upload cancelled")
        }
    }

    private var listener: Response? = null
    /**
     * Set when the crop starts and read when its result comes back.
     */
    private var cropFile: File? = null

    fun setOnImageUploadListener(listener: Response) {
        this.listener = listener
    }

    fun requestImagePicker(activity: Activity) {
        // Replaces any earlier pending subscriber, which then never hears back.
        pending = this
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")
        activity.startActivityForResult(intent, IMAGE_RETURN_CODE)
    }

    companion object {
        /**
         * The request codes the result handlers check. They only need to differ from other request
         * codes the activity uses.
         */
        const val IMAGE_RETURN_CODE = 7301
        const val IMAGE_CROP_CODE = 7302

        private var pending: ImageUploadPubSub? = null

        fun handleAfterPickStartCrop(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity) {
            val sub = pending ?: return
            val picked = data?.data
            // Any other request code, a cancelled pick or a result without a uri ends the flow
            // with cancel, so this must only be called for pick results.
            if (requestCode != IMAGE_RETURN_CODE || resultCode != Activity.RESULT_OK || picked == null) {
                pending = null
                sub.listener?.cancel()
                return
            }
            // A fresh timestamped name per crop keeps an earlier crop's file from being reused.
            val file = File(activity.cacheDir, "crop_${System.currentTimeMillis()}.jpg")
            sub.cropFile = file
            // The aspect follows the shapes the image widget shows: rectangle 2:1, heading 1.7:1,
            // anything else square.
            val (x, y) = when (sub.settings.shape) {
                "rectangle" -> Pair(2, 1)
                "heading" -> Pair(17, 10)
                else -> Pair(1, 1)
            }
            val crop = Intent("com.android.camera.action.CROP")
                    .setDataAndType(picked, "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .putExtra("crop", "true")
                    .putExtra("aspectX", x)
                    .putExtra("aspectY", y)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
            activity.startActivityForResult(crop, IMAGE_CROP_CODE)
        }

        fun postCropImageUpload(data: Intent?, resultCode: Int, activity: Activity) {
            val sub = pending ?: return
            // Cleared before the upload, so a late or repeated crop result finds no subscriber.
            pending = null
            val file = sub.cropFile
            // A crop app that returns OK without writing the output file also ends the flow as
            // cancel.
            if (resultCode != Activity.RESULT_OK || file == null || !file.exists()) {
                sub.listener?.cancel()
                return
            }
            AlmaLog.d("Uploading ${file.length()} bytes from ${activity.localClassName} to ${sub.settings.url}")
            RestClient.getDefaultConnection().doFileUploadRequest(sub.settings.url, "image", file, object : RestClient.ResponseCallback {
                override fun success(response: JSONObject) {
                    // A missing url gives null, and optInt gives 0 for a missing image_id.
                    sub.listener?.success(Success(response.optString("url", null), Uri.fromFile(file), response.optInt("image_id")))
                }

                override fun fail(error: Exception) {
                    sub.listener?.error(error)
                }
            }) { transferred, progress ->
                AlmaLog.d("Image upload $transferred bytes, $progress%")
            }
        }
    }
}
