// Stand-in for com.google.android.gms.maps.GoogleMap (Play services maps): keeps the markers and
// the camera it is given and draws nothing. Taps come from the MapView: one on the camera's target
// reaches the marker there (its info window when shown), any other reaches the map, which, as the
// real one does, first closes the open info windows.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    interface OnMapClickListener { fun onMapClick(point: LatLng) }
    interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker) }

    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
    /**
     * Public here, while the real map offers no list of its markers.
     */
    val markers = mutableListOf<Marker>()
    /**
     * Readable here, while the real map reports its camera through cameraPosition.
     */
    var camera = CameraUpdate(LatLng(0.0, 0.0), 2f)
        private set

    private var mapClick: OnMapClickListener? = null
    private var markerClick: OnMarkerClickListener? = null
    private var infoWindowClick: OnInfoWindowClickListener? = null

    fun setOnMapClickListener(l: OnMapClickListener?) { mapClick = l }
    fun setOnMarkerClickListener(l: OnMarkerClickListener?) { markerClick = l }
    fun setOnInfoWindowClickListener(l: OnInfoWindowClickListener?) { infoWindowClick = l }

    fun addMarker(options: MarkerOptions): Marker = Marker(options.title, options.position).also { markers.add(it) }

    fun moveCamera(update: CameraUpdate) { camera = update }

    internal fun tap(onTarget: Boolean) {
        val marker = if (onTarget) markers.lastOrNull { it.position == camera.target } else null
        when {
            // No projection here: the point handed over is the camera's target.
            marker == null -> {
                markers.forEach { it.isInfoWindowShown = false }
                mapClick?.onMapClick(camera.target)
            }
            marker.isInfoWindowShown -> infoWindowClick?.onInfoWindowClick(marker)
            // Without a listener that consumes it, a marker tap shows its info window.
            markerClick?.onMarkerClick(marker) != true -> marker.showInfoWindow()
        }
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}
