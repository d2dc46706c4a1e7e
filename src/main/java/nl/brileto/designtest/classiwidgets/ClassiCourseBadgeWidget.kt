/*
 * Binds a course row: title and subtitle in the app's text and placeholder colors, an image, a
 * chevron and an optional badge. Tapping the row opens data.link.
 */
package nl.brileto.designtest.classiwidgets

import android.view.View
import android.widget.TextView

import nl.brileto.designtest.R
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiCourseBadgeWidget
import nl.brileto.designtest.elements.BadgeIcon
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setAppTextColor
import nl.brileto.designtest.extensions.setRipple
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AppColor

import org.jetbrains.anko.backgroundColor
import org.json.JSONObject

class ClassiCourseBadgeWidget(val obj : JSONObject, parent: Node?) : Widget(obj, parent) {
    override fun configureView(view: View) {
        val view_title = view.findViewById<TextView>(R.id.title)
        view_title.text = data.title
        view_title.setAppTextColor(AppColor.textColor(this))
        view.findViewById<TextView>(R.id.subtitle).text = data.subtitle
        view.findViewById<TextView>(R.id.subtitle).setAppTextColor(AppColor.placeholderColor(this))
        view.findViewById<ImageHolder>(R.id.image).setImage(data.image)
        view.setOnClickListener {
            openLink(data.link)
        }

        // Rows with a defined link get touch feedback and others a flat background colour; the
        // link is preloaded either way.
        if (data.link.isDefined())
            view.setRipple(this)
        else
            view.backgroundColor = AppColor.backgroundColor(this).toInt()
        preloadLink(data.link)
        view.findViewById<ImageHolder>(R.id.continue_button).setIcon("cl_chevron_right", 30, AppColor.textColor(this))

        // When data has a badge, it is drawn with the badge style's colours, falling back to the
        // contrast color for both background and text. Without a badge, the badge view is set to
        // GONE so it takes no space in the row.
        data.badge?.let {badge ->

            val badge_settings = BadgeIcon.Settings(badge.title,
                    data.badge_style(this).background_color ?: AppColor.contrastColor(this),
                    0,
                    text_color = data.badge_style(this).text_color ?: AppColor.contrastColor(this),
                    padding = 3f)

            view.findViewById<BadgeIcon>(R.id.badge).settings = badge_settings
            view.findViewById<BadgeIcon>(R.id.badge).visibility = View.VISIBLE
        } ?: run {
            view.findViewById<BadgeIcon>(R.id.badge).visibility = View.GONE
        }
    }

    override fun viewResourceIdentifier(): Int = R.layout.classi_course_badge_widget

    val data = DataStructureClassiCourseBadgeWidget(obj)

}
