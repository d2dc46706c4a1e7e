/*
 * Handles a click on a marker's info window by calling showInfoWindow on the same marker, so the
 * window stays up.
 */
package nl.brileto.designtest.widgets

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * A tap on the marker's title keeps it shown (the default would open the maps app).
 */
class InfoWindowClickListener(val map: GoogleMap) : GoogleMap.OnInfoWindowClickListener {
    override fun onInfoWindowClick(marker: Marker) {
        marker.showInfoWindow()
    }
}
