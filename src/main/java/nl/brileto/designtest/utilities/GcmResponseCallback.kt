/*
 * Logs the result: the answer at debug level, or a failure with its stack trace at error level.
 */
package nl.brileto.designtest.utilities

import org.json.JSONObject

/**
 * The answer of the app backend's GCM_STORE.
 */
object GcmResponseCallback : (Try<JSONObject>) -> Unit {
    override fun invoke(result: Try<JSONObject>) {
        when (result) {
            is Try.Success -> AlmaLog.d("GCM_STORE answered: ${result.value}")
            is Try.Failure -> AlmaLog.e(result.exception)
        }
    }
}
