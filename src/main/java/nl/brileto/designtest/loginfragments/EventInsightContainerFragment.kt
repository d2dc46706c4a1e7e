/*
 * Builds a screen with a two-column grid of apps from ContainerAppData favourites, a search bar
 * that opens a separate search activity, and a top-right user image that is shown only while
 * SessionManager holds a container token. onCreateView wires the grid, swipe-to-refresh and a
 * retry Snackbar to reloadFavList. reloadFavList calls getFavourites and posts each result back to
 * the view before it touches any widgets. On success the adapter diffs in the new app list and the
 * user image is refreshed from the response; on failure the Snackbar shows a readable error. After
 * setup, a debug intent extra can trigger an automatic login.
 */
package nl.brileto.designtest.loginfragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.activities.EventInsightContainerSearchActivity
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.extensions.setRipple
import nl.brileto.designtest.extensions.setRoundedBackground
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.ContainerAppData

class EventInsightContainerFragment : BaseLoginFragment() {

    /**
     * Holds the page inflated by onCreateView and is null until then.
     */
    var root_view: View? = null

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater!!.inflate(R.layout.ei_container_page, null)
        root_view = rootView
        rootView.setBackgroundColor(Color.WHITE)
        // Top padding equal to the status bar height keeps the content below the status bar.
        rootView.setPadding(0, getStatusBarHeight(), 0, 0)

        val searchIcon: ImageHolder = rootView.findViewById(R.id.search_icon)
        searchIcon.setIcon("md-search", 16, AppColor.black())

        (rootView.findViewById<View>(R.id.search_holder_constraint)).setOnClickListener {
            // Start search activity
            val intent = Intent(activity, EventInsightContainerSearchActivity::class.java)
            this.startActivity(intent)
        }

        val searchText = rootView.findViewById<TextView>(R.id.search_text)
        searchText.typeface = Typeface.DEFAULT

        // Only show login when we have a token
        if (SessionManager.getInstance().hasContainerToken()) {
            // An empty FavouriteRequest has a blank image, so the placeholder shows until the
            // first successful load calls rightTopLogoutSystem again with the real response.
            rightTopLogoutSystem(rootView, ContainerAppData.FavouriteRequest(emptyList(), "", ""))
        }

        val appData = ContainerAppData.getInstance()

        val mLayoutManager = GridLayoutManager(activity, 2)

        val view_recycler = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        view_recycler.layoutManager = mLayoutManager

        // Each tapped tile passes its App to ContainerAppData.openApp with the host activity, and
        // activity!! throws if the fragment is detached when the tap arrives.
        val adapter = EventAdapter(openAppCallback = {
            ContainerAppData.openApp(this.activity!!, it)
        })
        // This uses the same id as view_recycler, so it is the same RecyclerView: the layout
        // manager set above and the adapter set here apply to one list.
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter

        // LENGTH_INDEFINITE keeps the message up until it is dismissed. Its retry action dismisses
        // it and reloads with the same adapter and Snackbar, whose text each failure replaces.
        val snack = Snackbar.make(rootView.findViewById(R.id.coordinator), R.string.app_error_no_connection, Snackbar.LENGTH_INDEFINITE)
        snack.setAction(R.string.app_error_login_retry) {
            snack.dismiss()
            reloadFavList(appData, rootView, adapter, snack)
        }

        // The first load starts at once, and both callbacks hide the loading text whichever way it
        // ends.
        reloadFavList(appData, rootView, adapter, snack)

        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isEnabled = true

        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener {
            reloadFavList(appData, rootView, adapter, snack)
        }

