// Stand-in for the anko-commons library (not served by any registry): only the eight helpers that the
// app calls, written from their callers.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("write-only")
    set(value) = setBackgroundColor(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.singleLine: Boolean
    get() = maxLines == 1
    set(value) = setSingleLine(value)

var ViewGroup.MarginLayoutParams.margin: Int
    get() = throw UnsupportedOperationException("write-only")
    set(value) = setMargins(value, value, value, value)

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

inline fun ViewGroup.forEachChild(action: (View) -> Unit) {
    for (i in 0 until childCount) action(getChildAt(i))
}

inline fun ViewGroup.firstChild(predicate: (View) -> Boolean): View {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (predicate(child)) return child
    }
    throw NoSuchElementException("No element matching predicate was found.")
}

/**
 * Holds the receiver strongly, while real Anko keeps only a weak reference to it.
 */
class AnkoAsyncContext<T>(val receiver: T)

private val asyncExecutor = Executors.newCachedThreadPool()

/**
 * An exception thrown by task stays inside the returned Future and is never seen, while real
 * Anko's default handler prints it.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) =
    asyncExecutor.submit { AnkoAsyncContext(this).task() }
