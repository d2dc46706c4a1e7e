/*
 * Helpers the tests share: a backend start that tolerates a busy port, a reset of Dexter's
 * singleton, and a polling wait that pumps the main looper between checks.
 */
package nl.brileto.designtest

import android.app.Application
import android.os.Looper
import backend.BackendServer
import com.karumi.dexter.Dexter
import java.net.BindException
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the tests: the backend stand-in on localhost (where R.string.server_url points) and a
 * wait that lets Volley's answers, delivered through the main looper, arrive.
 */
object TestSupport {
    fun startBackend() {
        try {
            // Listens on port 8765. A BindException means the server is already up in this JVM, so
            // it is ignored.
            BackendServer.start(8765)
        } catch (e: BindException) {
            // Another Robolectric sandbox of this JVM already serves on the port.
        }
    }

    /** Dexter keeps its instance, bound to the first application, across tests; it is bound to app. */
    fun bindDexter(app: Application) {
        // Clears Dexter's private static instance by reflection, so that initialize binds a fresh
        // one to the given application.
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Dexter.initialize(app)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks cond at least once, even with a zero timeout. On timeout, fail throws an
     * AssertionError that ends the loop; between rounds the loop sleeps 20 ms.
     */
    fun waitUntil(timeoutMs: Long = 15000, what: String = "", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
