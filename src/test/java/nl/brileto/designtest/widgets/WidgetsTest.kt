/*
 * Each test opens a page by name with open, picks a widget of a given type with shown (optionally
 * by a predicate on its data or views), and then drives that widget's views the way a user would.
 * Replies arrive asynchronously, so results are polled with waitUntil rather than asserted at
 * once. A result is checked on the screen through texts, dialogs and dialogTexts, or in the stored
 * state through serverWidget, which is keyed by the page name and a "<kind>:<id>" string. Only the
 * map-address test swaps Geocoder for OnePointGeocoder, through its own @Config.
 */
package nl.brileto.designtest.widgets

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.vision.CameraSource
import com.karumi.dexter.DexterActivity
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import nl.brileto.designtest.R
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.TestSupport.waitUntil
import nl.brileto.designtest.classiwidgets.*
import nl.brileto.designtest.eiwidgets.*
import nl.brileto.designtest.elements.ZoomageView
import nl.brileto.designtest.widgets.WidgetPages.dialogTexts
import nl.brileto.designtest.widgets.WidgetPages.dialogs
import nl.brileto.designtest.widgets.WidgetPages.frames
import nl.brileto.designtest.widgets.WidgetPages.open
import nl.brileto.designtest.widgets.WidgetPages.serverWidget
import nl.brileto.designtest.widgets.WidgetPages.shown
import nl.brileto.designtest.widgets.WidgetPages.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

