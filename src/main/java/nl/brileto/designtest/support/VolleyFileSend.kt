/*
 * Builds a multipart/form-data POST body in memory. When Volley calls getBody, it writes each
 * param part, then the file in 8 KB chunks, then the closing boundary. Progress therefore measures
 * bytes copied into the body, not bytes that have reached the server. The answer is decoded as
 * UTF-8 and handed to listener.
 */
package nl.brileto.designtest.support

import android.os.Handler
import android.os.Looper
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Multipart POST: every field of params, then the file under the field fileField. The listener
 * hears how many file bytes went into the body and the percentage of fileSize, on the main thread.
 */
class VolleyFileSend(
        url: String,
        errorListener: Response.ErrorListener,
        private val listener: Response.Listener<String>,
        private val file: File,
        private val fileSize: Long,
        mimeType: String?,
        private val params: Map<String, String>,
        private val fileField: String,
        private val progressListener: MultipartProgressListener
) : Request<String>(Request.Method.POST, url, errorListener) {

    interface MultipartProgressListener {
        fun transferred(transfered: Long, progress: Int)
    }

    /**
     * The timestamp makes the boundary differ per request. It must not occur inside any param
     * value or in the file, or the server would split parts there.
     */
    private val boundary = "----VolleyFileSend${System.currentTimeMillis()}"
    private val mime = mimeType ?: "application/octet-stream"
    private val main = Handler(Looper.getMainLooper())

    override fun getBodyContentType(): String = "multipart/form-data; boundary=$boundary"

    override fun getBody(): ByteArray {
        val out = ByteArrayOutputStream()
        for ((name, value) in params) {
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"${file.name}\"\r\n" +
                "Content-Type: $mime\r\n\r\n").toByteArray())
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var sent = 0L
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                sent += n
                val done = sent
                // For example, 4096 of 16384 bytes gives 25. A fileSize of zero or less reports
                // 100 for every chunk, which avoids a division by zero. A file longer than
                // fileSize pushes the figure past 100.
                val percent = if (fileSize > 0) (done * 100 / fileSize).toInt() else 100
                // done is a fresh val per chunk, so each posted lambda reports its own count and
                // not the final one.
                main.post { progressListener.transferred(done, percent) }
            }
        }
        out.write("\r\n--$boundary--\r\n".toByteArray())
        return out.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> =
            Response.success(String(response.data, Charsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: String) {
        listener.onResponse(response)
    }
}
