/*
 * Callback that takes a value of type T and returns a result of type R.
 */
package nl.brileto.designtest.callbacks

interface AlmanCallbackWithReturn<T, R> {
    fun onAction(link: T): R
}
