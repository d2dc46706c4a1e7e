package nl.brileto.designtest.utilities

import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.text.format.DateFormat

import java.io.File
import java.io.FileOutputStream
import java.util.Date

import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.support.FormData

object TestHelperClass {

    fun openTestLoop(dep: ActionHandler.DepInjection) {
        val link = dep.link
        val pageFragment = dep.page_fragment

        // Handler() binds to the calling thread's looper, so this must run on a thread that has
        // one.
        val handler = Handler()
        val starter = TestLoopStarter(handler, pageFragment)
        val step = TestLoopStep(pageFragment, starter, handler)

        RestClient.getDefaultConnection().get(link, FormData(), TestLoopCallback(pageFragment, handler, step))
    }

    fun takeScreenshot(v1: android.view.View, filename: String) {
        val now = Date()
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now)

        try {
            // Writes to <external storage>/tests/<filename>.jpg, replacing any existing file with
            // that name.
            val imgurl = Environment.getExternalStorageDirectory().toString() + "/tests/"
            val imgpath = imgurl + filename + ".jpg"
            File(imgurl).mkdirs()

            v1.setDrawingCacheEnabled(true)

            // The bitmap is copied before the drawing cache is disabled, because disabling it
            // discards the cached bitmap.
            val bitmap = Bitmap.createBitmap(v1.getDrawingCache())
            v1.setDrawingCacheEnabled(false)

            val imageFile = File(imgpath)

            val fileOutputStream = FileOutputStream(imageFile)

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)

            fileOutputStream.flush()
            fileOutputStream.close()

        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

}