/** No geocoding service here: every address is found at one point. */
@Implements(Geocoder::class)
class OnePointGeocoder {
    /**
     * The name and max arguments are ignored, and the list always holds exactly one address. Any
     * lookup therefore lands on the same coordinates.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> = listOf(Address(Locale.US).apply { latitude = 52.34; longitude = 4.89 })
}

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @Test
    fun courseBadgeShowsItsRowAndOpensItsLink() {
        val a = open("home")
        val badge = shown<ClassiCourseBadgeWidget>(a) { it.data.title == "Talks" }
        assertEquals("Rate the talks", badge.view!!.findViewById<TextView>(R.id.subtitle).text.toString())
        assertEquals(View.GONE, badge.view!!.findViewById<View>(R.id.badge).visibility)
        // The badge has no shown count (GONE above). After the click, finding an EiRatingWidget on
        // the same activity is the proof that the badge's link opened the rating page.
        badge.view!!.performClick()
        shown<EiRatingWidget>(a)
    }

    @Test
    fun wallLikeGoesToTheServerAndTheCountFollows() {
        val a = open("wall")
        val post = shown<EiWallWidget>(a) { it.data.contactTitle == "Event team" }
        val before = post.likeCount
        post.view!!.findViewById<View>(R.id.like_button).performClick()
        // The click toggles the like, so the new checked state tells which way the count moved.
        // For example, with before = 3, a checked button gives 4 and an unchecked one gives 2.
        val after = if (post.likeChecked) before + 1 else before - 1
        assertEquals(after, post.likeCount)
        // The stored like_amount must match the widget's local count before the screen text is
        // checked.
        waitUntil(what = "like stored") { serverWidget("wall", "wall:post1").getInt("like_amount") == after }
        // The list may have rebound the post's view, so the count is looked for among the shown texts.
        val expected = if (after == 1) "1 like" else "$after likes"
        waitUntil(what = expected) { frames(); texts(a.window.decorView).any { it.startsWith(expected) } }
    }

    @Test
    fun ratingPopupSubmitsTheScore() {
        val a = open("talks")
        val rating = shown<EiRatingWidget>(a) { it.submitName == "rate_workshop" }
        rating.view!!.performClick()
        // Setting the popup's bar to 4 is the only action taken. No button is pressed, so the test
        // relies on the rating change itself to send the score.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<MaterialRatingBar>(R.id.popup_ratingbar).rating = 4f
        // optDouble gives NaN while no value is stored, and NaN never equals 4.0, so the wait
        // keeps polling until the vote lands.
        waitUntil(what = "rating stored") { serverWidget("talks", "rating:rate_workshop").optDouble("value") == 4.0 }
        // The count is read from the server after the vote, so votes already stored for this id
        // are included.
        val count = serverWidget("talks", "rating:rate_workshop").getInt("rating_count")
        val ratings = shown<EiRatingWidget>(a) { it.submitName == "rate_workshop" }.view!!.findViewById<TextView>(R.id.ratings)
        // For example, a stored count of 1 must read "1 rating" and a count of 3 must read "3
        // ratings".
        waitUntil(what = "count shown") { ratings.text.toString() == (if (count == 1) "$count rating" else "$count ratings") }
    }

    @Test
    fun reactionRowOpensTheEditorWhoseSaveIsPosted() {
        val a = open("post1")
        val row = shown<EiReactionWidget>(a)
        assertEquals("Write a reaction...", row.view!!.findViewById<TextView>(R.id.input_field).hint.toString())
        assertEquals(View.VISIBLE, row.view!!.findViewById<View>(R.id.add_image).visibility)
        row.view!!.performClick()
        // The editor opened by the row's click is taken to be the newest dialog.
        val editor = WidgetPages.dialogs().last()
        editor.findViewById<TextView>(R.id.popup_main_content).text = "Great day"
        val menu = editor.findViewById<LinearLayout>(R.id.menu)
        (menu.getChildAt(2) as LinearLayout).getChildAt(0).performClick()
        // Success is recognised only by the server's reply message appearing in a dialog.
        waitUntil(what = "reaction posted") { dialogTexts().any { it.startsWith("Your reaction is posted as") } }
    }

    @Test
    fun interactiveMapShapeOpensItsSheetAndLink() {
        val a = open("map")
        val plan = shown<EiInternactiveMapWidget>(a).view!!.findViewById<ZoomageView>(R.id.myZoomageView)
        // The plan image loads asynchronously, and its intrinsic size is needed before a point can
        // be computed.
        waitUntil(what = "plan image") { frames(); plan.drawable != null }
        // A tap inside Hall A (x 10-45 %, y 10-60 % of the plan), wherever the plan is zoomed to.
        val point = floatArrayOf(plan.drawable.intrinsicWidth * 0.275f, plan.drawable.intrinsicHeight * 0.35f).also { plan.imageMatrix.mapPoints(it) }
        // A DOWN followed by an UP at the same point, both with time 0, forms a single tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { plan.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, point[0], point[1], 0)) }
        waitUntil(what = "sheet") { dialogTexts().containsAll(listOf("Hall A", "Keynotes", "Show talks")) }
        // Several dialogs may be open, so the newest one that has a continue button is the sheet.
        WidgetPages.dialogs().last { it.findViewById<View>(R.id.continue_button) != null }.findViewById<View>(R.id.continue_button).performClick()
        shown<EiRatingWidget>(a)
    }

    @Test
    @Config(shadows = [OnePointGeocoder::class])
    fun mapAddressMarksTheAddressAndTheListenersTakeTaps() {
        val a = open("address")
        val mapView = shown<nl.brileto.designtest.widgets.MapAddressWidget>(a).view!!.findViewById<MapView>(R.id.lite_listrow_map)
        var map: GoogleMap? = null
        // The callback keeps the GoogleMap so the wait below can inspect its markers.
        mapView.getMapAsync(object : com.google.android.gms.maps.OnMapReadyCallback { override fun onMapReady(m: GoogleMap) { map = m } })
        waitUntil(what = "marker") { map?.markers?.isNotEmpty() == true }
        val marker = map!!.markers[0]
        assertEquals("Congress centre", marker.title)
        // With the toolbar disabled, a marker tap does not show the map toolbar.
        assertEquals(false, map!!.uiSettings.isMapToolbarEnabled)
        // Only ACTION_UP is sent, with no preceding DOWN.
        fun tap(x: Float, y: Float) = mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        // A tap near the corner misses the marker, so no info window may open.
        tap(1f, 1f)
        assertFalse(marker.isInfoWindowShown)
        // The test expects the marker at the view's centre, so this tap hits it.
        tap(mapView.width / 2f, mapView.height / 2f)
        assertTrue(marker.isInfoWindowShown)
        // A second tap on the marker must leave the info window open rather than toggle it off.
        tap(mapView.width / 2f, mapView.height / 2f)
        assertTrue(marker.isInfoWindowShown)
    }

    @Test
    fun statsShowEveryParticle() {
        val a = open("stats")
        // Only the stats widget whose list holds exactly five items is selected.
        val stats = shown<ClassiStatsScrollWidget>(a) { it.view!!.findViewById<LinearLayout>(R.id.stats).childCount == 5 }
        val shownTexts = texts(stats.view)
        // The whole text list is the failure message, so a failing run shows what was actually
        // rendered.
        assertTrue(shownTexts.toString(), shownTexts.containsAll(listOf("Feedback sent", "Spent", "Level", "Tickets scanned", "Attendance", "75%")))
        // These two values are matched only by their suffix and prefix, not by their full text.
        assertTrue(shownTexts.toString(), shownTexts.any { it.endsWith("/10") } && shownTexts.any { it.startsWith("€ 12") })
    }

    @Test
    fun calendarShowsTheWeeksFromTheServer() {
        val a = open("calendar")
        val calendar = shown<ClassiCalendarWidget_back>(a)
        val view = calendar.view!!
        assertEquals("This week", view.findViewById<TextView>(R.id.this_week).text.toString())
        waitUntil(what = "week 0") { frames(); texts(view).contains("Keynote: the future of events") }
        // The empty week -1 is rendered too, which shows the pager also holds the week before the
        // current one.
        waitUntil(what = "empty week -1") { texts(view).contains("Nothing planned this week") }
        // Index 2 is week 1, so pager index i shows week i − 1 (index 0 is week -1, index 1 is
        // week 0).
        view.findViewById<ViewPager>(R.id.pager).currentItem = 2
        waitUntil(what = "week 1") { frames(); texts(view).contains("Panel: design at scale") }
        assertEquals("Next week", view.findViewById<TextView>(R.id.this_week).text.toString())
    }

    @Test
    fun inputImageUploadsAPickedImageThatIsSaved() {
        val a = open("profile")
        val input = shown<ClassiInputImageWidget>(a)
        input.view!!.performClick()
        // The click starts the image picker for a result, and this takes that intent.
        val pick = shadowOf(a).nextStartedActivityForResult
        // A content URI is handed back as if a photo had been picked.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/1")))
        // The widget then starts a crop for a result, and EXTRA_OUTPUT names the file it expects
        // to receive.
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        // No cropper runs, so the test writes 64 bytes (0 to 63) into that file itself.
        java.io.File(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(ByteArray(64) { it.toByte() })
        // The crop returns OK with no data intent, so the widget must read the output file.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null)
        // The avatar field becomes a number once the upload has returned an image id.
        waitUntil(what = "uploaded") { input.formData()["avatar"]?.toIntOrNull() != null }
        assertEquals(View.VISIBLE, input.view!!.findViewById<View>(R.id.round_active).visibility)
        // Clicking the "Save profile" badge submits the form that includes the uploaded image id.
        shown<ClassiCourseBadgeWidget>(a) { it.data.title == "Save profile" }.view!!.performClick()
        waitUntil(what = "saved") { serverWidget("profile", "image:profile").optString("uploaded_image").isNotEmpty() }
    }

    @Test
    fun scanWidgetSubmitsTheScannedCode() {
        val app = RuntimeEnvironment.getApplication()
        // Camera permission is granted up front, so the later requests can be allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        TestSupport.bindDexter(app)
        val a = open("scan")
        val scan = shown<ClassiScanWidget>(a)
        assertTrue(texts(scan.view).contains("Scan your ticket"))
        // Allows the camera of the row's permission request; the row's camera view then starts.
        fun camera(row: ClassiScanWidget = scan) {
            waitUntil(what = "permission request") { frames(); shadowOf(app).peekNextStartedActivity() != null }
            // The request's DexterActivity is created from the started intent, which lets the
            // pending permission request complete.
            Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).create()
            waitUntil(what = "camera view") { frames(); row.view!!.findViewById<FrameLayout>(R.id.camera_view_holder).childCount == 1 }
            val surface = row.view!!.findViewById<FrameLayout>(R.id.camera_view_holder).getChildAt(0) as SurfaceView
            // The surface callbacks are run by hand so that the camera view proceeds as if its
            // surface existed.
            shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        }
        camera()
        // This code is expected to be refused; the wait below looks for it in a dialog.
        CameraSource.showCode("VOUCHER-42")
        waitUntil(what = "refusal") { dialogTexts().any { it.contains("VOUCHER-42") } }
        // The refusal is closed with its second button, and the camera then has to be started
        // again.
        dialogs().last().findViewById<View>(R.id.secondbutton).performClick()
        camera()
        CameraSource.showCode("TICKET-002")
        waitUntil(what = "scan answer") { dialogTexts().any { it.startsWith("Saved") && it.contains("TICKET-002") } }
        // The stored title shows that the accepted code was saved for this scan widget.
        assertEquals("Last code: TICKET-002", serverWidget("scan", "scan:scan").getString("title"))
        // The result closes by itself; its refresh reloads the page before Dexter's activity of any new request is up.
        camera(shown<ClassiScanWidget>(a) { it !== scan })
    }
}
