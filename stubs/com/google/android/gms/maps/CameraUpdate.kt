// Stand-in for com.google.android.gms.maps.CameraUpdate and CameraUpdateFactory (Play services maps):
// a camera target and zoom level.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

/**
 * Unlike the real CameraUpdate, which exposes nothing, this one lets target and zoom be read.
 */
class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
