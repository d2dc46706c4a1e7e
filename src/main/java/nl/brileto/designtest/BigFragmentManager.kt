/*
 * Keeps a list of PageFragments that mirrors the fragment back stack of one activity, with pages
 * shown in R.id.frameholder. push adds a page to both the list and the back stack, while replace
 * resets the list to a single page without a back-stack entry. popTop removes the top page, passes
 * that page's after-close link to the page now exposed, and resumes it. The bottom page is never
 * popped. closeStack keeps popping until it closes a page flagged newStack.
 */
package nl.brileto.designtest

import nl.brileto.designtest.extensions.hideKeyboard
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.datastructures.PageAction

class BigFragmentManager(private val mainActivity: BaseActivity) {
    /**
     * The last element is the visible page.
     */
    private var stack: List<PageFragment> = listOf()
    enum class Animation(val in_action: Int, val out_action: Int) {
        FADE(R.anim.fadein, R.anim.fadeout),
        SLIDE_BOTTOM (R.anim.slide_in_bottom, R.anim.slide_out_bottom)
    }
    /**
     * Returns true when a page was popped and popping may go on. Returns false when nothing was
     * popped, or when until_new_stack is set and the closed page had newStack.
     */
    fun popTop(until_new_stack: Boolean = false): Boolean {
        if (hasItemsOnStack()) {
            // The fragment transaction is skipped if the manager is destroyed or the activity is
            // finishing, but the list below is trimmed anyway.
            if (!mainActivity.supportFragmentManager.isDestroyed) {
                try {
                    if (!mainActivity.isFinishing)
                        mainActivity.supportFragmentManager.popBackStackImmediate()
                } catch (e: IllegalStateException) {
                    AlmaLog.d(e)
                }
            }

            // closed is the page being removed. top is the page now shown beneath it.
            val closed = stack.lastOrNull()
            stack = stack.dropLast(1)

            val top = stack.lastOrNull()


            // A link from the closed page is wrapped with the "CURRENT_PAGE" target and sent to
            // the new top before that page's onResume.
            val pageAction = closed?.runThisLinkAfterClose()?.run {
                PageAction("CURRENT_PAGE", this)
            }

            pageAction?.run {
                top?.broadcastPageAction(this)
            }

            top?.onResume()

            mainActivity.hideKeyboard()

            // Example: until_new_stack true and closed.newStack true gives false, which stops
            // closeStack after removing that page.
            return !(until_new_stack && closed?.newStack == true)
        } else {
            // With one or no pages nothing is popped; the current page is just resumed.
            stack.lastOrNull()?.onResume()
        }
        return false
    }

    fun isLastOnStack(): Boolean {
        val top = stack.lastOrNull()
        return (stack.size <= 1) || top == null || top.newStack
    }

    fun closeStack() {
        // Stops when only one page remains or a newStack page has just been closed.
        while (popTop(true)) {
            AlmaLog.d("pop layer")
        }
    }

    fun hasItemsOnStack(): Boolean {
        return (stack.size > 1)
    }

    fun replace(pageFragment: PageFragment, animation: Animation) {
        stack = listOf(pageFragment)
        if (!mainActivity.isFinishing) {
            mainActivity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(animation.in_action, animation.out_action, animation.in_action, animation.out_action)
                    .replace(R.id.frameholder, pageFragment).commitAllowingStateLoss()
            // onResume is called here by hand, but push does not call it.
            pageFragment.onResume()
        }
    }

    fun push(pageFragment: PageFragment, animation: Animation) {
        stack += pageFragment
        if (!mainActivity.isFinishing) {
            mainActivity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(animation.in_action, animation.out_action, animation.in_action, animation.out_action)
                    .add(R.id.frameholder, pageFragment).addToBackStack(null).commitAllowingStateLoss()
        }
    }

    fun getCurrentActive(): PageFragment? {
        return stack.lastOrNull()
    }

    fun isSameAsStackTop(currentPageFragment: PageFragment): Boolean {
        // Elvis binds tighter than ||, so a navigation drawer fragment counts as the top even when
        // the stack is empty.
        return getCurrentActive()?.run { this == currentPageFragment } ?: false || currentPageFragment.isNavigationDrawer()
    }
}
