// Stands in for the app's point value of the Play services maps model (not served here); the same
// latitude/longitude pair as geo.LatLng.
package app.geo;

import geo.LatLng;

public class GeoPoint extends LatLng {
    public GeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
