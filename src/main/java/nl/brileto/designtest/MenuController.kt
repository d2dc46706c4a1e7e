/*
 * Applies a MenuControllerData style to the top bar, status bar, search field, back button,
 * right-hand icons, progress bar and tab bar of the views under base_view. Callers hand update a
 * modified copy of current; setColors is one such caller and fills the colors from a Node. update
 * stores the style in current, sets the two transparency flags and then rebuilds the icon row
 * through createIcons. setScrollY reads those flags and current.allow_shadow, so it reflects
 * whatever the last update applied. An update with a style equal to current refreshes only the
 * top-left badge and returns.
 */
package nl.brileto.designtest

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import nl.brileto.designtest.elements.BadgeIcon
import nl.brileto.designtest.elements.CircleButton
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.extensions.hideKeyboard
import nl.brileto.designtest.extensions.layoutParamsSetSize
import nl.brileto.designtest.extensions.setAppColor
import nl.brileto.designtest.extensions.setCircleRipple
import nl.brileto.designtest.extensions.setIsVisibleBool
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.Async
import nl.brileto.designtest.utilities.FontCache
import nl.brileto.designtest.utilities.datastructures.TopLeftBadge

import org.greenrobot.eventbus.EventBus

/**
 * Holds no views of its own; every view is looked up by id under base_view on each call, so all
 * these ids must exist in that hierarchy except the few reached with a safe call.
 */
