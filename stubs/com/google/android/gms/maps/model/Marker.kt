// Stand-in for com.google.android.gms.maps.model.Marker (Play services maps): a marker on the
// stand-in GoogleMap, remembering whether its info window is shown.
package com.google.android.gms.maps.model

class Marker internal constructor(val title: String?, val position: LatLng) {
    var isInfoWindowShown = false
        internal set

    /**
     * Other markers keep their windows open, while the real map shows one info window at a time.
     */
    fun showInfoWindow() { isInfoWindowShown = true }
}
