/*
 * A Handler on the main looper runs tick, which logs and then reposts itself 30000 ms later. start
 * first removes any pending tick, so calling it twice never runs two chains. stop removes the
 * pending tick, which ends the loop.
 */
package nl.brileto.designtest.chat.utilites

import android.os.Handler
import android.os.Looper

import nl.brileto.designtest.utilities.AlmaLog

/**
 * Ticks every 30 seconds while the main screen is resumed, marking the user online. No chat
 * client exists in this app (ChatAction's bodies are empty), so a tick is only logged.
 */
class OnlineStatusTimer {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            AlmaLog.d("Online status: online")
            handler.postDelayed(this, 30000)
        }
    }

    fun start() {
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }
}
