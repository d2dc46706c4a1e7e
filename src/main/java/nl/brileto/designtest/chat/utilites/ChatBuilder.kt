/*
 * forget neither keeps nor clears any state and only writes a debug log line, so it may be called
 * any number of times.
 */
package nl.brileto.designtest.chat.utilites

import nl.brileto.designtest.utilities.AlmaLog

/**
 * The chat session of the logged-in user. No chat client exists in this app (ChatAction's bodies
 * are empty), so at logout there is no chat login to drop.
 */
object ChatBuilder {
    fun forget() {
        AlmaLog.d("Chat session forgotten")
    }
}
