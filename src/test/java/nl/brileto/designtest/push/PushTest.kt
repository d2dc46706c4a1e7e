/*
 * Covers push messages, push token registration, image upload and preloading under Robolectric
 * against the local backend. Pushes go straight into FirebaseReceiver.onMessageReceived as a
 * RemoteMessage built from a data map, and the notifications they raise are read from the shadow
 * NotificationManager. A test that needs a session either logs in through Main.call or starts the
 * whole screen with Main.start. Sessions and the event bus live in singletons, so the test that
 * counts notifications resets both first.
 */
package nl.brileto.designtest.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import backend.BackendServer
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.net.URL
import nl.brileto.designtest.FirebaseReceiver
import nl.brileto.designtest.LoginActivity
import nl.brileto.designtest.MainActivity
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.classiwidgets.ClassiInputImageWidget
import nl.brileto.designtest.main.Main
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.utilities.Async
import nl.brileto.designtest.utilities.ImageUploadPubSub
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so every use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Logs in without opening a screen, which leaves a session stored for pushes and preloading.
     */
    private fun login() = Main.call { RestClient.getDefaultConnection().loginWithCredentials("anna", "tulip42", it) }

    /** A push raises a notification with its badge; tapping it opens the app at its link and tab. */
    @Test
    fun messageRaisesNotificationThatOpensTheApp() {
        TestSupport.startBackend()
        login()
        // The data map has the shape of a server push: badge becomes the notification number,
        // while link and tab go into the tap intent.
        Robolectric.setupService(FirebaseReceiver::class.java).onMessageReceived(RemoteMessage(mapOf(
                "title" to "New talk", "message" to "The keynote starts", "link" to "intern-link:v3/view/page/talks", "tab" to "1", "badge" to "3")))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(3, n.number)
        // savedIntent is the intent that the notification's PendingIntent would launch.
        val tap = shadowOf(n.contentIntent).savedIntent
        // The tap goes to LoginActivity first, with the link and tab as the open_link and open_tab
        // extras.
        assertEquals(LoginActivity::class.java.name, tap.component?.className)
        assertEquals("intern-link:v3/view/page/talks", tap.getStringExtra("open_link"))
        assertEquals(1, tap.getIntExtra("open_tab", 0))

        // The login screen resumes the stored session and goes on to the main screen there.
        val login = shadowOf(Robolectric.buildActivity(LoginActivity::class.java, tap).setup().get())
        TestSupport.waitUntil(what = "main screen") { login.peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        val a = Robolectric.buildActivity(MainActivity::class.java, login.nextStartedActivity).setup().get()
        Main.waitTitle(a, "Talks")
        assertEquals(1, a.getTabManager().getCurrentTabIndex())
    }

    /** No session, no notification; an open app holds a push back, or opens its link when asked to. */
    @Test
    fun pushIsShownOnlyWithASessionAndWhileTheAppIsClosed() {
        TestSupport.startBackend()
        // Earlier tests leave their session cached in the singleton and their screens registered on the bus.
        SessionManager.forgetSessionInstance()
        // Clearing EventBus's static defaultInstance by reflection gives a fresh bus, so no
        // activity left over from earlier tests answers that the app is open.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each message gets a freshly set up receiver service.
        fun push(vararg data: Pair<String, String>) {
            Robolectric.setupService(FirebaseReceiver::class.java).onMessageReceived(RemoteMessage(mapOf(*data)))
            Thread.sleep(700) // the app has 500 ms to say it is open
        }
        // Without a session the push shows nothing.
        push("title" to "Before login")
        assertEquals(0, shown.size())

        login()
        // No activity is open, so a push marked no_foreground_push still shows.
        push("title" to "Closed app", "no_foreground_push" to "true")
        assertEquals(1, shown.size())

        val a = Main.start()
        // With the screen open, no_foreground_push holds the notification back, and
        // open_link_directly takes the open screen to the link.
        push("title" to "Open app", "no_foreground_push" to "true", "open_link_directly" to "true", "link" to "intern-link:v3/view/page/talks")
        assertEquals(1, shown.size())
        Main.waitTitle(a, "Talks")
    }

    /** The main screen hands the push token to the app and the container backend of the session. */
    @Test
    fun tokenReachesEachBackendHoldingASession() {
        Main.start()
        // The session's form parameters hold both the app token and the container token.
        val session = SessionManager.getInstance().getFormDataParams()
        val token = FirebaseInstanceId.getInstance().token
        TestSupport.waitUntil(what = "stored push tokens") {
            // BackendServer.gcmTokens maps each session token to the push token it was sent, and
            // both entries must hold this device's token.
            BackendServer.gcmTokens[session["token"]] == token && BackendServer.gcmTokens[session["container_token"]] == token
        }
    }

    /** The image widget picks, crops and uploads a photo; the backend keeps it and the widget submits it. */
    @Test
    fun uploadReachesTheBackendAndTheWidget() {
        val a = Main.start()
        Main.open(a, "intern-link:v3/view/page/profile")
        Main.waitTitle(a, "Profile of Anna de Vries")
        val widget = Main.top(a).getCurrentActiveWidgets().filterIsInstance<ClassiInputImageWidget>().single()
        widget.view!!.performClick()

        // Tapping the widget starts a picker for a result under IMAGE_RETURN_CODE.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(ImageUploadPubSub.IMAGE_RETURN_CODE, pick.requestCode)
        val photo = File(app.cacheDir, "photo.jpg")
        // A 40 by 40 bitmap saved as a JPEG at quality 90 becomes the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Handing the photo's file Uri back as the picker result makes the widget start the crop
        // step.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        // The crop app writes the cropped photo where it is asked to.
        val crop = shadowOf(a).nextStartedActivityForResult
        assertEquals(ImageUploadPubSub.IMAGE_CROP_CODE, crop.requestCode)
        // The crop intent names its output file in EXTRA_OUTPUT, and copying the photo there does
        // the crop app's part.
        val cropped = File(crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        photo.copyTo(cropped)
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, Intent())

        // The upload runs in the background, and the widget's avatar value fills only once the
        // backend has answered.
        TestSupport.waitUntil(what = "uploaded photo in the widget") { widget.formData()["avatar"]!!.isNotEmpty() }
        val value = widget.formData()["avatar"]!!
        // A value made only of digits is taken as a file id on the test backend; any other value
        // is used as the URL itself.
        val url = if (value.all { it.isDigit() }) "http://localhost:8765/v3/file/$value" else value
        // The bytes that the backend serves back must equal those of the cropped file.
        assertArrayEquals(cropped.readBytes(), URL(url).readBytes())
    }

    /** A link marked for preloading is fetched in the background into the page cache. */
    @Test
    fun preloadedLinkIsServedFromTheCache() {
        TestSupport.startBackend()
        login()
        val link = Link.apply(JSONObject("""{"url": "intern-link:v3/view/page/talks", "preloading": true}"""))
        // The link's preloading flag makes addToQueue fetch it into the page cache in the
        // background.
        Async.addToQueue(link, app)
        TestSupport.waitUntil(what = "cached page") { Async.getContent(link) != null }
        assertEquals("Talks", JSONObject(Async.getContent(link)!!.jsonObject).getJSONObject("page").getString("title"))
        // A cached link with preloading_time -1 is not fetched again.
        Async.addToQueue(link, app)
        assertTrue(Async.getContent(link) != null)
    }
}
