package nl.brileto.designtest.activities

import android.app.Activity
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.utilities.LoginFunctions

/**
 * Answer of a QR login: on to MainActivity, or the server's message in the error dialog.
 */
class QrResponseCallback(activity: Activity) : RestClient.ResponseCallback by LoginFunctions.resultCallback(activity)
