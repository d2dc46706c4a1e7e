/*
 * Extension functions that fill a TextView and style it: formatted values, button backgrounds and
 * icons, a small markdown dialect turned into spans, HTML with link taps sent to a widget,
 * text-change listeners with optional debounce, auto-linked text, and applying a WidgetStyle. Each
 * function works only on the view it extends. The debounce timer is the only state and lives in
 * the listener's closure.
 */
package nl.brileto.designtest.extensions

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import java.text.NumberFormat
import java.util.Currency
import java.util.Timer
import java.util.TimerTask

import nl.brileto.designtest.AppController
import nl.brileto.designtest.R
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.support.CustomLinkMovementMethod
import nl.brileto.designtest.support.TouchTextView
import nl.brileto.designtest.support.icons.IconFactory
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.CustomTypefaceSpan
import nl.brileto.designtest.utilities.FontCache
import nl.brileto.designtest.utilities.WidgetStyle

/**
 * The red colour set first stays in the percentage branch and when currency formatting throws,
 * because only the other paths set text_color.
 */
fun TextView.setValueTextHolder(value: String, format_type: String, format_name: String, keyboard_type: String, text_color: AppColor) {
    this.setTextColor(Color.RED)
    // Lower-casing lets "Currency" or "PERCENTAGE" match too.
    if (format_type.toLowerCase() == "percentage") {
        this.text = value + "%"
    } else if (format_type.toLowerCase() == "currency") {
        // An unknown ISO code or an unparseable number throws, so the catch shows the raw value.
        try {
            val currency = Currency.getInstance(format_name)
            // A decimal comma becomes a dot, so "12,50" parses as 12.5, while "1.234,50" becomes
            // "1.234.50" and fails.
            val double_value = value.replace(",", ".").toDouble()
            // Separators and symbol placement come from the default locale; only the currency is
            // swapped.
            val formatter = NumberFormat.getCurrencyInstance()
            formatter.currency = currency

            this.text = formatter.format(double_value)
            this.setTextColor(text_color.toInt())
        } catch (e: Exception) {
            this.text = value
        }
    } else if (value.isNotBlank()) {
        // The regex "." matches each character except line breaks, so "abc" shows as "•••".
        this.text = when (keyboard_type) {
            "password" -> value.replace(".".toRegex(), "•")
            else -> value
        }
        this.setTextColor(text_color.toInt())
    } else {
        // Blank values, including whitespace only, show a placeholder in the colour lightened by
        // 50.
        this.text = "---"
        this.setTextColor(text_color.lighten(50).toInt())
    }
}

fun TextView.applyButtonStyle(foregroundColor: Int, backgroundColor: Int) {
    this.setTextColor(foregroundColor)

    // Halve the alpha part (unsigned shift), keep the RGB part
    val regular: Int = (((backgroundColor and 0xFF000000.toInt()) ushr 1) and 0xFF000000.toInt()) + (backgroundColor and 0x00FFFFFF)

    val drawable = StateListDrawable()
    // StateListDrawable uses the first state that matches, so pressed is tested before
    // not-selected.
    drawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(regular))
    drawable.addState(intArrayOf(-android.R.attr.state_selected), ColorDrawable(backgroundColor))

    this.background = drawable
}

fun TextView.applyButtonIcon(name: String, color: Int) {
    // Relative compound drawables need API 17, so older devices get no icon; it goes on the start
    // side at size 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        this.setCompoundDrawablesRelativeWithIntrinsicBounds(IconFactory.getDrawable(this.context, name, 30, AppColor(color)), null, null, null)
    }
}

