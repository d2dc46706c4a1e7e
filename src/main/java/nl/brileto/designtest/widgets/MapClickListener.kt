/*
 * What counts is that a listener is set at all: onMapClick ignores the tapped LatLng and changes
 * nothing on the map.
 */
package nl.brileto.designtest.widgets

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

/**
 * Takes taps on the small map of MapAddressWidget: with a listener set, a lite map does not open
 * the maps app, so the tap is consumed and the map stays on the address.
 */
class MapClickListener(val map: GoogleMap) : GoogleMap.OnMapClickListener {
    override fun onMapClick(point: LatLng) {
        // Consumed on purpose: the row stays on the address.
    }
}