class MenuController(val base_view: View,
                     val activity: Activity) {
    /**
     * Last applied style; update compares the next style against it with ==, so only a style that
     * differs in some compared field redraws the bar.
     */
    var current = MenuControllerData()

    /**
     * True for style "transparent" or "padding-transparent"; createIcons and setScrollY read it.
     */
    var transparent_mode = false
    /**
     * True only for "padding-transparent", where content stays below the bar and the app bar keeps
     * its color.
     */
    var transparent_padding = false
    /**
     * Elevation in dp for an opaque bar; setScrollY scales it by the fade fraction.
     */
    val shadow_depth = 2.0f
    /**
     * Scroll distance over which a transparent bar fades in: scrollY 100 gives a fraction of 100 /
     * 200 = 0.5, and anything at or above 200 gives 1.0.
     */
    val max_scroll = 200
    /**
     * The search field's watcher of the last update; the next one replaces it.
     */
    private var searchWatcher: SearchTextWatcher? = null

    /**
     * Copies current with six colors taken from the node and keeps every other field. The names
     * are crossed: baseColor comes from BackgroundColor and highLightTextColor from BaseColor.
     */
    fun setColors(node: Node) {
            update(current.copy(
                    backgroundColor = node.colorWithName(Node.Colors.TopBarColor),
                    textColor = node.colorWithName(Node.Colors.TopBarTextColor),
                    baseColor = node.colorWithName(Node.Colors.BackgroundColor),
                    contrastColor = node.colorWithName(Node.Colors.ContrastColor),
                    highLightTextColor = node.colorWithName(Node.Colors.BaseColor),
                    highLightBackgroundColor = node.colorWithName(Node.Colors.SelectedTabBackgroundColor)))
    }


    /**
     * Applies a whole style in a fixed order. Mode flags come first, then layout and colors, then
     * text and search. Title visibility and the search hint are decided last because they override
     * values set earlier in the same call.
     */
    fun update(style: MenuControllerData) {
        // The sticky badge event is read on every call, even when the style is unchanged.
        val red_label = EventBus.getDefault().getStickyEvent(TopLeftBadge::class.java)
        // The badge shows only in that app mode, with the "md_menu" back icon and a count above
        // zero; otherwise it is hidden.
        if(AppController.is_eventinsight && style.backIcon == "md_menu" && red_label != null && red_label.label > 0) {
            base_view.findViewById<View>(R.id.left_top_badge).visibility = View.VISIBLE
            // A count of 7 shows "7", and 150 shows "99+".
            val text = if (red_label.label < 100) red_label.label.toString() else "99+"
            base_view.findViewById<BadgeIcon>(R.id.left_top_badge).settings = BadgeIcon.Settings(text, AppColor.red(), Color.TRANSPARENT, AppColor.white(), null, 30f, 0f, 4f)
        } else {
            base_view.findViewById<BadgeIcon>(R.id.left_top_badge).visibility = View.GONE
        }
        // Stops here, after the badge refresh, so an equal style still updates the count but
        // touches nothing else.
        if (current == style) {
            return
        }

        AlmaLog.d("MENU UPDATE " + style.hashCode())

        this.current = style

        transparent_mode = (style.style == "transparent" || style.style == "padding-transparent")
        transparent_padding = style.style == "padding-transparent"

        val appbar = base_view.findViewById<View>(R.id.app_bar_layout)


        // The blocker is attached only when the bar is opaque.
        if (!transparent_mode && !transparent_padding && appbar != null) {
            appbar.setOnClickListener(AppBarClickBlocker)
        }

        // The page container fills the width and ends above bottom_items. Its top edge depends on
        // the mode set just below.
        val content_layout = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        content_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        content_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        // The START and END rules exist only from API 17, so older devices get left and right
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            content_layout.addRule(RelativeLayout.ALIGN_PARENT_START)
            content_layout.addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        content_layout.addRule(RelativeLayout.ABOVE, R.id.bottom_items)


        // Only plain transparent mode lets content start at the top and run under the bar; the
        // padding variant and opaque bars place it below app_bar_layout.
        if (transparent_mode && !transparent_padding) {
            content_layout.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        } else {
            content_layout.addRule(RelativeLayout.BELOW, R.id.app_bar_layout)
        }
        // The safe call skips layouts that have no page container.
        base_view.findViewById<CoordinatorLayout>(R.id.pagefragment_comp)?.setLayoutParams(content_layout)


        // The bar width is a fraction of the holder's width. It is set in a post so the holder has
        // been measured: a width of 1080 px and progress 0.25 give 270 px.
        if (style.progress > 0.0) {
            base_view.findViewById<FrameLayout>(R.id.progress_holder).visibility = View.VISIBLE
            base_view.findViewById<View>(R.id.progress_bar).visibility = View.VISIBLE
            base_view.findViewById<View>(R.id.progress_bar).post {
                val progress = base_view.findViewById<View>(R.id.progress_bar)
                val holder = base_view.findViewById<FrameLayout>(R.id.progress_holder)
                val width = holder.measuredWidth
                progress.layoutParamsSetSize(
                        (width * style.progress).toInt())

            }
        } else {
            base_view.findViewById<FrameLayout>(R.id.progress_holder).visibility = View.GONE
            base_view.findViewById<View>(R.id.progress_bar).visibility = View.GONE
        }

        if (appbar != null) {
            // The shadow appears only on an opaque bar whose style allows it. setScrollY adjusts
            // it afterwards.
            if (!transparent_mode && style.allow_shadow) {
                ViewCompat.setElevation(appbar, activity.convertDpToPixel(shadow_depth).toFloat())
            } else {
                ViewCompat.setElevation(appbar, 0f)
            }
        }


        base_view.findViewById<FrameLayout>(R.id.background_for_elements_frame)?.let {
            val params = it.layoutParams
            // The scrolling behavior keeps this frame below the app bar for opaque and
            // padding-transparent bars. In plain transparent mode it is left unchanged, not
            // removed.
            if (!transparent_mode || transparent_padding) {
                if (params is CoordinatorLayout.LayoutParams) {
                    params.behavior = AppBarLayout.ScrollingViewBehavior()
                    it.layoutParams = params
                    it.requestLayout()
                }
            }
        }

        // The app bar becomes transparent only in plain transparent mode, while the title
        // background below is transparent in both transparent modes.
        appbar?.setAppColor(if (transparent_mode && !transparent_padding) {
            AppColor.transparent()
        } else {
            style.backgroundColor
        })

        base_view.findViewById<RelativeLayout>(R.id.header_background_title).setAppColor(if (transparent_mode) {
            AppColor.transparent()
        } else {
            style.baseColor
        })

        // The system-bar-background flag must be set, and translucent status cleared, for
        // statusBarColor to take effect. In the two special app modes the status bar is forced to
        // black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (!AppController.is_classi && !AppController.is_eventinsight) {
                window.statusBarColor = style.statusBarColor().toInt()
            } else {
                window.statusBarColor = Color.BLACK
            }



        }
        // Both transparent modes draw black text and icons; opaque bars use the style's textColor.
        val text_color = if (transparent_mode) {
            AppColor.black()
        } else {
            style.textColor
        }
        // The title "Default Page" is shown as an empty title.
        val title_str = if (style.title == "Default Page") {
            ""
        } else {
            style.title
        }

        // A "big" style with a blank title writes into header_title instead. Which title ends up
        // visible is decided near the end of update.
        if (style.style == "big" && !title_str.isBlank()) {
            base_view.findViewById<TextView>(R.id.header_big_title).text = title_str
            base_view.findViewById<TextView>(R.id.header_big_title).setTextColor(text_color.toInt())
        } else {
            base_view.findViewById<TextView>(R.id.header_title).text = title_str
            base_view.findViewById<TextView>(R.id.header_title).setTextColor(text_color.toInt())
        }
        if (AppController.is_classi) {
            val ttf = FontCache.getTypeface("fonts/GT-Walsheim-Pro-Bold.otf", activity)
            base_view.findViewById<TextView>(R.id.header_title).typeface = ttf
            base_view.findViewById<TextView>(R.id.header_big_title).typeface = ttf
        }



        // A blank subtitle hides its view; otherwise it takes the same text color as the title.
        if (style.subTitle.isBlank()) {
            base_view.findViewById<TextView>(R.id.header_sub_title).visibility = View.GONE
        } else {
            base_view.findViewById<TextView>(R.id.header_sub_title).visibility = View.VISIBLE
            base_view.findViewById<TextView>(R.id.header_sub_title).setTextColor(text_color.toInt())
            base_view.findViewById<TextView>(R.id.header_sub_title).text = style.subTitle
        }

        base_view.findViewById<ImageHolder>(R.id.header_right_search_button).setImage("md-search", text_color.toInt())

        // Runs after text_color is chosen so the menu icons match the title color.
        createIcons(style, text_color)

        base_view.findViewById<ImageHolder>(R.id.header_search_clear).setImage(style.clearIcon, text_color.toInt())
        base_view.findViewById<EditText>(R.id.header_search_field).hint = style.searchText
        base_view.findViewById<EditText>(R.id.header_search_field).setTextColor(text_color.toInt())
        // The hint uses the text color at half alpha so it reads as a placeholder.
        base_view.findViewById<EditText>(R.id.header_search_field).setHintTextColor(text_color.halfAlpha().toInt())
        base_view.findViewById<EditText>(R.id.header_search_field).setBackgroundColor(Color.TRANSPARENT)

        // A tap on a field with text only empties it. A tap on an already empty field also drops
        // focus and hides the keyboard.
        base_view.findViewById<ImageHolder>(R.id.header_search_clear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (base_view.findViewById<EditText>(R.id.header_search_field).text.isBlank()) {
                    base_view.findViewById<EditText>(R.id.header_search_field).setText("")
                    base_view.findViewById<EditText>(R.id.header_search_field).clearFocus()
                    activity.hideKeyboard()
                } else {
                    base_view.findViewById<EditText>(R.id.header_search_field).setText("")
                }
            }
        })

        // Fullscreen pages hide the whole title area.
        base_view.findViewById<RelativeLayout>(R.id.header_background_title).setIsVisibleBool(style.pageMode != "fullscreen")

        // The tab bar shows only when the login result has more than one tab and the page mode is
        // neither fullscreen nor dialog; zero tabs or a null result hides it.
        if (activity is MainActivity) {
            val tabs = activity.authenticationResult?.tabs
            val tab_size = if (activity.authenticationResult != null && tabs != null) {
                tabs.size
            } else {
                0
            }
            if (style.pageMode !in listOf("fullscreen", "dialog")
                    && tab_size > 1) {
                activity.getTabManager().show()
            } else {
                activity.getTabManager().hide()
            }
        }
        // Only a true value shows the search UI. The holder's visibility set here is overridden
        // further down by the searchQueryCallbackHolder check.
        if (style.searchEnabled == true) {
            base_view.findViewById<LinearLayout>(R.id.header_search_holder).visibility = View.VISIBLE
            base_view.findViewById<ImageHolder>(R.id.header_search_clear).visibility = View.VISIBLE
            base_view.findViewById<EditText>(R.id.header_search_field).visibility = View.VISIBLE
            base_view.findViewById<EditText>(R.id.header_search_field).hint = style.searchText
            base_view.findViewById<EditText>(R.id.header_search_field).isFocusable = true
            base_view.findViewById<EditText>(R.id.header_search_field).isLongClickable = true
            base_view.findViewById<TextView>(R.id.header_title).visibility = View.GONE
        } else {
            base_view.findViewById<LinearLayout>(R.id.header_search_holder).visibility = View.GONE
            base_view.findViewById<EditText>(R.id.header_search_field).visibility = View.GONE
            base_view.findViewById<ImageHolder>(R.id.header_search_clear).visibility = View.GONE
            base_view.findViewById<TextView>(R.id.header_title).visibility = View.VISIBLE
        }


        // A search action also forces the right icon holder visible, even when createIcons hid it
        // for an empty menu.
        if (style.searchButtonClick != null) {
            base_view.findViewById<LinearLayout>(R.id.header_right_search_holder).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    style.searchButtonClick.onAction(base_view.findViewById<LinearLayout>(R.id.header_right_search_holder))

                }

            })
            base_view.findViewById<LinearLayout>(R.id.header_right_search_holder).visibility = View.VISIBLE
            base_view.findViewById<LinearLayout>(R.id.header_right_top_holder).visibility = View.VISIBLE

        } else {
            base_view.findViewById<LinearLayout>(R.id.header_right_search_holder).visibility = View.GONE
        }

        // A blank backIcon falls back to the arrow. Transparent bars get a smaller icon (24 dp) on
        // a white 38 dp circle; opaque bars get 28 dp on a clear 60 dp circle.
        if (style.backCallback != null) {
            val bgicon = if (style.backIcon.isBlank()) {
                "md-arrow-back"
            } else {
                style.backIcon
            }

            val settings = CircleButton.SettingsIcon(size = if (transparent_mode) {
                24f
            } else {
                28f
            }, background_size = if (transparent_mode) {
                38f
            } else {
                60f
            }, icon = bgicon, circlecolor = if (transparent_mode) {
                AppColor.white()
            } else {
                AppColor.transparent()
            }, iconcolor = text_color)

            base_view.findViewById<CircleButton>(R.id.header_back_img).setSettings(settings)
            base_view.findViewById<FrameLayout>(R.id.header_back_img_holder).visibility = View.VISIBLE
            base_view.findViewById<FrameLayout>(R.id.header_back_img_holder).setCircleRipple(AppColor.white())
            base_view.findViewById<FrameLayout>(R.id.header_back_img_holder).setOnClickListener(HeaderBackClickListener(style))
        } else {
            base_view.findViewById<FrameLayout>(R.id.header_back_img_holder).visibility = View.GONE
            base_view.findViewById<CircleButton>(R.id.header_back_img).setBackgroundColor(AppColor.transparent().toInt())
        }
        // The earlier watcher is removed before the new one is added, so each edit reaches only
        // the latest style's callbacks. On the first call searchWatcher is still null.
        if (style.searchQueryCallbackHolder != null) {
            base_view.findViewById<LinearLayout>(R.id.header_search_holder).visibility = View.VISIBLE
            base_view.findViewById<EditText>(R.id.header_search_field).removeTextChangedListener(searchWatcher)
            searchWatcher = SearchTextWatcher(style)
            base_view.findViewById<EditText>(R.id.header_search_field).addTextChangedListener(searchWatcher)
            base_view.findViewById<EditText>(R.id.header_search_field).setOnEditorActionListener(SearchEditorActionListener(style))
        } else {
            base_view.findViewById<LinearLayout>(R.id.header_search_holder).visibility = View.GONE

        }

        // This final pass sets title visibility from the search holder and overrides the
        // header_title visibility set in the searchEnabled branch. A visible holder hides both
        // titles; otherwise "big" shows the big title and any other style shows the regular one.
        if (base_view.findViewById<LinearLayout>(R.id.header_search_holder).visibility != View.GONE) {
            base_view.findViewById<TextView>(R.id.header_title).setIsVisibleBool(false)
            base_view.findViewById<TextView>(R.id.header_big_title).setIsVisibleBool(false)
        } else {
            if (style.style == "big") {
                base_view.findViewById<TextView>(R.id.header_title).setIsVisibleBool(false)
                base_view.findViewById<TextView>(R.id.header_big_title).setIsVisibleBool(true)
            } else {
                base_view.findViewById<TextView>(R.id.header_title).setIsVisibleBool(true)
                base_view.findViewById<TextView>(R.id.header_big_title).setIsVisibleBool(false)
            }
        }
        // The cast requires ic_launcher to resolve to a BitmapDrawable; any other drawable type
        // throws here.
        val bm = (ContextCompat.getDrawable(activity, R.drawable.ic_launcher) as BitmapDrawable).bitmap

        // The alpha byte is forced to FF because a task description color must be opaque: a
        // baseColor of 0x80112233 becomes 0xFF112233.
        val task_desc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            @Suppress("DEPRECATION")
            ActivityManager
                    .TaskDescription(activity.title.toString(), bm, (0xFF000000.toInt() or style.baseColor.toInt()))
        } else {
            null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && task_desc != null) {
            activity.setTaskDescription(task_desc)
        }

        // The final hint is searchHint, or the app's search string when it is blank, replacing the
        // searchText hint set earlier.
        base_view.findViewById<EditText>(R.id.header_search_field).hint = if (!style.searchHint.isBlank()) {
            style.searchHint
        } else {
            activity.getString(R.string.app_search)
        }


    }

    /**
     * Empties and refills the right icon row on each call. Items marked floating_android are
     * skipped, and each other item becomes a CircleButton centered in a 52 dp square frame with an
     * 8 dp right margin. An empty list hides the row and gives it a click blocker instead.
     */
    fun createIcons(style: MenuControllerData, color: AppColor) {
        base_view.findViewById<LinearLayout>(R.id.header_right_top_holder).removeAllViews()
        if (!style.menuItems.isEmpty()) {
            base_view.findViewById<LinearLayout>(R.id.header_right_top_holder).visibility = View.VISIBLE
            for (icon in style.menuItems) {
                if (!icon.floating_android) {
                    val image = CircleButton(base_view.context, null)
                    // These sizes match the back button, except the opaque background circle is 52
                    // dp instead of 60 dp.
                    image.setSettings(CircleButton.SettingsIcon(size = if (transparent_mode) {
                        24f
                    } else {
                        28f
                    }, background_size = if (transparent_mode) {
                        38f
                    } else {
                        52f
                    }, icon = icon.icon, circlecolor = if (transparent_mode) {
                        AppColor.white()
                    } else {
                        AppColor.transparent()
                    }, iconcolor = color
                    ))
                    image.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        gravity = Gravity.CENTER
                    }


                    val layout = FrameLayout(base_view.context).apply {
                        addView(image)
                    }

                    val size = base_view.context.convertDpToPixel( 52f)
                    layout.layoutParams = LinearLayout.LayoutParams(size, size).apply {

                        rightMargin = base_view.context.convertDpToPixel( 8f)
                        gravity = Gravity.CENTER_VERTICAL

                    }
                    layout.setCircleRipple(AppColor.white())

                    // Each visible icon queues its link on every rebuild, so equal links are
                    // queued again whenever update redraws.
                    Async.addToQueue(icon.link, activity)
                    // The listener gets the item, its button, this controller, the color and the
                    // style, so a click can act with the same values the icon was drawn with.
                    layout.setOnClickListener(MenuIconClickListener(icon, image, this, color, style))

                    base_view.findViewById<LinearLayout>(R.id.header_right_top_holder).addView(layout)
                }
            }
        } else {
            base_view.findViewById<LinearLayout>(R.id.header_right_top_holder).visibility = View.GONE
            base_view.findViewById<LinearLayout>(R.id.header_right_top_holder).setOnClickListener(IconHolderClickBlocker)
        }

    }

    /**
     * Setting the text fires the search watcher installed by the last update, if one exists.
     */
    fun setQueryString(query: String) {
        base_view.findViewById<EditText>(R.id.header_search_field).setText(query)


    }

    /**
     * In transparent mode the header background, both titles and the shadow fade in together. A
     * scrollY of 50 gives a fraction of 50 / 200 = 0.25: white at 25%, titles at 0.25 alpha, and 2
     * * 0.25 = 0.5 dp of elevation. Opaque bars use a fraction of 1.0.
     */
    fun setScrollY(scrollY: Int) {
        val appbar = base_view.findViewById<View>(R.id.app_bar_layout)
        val show = if (transparent_mode) {
            val vnow = if (scrollY < max_scroll) scrollY.toDouble() else max_scroll.toDouble()
            val alpha = vnow / max_scroll
            base_view.findViewById<RelativeLayout>(R.id.header_background_title).setAppColor(AppColor.white().setAlpha(alpha))
            base_view.findViewById<TextView>(R.id.header_title).alpha = alpha.toFloat()
            base_view.findViewById<TextView>(R.id.header_big_title).alpha = alpha.toFloat()
            alpha
        } else {

            // Resets the alphas only when a previous transparent fade left them below 1.
            if (base_view.findViewById<TextView>(R.id.header_title).alpha != 1.0f) {
                base_view.findViewById<TextView>(R.id.header_title).alpha = 1.0f
                base_view.findViewById<TextView>(R.id.header_big_title).alpha = 1.0f
            }
            1.0

        }
        if (appbar != null) {
            // Uses the stored style, so a later update that changes allow_shadow changes what the
            // next scroll applies.
            if (current.allow_shadow) {
                ViewCompat.setElevation(appbar, activity.convertDpToPixel(shadow_depth * show.toFloat()).toFloat())
            } else {
                ViewCompat.setElevation(appbar, 0f)
            }
        }

    }
}
