/*
 * Ends the loop by logging completion and queueing refreshPage on the handler, so the refresh runs
 * after work that is already queued.
 */
package nl.brileto.designtest.utilities

import android.os.Handler

import nl.brileto.designtest.PageFragment

/**
 * Runs when every page of the test loop was shown: the fragment gets its own page back.
 */
class TestLoopStarter(private val handler: Handler, private val pageFragment: PageFragment) : Runnable {
    override fun run() {
        AlmaLog.d("TESTING done")
        handler.post { pageFragment.refreshPage() }
    }
}
