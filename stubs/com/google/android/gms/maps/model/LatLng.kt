// Stand-in for com.google.android.gms.maps.model.LatLng (Play services maps).
package com.google.android.gms.maps.model

/**
 * Both values are kept as given, while the real LatLng clamps latitude to -90..90 and wraps
 * longitude into -180..180.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
