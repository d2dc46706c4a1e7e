// Stand-in for com.google.android.gms.maps.MapView (Play services maps, a renderer bound to Google's
// map service): a plain View filled with a solid placeholder colour. A tap goes to the GoogleMap,
// which calls the listeners the app gave it (see GoogleMap.tap).
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class MapView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val map = GoogleMap()

    init {
        setBackgroundColor(Color.rgb(0xd8, 0xe6, 0xc8))
        setOnClickListener { map.tap() }
    }

    /** Like the real view, the map is handed over later, on the main thread. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}

    fun onResume() {}
}
