/*
 * Schedules the next step: TestLoopStep picks the runnable for id + 1, which is posted on the
 * step's handler after 1000 ms.
 */
package nl.brileto.designtest.utilities

/**
 * Called once a page's screenshot is saved: the next page follows after one second.
 */
class ScreenshotCallback(private val runnable: TestLoopRunnable) : () -> Unit {
    override fun invoke() {
        val step = runnable.step
        step.handler.postDelayed(step.invoke(runnable.id + 1, runnable.steps), 1000)
    }
}
