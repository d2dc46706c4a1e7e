/*
 * Robolectric tests with native graphics for the custom views. They cover TextTypeFormatters and
 * the AlmaEditText that uses it, IconFactory's bitmap cache, FlowLayout's row layout, and
 * ImageHolder's placeholder and error images. Views that post work need the main looper idled
 * before their state is checked.
 */
package nl.brileto.designtest.views

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import nl.brileto.designtest.TestSupport
import nl.brileto.designtest.elements.AlmaEditText
import nl.brileto.designtest.elements.FlowLayout
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.support.icons.IconFactory
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.TextTypeFormatters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {
    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun textFormatsAndSelection() {
        // Pins the locale so currency formatting gives the dot decimals asserted below.
        Locale.setDefault(Locale.US)
        val f = TextTypeFormatters()
        // parseValue takes a format type, the raw text and a currency code. For percentages it
        // strips leading zeros, so "050" gives "50" and flags a selection change because the text
        // changed, whereas "50%" already matches its formatting.
        val percent = f.parseValue("percentage", "050", "")
        assertFalse(f.parseValue("percentage", "50%", "").shouldChangeSelection)
        assertEquals(listOf("50", "50", "%", "true"), listOf(percent.submitValue, percent.formatted_string, percent.postfix_sign, percent.shouldChangeSelection.toString()))
        assertFalse(f.parseValue("percentage", "", "").shouldChangeSelection)
        // Currency digits are read as cents: "€0.125" holds the digits 0125, or 125 cents, which
        // gives 1.25 and "€1.25".
        val money = f.parseValue("currency", "€0.125", "EUR")
        assertEquals(listOf("1.25", "€1.25", "true"), listOf(money.submitValue, money.formatted_string, money.shouldChangeSelection.toString()))
        assertFalse(f.parseValue("currency", "€1.25", "EUR").shouldChangeSelection)
        // Empty currency input submits 0.0.
        assertEquals("0.0", f.parseValue("currency", "", "EUR").submitValue)
        // Plain text passes through unchanged and never moves the cursor.
        val plain = f.parseValue("text", "a 1", "")
        assertEquals(listOf("a 1", "a 1", "false"), listOf(plain.submitValue, plain.formatted_string, plain.shouldChangeSelection.toString()))

        // Through the fields (attached, as they post their update): cents shift in from the right,
        // the cursor stays after the number.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = AlmaEditText(activity, null)
        val percentField = AlmaEditText(activity, null)
        // The fields are attached to the activity's content, so their posted updates run when the
        // main looper is idled.
        activity.setContentView(LinearLayout(activity).apply { addView(field); addView(percentField) })
        field.setFormatType("EUR", "currency")
        field.text!!.append("1")
        idle()
        // One typed digit becomes one cent, and the cursor lands at the end of "€0.01", position
        // 5.
        assertEquals("€0.01" to 5, field.text.toString() to field.selectionStart)
        field.text!!.append("25")
        idle()
        assertEquals("€1.25" to 5, field.text.toString() to field.selectionStart)
        // submitValue holds the plain number without the currency sign.
        assertEquals("1.25", field.submitValue)

        // The percent sign follows the number and the cursor stays before it.
        percentField.setFormatType("", "percentage")
        percentField.text!!.append("7")
        idle()
        assertEquals("7%" to 1, percentField.text.toString() to percentField.selectionStart)
        // A digit inserted before the sign keeps the sign last, and the cursor sits after that
        // digit, at 2.
        percentField.text!!.insert(1, "5")
        idle()
        assertEquals("75%" to 2, percentField.text.toString() to percentField.selectionStart)
    }

    @Test
    fun iconCacheAndColours() {
        // Empties the icon cache so bitmaps from other tests cannot affect the identity checks.
        IconFactory.clearAll()
        fun icon(name: String, color: Int) = (IconFactory.getDrawable(context, name, 20, AppColor(color)) as BitmapDrawable).bitmap
        val red = icon("md-search", Color.RED)
        // The same name, size and colour return the same Bitmap instance. A name with an
        // underscore instead of a hyphen reaches the same entry.
        assertSame(red, icon("md-search", Color.RED))
        assertSame(red, icon("md_search", Color.RED))
        assertEquals(Color.RED, red.getPixel(red.width / 2, red.height / 2))
        val blue = icon("md-search", Color.BLUE)
        assertEquals(Color.BLUE, blue.getPixel(blue.width / 2, blue.height / 2))
        assertFalse(red.sameAs(icon("md-close", Color.RED)))
        // An empty name gives no drawable.
        assertNull(IconFactory.getDrawable(context, "", 20, AppColor(Color.RED)))
        IconFactory.clearAll()
        // After clearing, the same request draws a new bitmap.
        assertNotSame(red, icon("md-search", Color.RED))
    }

    @Test
    fun flowLayoutRows() {
        val flow = FlowLayout(context, null)
        // Three 100×40 children go into a layout 250 wide. Two fit per row (200), the third wraps
        // to y 40, so the height is two rows, 80.
        val children = List(3) { View(context).also { flow.addView(it, ViewGroup.LayoutParams(100, 40)) } }
        fun lay(): List<Pair<Int, Int>> {
            flow.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            flow.layout(0, 0, flow.measuredWidth, flow.measuredHeight)
            return children.map { it.left to it.top }
        }
        assertEquals(listOf(0 to 0, 100 to 0, 0 to 40), lay())
        assertEquals(80, flow.measuredHeight)
        flow.setUseCentered(true)
        // When centred, each row's leftover width is split. Row one has 50 left, so it starts at
        // 25; row two has 150 left, so its child starts at 75.
        assertEquals(listOf(25 to 0, 125 to 0, 75 to 40), lay())
        children[1].visibility = View.GONE
        // A GONE child takes no space, so the other two share row one: 200 wide, at 25 and 125.
        assertEquals(listOf(25, 125), lay().filterIndexed { i, _ -> i != 1 }.map { it.first })
    }

    @Test
    fun imageHolderFallsBackOnError() {
        // Starts the local backend that serves the image URL below.
        TestSupport.startBackend()
        val holder = ImageHolder(context, null)
        holder.layout(0, 0, 100, 100) // Glide waits for a size before it loads
        holder.placeholder = android.R.color.black
        holder.error_fallback = android.R.color.holo_red_dark
        // The stand-in answers an unknown file with JSON, which is no image.
        holder.setImage("http://localhost:8765/v3/file/424242")
        // Until the load fails, the placeholder colour shows.
        assertEquals(Color.BLACK, (holder.drawable as ColorDrawable).color)
        // The load fails asynchronously, so this polls until the error colour replaces the
        // placeholder.
        TestSupport.waitUntil(what = "error fallback") { (holder.drawable as? ColorDrawable)?.color == context.getColor(android.R.color.holo_red_dark) }
        // An icon set afterwards replaces the fallback with a bitmap drawable.
        holder.setIcon("md-close", 20, Color.RED)
        assertTrue(holder.drawable is BitmapDrawable)
    }

    /**
     * Runs everything queued on the main looper, including the fields' posted updates.
     */
    private fun idle() = ShadowLooper.idleMainLooper()
}