        // Above API 21 the search holder gets a white rounded background with no second colour, 0
        // and 20f. At 21 and below it gets black, 1 and 20f instead.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            val elevation = 20.0f
            rootView.findViewById<ConstraintLayout>(R.id.search_holder_constraint).
                    setRoundedBackground(AppColor.white(), null, 0, elevation)
        }
        else {
            rootView.findViewById<ConstraintLayout>(R.id.search_holder_constraint).
                    setRoundedBackground(AppColor.white(), AppColor.black(), 1, 20.0f)
        }

        // Automaticly login for debug
        performAutoLogin()

        return rootView
    }

    /**
     * Shows the image holder only while a container token exists and hides it otherwise. A blank
     * image gives the placeholder drawable, and any other value is loaded as an image, with the
     * placeholder as the error fallback.
     */
    private fun rightTopLogoutSystem(rootView: View, favourites: ContainerAppData.FavouriteRequest) {
        // The fallback is set before the token check, so it applies even when the holder ends up
        // hidden.
        rootView.findViewById<ImageHolder>(R.id.userlogin).error_fallback = R.drawable.placeholder

        if (SessionManager.getInstance().hasContainerToken()) {
            rootView.findViewById<RelativeLayout>(R.id.userlogin_holder).visibility = View.VISIBLE

            rootView.findViewById<ImageHolder>(R.id.userlogin).error_fallback = R.drawable.placeholder
            if (favourites.image.isBlank()) {
                rootView.findViewById<ImageHolder>(R.id.userlogin).setImageResource(R.drawable.placeholder)
            } else {
                rootView.findViewById<ImageHolder>(R.id.userlogin).setImage(favourites.image)
            }

            rootView.findViewById<ImageHolder>(R.id.userlogin).setOnClickListener(EventInsightContainerFragmentRightTopLogoutSystemListener(this, rootView))
        }
        else {
            rootView.findViewById<RelativeLayout>(R.id.userlogin_holder).visibility = View.GONE
        }
    }

    /**
     * Both callbacks do their widget work inside rootView.post, so it runs from the view's message
     * queue rather than from the thread that delivers the result.
     */
    private fun reloadFavList(dataSource: ContainerAppData, rootView: View, adapter: EventAdapter, snack: Snackbar) {
        dataSource.getFavourites(object : ContainerAppData.Result<ContainerAppData.FavouriteRequest> {
            override fun success(done: ContainerAppData.FavouriteRequest) {
                rootView.post {
                    rootView.findViewById<TextView>(R.id.loading).visibility = View.GONE

                    AlmaLog.d(done.toString())

                    // A second post delays the refresh stop, the adapter update and the user image
                    // refresh until after the loading text is hidden.
                    rootView.findViewById<RecyclerView>(R.id.recycler_view).post {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
                        adapter.update(done.apps)
                        rightTopLogoutSystem(rootView, done)
                    }
                }
            }

            override fun fail(error: Throwable) {
                rootView.post {
                    rootView.findViewById<TextView>(R.id.loading).visibility = View.GONE

                    AlmaLog.e(error)

                    // When the fragment is attached, humanError builds the text; otherwise the
                    // text is "Unknown error " followed by the throwable's string.
                    snack.setText(activity?.let { AlmaLog.humanError(it, error) } ?: "Unknown error " + error)
                    snack.show()

                    rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
                }
            }
        })
    }


    /**
     * Runs only when the launching intent has debug_autologin, and clears the session before
     * checking the value. "user" logs in through RestClient with the debug_user and debug_pass
     * extras, and "guest" calls loginGuestOnlyApp. Any other value leaves the session cleared and
     * does nothing more.
     */
    override fun performAutoLogin() {
        // Only used to debug automatic login
        if (intent.hasExtra("debug_autologin")) {
            SessionManager.getInstance().forgetSession()

            when (intent.getStringExtra("debug_autologin")) {
                "user" -> RestClient.getDefaultConnection().loginWithCredentials(intent.getStringExtra("debug_user"), intent.getStringExtra("debug_pass"), defaultRestResponseCallback(R.string.app_login_busy_normal))
                "guest" -> loginGuestOnlyApp()
                else -> {
                }
            }
        }
    }


    class EventAdapter(private val openAppCallback: (ContainerAppData.App) -> Unit)
        : RecyclerView.Adapter<EventAdapter.ViewHolder>() {

        /**
         * The list currently on screen, which update replaces only after it has dispatched the
         * diff.
         */
        var apps = emptyList<ContainerAppData.App>()

        override fun getItemCount(): Int {
            return apps.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val listItem = LayoutInflater.from(parent.context).inflate(R.layout.ei_container_event_item, parent, false)
            return ViewHolder(listItem)
        }

        override fun onBindViewHolder(holder: ViewHolder, listPosition: Int) {
            holder.itemView.run {
                // The ripple and click listener are set again on every bind, so a recycled row
                // opens the app at its current position.
                val content = apps[listPosition]

                this.findViewById<ImageHolder>(R.id.item_image).setImage(content.startScreenImage)
                this.findViewById<TextView>(R.id.item_title).text = content.name
                this.findViewById<TextView>(R.id.item_subtitle).text = content.date

                setRipple(AppColor.white(), AppColor.classi_blue)

                setOnClickListener { openAppCallback(content) }
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * Computes the diff on the calling thread between the current apps and newApps. For
         * example, old [A, B] and new [B, C] by uniqueName removes A, inserts C and keeps B,
         * rebinding it only if the contents differ.
         */
        fun update(newApps: List<ContainerAppData.App>) {
            val diffResult = DiffUtil.calculateDiff(EventDiffCallback(newApps, apps))
            diffResult.dispatchUpdatesTo(this)

            this.apps = newApps
        }

        /**
         * Takes the new list first and the old list second, matching the order update passes them.
         */
        class EventDiffCallback(newApps: List<ContainerAppData.App>, oldApps: List<ContainerAppData.App>) : DiffUtil.Callback() {
            internal var newApps: List<ContainerAppData.App> = newApps
            internal var oldApps: List<ContainerAppData.App> = oldApps

            override fun getOldListSize(): Int {
                return oldApps.size
            }

            override fun getNewListSize(): Int {
                return newApps.size
            }

            /**
             * Identity is uniqueName alone, so entries with equal uniqueName count as the same row
             * even when other fields change.
             */
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldApps[oldItemPosition].uniqueName == newApps[newItemPosition].uniqueName
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Uses App's equals, and when it returns false for a row with the same uniqueName,
                // that row is rebound in place rather than removed and inserted.
                return oldApps[oldItemPosition] == newApps[newItemPosition]
            }
        }
    }
}
