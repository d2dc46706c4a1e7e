/*
 * Chooses the runnable for each step of the page loop. doShot takes a screenshot of the fragment's
 * view on the handler and then calls back so the loop can go on.
 */
package nl.brileto.designtest.utilities

import android.os.Handler

import nl.brileto.designtest.PageFragment
import nl.brileto.designtest.structure.Page

/**
 * Hands out the runnable for step id: a TestLoopRunnable while pages are left, the starter once
 * the walk is past the last page.
 */
class TestLoopStep(val pageFragment: PageFragment, private val starter: TestLoopStarter, val handler: Handler) {

    /**
     * With three pages, ids 0 to 2 give TestLoopRunnables and id 3 gives the starter.
     */
    operator fun invoke(id: Int, steps: List<Page?>): Runnable =
            if (id < steps.size) TestLoopRunnable(this, steps, id) else starter

    /**
     * Posted, so the page applied just before is drawn when the shot is taken.
     */
    fun doShot(name: String, callback: ScreenshotCallback) {
        handler.post {
            // Without a view no screenshot is taken, but the callback still runs, so the loop does
            // not stall.
            pageFragment.view?.let { TestHelperClass.takeScreenshot(it, name) }
            callback()
        }
    }
}
