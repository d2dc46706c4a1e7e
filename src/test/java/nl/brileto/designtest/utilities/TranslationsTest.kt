/*
 * Checks how errors become text for the user. Translations maps Volley error types to translated
 * messages and passes other exceptions' messages through unchanged. AlmaLog classifies network
 * errors and gives the same friendly text.
 */
package nl.brileto.designtest.utilities

import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TranslationsTest {

    @Test
    fun errorsBecomeTextsForTheUser() {
        val context = RuntimeEnvironment.getApplication()
        // Loads the texts for the current locale before any of them is read.
        Translations.updateLocale(context)
        val noConnection = Translations.app_error_no_connection

        assertEquals(noConnection, Translations.errorTranslations(context, NoConnectionError()))
        assertEquals(Translations.app_error_server, Translations.errorTranslations(context, ServerError()))
        // RestClient's failures carry the server's message, which is shown as it is.
        assertEquals("Wrong password", Translations.errorTranslations(context, Exception("Wrong password")))
        // The unknown-error text puts the code in parentheses with an E prefix.
        assertEquals("Something went wrong. (E2)", Translations.unknown_error(2))

        assertTrue(AlmaLog.isNetworkError(TimeoutError()))
        // A message that contains the no-connection text followed by an ErrorCodes value also
        // counts as a network error.
        assertTrue(AlmaLog.isNetworkError(Exception("$noConnection ${ErrorCodes(1)}")))
        assertFalse(AlmaLog.isNetworkError(Exception("Wrong password")))
        assertEquals(noConnection, AlmaLog.printFriendlyError(NoConnectionError()))
        assertEquals("Wrong password", AlmaLog.printFriendlyError(Exception("Wrong password")))
    }
}
