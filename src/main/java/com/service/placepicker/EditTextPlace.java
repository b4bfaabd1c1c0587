/*
 * Provides an address editor made of street and city fields plus an optional bounding box picked
 * on a map. The map button either starts a separate full-screen maps app to pick a box or offers
 * to clear the current one. The picked result comes back through onActivityResult, which reverse
 * geocodes the box centre with the device geocoder and falls back to a web geocoder on a
 * background thread whose reply is posted to the main thread. Street, city and the four corner
 * coordinates use one set of keys across Bundle and ContentValues, so setText, restoreBounds,
 * saveBounds, fillValues and isChanged all read and write the same fields.
 */
package com.service.placepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.AppUtils;

import app.location.GeocodeUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import res.AssignmentItem;
import res.PlaceIds;
import res.ScheduleEntry;

import geo.LatLng;
import geo.LatLngBounds;

public class EditTextPlace extends RelativeLayout {

    private final Context context;
    /**
     * Set only when canUseMaps passes in the constructor; the map picker and its result request
     * depend on it.
     */
    private Activity activity;

    private ImageButton placeButton;
    private EditText streetInput;
    private EditText cityInput;
    private View gpsRow;
    /**
     * Null means no location is picked; setPlaceGPS changes it and updates the gpsRow visibility
     * to match.
     */
    private LatLngBounds bounds = null;

    private void bindButton() {
        placeButton.setOnClickListener(this::onButtonClick);
    }

