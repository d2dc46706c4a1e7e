// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the push service's registration
// token. The token is made once, on first use, and kept for the life of the process.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * A new value in each process, while the real token outlives the process until it is
     * refreshed.
     */
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val made by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = made
    }
}
