/*
 * Generic single-method callback that receives one result of type T.
 */
package nl.brileto.designtest.callbacks

interface AlmanCallback<T> {
    fun onAction(result: T)
}
