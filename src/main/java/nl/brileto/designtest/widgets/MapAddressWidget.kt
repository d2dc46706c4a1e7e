/*
 * Reads address fields from a JSON object and shows that address as a marker on a Google map
 * inside a widget. configureView sizes the map view by the size field, registers a ready callback
 * with getMapAsync, then calls onCreate and onResume on the map view. When the map is ready, the
 * joined address is geocoded. If there is a match, a titled marker is placed and the camera zooms
 * to it. Any exception in that callback is logged, and the map is left as it is.
 */
package nl.brileto.designtest.widgets

import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import nl.brileto.designtest.R
import nl.brileto.designtest.extensions.convertDpToPixel
import nl.brileto.designtest.extensions.getStringWithDefault
import nl.brileto.designtest.extensions.optLink
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.AlmaLog

import org.json.JSONObject

class MapAddressWidget(val obj: JSONObject, parent: Node?) : Widget(obj, parent) {
    val title = obj.getStringWithDefault("title","")
    val link = obj.optLink("link")
    val street = obj.getStringWithDefault("street","")
    val house_number = obj.getStringWithDefault("house_number","")
    val postcal_code = obj.getStringWithDefault("postcal_code","")
    val city = obj.getStringWithDefault("city","")
    val country = obj.getStringWithDefault("country","")

    /**
     * Only "large" and "square" are matched below; any other value, including empty, gets the
     * smallest height.
     */
    private val size = obj.getStringWithDefault("size","")



    override fun viewResourceIdentifier(): Int
    {
        return R.layout.map_address_widget
    }
    override fun configureView(view: View)
    {
        preloadLink(link)

        // Heights are in dp; for example, "square" gives 300dp, which is converted to pixels for
        // the layout params.
        var maxhdp = when(size) {
            "large" -> 400f
            "square" -> 300f
            else -> 200f
        }

        var maxh = view.context.convertDpToPixel(maxhdp)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            maxh
        )
        // The map fills the parent's width but has a fixed height.
        view.findViewById<MapView>(R.id.lite_listrow_map).layoutParams = lp

        view.findViewById<MapView>(R.id.lite_listrow_map).getMapAsync(object : OnMapReadyCallback {

            override fun onMapReady(mMap: GoogleMap) {
                try {
                    with(mMap) {
                        val uis = uiSettings
                        uis.isMapToolbarEnabled = false
                        setOnMapClickListener(MapClickListener(this))
                        setOnMarkerClickListener(MarkerClickListener(this))
                        setOnInfoWindowClickListener(InfoWindowClickListener(this))
                        // Empty fields keep their separators: with only city "Delft" set, the
                        // string is " ,, Delft, ", and it is passed to the geocoder as is.
                        val addressstr = "${street} ${house_number},${postcal_code}, ${city}, ${country}"
                        // At most one result is requested; the geocoder's context comes from the
                        // widget's view, which must be set by the time the map is ready.
                        val addresses = Geocoder(this@MapAddressWidget.view!!.context).getFromLocationName(addressstr, 1)
                        // With no match, the map shows no marker and keeps its default camera.
                        if (!addresses.isEmpty()) {
                            val address = addresses.first()
                            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                            val position = LatLng(address.latitude, address.longitude)
                            addMarker(MarkerOptions().title(title).position(position)).showInfoWindow()
                            // Zoom level 16 centres closely on the found position.
                            moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16f))
                        }
                    }
                }
                catch (e : Exception)
                {
                    e.printStackTrace()
                    AlmaLog.e(e)
                }
            }
        })

        // MapView needs its lifecycle forwarded to display; these calls come after the callback
        // has been registered.
        view.findViewById<MapView>(R.id.lite_listrow_map).onCreate(Bundle())
        view.findViewById<MapView>(R.id.lite_listrow_map).onResume()
    }
    override fun isSelectable(): Boolean = true

}
