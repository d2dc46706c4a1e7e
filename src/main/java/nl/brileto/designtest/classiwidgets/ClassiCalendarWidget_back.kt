/*
 * Shows a scrollable calendar as a ViewPager with one page per week, where week ids count from the
 * current week (0) and a page's index is its week id minus data.minWeek. configureView installs
 * MyPagerAdapter and a page listener that keeps current_page and the two header labels in step
 * with the selected page. The adapter fills each page with ClassiCalendarItemWidget rows built
 * from a StorageDay. It takes week 0 from content Async already holds and fetches other weeks
 * through RestClient. Parsed weeks are kept by position, and row views from destroyed pages go
 * into a bounded cache for later pages.
 */
package nl.brileto.designtest.classiwidgets

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

import nl.brileto.designtest.LightPageFragment
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiCalendarParticle
import nl.brileto.designtest.classiwidgets.partials.DataStructureClassiCalendarWidget
import nl.brileto.designtest.elements.FixedLineTextView
import nl.brileto.designtest.extensions.getJSONObjectArray
import nl.brileto.designtest.extensions.inflate
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.Async
import nl.brileto.designtest.utilities.Queue

import org.jetbrains.anko.firstChild
import org.jetbrains.anko.forEachChild
import org.json.JSONObject

class ClassiCalendarWidget_back(val obj : JSONObject, parent: Node?) : Widget(obj, parent) {
    private var adapter : MyPagerAdapter? = null
    override fun configureView(view: View) {
        // One page per week; the pager opens on the current week and the header follows it.
        val pager = view.findViewById<ViewPager>(R.id.pager)
        adapter = MyPagerAdapter(this, view.context)
        pager.adapter = adapter
        // Removes listeners left by an earlier configureView on the same pager, so each selection
        // updates the header only once.
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                current_page = position
                setHeaderTexts(view, position)
            }
        })
        // Week 0 is the current week; with minWeek = -4 it sits at index 4.
        current_page = weekToIndex(0)
        pager.currentItem = current_page
        setHeaderTexts(view, current_page)
    }

    override fun viewResourceIdentifier(): Int = R.layout.classi_calendar_widget

    val data = DataStructureClassiCalendarWidget(obj)

    /**
     * Labels a week: the current, next and previous weeks use texts from data, and any other id
     * becomes a date range. For week_id = 2 the range starts at the first day of the current week
     * plus 14 days and ends at that day plus 21 days, so the end date is the first day of the
     * following week.
     */
    private fun weekToString(week_id: Int, is_header: Boolean) : String {
        // Moves the calendar to the first day of its current week, as the calendar's locale
        // defines it, keeping the time of day.
        fun Calendar.reset() {
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
        }

        return when (week_id) {
            0 -> data.textWeekCurrent
            1 -> data.textWeekNext
            -1 -> data.textWeekPrevious
            else -> {
                val calendar_start = Calendar.getInstance()
                calendar_start.reset()
                calendar_start.add(Calendar.DAY_OF_YEAR, week_id*7)
                val calendar_end = Calendar.getInstance()
                calendar_end.reset()
                calendar_end.add(Calendar.DAY_OF_YEAR, (week_id+1)*7)
                if (is_header) {
                    // Header labels use a short day-and-month form; non-header labels use the
                    // locale's medium date format.
                    val sdf = java.text.SimpleDateFormat("dd MMM", java.util.Locale.getDefault())
                    "${sdf.format(calendar_start.time)} - ${sdf.format(calendar_end.time)}"
                } else {
                    val df : DateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
                    "${df.format(calendar_start.time)} - ${df.format(calendar_end.time)}"
                }
            }
        }
    }


    fun setHeaderTexts(view: View, position_in_view_pager: Int) {

        val this_week = indexToWeek(position_in_view_pager)
        // The second header label shows the week after the selected one when data.future is set,
        // otherwise the week before it.
        val next_week = if (data.future) this_week + 1 else this_week - 1


        // Outside the week range the first label becomes a dash and the second becomes empty; a
        // next_week equal to maxWeek already counts as out of range, matching getCount.
        view.findViewById<FixedLineTextView>(R.id.this_week).text = if (this_week < data.minWeek) " - " else weekToString(this_week, true)
        view.findViewById<FixedLineTextView>(R.id.next_week).text = if (next_week >= data.maxWeek) "" else weekToString(next_week, true)

    }


    /**
     * Maps a pager index to a week id, and weekToIndex maps back; with minWeek = -4, index 0 is
     * week -4 and week 0 is index 4.
     */
    fun indexToWeek(index: Int) : Int {
        return index + data.minWeek
    }

    fun weekToIndex(week: Int) : Int {
        return week + -data.minWeek
    }


    var current_page = 0
    /**
     * Parsed content of one week: each object in its calendar_particles array becomes a particle,
     * drawn as one row on the page.
     */
    class StorageDay(jsonObject: JSONObject) {
        val particles : List<DataStructureClassiCalendarParticle> = jsonObject.getJSONObjectArray("calendar_particles").map {
            DataStructureClassiCalendarParticle(it)
        }
    }

    inner class MyPagerAdapter(val calendar : ClassiCalendarWidget_back, val context: Context) : PagerAdapter(){

        /**
         * Parsed weeks keyed by pager position; entries are kept after destroyItem, so returning
         * to a page redraws it without a new request.
         */
        val storage : HashMap<Int, StorageDay> = HashMap()
        /**
         * Row views saved from destroyed pages, reused by drawView before it inflates new ones and
         * trimmed to 30 entries.
         */
        val view_cache = Queue<View>()
        /**
         * Builds a page as a ScrollView around a vertical LinearLayout that shows a small spinner
         * until the week's rows are drawn. The ScrollView is added to the container and returned
         * as the page key.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val t1 = System.currentTimeMillis()

            val linear_layout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            val loader = ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
                this.isIndeterminate = true
            }
            linear_layout.addView(loader)

            val week_id = calendar.indexToWeek(position)

            val week_data = storage[position]

            AlmaLog.d("LOG1 ${System.currentTimeMillis()-t1}")
            if (week_data != null) {
                linear_layout.removeView(loader)
                drawView(week_data, linear_layout)
            } else {



                // Only week 0 may come from content Async already holds for the link. That entry
                // is removed once used, and the parsed week is stored under its position.
                val cache = Async.getContent(calendar.data.link)
                val json = cache?.jsonObject

                val data = if (json != null) JSONObject(json) else null

                if (calendar.indexToWeek(position) == 0 && data != null) {
                    //Use the data that is already loaded!

                    Async.removeLink(calendar.data.link)
                    linear_layout.removeView(loader)
                    val day = StorageDay(data)
                    drawView(day, linear_layout)

                    storage[position] = day

                } else {

                    val data = FormData()
                    data.put("week", week_id.toString())

                    // Other weeks are requested with the week id as the week form field. On
                    // success the week is stored and the spinner is replaced by its rows; a
                    // failure only logs and leaves the spinner in place.
                    RestClient.getDefaultConnection()
                            .get(calendar.data.link, data, object : RestClient.ResponseCallback {
                                override fun success(response: JSONObject) {
                                    val day = StorageDay(response)
                                    storage[position] = day
                                    linear_layout.removeView(loader)
                                    drawView(day, linear_layout)
                                }
                                override fun fail(error: Exception) { AlmaLog.e(error) }
                            })


                    AlmaLog.d("Loading page week: $week_id")

                }
            }

            val scroll_view = ScrollView(context).apply {
                this.addView(linear_layout)
            }
            container.addView(scroll_view)


            AlmaLog.d("LOG4 ${System.currentTimeMillis()-t1}")

            return scroll_view
        }

        override fun destroyItem(container: ViewGroup, position: Int, parent_holder: Any) {
            if (parent_holder is ViewGroup) {
                // The page's only child is the LinearLayout built in instantiateItem; its
                // ConstraintLayout children are the row views saved for reuse.
                val week_layout = parent_holder.firstChild { true } as LinearLayout
                week_layout.forEachChild { child_view ->
                    if (child_view is ConstraintLayout)
                        view_cache.push(child_view)
                }
                // Caps the cache at 30 views by popping the surplus.
                while(view_cache.size() > 30){
                    view_cache.pop()
                }
                // Detaches the rows from the old layout so they can be added to another page's
                // holder.
                week_layout.removeAllViews()
                container.removeView(parent_holder)
            }
        }

        /**
         * One page per week, from minWeek up to but not including maxWeek; minWeek = -4 and
         * maxWeek = 10 give 14 pages.
         */
        override fun getCount(): Int {
            return 0 - calendar.data.minWeek + calendar.data.maxWeek
        }

        /**
         * Creates an item widget per particle, gives it this widget's delegate and binds it to a
         * recycled view or a newly inflated one. All views are collected first and then added in
         * particle order.
         */
        fun drawView(day : ClassiCalendarWidget_back.StorageDay, holder: LinearLayout) {

            val widgets = day.particles.map {
                ClassiCalendarItemWidget(it.obj, this@ClassiCalendarWidget_back)
            }

            //Collect views
            val views : MutableList<View> = mutableListOf()
            for (widget in widgets) {
                val cached_view = view_cache.pop()
                widget.delegate = this@ClassiCalendarWidget_back.delegate
                val view = cached_view ?: context.inflate(widget.viewResourceIdentifier())
                widget.configureView(view)
                views.add(view)
            }

            //Draw views
            for (view in views) {
                holder.addView(view)
            }

            // A week without particles shows the configured empty widgets instead.
            if (day.particles.isEmpty()) emptyHolder(holder)
        }

        private fun emptyHolder(holder : LinearLayout) {
            val light_page = LightPageFragment(context, null)
            holder.addView(light_page)

            // The widgets are loaded with the activity; when none is available the empty page
            // stays blank and the error is logged.
            val context = activity
            if (context != null)
                light_page.loadWidgets(context, calendar.data.emptyWidgets)
            else
                AlmaLog.e(Exception("could not find activity for the empty holder of classi calendar widget"))
        }

        /**
         * instantiateItem returns the ScrollView itself, so a page matches its key only by
         * identity.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }


    }
}
