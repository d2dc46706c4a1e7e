/*
 * Loads four certificates from raw resources into an in-memory key store and turns that store into
 * a TLS socket factory whose trust managers judge server chains against those entries. getCert
 * parses each resource as X.509, and createCerSafety stores the results under fixed aliases.
 */
package nl.brileto.designtest.utilities

import android.content.Context

import java.io.BufferedInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

import nl.brileto.designtest.R

// Builds an SSL socket factory that only trusts the certificates bundled as raw resources
class PubKeyManager {
    fun createCerSafety(context: Context): SSLSocketFactory {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with a null stream and password creates an empty store for the entries below to
        // fill.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("comodo", getCert(R.raw.comodo, context))
        keyStore.setCertificateEntry("debug", getCert(R.raw.backup_cert, context))
        keyStore.setCertificateEntry("baltimore", getCert(R.raw.baltimore, context))
        keyStore.setCertificateEntry("cybertrustroot", getCert(R.raw.cybertrustroot, context));
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val sslContext = SSLContext.getInstance("TLS")
        // With no key managers, no client certificate is offered; the null random source lets the
        // provider pick its default.
        sslContext.init(null, trustManagerFactory.trustManagers, null)
        return sslContext.socketFactory
    }

    /**
     * A missing resource or a file that is not a valid certificate surfaces as one of these
     * exceptions, which createCerSafety passes on to its caller.
     */
    @Throws(IOException::class, CertificateException::class)
    private fun getCert(cerRaw: Int, context: Context): Certificate {
        val cf = CertificateFactory.getInstance("X.509")
        val caInput = BufferedInputStream(context.resources.openRawResource(cerRaw))
        val ca = cf.generateCertificate(caInput)
        caInput.close()
        return ca
    }
}
