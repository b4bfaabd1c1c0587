// Stands in for com.google.android.gms.maps.model.LatLngBounds (Play services maps is not served
// here): the rectangle between a south-west and a north-east corner.
package geo;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Unlike Play services, which throws IllegalArgumentException, south above north is
        // accepted here.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** A box whose west edge lies east of its east edge crosses the 180th meridian. */
    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude, east = northeast.longitude;
        double lon = west <= east ? (west + east) / 2 : (west + east + 360) / 2;
        return new LatLng(lat, lon > 180 ? lon - 360 : lon);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return southwest.hashCode() * 31 + northeast.hashCode();
    }
}
