// Stands in for the app's bounds value of the Play services maps model (not served here); the same
// rectangle as geo.LatLngBounds.
package app.geo;

import geo.LatLng;
import geo.LatLngBounds;

public class GeoBounds extends LatLngBounds {
    public GeoBounds(GeoPoint southwest, GeoPoint northeast) {
        super(southwest, northeast);
    }

    public LatLng center() {
        return getCenter();
    }
}
