/*
 * Helpers for a visual test run: openTestLoop fetches a test definition from a link and wires a
 * starter, a step and a callback around one Handler, and takeScreenshot saves a view as a JPEG
 * file.
 */
package nl.brileto.designtest.utilities

import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler

import java.io.File
import java.io.FileOutputStream

import nl.brileto.designtest.ActionHandler
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.support.FormData

object TestHelperClass {

    fun openTestLoop(dep: ActionHandler.DepInjection) {
        val link = dep.link
        val pageFragment = dep.page_fragment

        // Handler() binds to the calling thread's Looper, so openTestLoop must run on a thread
        // that has one, normally the main thread.
        val handler = Handler()
        val starter = TestLoopStarter(handler, pageFragment)
        val step = TestLoopStep(pageFragment, starter, handler)

        RestClient.getDefaultConnection().get(link, FormData(), TestLoopCallback(pageFragment, handler, step))
    }

    fun takeScreenshot(view: android.view.View, filename: String) {
        try {
            // For filename "home" the image lands at <external storage>/tests/home.jpg, and the
            // folder is created if it is absent.
            val imgurl = Environment.getExternalStorageDirectory().toString() + "/tests/"
            val imgpath = imgurl + filename + ".jpg"
            File(imgurl).mkdirs()

            view.setDrawingCacheEnabled(true)

            // The drawing cache is copied before it is disabled, because turning the cache off can
            // discard the bitmap it holds.
            val bitmap = Bitmap.createBitmap(view.getDrawingCache())
            view.setDrawingCacheEnabled(false)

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
