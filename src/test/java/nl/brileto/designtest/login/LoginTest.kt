/*
 * Drives the login screens under Robolectric against BackendServer on localhost. Each test
 * launches LoginActivity, picks a login fragment, types and taps in its views, and follows the
 * activities it starts. It then checks the page title MainActivity receives in its authentication
 * result. clean resets state that lasts between tests before each one, and close tears down
 * afterwards every activity made through build. Most waits go through waitUntil, which pumps the
 * main looper so that Volley's answers are delivered.
 */
package nl.brileto.designtest.login

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import backend.BackendServer
import com.arlib.floatingsearchview.FloatingSearchView
import com.facebook.AccessToken
import com.facebook.login.LoginResult
import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.barcode.Barcode
import com.karumi.dexter.DexterActivity
import nl.brileto.designtest.AppController
import nl.brileto.designtest.LoginActivity
import nl.brileto.designtest.LoginActivity.FragmentTypes
import nl.brileto.designtest.MainActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.TestSupport.waitUntil
import nl.brileto.designtest.activities.ClassiLoginButtonsActivity
import nl.brileto.designtest.activities.ClassiLoginFormActivity
import nl.brileto.designtest.activities.EIQRScanner
import nl.brileto.designtest.activities.EventInsightContainerSearchActivity
import nl.brileto.designtest.activities.EventInsightiLoginFormActivity
import nl.brileto.designtest.activities.FacebookLoginCallback
import nl.brileto.designtest.extensions.getAuthenticationResult
import nl.brileto.designtest.extensions.putAuthenticationResult
import nl.brileto.designtest.loginfragments.BaseLoginFragment
import nl.brileto.designtest.loginfragments.EventInsightLoginFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The login screens, from LoginActivity through each screen's own views to MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Read on each use, so it is always the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clean() {
        TestSupport.startBackend()
        // Emptied so that startup settings from an earlier test do not reach this one; tests that
        // need settings fill the map before launching.
        BackendServer.startup.clear()
        // State that outlives one test's application: the session singleton, sticky startup
        // settings, the guest auto-login flag and Dexter's instance (bound to the first application).
        SessionManager.forgetSessionInstance()
        EventBus.getDefault().removeAllStickyEvents()
        AppController.disableAutoLogin = false
        TestSupport.bindDexter(app)
    }

    /**
     * Every controller made by build, in order, so that close can reach all of them.
     */
    private val started = mutableListOf<ActivityController<*>>()

    /** Stops what a test started, so its screens leave EventBus before the next test. */
    @After
    fun close() = started.forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * The controller is recorded before setup runs, so an activity whose setup throws is still
     * torn down. setup takes the activity through create, start, resume and visible.
     */
    private fun <T : Activity> build(cls: Class<T>, intent: Intent?): T =
            Robolectric.buildActivity(cls, intent).also { started.add(it) }.setup().get()

    /**
     * Defaults to an explicit LoginActivity intent with no extras, which shows the screen the
     * resources configure.
     */
    private fun launch(intent: Intent = Intent(app, LoginActivity::class.java)) = build(LoginActivity::class.java, intent)

    /**
     * With a type, the fragment is replaced first, and idling lets the transaction and its view
     * creation finish. The cast and view!! fail the test if the content fragment is not a
     * BaseLoginFragment with a view.
     */
    private fun screen(a: LoginActivity, type: FragmentTypes? = null): View {
        type?.let { a.applyLoginFragment(it, null) }
        TestSupport.idle()
        return (a.fragmentManager.findFragmentById(android.R.id.content) as BaseLoginFragment).view!!
    }

    /**
     * Sets the text directly, so no key events or input method are involved.
     */
    private fun type(v: View, id: Int, text: String) = v.findViewById<EditText>(id).setText(text)
    /**
     * performClick returns true only when a click listener ran, so a button without a handler
     * fails the test.
     */
    private fun tap(v: View, id: Int) = assertTrue(v.findViewById<View>(id).performClick())

    /** The next started activity of the given class (others, like Dexter's, are skipped). */
    private fun next(a: Activity, cls: Class<*>): Intent {
        var found: Intent? = null
        waitUntil(what = cls.simpleName) {
            // Takes queued intents one at a time and drops those of other classes. An empty queue
            // breaks out of the inner loop, and waitUntil idles before trying again.
            while (found == null) found = (shadowOf(a).nextStartedActivity ?: break).takeIf { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    /** MainActivity was started with the authentication result; returns its first page's title. */
    private fun mainTitle(a: Activity): String {
        // Consumes MainActivity's intent and requires it to carry an authentication result.
        val result = next(a, MainActivity::class.java).getAuthenticationResult()
        assertNotNull(result)
        return result!!.page.title
    }

    /** The shown alert (busy dialogs left out). */
    private fun dialog(): AlertDialog {
        var d: AlertDialog? = null
        // ProgressDialog extends AlertDialog, so busy dialogs are excluded by hand. Only a dialog
        // that is still showing counts.
        waitUntil(what = "dialog") { d = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !is ProgressDialog && it.isShowing }; d != null }
        return d!!
    }

    private fun message(d: AlertDialog) = shadowOf(d).message.toString()

    /** Dexter's permission activity comes up; the camera is allowed. */
    private fun allowCamera() {
        // Granted before Dexter's activity is built, so the shadow application reports the camera
        // as granted when asked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var dexter: Intent? = null
        waitUntil(what = "permission request") {
            // Waits for the DexterActivity intent on the application's queue; any other intent
            // taken here is dropped.
            dexter = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DexterActivity::class.java.name }; dexter != null
        }
        // Building the activity lets Dexter complete the request, and idling runs whatever it
        // posts on the main looper.
        build(DexterActivity::class.java, dexter)
        TestSupport.idle()
    }

    @Test
    fun startShowsConfiguredScreen() {
        val a = launch()
        // Launching creates the app's Volley request queue and points RestClient at the server_url
        // resource.
        assertNotNull(AppController.instance!!.requestQueue)
        assertEquals(app.getString(R.string.server_url), RestClient.baseUrl)
        assertEquals("EVENTINSIGHT", app.getString(R.string.login_screen))
        // No type is applied, so this is the screen shown by default, an
        // EventInsightLoginFragment.
        screen(a)
        assertTrue(a.fragmentManager.findFragmentById(android.R.id.content) is EventInsightLoginFragment)
    }

    @Test
    fun userLoginRemembersNameAndWrongPasswordShowsServerMessage() {
        val a = launch()
        // NORMAL screen. The first attempt uses a wrong password and submits with Enter.
        var v = screen(a, FragmentTypes.NORMAL)
        type(v, R.id.username, "anna")
        type(v, R.id.password, "wrong")
        // Enter in the password field logs in too.
        v.findViewById<EditText>(R.id.password).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The alert shows the server's message unchanged.
        assertEquals("The password for 'anna' is wrong", message(dialog()))

        // Applying NORMAL again builds a new view. The username still being filled in shows that
        // it was kept after the old view was gone.
        v = screen(a, FragmentTypes.NORMAL)
        assertEquals("anna", v.findViewById<EditText>(R.id.username).text.toString())
        type(v, R.id.password, "tulip42")
        tap(v, R.id.loginButton)
        // The right password reaches MainActivity with that user's welcome page.
        assertEquals("Welcome, Anna de Vries", mainTitle(a))
    }

    @Test
    fun guestLoginPassesPushLinkAndTabOn() {
        // A push intent whose open_link and open_tab must reach MainActivity unchanged.
        val push = Intent(app, LoginActivity::class.java).putExtra("open_link", "intern-link:v3/view/page/wall").putExtra("open_tab", 2)
        val a = launch(push)
        // The GUEST screen logs in without any tap, and next finds MainActivity's intent.
        screen(a, FragmentTypes.GUEST)
        val main = next(a, MainActivity::class.java)
        assertEquals("intern-link:v3/view/page/wall", main.getStringExtra("open_link"))
        assertEquals(2, main.getIntExtra("open_tab", 0))
        val result = main.getAuthenticationResult()!!
        // The guest result carries three bottom tabs and is reused below.
        assertEquals(3, result.tabs.size)

        // The guest link of the default screen.
        SessionManager.getInstance().forgetSession()
        // With the guest session forgotten, the guest link on the NORMAL screen logs in again from
        // scratch.
        tap(screen(a, FragmentTypes.NORMAL), R.id.loginAsGuest)
        assertEquals("Welcome, guest", mainTitle(a))

        // A push tapped while logged in carries the result: straight on to MainActivity.
        val b = launch(Intent(app, LoginActivity::class.java).apply { putAuthenticationResult(result); putExtra("open_tab", 1) })
        // MainActivity gets open_tab 1 from the new intent, and LoginActivity finishes itself.
        assertEquals(1, next(b, MainActivity::class.java).getIntExtra("open_tab", 0))
        assertTrue(b.isFinishing)
    }

    @Test
    fun postalCodeLogin() {
        val a = launch()
        val v = screen(a, FragmentTypes.MUNICIPALITY)
        // The MUNICIPALITY screen logs in with a postal code alone.
        type(v, R.id.postalCode_field, "1234AB")
        tap(v, R.id.loginButton)
        assertEquals("Welcome, Amstelveen", mainTitle(a))
    }

    @Test
    fun startupSettingsRegisterAndAccountForm() {
        // Set before launch, so the startup answer already carries them.
        BackendServer.startup["show_qr"] = false
        BackendServer.startup["qr_fast_login_text"] = "Fast"
        val a = launch()
        val v = screen(a)
        // Waits for the sticky StartupResponse with the new text, then idles once more so the
        // screen can apply it before the QR button is checked.
        waitUntil(what = "startup answer") { EventBus.getDefault().getStickyEvent(RestClient.Companion.StartupResponse::class.java)?.qrFastLoginText == "Fast" }
        TestSupport.idle()
        assertEquals(View.GONE, v.findViewById<View>(R.id.qrButton).visibility)

        // The register button leads to a guest session.
        tap(v, R.id.registerButtonText)
        assertEquals("Welcome, guest", mainTitle(a))

        // The same view is still used after MainActivity started. The already-have-an-account link
        // opens the form activity, which is built here from the intent it sent.
        tap(v, R.id.alreadyAccount)
        val form = build(EventInsightiLoginFormActivity::class.java, next(a, EventInsightiLoginFormActivity::class.java))
        form.findViewById<EditText>(R.id.username).setText("bram")
        form.findViewById<EditText>(R.id.password).setText("canal7")
        // On this form the login button is a TextView.
        assertTrue(form.findViewById<TextView>(R.id.loginButtonText).performClick())
        assertEquals("Welcome, Bram Jansen", mainTitle(form))
    }

    @Test
    fun startupGuestAutoLogin() {
        // With auto_login_guest set, the launch alone, without choosing a screen, reaches
        // MainActivity as a guest.
        BackendServer.startup["auto_login_guest"] = true
        assertEquals("Welcome, guest", mainTitle(launch()))
    }

    @Test
    fun qrScannerAndDeepLink() {
        val a = launch()
        val v = screen(a)
        // The QR button becomes visible only once the startup settings are in, so the test waits
        // for it.
        waitUntil(what = "QR button") { v.findViewById<View>(R.id.qrButton).visibility == View.VISIBLE }
        tap(v, R.id.qrButton)
        allowCamera()
        // The scanner is started for a result, with QR_SCAN_CODE as its request code.
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals(EIQRScanner.QR_SCAN_CODE, scan.requestCode)
        val scanner = build(EIQRScanner::class.java, scan.intent)
        (scanner.supportFragmentManager.findFragmentById(R.id.barcode) as BarcodeCapture).scan(Barcode("QR-ANNA-2026"))
        // After a barcode is fed to the BarcodeCapture fragment, idling lets the scanner set its
        // result and finish.
        TestSupport.idle()
        assertTrue(scanner.isFinishing)
        // The scanner's result code and intent are handed back to LoginActivity, as its
        // onActivityResult would receive them.
        shadowOf(a).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("Welcome, Anna de Vries", mainTitle(a))

        // A VIEW intent with a qr query parameter logs in straight from the link.
        val link = launch(Intent(Intent.ACTION_VIEW, Uri.parse("eventinsight://login?qr=QR-BRAM-2026"), app, LoginActivity::class.java))
        assertEquals("Welcome, Bram Jansen", mainTitle(link))
    }

    @Test
    fun resumeSessionAndFailureDialog() {
        // A stored token that the server accepts: the launch resumes the session and goes on to
        // MainActivity.
        SessionManager.getInstance().updateSession("stored-anna-token")
        assertEquals("Welcome, Anna de Vries", mainTitle(launch()))

        // A token the server has ended: resuming fails and the server's message is shown.
        SessionManager.getInstance().updateSession("expired-token")
        val a = launch()
        val first = screen(a)
        var d = dialog()
        assertEquals("Your session has ended, please log in again", message(d))
        // After the positive button, another failure dialog must appear, a different object from
        // the first.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "second failure") { ShadowAlertDialog.getLatestAlertDialog().let { it !== d && it !is ProgressDialog && it?.isShowing == true } }
        d = dialog()
        // The negative button forgets the session and brings up a new login screen.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertFalse(SessionManager.getInstance().hasToken())
        assertTrue(screen(a) !== first)
    }

    @Test
    fun containerFavouritesSearchOpenAndLogout() {
        val a = launch()
        val login = screen(a, FragmentTypes.NORMAL)
        type(login, R.id.username, "anna")
        type(login, R.id.password, "tulip42")
        tap(login, R.id.loginButton)
        // Only the login matters here; it leaves a container token behind.
        mainTitle(a)
        assertTrue(SessionManager.getInstance().hasContainerToken())

        // The CONTAINER screen loads two favourites from the server. The user-login row is visible
        // because a session exists.
        val v = screen(a, FragmentTypes.CONTAINER)
        val list = v.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil(what = "favourites") { list.adapter!!.itemCount == 2 && v.findViewById<View>(R.id.loading).visibility == View.GONE }
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.userlogin_holder).visibility)

        // The search holder opens a separate search activity, built here from its intent.
        tap(v, R.id.search_holder_constraint)
        val search = build(EventInsightContainerSearchActivity::class.java, next(a, EventInsightContainerSearchActivity::class.java))
        val field = search.findViewById<FloatingSearchView>(R.id.floating_search_view).findViewById<EditText>(R.id.search_bar_text)
        field.requestFocus()
        field.setText("harbour")
        val results = search.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the query gives exactly one result.
        waitUntil(what = "search results") { results.adapter!!.itemCount == 1 }
        // Measured and laid out by hand so that the RecyclerView binds its view holders; without a
        // layout, findViewHolderForAdapterPosition returns null.
        results.measure(0, 0); results.layout(0, 0, 1000, 1000)
        assertEquals("Harbour Run", results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.item_title).text)
        // Tapping the result logs in to that event and reaches MainActivity from the search
        // activity.
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("Welcome, Anna de Vries", mainTitle(search))

        // The user-login button asks for confirmation. Confirming drops the container token, and
        // the next screen hides the row.
        tap(v, R.id.userlogin)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertFalse(SessionManager.getInstance().hasContainerToken())
        assertEquals(View.GONE, screen(a).findViewById<View>(R.id.userlogin_holder).visibility)
    }

    @Test
    fun playgroundScansEnvironmentThenLogsIn() {
        val a = launch()
        val v = screen(a, FragmentTypes.PLAYGROUND)
        // The fields stay disabled until an environment is scanned.
        assertFalse(v.findViewById<EditText>(R.id.username).isEnabled)
        // Camera permission first, then 800 ms of looper time for the camera dialog that follows.
        allowCamera()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val camera = ShadowDialog.getLatestDialog().findViewById<FrameLayout>(R.id.camera_view_holder).getChildAt(0) as SurfaceView
        // Robolectric creates no real surface, so the SurfaceView holder's callbacks are fired by
        // hand.
        shadowOf(camera).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(camera.holder) }
        // The code given here names the environment demo.
        CameraSource.showCode("base_url=demo")
        TestSupport.idle()
        assertEquals("demo", v.findViewById<TextView>(R.id.environment).text.toString())
        assertTrue(v.findViewById<EditText>(R.id.username).isEnabled)

        type(v, R.id.username, "anna")
        type(v, R.id.password, "tulip42")
        tap(v, R.id.loginButton)
        assertEquals("Welcome, Anna de Vries", mainTitle(a))
        // Logging in after the scan has moved RestClient's base URL to server_url followed by
        // demo/server/.
        assertEquals(app.getString(R.string.server_url) + "demo/server/", RestClient.baseUrl)
    }

    @Test
    fun classiFacebookAndForm() {
        val a = launch()
        // On the CLASSI screen, normal_login opens the buttons activity.
        tap(screen(a, FragmentTypes.CLASSI), R.id.normal_login)
        val buttons = build(ClassiLoginButtonsActivity::class.java, next(a, ClassiLoginButtonsActivity::class.java))
        // The stand-in signs nobody in: the button alone starts nothing.
        assertTrue(buttons.findViewById<View>(R.id.login_with_facebook).performClick())
        TestSupport.idle()
        assertNull(shadowOf(buttons).nextStartedActivity)
        // The Facebook success callback is called directly with a token, and that alone logs in.
        FacebookLoginCallback(buttons).onSuccess(LoginResult(AccessToken("fb-token-anna", "app", "fb-1001")))
        assertEquals("Welcome, Anna de Vries", mainTitle(buttons))

        // normal_login on the buttons activity opens the form, whose own login also reaches
        // MainActivity.
        assertTrue(buttons.findViewById<View>(R.id.normal_login).performClick())
        val form = build(ClassiLoginFormActivity::class.java, next(buttons, ClassiLoginFormActivity::class.java))
        form.findViewById<EditText>(R.id.username).setText("bram")
        form.findViewById<EditText>(R.id.password).setText("canal7")
        assertTrue(form.findViewById<View>(R.id.loginButton).performClick())
        assertEquals("Welcome, Bram Jansen", mainTitle(form))
    }
}
