// Stand-in for com.google.android.gms.maps.UiSettings (Play services maps): only the toolbar flag.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMapToolbarEnabled = true
}
