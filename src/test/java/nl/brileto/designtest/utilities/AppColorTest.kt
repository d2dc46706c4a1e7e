/*
 * Covers AppColor: parsing hex strings and gradient JSON, conversion to an ARGB int, equality,
 * contrast and inverse choices, and derived colours. Colours are compared through toInt() against
 * literals written as 0xAARRGGBB.
 */
package nl.brileto.designtest.utilities

import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppColorTest {

    @Test
    fun parsesFlatAndGradientColours() {
        val rgb = AppColor("#336699")
        assertEquals("normal", rgb.type)
        // A six-digit hex gets full alpha 0xFF. With eight digits the alpha comes first, so
        // "#80336699" has alpha 0x80.
        assertEquals(0xFF336699.toInt(), rgb.toInt())
        assertEquals(0x80336699.toInt(), AppColor("#80336699").toInt())

        val gradient = AppColor(JSONObject("""{"type":"horizontal-gradient","colors":[
            {"color":"#fd8c00","percentage":0.1},{"color":"#f83700","percentage":0.8}]}"""))
        assertEquals("horizontal-gradient", gradient.type)
        // Gradient stops keep their JSON order; colours become ARGB ints and percentages become
        // floats.
        assertEquals(listOf(0xFFFD8C00.toInt(), 0xFFF83700.toInt()), gradient.gradient_colors)
        assertEquals(listOf(0.1f, 0.8f), gradient.gradient_percentages)
        // A gradient used as one flat colour is its first colour.
        assertEquals(0xFFFD8C00.toInt(), gradient.toInt())
        // This JSON gradient equals the built-in default gradient, while a flat colour with the
        // same first stop does not, so equality compares more than toInt().
        assertEquals(gradient, AppColor.defaultGradient())
        assertFalse(gradient == AppColor("#fd8c00"))

        try {
            // Text that is no colour must throw IllegalArgumentException; if the constructor
            // returns, the AssertionError fails the test.
            AppColor("not a colour")
            throw AssertionError("no exception")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun contrastAndInverse() {
        val white = AppColor.white()
        assertTrue(AppColor.black().isContrasting(white))
        assertTrue(AppColor("#6b6b6b").isContrasting(white))
        // Light grey on white and dark blue on black are too close in brightness.
        assertFalse(AppColor("#dddddd").isContrasting(white))
        assertFalse(AppColor("#000080").isContrasting(AppColor.black()))

        // inverseColor picks black or white to stand out on the colour: dark navy gets white,
        // bright yellow gets black.
        assertEquals(Color.WHITE, AppColor("#1f3a5c").inverseColor().toInt())
        assertEquals(Color.BLACK, AppColor("#ffd000").inverseColor().toInt())
    }

    @Test
    fun darkerLighterAndAlpha() {
        val base = AppColor("#c86432")
        // makeDarker(-0.2f) scales each channel by 0.8: 200 (0xC8) becomes 160 (0xA0), 100 becomes
        // 80 (0x50) and 50 becomes 40 (0x28).
        assertEquals(0xFFA05028.toInt(), base.makeDarker(-0.2f).toInt())
        // lighten(50) moves each channel halfway to 255, dropping the fraction: 200 becomes 227
        // (0xE3), 100 becomes 177 (0xB1) and 50 becomes 152 (0x98).
        assertEquals(0xFFE3B198.toInt(), base.lighten(50).toInt())
        // halfAlpha sets the alpha to 0x7F, 127.
        assertEquals(0x7FC86432, base.halfAlpha().toInt())
        // Those return new colours; setAlpha changes the colour itself.
        assertEquals(0xFFC86432.toInt(), base.toInt())
        // 255 * 0.3 = 76.5, which truncates to 76, 0x4C.
        assertEquals(0x4CC86432, base.setAlpha((255 * 0.3).toInt()).toInt())
        assertEquals(0x4CC86432, base.toInt())
        // The Double overload takes a fraction, so 0.5 gives alpha 0x7F.
        assertEquals(0x7FFFFFFF, AppColor.white().setAlpha(0.5).toInt())
        // Calling white() again gives full white, so each call returns a colour the earlier
        // setAlpha did not touch.
        assertEquals(Color.WHITE, AppColor.white().toInt())
    }
}
