// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Play services maps).
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
