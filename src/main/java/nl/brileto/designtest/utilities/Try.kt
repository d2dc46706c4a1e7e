/*
 * Failure is a Try<Nothing>, so through out T it fits any Try<T>.
 */
package nl.brileto.designtest.utilities

/**
 * The outcome of a request handed to a single callback.
 */
sealed class Try<out T> {
    class Success<out T>(val value: T) : Try<T>()
    class Failure(val exception: Throwable) : Try<Nothing>()
}
