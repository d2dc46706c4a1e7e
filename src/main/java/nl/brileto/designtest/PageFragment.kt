/*
 * A page goes through these steps: onViewCreated draws a page from basePage or the arguments, or
 * else loadLink fetches one from the Async cache or RestClient. loadPageHandleSuccess builds a
 * Page and runs LoadPageSuccessAction, and applyPage draws the header, background, in-page tabs,
 * float button and search. Any work that needs the activity and view goes through
 * onActivityAvailable, which queues it until onViewCreated runs it. basePage holds the loaded
 * page, while inpageTabPage holds the chosen in-page tab or search result. getPage prefers
 * inpageTabPage, and getCurrentActiveWidgets, forms and messages all follow getPage.
 */
package nl.brileto.designtest

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import nl.brileto.designtest.actions.InternAction
import nl.brileto.designtest.callbacks.AlmanCallback
import nl.brileto.designtest.callbacks.AlmanCallbackWithReturn
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.getLink
import nl.brileto.designtest.extensions.getPage
import nl.brileto.designtest.extensions.getParentNode
import nl.brileto.designtest.structure.AuthenticationResult
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.support.WidgetScrollAdapter
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.Async
import nl.brileto.designtest.utilities.ImageUploadPubSub
import nl.brileto.designtest.utilities.datastructures.PageAction
import nl.brileto.designtest.utilities.datastructures.WidgetMessage
import org.json.JSONObject

/**
 * One page on screen: a tab's root, a pushed page or the navigation drawer. Its arguments carry a
 * page to show and/or a link to load (Bundle extensions); the loaded page draws the header
 * (MenuController), the in-page tabs, the widget list and the float button. Taps on links go to
 * ActionHandler.
 */
class PageFragment : Fragment() {

    /**
     * Passed along with every load; isScrollToTop starts false for each new LoadSettings.
     */
    class LoadSettings {
        var isScrollToTop = false
    }

    enum class PageType { BASE, INPAGE_TAB }

    class ImageUploadSettings(val fullUrl: String, val submitName: String, val secondarySubmitName: String, val shape: String, val secondaryShape: String)

    companion object {
        /** index is the bottom tab the page belongs to, -1 for the drawer. */
        fun newInstance(activity: Activity, index: Int): PageFragment = PageFragment().apply { tabIndex = index }
    }

    var tabIndex = 0
    /** Set on pages pushed on top of a tab's root: they show a back button. */
    var pushed = false
    /**
     * Set by ActionHandler.openPage when a drawer link closed the open stack, so this page heads a
     * new one.
     */
    var newStack = false
    /**
     * Filled from an answer's after_close and read through runThisLinkAfterClose.
     */
    private var linkAfterClose: Link? = null
    /**
     * While true, setHeader never offers the drawer button.
     */
    private var hideNavigation = false
    /**
     * While true, ActionHandler handles this page's taps even when the page is not on top of the
     * stack.
     */
    private var invokeActionsDirect = false
    /**
     * A drawer page does not open the authentication result's open_page in onViewCreated.
     */
    private var navigationDrawer = false
    /**
     * getCurrentActiveWidgets only counts groups whose tabGroup equals this value, which is 0
     * until set.
     */
    private var selectedTabGroup = 0
    /**
     * Blocks from onActivityAvailable that came before the view existed; onViewCreated runs them
     * once and empties the list.
     */
    private val waiting = mutableListOf<(Activity, View) -> Unit>()

    /**
     * When set, ActionHandler handles the link this returns instead of the tapped one.
     */
    var linkInterceptor: AlmanCallbackWithReturn<Link, Link>? = null

    /**
     * Index of the in-page tab shown. drawInPageTabs resets it to 0 when the new page has fewer
     * tabs.
     */
    var selectedInPageTabTab = 0
    /** Per in-page tab: first visible position and its top offset. */
    val tabPosition = mutableMapOf<Int, Pair<Int, Int>>()
    /**
     * Holds the last value given to showLoader. handleOnDone skips the widget redraw while it is
     * true.
     */
    var last_loader_state = false
    var snackbar: Snackbar? = null
    var basePage: Page? = null
    /**
     * A search result is stored here too, so getPage and forms use it in place of basePage until
     * the page is drawn again.
     */
    var inpageTabPage: Page? = null
    var menuController: MenuController? = null
    var hasSearchBeenFocusedBefore = false
    var previous_scroll = 0
    var adapter: WidgetScrollAdapter? = null

