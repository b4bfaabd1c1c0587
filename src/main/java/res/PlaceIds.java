/*
 * Gives the place widgets' view ids under short names; each field holds the R.id value of the same
 * name.
 */
package res;

import com.service.meetingschedule.R;

/** View ids of the place widgets. */
public abstract class PlaceIds {
    public static final int caption = R.id.caption;
    public static final int city = R.id.city;
    public static final int gpsRow = R.id.gpsRow;
    public static final int mapButton = R.id.mapButton;
    public static final int street = R.id.street;
}