    /**
     * Reads the four corner keys that saveBounds writes; presence is decided by the north-east
     * latitude key alone, and any other missing corner key reads as 0.0 through Bundle.getDouble.
     */
    public static LatLngBounds boundsFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("dbl_NE_Latitude")) {
            LatLng southWest = new LatLng(savedInstanceState.getDouble("dbl_SW_Latitude"), savedInstanceState.getDouble("dbl_SW_Longitude"));
            LatLng northEast = new LatLng(savedInstanceState.getDouble("dbl_NE_Latitude"), savedInstanceState.getDouble("dbl_NE_Longitude"));
            return new LatLngBounds(southWest, northEast);
        }
        return null;
    }

    private boolean hasChanged(Bundle savedInstanceState) {
        LatLngBounds oldBounds = this.bounds;
        LatLngBounds newBounds = boundsFromBundle(savedInstanceState);
        // Two nulls count as unchanged, a stored box against none counts as a change, and
        // otherwise LatLngBounds.equals decides.
        return (oldBounds == null) ? newBounds != null : !oldBounds.equals(newBounds);
    }

    private boolean canUseMaps() {
        // The cast to Activity in the constructor depends on the instanceof check here.
        return (context instanceof Activity) && AppUtils.getSdkVersion() >= 9 && AppUtils.supportsOpenGlEs2(context);
    }

    public static Intent launchFullscreenMaps(Activity activity, int resTitle) {
        // When the maps package is not installed, a dialog whose OK opens the store listing is
        // shown and null is returned, so callers must treat null as no launch.
        Intent i = activity.getPackageManager().getLaunchIntentForPackage("com.service.fullscreenmaps");
        if (i == null) {
            new AlertDialog.Builder(activity)
                    .setTitle(resTitle)
                    .setIcon(AppUtils.getAppIcon(activity))
                    .setMessage(StringUtils.joinResourceLines(activity, ScheduleEntry.mapsAppMissing, ScheduleEntry.confirmContinue))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        AppUtils.openStoreListing(activity, "com.service.fullscreenmaps");
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return null;
        } else {
            // setFlags replaces any flags already on the launch intent, leaving only SINGLE_TOP.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return i;
        }
    }

    private void inflateViews() {
        LayoutInflater.from(context).inflate(AssignmentItem.editPlace, this, true);

        streetInput = findViewById(PlaceIds.street);
        cityInput = findViewById(PlaceIds.city);
        placeButton = findViewById(PlaceIds.mapButton);
        gpsRow = findViewById(PlaceIds.gpsRow);
    }

    /**
     * Nothing changes when isContextPaid reports true. An empty street, or a street equal to the
     * geocoded one, is overwritten directly together with the box. Otherwise the user picks
     * between the typed and the geocoded street, with the geocoded one at index 1 preselected, and
     * onConfirm applies the choice.
     */
    private void applyAddress(String strStreet, String strCity, LatLngBounds bounds) {
        if (!AppUtils.isContextPaid(context)) {
            if (StringUtils.isEditTextEmpty(streetInput)) {
                streetInput.setText(strStreet);
                cityInput.setText(strCity);
                setPlaceGPS(bounds);
            } else if (StringUtils.equalsNullSafe(strStreet, streetInput.getText().toString())) {
                streetInput.setText(strStreet);
                cityInput.setText(strCity);
                setPlaceGPS(bounds);
            } else {
                CharSequence[] items = new CharSequence[] {streetInput.getText().toString(), strStreet};
                new AlertDialog.Builder(context)
                        .setTitle(ScheduleEntry.address)
                        .setIcon(AppUtils.getAppIcon(context))
                        .setSingleChoiceItems(items, 1, null)
                        .setPositiveButton(android.R.string.ok, (dialog1, which) -> onConfirm(bounds, strStreet, strCity, dialog1, which))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }
    }

    private void handleResults(final String result, LatLngBounds bounds) {
        try {
            // Parse the result

            JSONArray array = GeocodeUtils.parseResults(context, result);
            // Only the first result is used; a null array means no match, so the box is kept and
            // the not-found toast is shown.
            if (array != null) {
                GeocodeUtils.AddressParts address = GeocodeUtils.parseAddressJson(array.getJSONObject(0));
                applyAddress(address.line, address.rest, bounds);
            } else {
                setPlaceGPSOnly(bounds);
            }
        } catch (Exception ex) {
            // Parse failures also keep the picked box instead of dropping it.
            AppMessenger.reportException(ex, context);
            setPlaceGPSOnly(bounds);
        }
    }

    private void setPlaceGPS(LatLngBounds bounds) {
        this.bounds = bounds;
        gpsRow.setVisibility(bounds == null ? GONE : VISIBLE);
    }

    private void setPlaceGPSOnly(LatLngBounds bounds) {
        setPlaceGPS(bounds);
        AppMessenger.showShortToastRes(context, ScheduleEntry.addressNotFound);
    }

    /**
     * Runs on the executor thread, so views are left alone here and the handling is posted to the
     * main-looper handler. On IOException the exception is only reported, and the bounds field
     * keeps its previous value.
     */
    private void fetchAddress(StringBuilder url, Handler handler, LatLngBounds bounds) {
        try {
            String resp = GeocodeUtils.fetchUrl(url.toString());
            // response is being sent back
            handler.post(() -> {
                // Our Activity is now running in UI Thread. Hence, we can safely deal with UI widgets and modify them.
                handleResults(resp, bounds);
            });
        } catch (IOException ex) {
            AppMessenger.reportException(ex, context);
        }

    }


    private boolean onMenuItem(final MenuItem item) {
        return onMenuAction(item.getItemId(), true);
    }

    private void onButtonClick(View v) {
        // item ids: 1 opens the map picker, 3 clears the location
        if (bounds == null) {
            onMenuAction(1, true);
        } else {
            PopupMenu placeMenu = new PopupMenu(context, placeButton, Gravity.END);
            // The disabled first item acts as a heading; items 1 and 3 go back through onMenuItem
            // to onMenuAction.
            placeMenu.getMenu().add(ScheduleEntry.gpsLocation).setEnabled(false);
            placeMenu.getMenu().add(Menu.NONE, 1, 1, ScheduleEntry.selectOnMap);
            if (bounds != null)
                placeMenu.getMenu().add(Menu.NONE, 3, 3, ScheduleEntry.clearLocation);
            placeMenu.setOnMenuItemClickListener(this::onMenuItem);
            placeMenu.show();
        }

    }

    private boolean onMenuAction(int actionId, boolean force) {
        try {
            // When force is true the network check applies. The no-network dialog retries with
            // force false, so the second attempt skips the check and goes ahead offline.
            if (!force || AppUtils.hasNetwork(context, false)) {
                if (actionId == 1) {
                    Intent intent = launchFullscreenMaps(activity, ScheduleEntry.gpsLocation);
                    if (intent != null) {

                        AppMessenger.showShortToastRes(context, ScheduleEntry.openingMaps);
                        // The current box is passed so the picker can start from it; these corner
                        // keys match the ones read back in onActivityResult.
                        intent.putExtra("PLACEPICKER", true);
                        if (bounds != null) {
                            intent.putExtra("dbl_SW_Latitude", bounds.southwest.latitude);
                            intent.putExtra("dbl_SW_Longitude", bounds.southwest.longitude);
                            intent.putExtra("dbl_NE_Latitude", bounds.northeast.latitude);
                            intent.putExtra("dbl_NE_Longitude", bounds.northeast.longitude);
                        }

                        // 627 is the request code; the hosting activity must forward the result
                        // for it to this class's onActivityResult.
                        activity.startActivityForResult(intent, 627);
                        return false;
                    }
                } else if (actionId == 3) {
                    AppMessenger.showShortToastRes(context, ScheduleEntry.locationCleared);
                    setPlaceGPS(null);
                }
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(ScheduleEntry.gpsLocation)
                        .setIcon(AppUtils.getSecondaryIcon(context))
                        .setMessage(StringUtils.joinResourceLines(context, ScheduleEntry.networkRequired, ScheduleEntry.confirmContinue))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> onRetry(actionId, dialog, which))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context);
        }
        // Every path ends here or at the earlier return false, so menu clicks are always reported
        // as unhandled.
        return false;
    }

    public boolean isChanged(Bundle savedInstanceState) {
        // Evaluation stops at the first check that reports a change: street text against the
        // Street key, then city against City, then the box against the bundle's corners.
        return AppUtils.textChanged(streetInput, "Street", savedInstanceState) ||
                AppUtils.textChanged(cityInput, "City", savedInstanceState) ||
                hasChanged(savedInstanceState);
    }

    /**
     * This is called when a child activity completes.
     *
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Bundle results = data.getExtras();
                // A result without the south-west latitude key is treated as no selection.
                if (results != null && results.containsKey("dbl_SW_Latitude")) {
                    // This local box shadows the field and is stored only when setPlaceGPS is
                    // reached through applyAddress, onConfirm or the geocoding fallback.
                    LatLngBounds bounds = new LatLngBounds(new LatLng(results.getDouble("dbl_SW_Latitude"), results.getDouble("dbl_SW_Longitude")),
                            new LatLng(results.getDouble("dbl_NE_Latitude"), results.getDouble("dbl_NE_Longitude")));


                    // The device geocoder is tried first for the centre of the bounds; the web
                    // geocoder is used only when it returns nothing or fails.
                    Geocoder gcd = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses;
                    try {
                        // One result is requested for the box centre; an IOException is treated
                        // like an empty result so the web fallback runs.
                        addresses = gcd.getFromLocation(bounds.getCenter().latitude, bounds.getCenter().longitude, 1);
                    } catch (IOException ex) {
                        addresses = null;
                    }
                    if (addresses == null || addresses.size() == 0) {
                        reverseGeocode(bounds);
                    } else {
                        Address address = addresses.get(0);
                        // The device address line is split into street and remainder, with the
                        // postal code used as a split hint.
                        AddressParts addressParts = new AddressParts(address.getAddressLine(0), address.getPostalCode());
                        applyAddress(addressParts.line, addressParts.rest, bounds);
                    }

                } else
                    AppMessenger.showShortToastRes(context, ScheduleEntry.noLocationSelected);
            } catch (Exception ex) {
                AppMessenger.reportException(ex, context);
            }
        }
    }

    public void restoreBounds(Bundle savedInstanceState) {
        // Restores only the box and the GPS row visibility; the text fields are left as they are.
        setPlaceGPS(boundsFromBundle(savedInstanceState));
    }

    /**
     * When no box is set, null corner values are written so that a save clears any stored
     * coordinates instead of leaving them.
     */
    public void fillValues(ContentValues values) {
        values.put("Street", streetInput.getText().toString());
        values.put("City", cityInput.getText().toString());
        if (bounds != null) {
            values.put("dbl_NE_Latitude", bounds.northeast.latitude);
            values.put("dbl_NE_Longitude", bounds.northeast.longitude);
            values.put("dbl_SW_Latitude", bounds.southwest.latitude);
            values.put("dbl_SW_Longitude", bounds.southwest.longitude);
        } else {
            values.put("dbl_NE_Latitude", (Double) null);
            values.put("dbl_NE_Longitude", (Double) null);
            values.put("dbl_SW_Latitude", (Double) null);
            values.put("dbl_SW_Longitude", (Double) null);
        }
    }

    public void saveBounds(Bundle bundle) {
        // Nothing is written without a box, so boundsFromBundle later returns null for this
        // bundle.
        if (bounds != null) {
            bundle.putDouble("dbl_NE_Latitude", bounds.northeast.latitude);
            bundle.putDouble("dbl_NE_Longitude", bounds.northeast.longitude);
            bundle.putDouble("dbl_SW_Latitude", bounds.southwest.latitude);
            bundle.putDouble("dbl_SW_Longitude", bounds.southwest.longitude);
        }
    }

    public void reverseGeocode(LatLngBounds bounds) {
        try {
            // Without a network the picked box is still kept and the not-found toast is shown.
            if (AppUtils.hasNetwork(context, false)) {
                StringBuilder url = new StringBuilder();
                // The query asks for a rooftop street address at the box centre;
                // GeocodeUtils.buildGeocodeUrl turns it into the request URL.
                url.append("?latlng=");
                url.append(bounds.getCenter().latitude);
                url.append(",");
                url.append(bounds.getCenter().longitude);
                url.append("&location_type=ROOFTOP");
                url.append("&result_type=street_address");

                StringBuilder url1 = GeocodeUtils.buildGeocodeUrl(url);

                // Each call makes a new single-thread executor, and the main-looper handler
                // carries the reply back to the UI thread.
                Executor executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());

                executor.execute(() -> fetchAddress(url1, handler, bounds));

            } else {
                setPlaceGPSOnly(bounds);
            }
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context);
        }
    }

    public EditTextPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateViews();

        // Without a usable maps setup the button is hidden and activity stays null, so the picker
        // paths cannot be reached.
        if (canUseMaps()) {
            activity = (Activity)context;
            bindButton();
        } else
            placeButton.setVisibility(View.GONE);
    }

    public void setText(Bundle savedInstanceState) {
        // Street, city and box come from one bundle, using the keys that fillValues and saveBounds
        // write.
        streetInput.setText(savedInstanceState.getString("Street"));
        cityInput.setText(savedInstanceState.getString("City"));
        setPlaceGPS(boundsFromBundle(savedInstanceState));
    }

    private void onRetry(int actionId, DialogInterface dialog, int which) {
        onMenuAction(actionId, false);
    }

    private void onConfirm(LatLngBounds bounds, String strAddress, String strCity, DialogInterface dialog, int which) {
        // The box is stored whichever entry is chosen; the text fields change only when the
        // geocoded street at position 1 is selected.
        setPlaceGPS(bounds);
        if (AppUtils.getSelectedListPosition(dialog) == 1) {
            streetInput.setText(strAddress);
            cityInput.setText(strCity);
        }
    }

    /**
     * Splits one address line into a street part (line) and the remainder (rest). A " - "
     * separator found after position 0 takes priority, so "Main St 5 - Springfield" gives "Main St
     * 5" and "Springfield". Otherwise the line is split on the postal code, then on five digits,
     * four digits, or a two-dash-three digit pattern, and len records the matched length. If none
     * of them splits the line, line is the whole input and rest stays empty.
     */
    public static class AddressParts {
        public String line;
        public String rest;
        public AddressParts(String addressLine, String postalCode) {
            line = addressLine;
            rest = "";
            if (!StringUtils.isEmpty(addressLine)) {
                int cds = addressLine.indexOf(" - ");
                int len = 5;
                if (cds > 0) {
                    line = addressLine.substring(0, cds).trim();
                    rest = addressLine.substring(cds + 3).trim();
                } else {
                    String[] linesplit = null;
                    if (!StringUtils.isEmpty(postalCode)) {
                        // String.split treats the postal code as a regular expression.
                        linesplit = addressLine.split(postalCode);
                    }
                    if (linesplit == null || linesplit.length == 1)
                        linesplit = addressLine.split("\\d{5}");
                    else
                        len = postalCode.length();
                    if (linesplit.length == 1) {
                        linesplit = addressLine.split("\\d{4}");
                        len = 4;
                    }
                    if (linesplit.length == 1) {
                        linesplit = addressLine.split("\\d{2}-\\d{3}");
                        len = 6;
                    }
                    if (linesplit.length <= 1)
                        return;

                    cds = -1;
                    if (linesplit.length == 2) {
                        String temp = addressLine.substring(linesplit[0].length());
                        if (temp.length() <= len) {
                            String[] digitSplit = addressLine.split("\\d{1}");
                            if (digitSplit.length > 1)
                                cds = addressLine.indexOf(",", digitSplit.length + 1);
                        }
                    }
                    if (cds <= 0) {
                        cds = linesplit[0].lastIndexOf(",");
                    }
                    // A comma before the postal match moves the cut to that comma, unless the text
                    // after the comma is numeric, in which case the cut stays at the start of the
                    // match.
                    if (cds > 0) {
                        if (!StringUtils.isNumeric(linesplit[0].substring(cds + 1).trim())) {
                            line = addressLine.substring(0, cds).trim();
                            rest = addressLine.substring(cds + 1).trim();
                        } else {
                            line = linesplit[0].trim();
                            rest = addressLine.substring(linesplit[0].length()).trim();
                        }
                    } else {
                        // Without a comma the cut falls where the match starts: "Main St 5 12345
                        // Springfield" with no postal code splits on 12345 and gives line "Main St
                        // 5" and rest "12345 Springfield".
                        line = linesplit[0].trim();
                        rest = addressLine.substring(linesplit[0].length()).trim();
                    }
                }
            }
        }
    }
}