    fun setHideNavigation(hide: Boolean) { hideNavigation = hide }
    fun setShouldInvokeActionsDirect(direct: Boolean) { invokeActionsDirect = direct }
    fun shouldInvokeActionsDirect(): Boolean = invokeActionsDirect
    fun setNavigationDrawer(drawer: Boolean) { navigationDrawer = drawer }
    fun isNavigationDrawer(): Boolean = navigationDrawer
    fun runThisLinkAfterClose(): Link? = linkAfterClose
    fun setSelectedTabGroup(group: Int) { selectedTabGroup = group }
    fun getLink(): Link? = arguments?.getLink()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.page_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity!! means the view can only be set up while the fragment is attached.
        menuController = MenuController(view, activity!!)
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener { refreshPage() }
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout_single).setOnRefreshListener { refreshPage() }
        // A page set before the view existed or passed in the arguments is drawn at once. The link
        // is loaded only when there is none.
        val page = basePage ?: arguments?.getPage()
        if (page != null) {
            applyPage(page)
        } else {
            getLink()?.let { loadLink(it) }
        }
        // A link from a push message or deep link opens on top of the first tab page shown.
        (arguments?.getParentNode() as? AuthenticationResult)?.takeIf { !navigationDrawer }?.let { auth ->
            auth.open_page?.let { link ->
                auth.open_page = null
                view.post { onActivityAvailable { a, _ -> ActionHandler.widgetRequestsNavigationToLink(null, link, this, a) } }
            }
        }
        // Copied and cleared before running, so the list is not changed while it is walked and no
        // block runs twice.
        val queued = waiting.toList()
        waiting.clear()
        queued.forEach { it(activity!!, view) }
    }

    override fun onResume() {
        super.onResume()
        // The tab bar belongs to the activity, so the page that comes back on top sets it again.
        val page = basePage
        val a = activity
        val v = view
        if (page != null && a != null && v != null) {
            // A default snapshot makes the next MenuController.update differ by value, so the
            // header is fully redrawn.
            menuController?.current = MenuControllerData()
            setHeader(page, a, v)
            if (page.search_enabled == true) HandleSearchAction(this, getLink() ?: Link.createNoActionLink()).invoke(a, v)
        }
    }

    /** Runs block now when the page has its activity and view, else as soon as its view exists. */
    fun onActivityAvailable(block: (Activity, View) -> Unit) {
        val a = activity
        val v = view
        // isAdded is checked too, so a detached fragment that still has an activity reference
        // queues the block.
        if (a != null && v != null && isAdded) block(a, v) else waiting.add(block)
    }

    //region Loading

    /**
     * A cached answer is shown at once; the server is then asked again when the cache entry's rules
     * say so (ServerUpdateCheck re-renders only on a new hash or an expired timeout).
     * A cached answer without a page (an error that preloading stored) is asked of the server again.
     */
    fun loadLink(link: Link) {
        val cached = Async.getContent(link)
        val json = cached?.let { pageAnswer(it) }
        if (cached != null && json != null) {
            // The cached page is shown before any check with the server.
            loadPageHandleSuccess(json, LoadSettings())
            // A page without cache_timeout passes 0 to shouldReloadOnPage.
            if (cached.shouldReloadOnPage(json.optJSONObject("page")?.optInt("cache_timeout") ?: 0)) {
                // Posted, so the cached page is drawn before the check starts. The cached hash
                // lets the check skip an unchanged page.
                Handler().post(ServerUpdateCheck(this, link, link.parameterData(), cached, json.optString("hash", "")))
            }
        } else {
            // An empty hash means there is no shown page to compare the answer with.
            loadPageDoRequest(link, link.parameterData(), "", LoadSettings())
        }
    }

    /** The cached answer, parsed, when it holds a page. */
    private fun pageAnswer(cached: Async.CacheObject) = JSONObject(cached.jsonObject).takeIf { it.has("page") }

    fun loadPageDoRequest(link: Link, params: FormData, hashOfPage: String, settings: LoadSettings) {
        // The loader is switched on before the request; the callback receives the hash to compare
        // against.
        showLoader(true)
        RestClient.getDefaultConnection().get(link, params, LoadPageDoRequestCallback(this, link, hashOfPage, settings, params))
    }

    fun loadPageHandleSuccess(response: JSONObject, settings: LoadSettings) {
        // The parent node from the arguments becomes the page's parent. A missing "page" key makes
        // getJSONObject throw.
        val page = Page(response.getJSONObject("page"), arguments?.getParentNode())
        onActivityAvailable(LoadPageSuccessAction(this, page, settings, response))
    }

    /** Loads the page's own link again, past the cache; an unchanged hash keeps the page as it is. */
    fun refreshPage() {
        val link = getLink()
        // Null when the page has no tabs or the index is past the last one, so then the page's own
        // link is reloaded instead.
        val tab = basePage?.tabs?.getOrNull(selectedInPageTabTab)
        if (inpageTabPage != null && tab != null) {
            // The cached entry is removed first, so openInPageTab fetches the tab from the server.
            Async.removeLink(tab.link)
            openInPageTab(selectedInPageTabTab)
        } else if (link != null && link.equalsType(Link.Types.InternLink)) {
            loadPageDoRequest(link, link.parameterData(), basePage?.hashcode ?: "", LoadSettings())
        } else {
            // With nothing to reload, the loader is switched off so a pull-to-refresh ends.
            showLoader(false)
        }
    }

    /** Search: the page's link is asked with q; its answer is shown in the list. */
    fun search(query: String) {
        // A page without a link cannot be searched.
        val link = getLink() ?: return
        RestClient.getDefaultConnection().searchWithQuery(link.url, query, basePage, object : RestClient.ResponsePageCallback {
            override fun success(response: Page) {
                inpageTabPage = response
                onActivityAvailable { a, v -> applyContent(response, a, v) }
            }

            override fun fail(error: Exception) {
                showErrorDialogFromString(error.message ?: "")
            }
        })
    }

    //endregion

    //region Showing

    fun getPage(): Page? = inpageTabPage ?: basePage

    /**
     * Unlike getPage(), this does not fall back to the other page, so it can return null.
     */
    fun getPage(type: PageType): Page? = if (type == PageType.BASE) basePage else inpageTabPage

    /** The widgets of the shown page's groups in the selected tab group. */
    fun getCurrentActiveWidgets(): List<Widget> =
            getPage()?.groups?.filter { it.tabGroup == selectedTabGroup }?.flatMap { it.widgets } ?: emptyList()

    fun applyPage(page: Page) {
        // Set before drawing, so onResume and getPage see the page even while drawing waits for
        // the view.
        basePage = page
        onActivityAvailable { a, v ->
            snackbar?.dismiss()
            snackbar = null
            setHeader(page, a, v)
            setBackground(page)
            drawInPageTabs(page, a, v)
            FloatButtonApplier(this, page, AppColor.contrastColor(page).toInt(), a).invoke(a, v)
            if (page.search_enabled == true) HandleSearchAction(this, getLink() ?: Link.createNoActionLink()).invoke(a, v)
        }
    }

    private fun setHeader(page: Page, a: Activity, v: View) {
        val auth = (a as? MainActivity)?.authenticationResult
        // The drawer button needs a login result, and either the classi or eventinsight build or
        // the login's topLeftMenu flag.
        val drawer = !hideNavigation && auth != null && (AppController.is_classi || AppController.is_eventinsight || auth.topLeftMenu)
        val back: AlmanCallback<View>? = when {
            pushed -> object : AlmanCallback<View> {
                override fun onAction(result: View) = a.onBackPressed()
            }
            drawer -> OpenDrawerCallback(a)
            else -> null
        }
        menuController?.update(MenuControllerData(
                backgroundColor = page.colorWithName(Node.Colors.TopBarColor),
                textColor = page.colorWithName(Node.Colors.TopBarTextColor),
                baseColor = page.colorWithName(Node.Colors.TopBarColor),
                contrastColor = page.colorWithName(Node.Colors.ContrastColor),
                highLightTextColor = page.colorWithName(Node.Colors.BaseColor),
                highLightBackgroundColor = page.colorWithName(Node.Colors.SelectedTabBackgroundColor),
                backIcon = if (!pushed && drawer) "md_menu" else page.back_icon,
                style = page.header_style, title = page.title, subTitle = page.subtitle, pageMode = page.page_mode,
                searchHint = page.search_hint, progress = page.progress, allow_shadow = page.allow_shadow,
                backCallback = back, actionButton = page.menu_items.firstOrNull { it.floating_android }, menuItems = page.menu_items))
    }

    fun setBackground(page: Page) {
        onActivityAvailable { _, v ->
            val background = v.findViewById<ImageHolder>(R.id.backgroundView)
            background.setBackgroundColor(AppColor.backgroundColor(page).toInt())
            // A blank image clears the old one, so a reused view never shows the previous page's
            // background.
            if (page.background_image.isBlank()) background.setImageDrawable(null) else background.setImage(page.background_image)
        }
    }

    private fun drawInPageTabs(page: Page, a: Activity, v: View) {
        val tabs = v.findViewById<TabLayout>(R.id.tabs)
        // Old listeners are removed before tabs are rebuilt. Adding the first tab auto-selects it,
        // and that would otherwise open a tab through a stale listener.
        tabs.clearOnTabSelectedListeners()
        tabs.removeAllTabs()
        if (page.tabs.isEmpty()) {
            inpageTabPage = null
            HideTabsAction.invoke(a, v)
            // A page without tabs is drawn straight into the list as the base page.
            applyContent(page, a, v)
            return
        }
        tabs.visibility = View.VISIBLE
        page.tabs.forEach { AddInPageTabAction(it).invoke(a, v) }
        // Example: with 3 tabs and a stored index of 4, the first tab is selected.
        if (selectedInPageTabTab >= page.tabs.size) selectedInPageTabTab = 0
        tabs.getTabAt(selectedInPageTabTab)?.select()
        tabs.addOnTabSelectedListener(InPageTabSelectedListener(this, v))
        // Opened directly, because the listener was added after the selection and did not hear it.
        openInPageTab(selectedInPageTabTab)
    }

    /** Shows the page under in-page tab index, from the cache or loaded (and then cached). */
    fun openInPageTab(index: Int) {
        // An index outside the page's tabs does nothing.
        val link = basePage?.tabs?.getOrNull(index)?.link ?: return
        // A cached entry without a page is treated as missing and is fetched again.
        val cached = Async.getContent(link)?.let { pageAnswer(it) }
        if (cached != null) {
            showInPageTab(cached)
            return
        }
        showLoader(true)
        RestClient.getDefaultConnection().get(link, link.parameterData(), object : RestClient.ResponseCallback {
            override fun success(response: JSONObject) {
                // The answer is cached before it is shown, so a later switch back to this tab is
                // served from the cache.
                Async.setContent(link, Async.CacheObject(response.toString(), -1))
                showLoader(false)
                // A late answer for a tab the user has since left is cached but not shown.
                if (selectedInPageTabTab == index) showInPageTab(response)
            }

            override fun fail(error: Exception) {
                showLoader(false)
                showErrorDialog(error)
            }
        })
    }

    private fun showInPageTab(response: JSONObject) {
        // The tab's page takes the base page as its parent node.
        val page = Page(response.getJSONObject("page"), basePage)
        inpageTabPage = page
        onActivityAvailable { a, v -> applyContent(page, a, v) }
    }

    fun storeOldScroll() {
        // Nothing is stored without a view or a LinearLayoutManager.
        val layoutManager = view?.findViewById<RecyclerView>(R.id.my_recycler_view)?.layoutManager as? LinearLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        // Example: item 5 visible first, with its top 120 px above the list, is stored as (5,
        // -120).
        tabPosition[selectedInPageTabTab] = Pair(first, layoutManager.findViewByPosition(first)?.top ?: 0)
    }

    private fun applyContent(page: Page, a: Activity, v: View) {
        getCurrentActiveWidgets().forEach {
            // page is always what getPage returns here, because every caller sets basePage or
            // inpageTabPage first. So these are the widgets MainContentApplier binds.
            it.delegate = this
            it.activity = a
        }
        MainContentApplier(this, v.findViewById(R.id.my_recycler_view), v, page).invoke(a, v)
    }

    fun scrollToGroup(groupIdentifier: String) {
        val a = activity ?: return
        // The group identifier is parsed as a link string and scrolled to with this page as the
        // nearest node.
        InternAction().scrollToGroupLink(ActionHandler.DepInjection(Link.applyString(groupIdentifier), a, this, null, getPage() ?: Node(JSONObject(), null)))
    }

    fun showLoader(visible: Boolean) {
        last_loader_state = visible
        // The third argument tells the loader that no page has been drawn yet.
        onActivityAvailable(ShowLoaderAction(this, visible, basePage == null))
    }

    fun showErrorDialog(error: Throwable) {
        onActivityAvailable(ShowErrorDialogAction(error))
    }

    fun showErrorDialogFromString(error: String) {
        onActivityAvailable(ShowErrorDialogFromStringAction(error))
    }

    //endregion

    //region Actions and messages

    /** Runs the links of an answer's "actions"; "after_close" is run on the page beneath when this one closes. */
    fun handleOptionalActionFromJson(json: JSONObject) {
        // after_close is stored even when the fragment has no activity, but then no action runs.
        json.optJSONObject("after_close")?.let { linkAfterClose = Link.apply(it) }
        val a = activity ?: return
        for (action in json.getJSONObjectArray("actions")) {
            val link = Link.apply(action.optJSONObject("link"))
            // Actions whose link is not defined are skipped.
            if (link.isDefined()) ActionHandler.widgetRequestsNavigationToLink(null, link, this, a)
        }
    }

    fun broadcastPageAction(action: PageAction) {
        val a = activity ?: return
        // Only CURRENT_PAGE actions are followed; other actions are ignored.
        if (action.action == "CURRENT_PAGE") ActionHandler.widgetRequestsNavigationToLink(null, action.link, this, a)
    }

    fun broadcastMessage(message: WidgetMessage) {
        // Only widgets of the selected tab group on the shown page receive the message.
        getCurrentActiveWidgets().forEach { it.onMessage(message) }
    }

    fun widgetRequestsNavigationToLinkWithoutWidget(link: Link, followLink: Boolean) {
        val a = activity ?: return
        // When followLink is false, the link is only queued with Async and nothing opens.
        if (followLink) ActionHandler.widgetRequestsNavigationToLink(null, link, this, a) else Async.addToQueue(link, a)
    }

    /**
     * Picks, crops and uploads an image (the activity results go through MainActivity to
     * ImageUploadPubSub); the widgets hear of the result as ONUPLOAD or UPLOAD_ERROR.
     */
    fun uploadImage(link: Link, a: Activity) {
        val settings = link.image_upload
        // Without image_upload settings, the link's full_url and a square shape are used.
        val upload = ImageUploadPubSub(ImageUploadPubSub.UploadSettings(settings?.fullUrl ?: link.full_url, settings?.shape ?: "square"))
        upload.setOnImageUploadListener(object : ImageUploadPubSub.Response {
            override fun success(result: ImageUploadPubSub.Success) {
                val message = WidgetMessage(WidgetMessage.Type.ONUPLOAD, "upload")
                message.parameters["url"] = result.uploadResponse
                message.parameters["image_id"] = result.imageId
                // fallback is the image resource as a string, or null when there is none.
                message.parameters["fallback"] = result.imageResource?.toString()
                message.parameters["submit_name"] = settings?.submitName
                broadcastMessage(message)
            }

            override fun error(exception: Exception) {
                val message = WidgetMessage(WidgetMessage.Type.UPLOAD_ERROR, "upload")
                // The error text needs an Activity for its string resource, so the message is
                // filled and broadcast once the view is available.
                onActivityAvailable { act, v ->
                    ImageUploadErrorAction(exception, message).invoke(act, v)
                    broadcastMessage(message)
                }
            }
        })
        // The picker starts only after the listener is set, so no result can arrive unheard.
        upload.requestImagePicker(a)
    }

    fun doOnCurrentFragment(block: (Fragment?) -> Unit) {
        // block receives null when there is no activity or the frameholder holds no fragment.
        block(activity?.supportFragmentManager?.findFragmentById(R.id.frameholder))
    }

    /** Once the page has settled, the links it offers (menu, float button, in-page tabs) are preloaded. */
    fun cacheFragment() {
        val a = activity ?: return
        val page = basePage ?: return
        (page.menu_items.map { it.link } + page.floatButton.map { it.link } + page.tabs.map { it.link }).forEach { Async.addToQueue(it, a) }
    }

    //endregion
}
