/*
 * Each call starts a new plain thread that runs StoreFcmTokenTask with the given token; nothing
 * waits for it.
 */
package nl.brileto.designtest.utilities

/**
 * Hands the push token to every backend that holds a session. The requests are built off the main
 * thread by StoreFcmTokenTask.
 */
class MyFirebaseInstanceIdService {
    companion object {
        fun storeFcmToken(token: String) {
            Thread(StoreFcmTokenTask(token)).start()
        }
    }
}
