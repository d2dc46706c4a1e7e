/*
 * Tests widget display rules without a server. bind inflates a widget's own layout, sets its
 * activity, view and redraw hook, and configures the view once; the test then reads texts by view
 * id. The tests cover rating count wording, like counts on the wall widget and the calendar's week
 * range.
 */
package nl.brileto.designtest.widgets

import android.app.Activity
import android.view.View
import android.widget.TextView
import nl.brileto.designtest.R
import nl.brileto.designtest.classiwidgets.ClassiCalendarWidget_back
import nl.brileto.designtest.eiwidgets.EiRatingWidget
import nl.brileto.designtest.eiwidgets.EiWallWidget
import nl.brileto.designtest.structure.Widget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    /**
     * Sets the app theme so theme attributes in the widget layouts resolve when inflated.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get().apply { setTheme(R.style.AppTheme) }

    private fun bind(w: Widget): View = activity.layoutInflater.inflate(w.viewResourceIdentifier(), null).also { v ->
        w.activity = activity
        w.view = v
        // A redraw request configures the same view again, which is how a like click reaches the
        // texts.
        w.request_redraw = { w.configureView(v) }
        w.configureView(v)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun ratingCountTextIsSingularOnlyForOne() {
        fun ratings(json: String) = text(bind(EiRatingWidget(JSONObject(json), null)), R.id.ratings)
        // With the default wording only a count of exactly 1 is singular, and zero is plural. A
        // rating_count_text_plural containing %d replaces the plural wording.
        assertEquals("1 rating", ratings("{rating_count: 1}"))
        assertEquals("0 ratings", ratings("{rating_count: 0}"))
        assertEquals("7 votes", ratings("{rating_count: 7, rating_count_text_plural: '%d votes'}"))
    }

    @Test
    fun likeCountFollowsTheToggleAndTextsCombine() {
        // The JSON uses unquoted keys and single quotes, which org.json's lenient parser accepts.
        val wall = EiWallWidget(JSONObject("{like_amount: 1, reaction_amount: 1, like_link: 'intern-callback:v3/like/x'}"), null)
        val v = bind(wall)
        assertEquals("1 like \u00b7 1 reaction", text(v, R.id.reaction_text))
        // With an intern-callback link the click toggles the like on. The count goes from 1 to 2,
        // and the combined text, joined by a middle dot, follows it.
        v.findViewById<View>(R.id.like_button).performClick()
        assertEquals(2, wall.likeCount)
        assertEquals("2 likes \u00b7 1 reaction", text(v, R.id.reaction_text))
        // A like link that is no intern-callback is undone at once.
        val page = EiWallWidget(JSONObject("{like_amount: 3, like_value: true, like_link: 'intern-link:x'}"), null)
        val pv = bind(page)
        pv.findViewById<View>(R.id.like_button).performClick()
        assertEquals(3, page.likeCount)
        assertEquals("3 likes", text(pv, R.id.reaction_text))
        // With no likes or reactions the no_interaction_text is shown; without that text the line
        // is hidden.
        val quiet = bind(EiWallWidget(JSONObject("{no_interaction_text: 'Be the first'}"), null))
        assertEquals("Be the first", text(quiet, R.id.reaction_text))
        assertEquals(View.GONE, bind(EiWallWidget(JSONObject("{}"), null)).findViewById<View>(R.id.reaction_text).visibility)
    }

    @Test
    fun calendarPagesStayWithinMinAndMaxWeek() {
        // Index i shows week i plus min_week, so index 0 is week -1 and week 0 is index 1. The
        // adapter has 4 pages.
        val calendar = ClassiCalendarWidget_back(JSONObject("{min_week: -1, max_week: 3}"), null)
        assertEquals(4, calendar.MyPagerAdapter(calendar, activity).count)
        assertEquals(-1, calendar.indexToWeek(0))
        assertEquals(1, calendar.weekToIndex(0))
        val v = activity.layoutInflater.inflate(R.layout.classi_calendar_widget, null)
        // The headers name the page's week and the next one. At index 0 (week -1) they read "Last
        // week" and "This week"; at index 2 (week 1) the first reads "Next week".
        calendar.setHeaderTexts(v, 0)
        assertEquals("Last week" to "This week", text(v, R.id.this_week) to text(v, R.id.next_week))
        calendar.setHeaderTexts(v, 2)
        assertEquals("Next week", text(v, R.id.this_week))
        // Index 3 is the last page, so the next-week header is empty.
        calendar.setHeaderTexts(v, 3)
        assertEquals("", text(v, R.id.next_week))
    }
}