fun TextView.setMarkdown(oldstr: String, widget: Widget, context: Context) {
    // Removing carriage returns first makes "\r\n" count as a single output character.
    val newstr = oldstr.replace("\r", "", true)
    // Longer runs come first, so "***" is read as one token and not three "*"; any other
    // character, newlines included, is its own token.
    val regex = Regex("(___|__|_|[*][*][*]|[*][*]|[*]|.)", RegexOption.DOT_MATCHES_ALL)

    // position counts characters written to the output text, and position_start is where the
    // current style run began.
    var position = 0
    var position_start = 0
    var text_processed = ""

    var bold = false
    var em = false

    var match_array = arrayListOf<Triple<Int, Int, String>>()

    regex.findAll(newstr).forEach { match ->
        val token = match.groupValues[0]

        // Marker tokens are never copied out. Each one closes the run before it with the style in
        // force at that point. Example: "a**b**c" gives (0,1,normal), then (1,2,bold), and outputs
        // "abc". Text after the last marker gets no entry.
        if (Regex("""[*_]+""").matchEntire(token) != null) {
            val type = if(bold && em) {"both"} else if (bold) { "bold" }
                   else if(em) { "em" }
                   else { "normal" }
            match_array.add(Triple(position_start, position, type))

            // A triple marker turns both styles off only if both are on; otherwise it turns both
            // on.
            if (token.length == 3) {
                if (bold && em) {
                    bold = false
                    em = false
                } else {
                    bold = true
                    em = true
                }
            } else if (token.length == 2) {
                bold = !bold
            } else if (token.length == 1) {
                em = !em
            }

            position_start = position

        } else {
            position++
            text_processed += token
        }
    }

    val spannablestr : SpannableString = SpannableString(text_processed)

    for (match_set in match_array) {
        // With is_eventinsight, each run gets a style span. Without it, em runs get a colour, bold
        // and both get a font, and normal runs get nothing.
        if(AppController.is_eventinsight) {
            spannablestr.setSpan(
                    if (match_set.third == "em") {
                        StyleSpan(Typeface.ITALIC)
                    } else if (match_set.third == "bold") {
                        StyleSpan(Typeface.BOLD)
                    } else if (match_set.third == "both") {
                        StyleSpan(Typeface.BOLD_ITALIC)
                    } else {
                        StyleSpan(Typeface.NORMAL)
                    },
                    match_set.first, match_set.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            if (match_set.third == "em") {
                // Here the widget must be a Node, or the cast throws.
                val base_color = AppColor.baseColor(widget as Node).toInt()

                spannablestr.setSpan(
                        ForegroundColorSpan(base_color),
                        match_set.first, match_set.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else if (match_set.third == "bold" || match_set.third == "both") {
                // The font is loaded from the assets again for every bold run.
                val font = Typeface.createFromAsset(context.assets, "fonts/GT-Walsheim-Pro-Bold.otf")

                spannablestr.setSpan(
                        CustomTypefaceSpan("", font),
                        match_set.first, match_set.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    this.text = spannablestr
}

fun TextView.setHtml(html: String, widget: Widget) {
    // FROM_HTML_MODE_COMPACT is only available from API 24; older devices use the one-argument
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        this.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
    } else {
        this.text = Html.fromHtml(html);
    }

    val linker = CustomLinkMovementMethod()
    // A tapped link's string is converted by Link.applyString and opened by the widget. Returning
    // true reports the click as handled.
    linker.setOnLinkClick(object : CustomLinkMovementMethod.OnLinkClick {
        override fun onClick(callback: String): Boolean {
            widget.openLink(Link.applyString(callback))

            return true
        }
    })

    // Register the link linker
    this.movementMethod = linker
}

/**
 * Hiding does not clear the old text, so it shows again if the view is later made visible.
 */
fun TextView.setTextOrHide(text: String) {
    if (text.isNotBlank()) {
        this.text = text
        this.visibility = View.VISIBLE
    } else {
        this.visibility = View.GONE
    }
}

fun TextView.setOnAfterTextChanged(call: (editable: Editable) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // A null Editable is skipped, so the callback always gets a non-null value.
            if(s != null) {
                call(s)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun TextView.setOnTextChanged(call: (s: CharSequence?, start: Int, before: Int, count: Int) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            call(s, start, before, count)
        }
    })
}

/**
 * onTextChanged runs before afterTextChanged on each edit and cancels the pending timer, so a fast
 * series of edits calls back once, delay ms after the last edit. The call runs on the Timer's
 * background thread and gets the live Editable, which shows its content at run time.
 */
fun TextView.setOnAfterTextChangedDebounce(call: (editable: Editable) -> Unit, delay: Long = 200L) {
    var timer: Timer? = null

    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if(s != null) {
                timer = Timer()
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        call(s)
                    }
                }, delay)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            timer?.cancel()
        }
    })
}

fun TextView.createLinkableText(text: String, is_link_text: Boolean = true, linkColor: AppColor) {
    if (is_link_text) {
        val spannablestr: SpannableString = SpannableString(text)

        // autoLinkMask is set before the text, so links are found when the text is assigned.
        this.autoLinkMask = if(is_link_text) {
            Linkify.ALL
        } else {
            0
        }

        this.setOnTouchListener(TouchTextView(spannablestr))
        this.setLinkTextColor(linkColor.toInt())

        this.text = spannablestr
    } else {
        // On this path autoLinkMask keeps whatever value it had before.
        this.text = text
    }
}

/**
 * Only non-null style fields are applied, so absent fields leave the view's current values in
 * place.
 */
fun TextView.setWidgetStyle(style: WidgetStyle) {
    style.background_color?.let { this.setAppColor(it) }
    style.text_color?.let { this.setAppTextColor(it) }

    style.font_appearance?.let {
        if(AppController.is_classi) {
            // Any font_appearance other than the three listed ids falls back to the Regular face.
            val type: String = when (it) {
                R.style.ClassiFont_Bold -> "fonts/GT-Walsheim-Pro-Bold.otf"
                R.style.ClassiFont_Light -> "fonts/GT-Walsheim-Pro-Light.otf"
                R.style.ClassiFont_Medium -> "fonts/GT-Walsheim-Pro-Medium.otf"
                else -> "fonts/GT-Walsheim-Pro-Regular.otf"
            }

            this.typeface = FontCache.getTypeface(type, this.context)
        } else {
            // Outside is_classi, only the Bold id makes the text bold, and any other id makes it
            // normal.
            this.setTypeface(null, if (it == R.style.ClassiFont_Bold) {
                Typeface.BOLD
            } else {
                Typeface.NORMAL
            })
        }
    }

    style.max_lines?.let { this.maxLines = it }
    // The textSize property sets the size in sp units.
    style.font_size?.let { this.textSize = it.toFloat() }
    style.text_alignment?.let { this.gravity = it }
}
