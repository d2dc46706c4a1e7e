/*
 * Sends the device's push registration id to the backend as a Runnable. It posts to the base url
 * when an app token exists and to the container url when a container token exists, so one run
 * sends zero, one or two requests.
 */
package nl.brileto.designtest.utilities

import java.io.IOException

import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.support.FormData

class StoreFcmTokenTask(private val registrationId: String): Runnable {

    override fun run() {
        val args = FormData()
        try {
            args.putAll(RestClient.defaultArguments())
            // Both requests share this one form of default arguments plus regid.
            args.put("regid", registrationId)

            if(SessionManager.getInstance().hasToken()) {
                RestClient.containerGCMRequest(RestClient.baseUrl, args, GcmResponseCallback)
            }
            if(SessionManager.getInstance().hasContainerToken()) {
                RestClient.containerGCMRequest(RestClient.containerUrl, args, ContainerGcmResponseCallback)
            }
        } catch (e: IOException) {
            AlmaLog.e(e)
        }
    }
}
