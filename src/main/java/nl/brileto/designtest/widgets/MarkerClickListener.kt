/*
 * Shows the tapped marker's info window itself and reports the event as handled, so the map's
 * default marker behaviour does not run.
 */
package nl.brileto.designtest.widgets

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * A tap on the address marker shows its title; returning true keeps the camera where it is
 * (no centring, no toolbar).
 */
class MarkerClickListener(val map: GoogleMap) : GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        marker.showInfoWindow()
        return true
    }
}
