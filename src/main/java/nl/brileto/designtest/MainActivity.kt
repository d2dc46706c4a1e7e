/*
 * Main screen shown after login. onCreate reads the AuthenticationResult from the launching
 * intent; without one it forwards any open_link to LoginActivity and finishes. With one it builds
 * the bottom tab bar, opens the requested tab and, for some app flavours, fills and unlocks a left
 * navigation drawer. Tab pages are PageFragments created on first visit by changeFragment, cached
 * in the tabs map and shown through bigFragmentManager. Each onResume registers for EventBus
 * events, starts the online status timer and asks the server for tab badge updates; onPause undoes
 * the registration and stops the timer. Back presses close bottom sheets, then the drawer, then
 * the top page, then fall back to tab 0 before finishing.
 */
package nl.brileto.designtest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.crashlytics.android.answers.CustomEvent
import com.google.firebase.iid.FirebaseInstanceId
import nl.brileto.designtest.activities.EIQRScanner
import nl.brileto.designtest.callbacks.AlmanCallbackWithReturn
import nl.brileto.designtest.chat.utilites.OnlineStatusTimer
import nl.brileto.designtest.elements.CustomBottomBar
import nl.brileto.designtest.extensions.getAuthenticationResult
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.getOptionalInt
import nl.brileto.designtest.extensions.putAuthenticationResult
import nl.brileto.designtest.extensions.putLink
import nl.brileto.designtest.extensions.putPage
import nl.brileto.designtest.extensions.putParentNode
import nl.brileto.designtest.extensions.saveTransformToInt
import nl.brileto.designtest.loginfragments.BaseLoginFragment
import nl.brileto.designtest.structure.AuthenticationResult
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.DialogManager
import nl.brileto.designtest.utilities.ImageUploadPubSub
import nl.brileto.designtest.utilities.LocaleOverrule
import nl.brileto.designtest.utilities.MyFirebaseInstanceIdService
import nl.brileto.designtest.utilities.ScreenshotDetector
import nl.brileto.designtest.utilities.datastructures.TabDescription
import nl.brileto.designtest.utilities.events.CheckIfAppIsOnlineBroadcast
import nl.brileto.designtest.utilities.events.DirectOpenBroadcast
import nl.brileto.designtest.utilities.events.OnResume
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast
import org.json.JSONObject
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class MainActivity : BaseActivity() {
    /**
     * Holds the stacked page fragments; the back handling, onActivityResult forwarding and push
     * link opening all go to its current active page.
     */
    val bigFragmentManager = BigFragmentManager(this)
    private val onlineStatusTimer = OnlineStatusTimer()
    private val detector: ScreenshotDetector = ScreenshotDetector()

    /**
     * Closes the page on top, unless a bottom sheet was closed or the page is the last one on the stack
     */
    fun onBackOfAction() {
        // Unlike onBackPressed, this ignores the drawer and does nothing once only one page is
        // left, so it never finishes the activity.
        if (!DialogManager.closeIfBottomSheet() && !bigFragmentManager.isLastOnStack()) {
            closePageOnTopOrCloseApplication()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleOverrule.setLocale(this)
        // A token already present at launch is stored here; a null token is skipped.
        val refreshedToken = FirebaseInstanceId.getInstance().token
        if (refreshedToken != null) {
            // Get updated InstanceID token.
            MyFirebaseInstanceIdService.storeFcmToken(refreshedToken)
        }

        authenticationResult = intent.getAuthenticationResult()
        val authRes = authenticationResult
        if (authRes != null) {
            setContentView(R.layout.main_slider)
            var openTab = intent.getIntExtra("open_tab", 0)
            // An index outside the tab list falls back to the first tab, e.g. open_tab 5 with
            // three tabs opens tab 0.
            if (openTab < 0 || openTab >= authRes.tabs.size) {
                openTab = 0
            }

            val openLink = intent.getStringExtra("open_link")
            if (openLink != null && !openLink.isBlank()) {
                // A non-blank open_link from the intent replaces the page the authentication
                // result would otherwise open.
                authRes.open_page = Link.applyString(openLink)
            }

            // Open the debug link if one is configured
            val DEBUG_OPTION_LOAD_DEBUG_LINK = getString(R.string.debug_link)
            // Navigation to a non-blank debug link is requested through a new PageFragment before
            // any tabs exist.
            if (!DEBUG_OPTION_LOAD_DEBUG_LINK.isBlank()) {
                val customLink = Link.applyString(DEBUG_OPTION_LOAD_DEBUG_LINK)
                val pageFragment = PageFragment()
                ActionHandler.widgetRequestsNavigationToLink(null, customLink, pageFragment, this)
            }

            setTabs(authRes)

            // Both callbacks load the tab at the given index; the second passes is_reload true, so
            // a cached page is also refreshed.
            getTabManager().setTabCallback(
                    { index -> changeFragment(index, authRes, false) },
                    { index -> changeFragment(index, authRes, true) }
            )
            getTabManager().selectAndOpenTab(openTab, false)

            // The opening tab's page is loaded explicitly here, after the bar has been filled by
            // setTabs.
            changeFragment(openTab, authRes, false)

            // The drawer can only be swiped open for these flavours or when the result asks for a
            // top left menu; its content is built only when a navigation page exists.
            if (AppController.is_classi
                    || AppController.is_eventinsight
                    || authRes.topLeftMenu) {
                findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                authenticationResult?.navigation?.let { createNavigationDrawer(it) }
            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
            // Started and stopped under the same flag, so the detector runs only for this flavour
            // and only between onCreate and onDestroy.
            if (AppController.is_vindicat) {
                detector.start(this)
            }
        } else {
            // Not logged in: open_link is copied to the login intent so the link can still be
            // opened after logging in.
            val intent = Intent(this, LoginActivity::class.java)
            val extras = getIntent()
            var openLink: String? = null
            if (extras != null) {
                openLink = extras.getStringExtra("open_link")
            }
            if (openLink != null) {
                intent.putExtra("open_link", openLink)
            }
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            AlmaLog.d("Returning to login page")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (AppController.is_vindicat) {
            detector.stop()
        }
    }

    companion object {
        /**
         * Start this Main Activity in a new, cleared task
         * Next to start the activity you could also open the desired Tab (0 - x) (the authentication result determines the number of tabs)
         * If no integer provided it will go to the default page (0)
         * Other option is to open a link to a page
         */
        fun startNewMainActivity(activity: Activity, authenticationResult: AuthenticationResult, openLink: String? = null, openTab: Int? = 0) {
            val intent = Intent(activity, MainActivity::class.java)
            // CLEAR_TASK removes any activities already in the task, so this becomes the only
            // screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            // Store the authentication result in the intent
            intent.putAuthenticationResult(authenticationResult)

            // Store that the user is logged in
            BaseLoginFragment.LoginFragment.isLoggedIn = authenticationResult

            // Trigger links
            if (openLink != null) {
                intent.putExtra("open_link", openLink)
            }
            // A null tab adds no extra, and onCreate then reads the default index 0.
            if (openTab != null) {
                intent.putExtra("open_tab", openTab)
            }

            activity.startActivity(intent)
        }
    }

    /**
     * Clears the focus and hides the keyboard when touching outside the focused text field
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // The touch's raw coordinates are compared with the field's visible rectangle;
                // only a touch outside it drops focus.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                    // Focus moves to the root layout so clearing it does not hand focus to another
                    // field and bring the keyboard back.
                    findViewById<CoordinatorLayout>(R.id.coordinator_root_holder).requestFocus()
                }
            }
        }


        // The event is still dispatched normally, so the outside touch also reaches the view under
        // it.
        return super.dispatchTouchEvent(ev)
    }

    var bottomSheetUrl = ""

    /**
     * When picking a image or a qr code
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are routed by request code: QR scans, image picks, image crops, and everything
        // else to the page currently shown.
        if (requestCode == EIQRScanner.QR_BROADCAST_SCAN_CODE) {
            EIQRScanner.handleOnBroadcastActivityResult(requestCode, resultCode, data, this);
        } else if (requestCode == ImageUploadPubSub.IMAGE_RETURN_CODE) {
            ImageUploadPubSub.handleAfterPickStartCrop(requestCode, resultCode, data, this);
        } else if (requestCode == ImageUploadPubSub.IMAGE_CROP_CODE) {
            ImageUploadPubSub.postCropImageUpload(data, resultCode, this);
        } else {
            val page = bigFragmentManager.getCurrentActive()
            if (page != null) {
                page.onActivityResult(requestCode, resultCode, data)
            }
        }
        // The base class receives every result, whichever branch handled it.
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun broadcastOnlineCheck(event: CheckIfAppIsOnlineBroadcast) {
        AlmaLog.d(" APP IS ONLINE $event")
        event.callback.invoke()
    }

    // A push sent with open_link_directly opens its link on the current page while the app is open.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun directOpen(event: DirectOpenBroadcast) {
        // When no page is active the link is dropped.
        bigFragmentManager.getCurrentActive()?.let { ActionHandler.widgetRequestsNavigationToLink(null, event.link, it, this) }
    }


    override fun onPause() {
        super.onPause()
        // Mirrors the registration in onResume, so events posted while the screen is in the
        // background never reach it.
        EventBus.getDefault().unregister(this)
        onlineStatusTimer.stop()
    }

    override fun onResume() {
        onlineStatusTimer.start()
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(OnResume(this))
        // Runs on every resume; success and failure are both only logged unless the response
        // carries an actions array.
        RestClient.getReliableConnection().get("/v3/view/openapp", FormData(), object : RestClient.ResponseCallback {
            override fun success(response: JSONObject) {
                AlmaLog.d("Response $response")

                if (response.has("actions")) {
                    for (action in response.getJSONObjectArray("actions")) {
                        val link = action.getJSONObject("link")
                        val url = link.getString("url")
                        // Each action url is split on the colon into a command and a value, e.g.
                        // url "intern-update-tab-badge:2" with badge 5 calls setTabBadge(2, 5).
                        val cmd = url.split(":")[0]
                        val value = url.split(":")[1]

                        // React to elements
                        if (cmd == "intern-update-tab-badge") {
                            // The badge field is optional, so count may be null and is passed on
                            // as such.
                            val count: Int? = link.getOptionalInt("badge")
                            setTabBadge(value.saveTransformToInt(0), count)
                        }
                    }
                    // The current page gets the whole response only when it contains actions.
                    bigFragmentManager.getCurrentActive()?.handleOptionalActionFromJson(response)
                }
            }

            override fun fail(error: Exception) {
                AlmaLog.e(error)
            }
        })
        super.onResume()
    }

    /**
     * Cache of tab pages by tab index; an entry is created on the first visit and reused
     * afterwards, so a page keeps its state across tab switches.
     */
    var tabs: MutableMap<Int, PageFragment> = mutableMapOf()

    private fun createNavigationDrawer(nav: Page) {
        val bundle = Bundle()
        // The drawer page is marked as a sub page and gets index -1, which matches no tab in the
        // bar.
        nav.set_sub_page(true)
        bundle.putPage(nav)
        bundle.putParentNode(authenticationResult)
        val left = PageFragment.newInstance(this, -1)

        left.setRetainInstance(true)
        left.setHideNavigation(true)

        left.setShouldInvokeActionsDirect(true)
        left.setNavigationDrawer(true)
        // Runs for each link tapped in the drawer: the tab selection is repainted, the drawer
        // closes, and the same link is returned, marked as coming from navigation for eventinsight
        // or a top left menu.
        left.linkInterceptor = object : AlmanCallbackWithReturn<Link, Link> {
            override fun onAction(link: Link): Link {
                // Deselect the tab
                getTabManager().selectAndPaintView(6)
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
                if (AppController.is_eventinsight || (authenticationResult != null && authenticationResult!!.topLeftMenu)) {
                    link.setTopFromNavigation(true)
                }
                return link
            }
        }

        left.arguments = bundle
        // The drawer fragment goes into the left_drawer container and onto the support fragment
        // back stack.
        supportFragmentManager.beginTransaction().add(R.id.left_drawer, left).addToBackStack(null).commit()
    }

    private fun changeFragment(i: Int, authentication_result: AuthenticationResult, is_reload: Boolean) {
        // First visit to this index builds a new page; later visits reuse the cached one.
        if (tabs[i] == null) {
            val bundle = Bundle()

            var tab: TabDescription? = authentication_result.tabs.getOrNull(i)
            // Only index 0 gets the fallback, so a missing tab at any other index leads to the
            // error branch below.
            if (tab == null && i == 0) {
                // Tab 0 found no tabs where given, lets strart some fallback mechanism
                tab = fallbackTab()
            }

            if (tab != null) {
                // Tab 0 and tabs whose url is "page" show the main page; an intern-action
                // "navigation" tab shows the navigation page; other tabs get only their link.
                if (i == 0 || tab.link.url == "page") {
                    bundle.putPage(authentication_result.page)
                } else if (tab.link.equalsType(Link.Types.InternActionLink)) {
                    if (tab.link.url == "navigation") {
                        val nav = authentication_result.navigation
                        nav?.let { bundle.putPage(it) }
                    }
                }
                bundle.putLink(tab.link)
                bundle.putParentNode(authentication_result)

                val homePage = PageFragment.newInstance(this, i)
                homePage.retainInstance = true

                homePage.arguments = bundle
                tabs[i] = homePage
                // Select new page
                tabs[i]?.let {
                    bigFragmentManager.replace(it, BigFragmentManager.Animation.FADE)
                    // onResume is called by hand after the replace, on both the new and cached
                    // paths.
                    it.onResume()
                }
            } else {
                // Tab zero has no page present
                SessionManager.getInstance().forgetSession()
                toast("Error: No tabs found")
                startActivity(Intent(this, LoginActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                )
                AlmaLog.e(Exception("Tab not found $i"))

            }
        } else {
            tabs[i]?.let {
                bigFragmentManager.replace(it, BigFragmentManager.Animation.FADE)
                it.onResume()
                // A reload refreshes only a cached page; a page created in the first branch is
                // already fresh.
                if (is_reload) {
                    it.refreshPage()
                }
            }
        }
    }

    /**
     * If no tabs exists we need to display some alternative page as fallback
     */
    private fun fallbackTab(): TabDescription {
        // Builds a tab whose link url is "intern-action:page", which changeFragment, at index 0,
        // shows as the main page.
        val tabjson = JSONObject()
        tabjson.put("link", JSONObject().put("url", "intern-action:page"))
        return TabDescription(tabjson)
    }

    fun setTabBadge(tabId: Int, count: Int?) {
        getTabManager().setBadge(tabId, count)
    }

    override fun onTrimMemory(level: Int) {
        // The level name is only used for the logged event; unknown levels log as "OTHER??".
        val levelStr = when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> "TRIM_MEMORY_RUNNING_MODERATE"
            TRIM_MEMORY_RUNNING_LOW -> "TRIM_MEMORY_RUNNING_LOW"
            TRIM_MEMORY_RUNNING_CRITICAL -> "TRIM_MEMORY_RUNNING_CRITICAL"
            TRIM_MEMORY_UI_HIDDEN -> "TRIM_MEMORY_UI_HIDDEN"
            TRIM_MEMORY_BACKGROUND -> "TRIM_MEMORY_BACKGROUND"
            TRIM_MEMORY_MODERATE -> "TRIM_MEMORY_MODERATE"
            TRIM_MEMORY_COMPLETE -> "TRIM_MEMORY_COMPLETE"
            else -> "OTHER??"
        }
        // Caches are cleared only for the two running-low levels; every level is logged.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            AppController.instance?.clearAllCaches()
        }
        AlmaLog.event(CustomEvent("MEMORY TRIM").putCustomAttribute("Memory event", levelStr))
        super.onTrimMemory(level)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        if (outState != null) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
            super.onSaveInstanceState(outState)
        }
    }

    /**
     * Handles back button press
     * 1 | Bottomsheets
     * 2 | Main navigation drawer
     * 3 | Current pagefragment, or the home tab, or finish
     */
    override fun onBackPressed() {
        if (DialogManager.closeIfBottomSheet()) {
            // Precendense 1
            // Close any open bottomsheets, they probably are above the mainactivity
        } else {
            // Precendense 2
            // Close the mainNavigation
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            } else {
                // Precendense 3
                // Handle by closing pagefragment
                closePageOnTopOrCloseApplication()
            }
        }
    }

    private fun closePageOnTopOrCloseApplication() {
        // popTop returning false is taken to mean no page was removed, so the tab decides what
        // happens next.
        if (!bigFragmentManager.popTop()) {
            // Homepage
            if (getTabManager().getCurrentTabIndex() == 0) {
                AlmaLog.d("finish");
                finish()
            } else {
                // Navigate to main page
                selectTab(0)
            }
        }
    }

    fun getTabManager(): CustomBottomBar {
        // Looked up on each call, so it only works after setContentView(R.layout.main_slider) in
        // the logged-in branch of onCreate.
        return findViewById(R.id.bottom_custom_buttons)
    }

    fun selectTab(index: Int) {
        // Any exception while switching is logged and swallowed, so callers never see it.
        try {
            getTabManager().selectAndOpenTab(index, true)
        } catch (e: Exception) {
            AlmaLog.e(e)
        }
    }

    /**
     * Set only in onCreate from the launching intent; null means the activity is redirecting to
     * login.
     */
    var authenticationResult: AuthenticationResult? = null
        private set

    fun setTabs(authenticationResult: AuthenticationResult) {
        var tabs: List<TabDescription> = authenticationResult.tabs
        // For these two flavours, intern-action "navigation" tabs are removed; onCreate unlocks
        // the drawer for the same flavours.
        if (AppController.is_classi || AppController.is_eventinsight) tabs = tabs.filter { tab -> !(tab.link.equalsType(Link.Types.InternActionLink) && tab.link.url == "navigation") }
        // changeFragment reads the tab at the bar's index, so it gets the bar's list.
        authenticationResult.tabs = tabs

        val menu = getTabManager()
        //No menu if there is only 1 page
        if (tabs.size > 1) {
            menu.icon_highlight = AppColor.selectedIconColor(authenticationResult)
            menu.icon_lowlight = AppColor.deselectedIconColor(authenticationResult)
            menu.background_highlight = AppColor.selectedTabBackgroundColor(authenticationResult)
            menu.background_lowlight = AppColor.deselectedTabBackgroundColor(authenticationResult)
            // The bar is coloured with the deselected background and that colour's inverse.
            menu.setColor(menu.background_lowlight, menu.background_lowlight.inverseColor())
            menu.updateButtons(tabs)
            menu.show()
        } else {
            menu.hide()
        }
    }
}
