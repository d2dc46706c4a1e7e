// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Play services maps): a title and a
// position, set by chained calls.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var title: String? = null
    internal var position = LatLng(0.0, 0.0)

    fun title(title: String?) = apply { this.title = title }
    fun position(position: LatLng) = apply { this.position = position }
}
