// Stand-in for the Facebook SDK's AccessToken. Nobody is ever signed in by the stand-in, so there is
// no current token.
package com.facebook

class AccessToken(val token: String, val applicationId: String, val userId: String) {
    companion object {
        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = null
    }
}
