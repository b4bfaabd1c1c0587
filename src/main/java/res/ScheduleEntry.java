/*
 * Gives the place widgets' string resource ids under short names; each field holds the R.string id
 * of the same name, so the place widgets can reach their address, location, map and network
 * messages through this class alone.
 */
package res;

import com.service.meetingschedule.R;

/** Texts of the place widgets. */
public abstract class ScheduleEntry {
    public static final int address = R.string.address;
    public static final int addressNotFound = R.string.addressNotFound;
    public static final int clearLocation = R.string.clearLocation;
    public static final int confirmContinue = R.string.confirmContinue;
    public static final int gpsLocation = R.string.gpsLocation;
    public static final int locationCleared = R.string.locationCleared;
    public static final int mapsAppMissing = R.string.mapsAppMissing;
    public static final int networkRequired = R.string.networkRequired;
    public static final int noLocationSelected = R.string.noLocationSelected;
    public static final int openingMaps = R.string.openingMaps;
    public static final int selectOnMap = R.string.selectOnMap;
}
