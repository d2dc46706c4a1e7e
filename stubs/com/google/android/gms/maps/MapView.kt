// Stand-in for com.google.android.gms.maps.MapView (Play services maps, a renderer bound to Google's
// map service): a plain View filled with a solid placeholder colour. The camera's target is the
// view's centre: a tap there lands on a marker at the target, any other tap on the map itself
// (GoogleMap.tap calls the listeners the app gave it).
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class MapView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val map = GoogleMap()

    init {
        setBackgroundColor(Color.rgb(0xd8, 0xe6, 0xc8))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val reach = 24 * resources.displayMetrics.density
        if (event.action == MotionEvent.ACTION_UP)
            map.tap(Math.abs(event.x - width / 2f) < reach && Math.abs(event.y - height / 2f) < reach)
        return true
    }

    /** Like the real view, the map is handed over later, on the main thread. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    /**
     * Both calls are empty here, while the real view needs these, onPause, onDestroy and other
     * lifecycle calls forwarded from its host.
     */
    fun onCreate(savedInstanceState: Bundle?) {}

    fun onResume() {}
}
