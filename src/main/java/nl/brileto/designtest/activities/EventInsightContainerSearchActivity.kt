/*
 * Shows the container apps in a two-column grid with a floating search bar above it. Tapping an
 * app hides the keyboard, finishes this screen and opens the app through ContainerAppData. Every
 * query change goes to a QueryChangeListener that receives this activity, the shared
 * ContainerAppData instance and the grid's adapter. The search bar's home action closes the
 * screen. The private login reads username and password fields, stores the username in preferences
 * and hands off to LoginFunctions.
 */
package nl.brileto.designtest.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.util.view.SearchInputView
import nl.brileto.designtest.BaseActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.extensions.hideKeyboard
import nl.brileto.designtest.loginfragments.EventInsightContainerFragment
import nl.brileto.designtest.utilities.ContainerAppData
import nl.brileto.designtest.utilities.LoginFunctions

/*
 * Auto complete search activity for the event insight containers
 */
class EventInsightContainerSearchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ei_container_page_search)


        // Get list of apps
        val rv = findViewById<RecyclerView>(R.id.recycler_view)
        // The shared instance is passed to the query listener below together with the adapter the
        // grid uses.
        val applist = ContainerAppData.getInstance()

        // Put list in a recycler view
        rv.layoutManager = GridLayoutManager(this, 2)

        // The activity is finished before openApp runs. finish only marks it as finishing, so it
        // can still serve as the context passed to openApp.
        var adapter = EventInsightContainerFragment.EventAdapter { app ->
            this.hideKeyboard()
            this.finish()
            ContainerAppData.openApp(this, app)
        }

        rv.adapter = adapter


        // Search tool
        val searchView = findViewById<FloatingSearchView>(R.id.floating_search_view)
        val search_bar_text_el = searchView.findViewById<SearchInputView>(R.id.search_bar_text)
        // Focus goes to the input field so the user can type a query as soon as the screen opens.
        search_bar_text_el.requestFocus()

        // Back button
        findViewById<FloatingSearchView>(R.id.floating_search_view).setOnHomeActionClickListener {
            this.hideKeyboard()
            this.finish()
        }

        // Search function
        findViewById<FloatingSearchView>(R.id.floating_search_view).setOnQueryChangeListener(QueryChangeListener(this, applist, adapter))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is nullable, so the Search item with the system search icon is added only when
        // a menu is given.
        menu?.add("Search")?.apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setIcon(android.R.drawable.ic_menu_search)
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun login(prefs: SharedPreferences) {
        val username = findViewById<EditText>(R.id.username).text.toString()
        val password = findViewById<EditText>(R.id.password).text.toString()

        // Save username
        prefs.edit().putString("username", username).apply()
        // The username has already been saved, so it stays stored even if performLogin fails.
        LoginFunctions.performLogin(this, username, password)
    }
}
