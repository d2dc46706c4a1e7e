/*
 * Implementers receive a Context in runAsync to do their preload work.
 */
package nl.brileto.designtest.link

import android.content.Context

/**
 * A link that does its own background work when it is queued for preloading.
 */
interface PreloadInterface {
    fun runAsync(context: Context)
}
