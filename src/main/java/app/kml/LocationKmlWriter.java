package app.kml;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import app.geo.GeoBounds;
import app.geo.GeoPoint;
import app.share.FileUtils;
import app.util.AppMessenger;
import geo.LatLng;

/**
 * Writes locations as placemarks of one KML document in the export folder. Each placemark is the
 * centre of the location's stored bounds; locations without coordinates are left out.
 */
public class LocationKmlWriter {
    private static final String FILE_NAME = "locations.kml";

    private Activity activity;
    private FileUtils.FileTarget target;
    private Writer writer;
    private int count;

    /**
     * False when storage access is still being asked for or the file can't be created.
     */
    public boolean begin(FileUtils.ShareAction action, Activity activity) throws IOException {
        this.activity = activity;
        target = FileUtils.getFileForExport(activity);
        // Nothing is written until this passes; after a false, begin has to be called again.
        if (!target.ensureAccessFor(activity, action)) return false;
        OutputStream output = target.createOutput(activity, FILE_NAME);
        if (output == null) return false;
        writer = new OutputStreamWriter(output, "UTF-8");
        // Opens kml and Document; close writes the matching end tags.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
        return true;
    }

    public void addLocation(String name, String street, String city, GeoPoint southwest, GeoPoint northeast) throws IOException {
        // All-zero bounds mean no stored coordinates; a place exactly at 0,0 is left out too.
        if (southwest.latitude == 0 && southwest.longitude == 0 && northeast.latitude == 0 && northeast.longitude == 0)
            return;
        LatLng center = new GeoBounds(southwest, northeast).center();
        StringBuilder address = new StringBuilder();
        if (!TextUtils.isEmpty(street)) address.append(street);
        // Either part may be missing: street and city give "street, city", one alone gives just
        // that one, neither gives an empty description.
        if (!TextUtils.isEmpty(city)) address.append(address.length() > 0 ? ", " : "").append(city);
        // KML puts longitude before latitude inside coordinates.
        writer.write("<Placemark><name>" + encode(name) + "</name><description>" + encode(address.toString())
                + "</description><Point><coordinates>" + center.longitude + "," + center.latitude
                + "</coordinates></Point></Placemark>\n");
        count++;
    }

    public boolean hasLocations() {
        return count > 0;
    }

    /**
     * Ends the document first, so the file is complete before it is shared.
     */
    public Uri getOutputUri() {
        close();
        return target.getOutputUri();
    }

    public void close() {
        // A second call does nothing, so close after getOutputUri is harmless.
        if (writer == null) return;
        try {
            writer.write("</Document>\n</kml>\n");
            writer.close();
        } catch (IOException e) {
            // A failed end tag is reported, and the writer is dropped all the same.
            AppMessenger.reportException(e, activity);
        }
        writer = null;
    }

    private static String encode(String text) {
        // Escapes the markup characters so names like "A & B" stay valid XML.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
