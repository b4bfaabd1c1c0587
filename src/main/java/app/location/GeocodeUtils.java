/*
 * Static helpers for a geocoding request: buildGeocodeUrl assembles the request URL, fetchUrl
 * downloads the response body as one string, parseResults turns that body into the results array
 * or shows the user a message, and parseAddressJson with parseAddress splits one result's
 * formatted address into two parts held in AddressParts. The class keeps no state, so each call
 * stands alone.
 */
package app.location;

import android.content.Context;

import com.service.common.AppUtils;
import com.service.common.security.AesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.StringIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeocodeUtils {

    /**
     * Returns the whole body with line breaks dropped, because readLine strips terminators and the
     * lines are joined directly; an empty body gives "". Any IOException propagates, but the
     * finally block still closes the stream and disconnects.
     */
    public static String fetchUrl(String urlString) throws IOException {
        String resultBuilder = "";
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlString);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            inputStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sb = new StringBuffer();

            String line = null;
            while ((line = br.readLine()) != null)
                sb.append(line);

            resultBuilder = sb.toString();

            br.close();
        } finally { // Clean up
            if (inputStream != null)
                inputStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return resultBuilder;
    }

    // Splits the address at its last part that starts with a digit; with no such part, after the first part
    public static AddressParts parseAddress(String json) {
        AddressParts result = new AddressParts();
        result.line = "";
        result.rest = "";

        // Example: "Main St, 12345 City, Country" gives three parts; scanning back from the last,
        // "Country" is skipped and "12345 City" starts with a digit, so line is "Main St" and rest
        // is "12345 City, Country". For "A, B, C" no later part starts with a digit, i reaches 0
        // and is raised to 1, giving "A" and "B, C".
        String[] tokens = json.split(", ");
        if (tokens.length > 1) {
            int i = tokens.length - 1;
            // The first part is never tested, so it always stays in line and rest is never empty
            // here.
            while (i > 0 && !isDigit(tokens[i].charAt(0))) {
                --i;
            }
            if (i == 0) {
                i++;
            }

            result.line = tokens[0];
            for (int j = 1; j < i; j++) {
                result.line = result.line.concat(", ").concat(tokens[j]);
            }
            result.rest = tokens[i];
            for (int j = i + 1; j < tokens.length; j++) {
                result.rest = result.rest.concat(", ").concat(tokens[j]);
            }
        } else {
            // With no ", " separator, the whole string becomes the line and rest stays "".
            result.line = json;
        }

        return result;
    }

    public static AddressParts parseAddressJson(JSONObject place) throws JSONException {
        // getString throws JSONException when formatted_address is absent, and the method passes
        // it on to the caller.
        return parseAddress(place.getString("formatted_address"));
    }

    /**
     * Returns the results array only when it is non-empty; every other case returns null after
     * telling the user why: query limit reached, the exact invalid-key message (which also opens
     * the store page), any other error_message shown as is, or an empty array. An empty input
     * returns null with no message, and parse errors, a missing results key or a non-string status
     * are passed to AppMessenger.reportException.
     */
    public static JSONArray parseResults(Context context, String result) {

        try {
            if (!StringUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                if (StringUtils.equalsNullSafe((String) jsonObject.opt("status"), "OVER_QUERY_LIMIT"))
                    AppMessenger.showShortToastRes(context, StringIds.queryLimitReached);
                else {
                    String errorMessage = (String) jsonObject.opt("error_message");
                    // The match is exact, including the trailing space, so any other wording goes
                    // to the branch that shows the message text.
                    if (StringUtils.equalsNullSafe(errorMessage, "The provided API key is invalid. ")) {
                        AppMessenger.showLongToastRes(context, StringIds.invalidApiKey);
                        AppUtils.openStorePage(context);
                    } else {
                        if (StringUtils.isEmpty(errorMessage)) {
                            JSONArray resultJson = jsonObject.getJSONArray("results");

                            if (resultJson.length() != 0)
                                return resultJson;
                            else
                                AppMessenger.showShortToastRes(context, StringIds.noResults);
                        } else
                            AppMessenger.showLongToast(context, errorMessage);
                    }
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }

        return null;
    }

    /**
     * The base URL ends at "/json", so location must supply the leading "?" and its query, since
     * the key parameter is added with "&". The key value is decrypted with AesUtil on every call,
     * and any crypto exception propagates.
     */
    public static StringBuilder buildGeocodeUrl(StringBuilder location) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String salt = "F2E696552E4" + "EE9F7B8A1B3" + "0537C20D6419F0" + "996CD4EF855EC111D563B742" + "D538605D5DBD5B7C680" + "939283918C042C621";
        String key = "qib8lik" + "s1k8eusct" + "8hul959pxh";

        String geocodingApi = AesUtil.decrypt(key, salt);

        StringBuilder result = new StringBuilder(
                "https://maps.googleapis.com/maps/api/geocode/json")
                .append(location)
                .append("&key=")
                .append(geocodingApi);

        return result;
    }

    /**
     * Both fields are non-null after parseAddress; rest is "" when the address has no separator.
     */
    public static class AddressParts {
        public String line, rest;
    }

    /**
     * Accepts only ASCII '0' to '9', unlike Character.isDigit, which also accepts other Unicode
     * digits.
     */
    public static boolean isDigit(char c) {
        return c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9';
    }
}
