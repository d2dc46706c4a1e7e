// Stand-in for Crashlytics (crash-reporting service): it keeps the user identifier and reports nothing.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

/**
 * Keeps the identifier for reading back, where real Crashlytics attaches it to crash reports.
 */
class Crashlytics : Kit() {
    companion object {
        var identifier: String? = null

        @JvmStatic
        fun setUserIdentifier(identifier: String?) {
            this.identifier = identifier
        }
    }
}
