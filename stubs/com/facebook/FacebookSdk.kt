// Stand-in for the Facebook SDK's FacebookSdk (the sign-in service is not available here).
package com.facebook

import android.content.Context

object FacebookSdk {
    /**
     * Does nothing here, where the real call sets up the SDK for the given context.
     */
    @JvmStatic
    fun sdkInitialize(context: Context) {
    }
}
