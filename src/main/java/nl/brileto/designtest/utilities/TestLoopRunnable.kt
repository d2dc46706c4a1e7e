package nl.brileto.designtest.utilities

import android.view.View

import nl.brileto.designtest.extensions.findByIdAndType
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.R

/**
 * id indexes steps. A null page, a detached view or a page that fails skips to the next index
 * after one second.
 */
class TestLoopRunnable(val step: TestLoopStep, val steps: List<Page?>, val id: Int): Runnable {
    override fun run() {
        try {
            val p = steps[id];

            val view = step.pageFragment.view

            if (p == null || view == null) {
                AlmaLog.d("TESTING Unknown thing on $id ")

                step.handler.postDelayed(step.invoke(id + 1, steps), 1000)
                return;
            } else {
                AlmaLog.d("TESTING Applying $id ")

                // Both layers are hidden before each page is applied, so the shot shows only the
                // page content.
                view.findByIdAndType<View>(R.id.backgroundView).visibility = View.GONE
                view.findByIdAndType<View>(R.id.darken_layer).visibility = View.GONE

                val widgets: List<Widget> = p.groups.map { it.widgets }.flatten()
                val text = widgets.map { it.widgetType }.joinToString(",")

                AlmaLog.d("TESTING widgets: $text")

                step.pageFragment.applyPage(p)

                // Invalidate the view such that on the next invocation (post) it is rendered
                // That way everything is drawn correctly
                view.invalidate()
                // The first widget of the first group names the shot. An empty page throws: the
                // exception is printed and the walk goes on with the next step.
                step.doShot(p.groups.first().widgets.first().widgetType, ScreenshotCallback(this))
            }
        } catch (e: Exception) {
            e.printStackTrace();
            step.handler.postDelayed(step.invoke(id + 1, steps), 1000)
        }
    }
}
