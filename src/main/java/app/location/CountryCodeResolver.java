/*
 * Works out the device's two-letter country code and maps it to a telephone dialing code string.
 * detectCountryCode stores the TelephonyManager in a field, then tries the mobile network's
 * country, then the SIM's, then the system locale's, keeping the first that is not null and
 * upper-casing it. getNetworkCountry and getSimCountry read that field, so they work only after
 * detectCountryCode has set it. getDialingCode calls detectCountryCode itself and looks the code
 * up in a table of cases.
 */
package app.location;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.service.common.AppUtils;

import java.util.Locale;

import app.util.StringUtils;

public class CountryCodeResolver {
    /**
     * Set on every detectCountryCode call from the context passed in; the network and SIM lookups
     * read it, so calling them on a fresh instance before detectCountryCode would dereference
     * null.
     */
    TelephonyManager telephonyManager;

    /**
     * Returns an upper-case country code, or null when no source gives one. Despite the
     * indentation, the checks after the network lookup are sequential, not nested: each one tests
     * the current result, which still gives the fallback order network, SIM, locale. Example: the
     * network lookup returns null (a non-GSM phone), the SIM gives "de", so the locale step is
     * skipped and "DE" is returned.
     */
    public String detectCountryCode(Context context) {
        String result;

        // Fetched on every call, so the helper lookups always use the service of the latest
        // context.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        result = getNetworkCountry();

        if (result == null)
            result = getSimCountry();
            if (result == null)
                result = getLocaleCountry();
                    // TelephonyManager reports ISO codes in lower case, and the cases in
                    // getDialingCode are upper case, so without this "us" would fall to the
                    // default.
                    if (result != null)
                        result = result.toUpperCase();

        return result;
    }

    /**
     * Returns the table entry for the detected code, or "" for any code not listed, including the
     * empty string a locale without a country gives. Entries do not share one format: most are
     * bare digits such as "49" for "DE", some are "+1-" or "+44-" followed by an area code, two
     * hold two area codes joined by " and ", and "HM" gives a single space.
     */
    public String getDialingCode(Context context) {
        String countryCode = detectCountryCode(context);
        String result;
        // The String switch matches exactly and case-sensitively, which is why detectCountryCode
        // upper-cases its result.
        switch (countryCode) {

            // North America
            case "US": result = "1"; break;
            // US and CA give bare "1", while the other +1 territories below carry their area code
            // in the form "+1-" plus three digits, for example "JM" gives "+1-876".
            case "CA": result = "1"; break;
            case "AG": result = "+1-268"; break;
            case "AI": result = "+1-264"; break;
            case "AS": result = "+1-684"; break;
            case "BB": result = "+1-246"; break;
            case "BM": result = "+1-441"; break;
            case "BS": result = "+1-242"; break;
            case "DM": result = "+1-767"; break;
            // DO here and PR below return both of their area codes in one string, so the value
            // holds words as well as digits and hyphens.
            case "DO": result = "+1-809 and 1-829"; break;
            case "GD": result = "+1-473"; break;
            case "GU": result = "+1-671"; break;
            case "JM": result = "+1-876"; break;
            case "KN": result = "+1-869"; break;
            case "KY": result = "+1-345"; break;
            case "LC": result = "+1-758"; break;
            case "MP": result = "+1-670"; break;
            case "MS": result = "+1-664"; break;
            case "PR": result = "+1-787 and 1-939"; break;
            // Though grouped with the +1 territories, "SX" returns "599", the same value as "BQ"
            // and "CW".
            case "SX": result = "599"; break;
            case "TC": result = "+1-649"; break;
            case "TT": result = "+1-868"; break;
            case "VC": result = "+1-784"; break;
            case "VG": result = "+1-284"; break;
            case "VI": result = "+1-340"; break;


// Other
            case "AD": result = "376"; break;
            // The remaining entries are sorted by code, and several codes share one value: "KZ"
            // and "RU" both give "7", and "BL", "GP" and "MF" all give "590".
            case "AE": result = "971"; break;
            case "AF": result = "93"; break;
            case "AL": result = "355"; break;
            case "AM": result = "374"; break;
            case "AO": result = "244"; break;
            case "AR": result = "54"; break;
            case "AT": result = "43"; break;
            case "AU": result = "61"; break;
            case "AW": result = "297"; break;
            // AX, like GG, IM and JE below, uses the country code plus area code form, for example
            // "GG" gives "+44-1481".
            case "AX": result = "+358-18"; break;
            case "AZ": result = "994"; break;
            case "BA": result = "387"; break;
            case "BD": result = "880"; break;
            case "BE": result = "32"; break;
            case "BF": result = "226"; break;
            case "BG": result = "359"; break;
            case "BH": result = "973"; break;
            case "BI": result = "257"; break;
            case "BJ": result = "229"; break;
            case "BL": result = "590"; break;
            case "BN": result = "673"; break;
            case "BO": result = "591"; break;
            case "BQ": result = "599"; break;
            case "BR": result = "55"; break;
            case "BT": result = "975"; break;
            case "BW": result = "267"; break;
            case "BY": result = "375"; break;
            case "BZ": result = "501"; break;
            case "CC": result = "61"; break;
            case "CD": result = "243"; break;
            case "CF": result = "236"; break;
            case "CG": result = "242"; break;
            case "CH": result = "41"; break;
            case "CI": result = "225"; break;
            case "CK": result = "682"; break;
            case "CL": result = "56"; break;
            case "CM": result = "237"; break;
            case "CN": result = "86"; break;
            case "CO": result = "57"; break;
            case "CR": result = "506"; break;
            case "CU": result = "53"; break;
            case "CV": result = "238"; break;
            case "CW": result = "599"; break;
            case "CX": result = "61"; break;
            case "CY": result = "357"; break;
            case "CZ": result = "420"; break;
            case "DE": result = "49"; break;
            case "DJ": result = "253"; break;
            case "DK": result = "45"; break;
            case "DZ": result = "213"; break;
            case "EC": result = "593"; break;
            case "EE": result = "372"; break;
            case "EG": result = "20"; break;
            case "EH": result = "212"; break;
            case "ER": result = "291"; break;
            case "ES": result = "34"; break;
            case "ET": result = "251"; break;
            case "FI": result = "358"; break;
            case "FJ": result = "679"; break;
            case "FK": result = "500"; break;
            case "FM": result = "691"; break;
            case "FO": result = "298"; break;
            case "FR": result = "33"; break;
            case "GA": result = "241"; break;
            case "GB": result = "44"; break;
            case "GE": result = "995"; break;
            case "GF": result = "594"; break;
            case "GG": result = "+44-1481"; break;
            case "GH": result = "233"; break;
            case "GI": result = "350"; break;
            case "GL": result = "299"; break;
            case "GM": result = "220"; break;
            case "GN": result = "224"; break;
            case "GP": result = "590"; break;
            case "GQ": result = "240"; break;
            case "GR": result = "30"; break;
            case "GT": result = "502"; break;
            case "GW": result = "245"; break;
            case "GY": result = "592"; break;
            case "HK": result = "852"; break;
            // HM yields a one-character string holding a space, not the empty default.
            case "HM": result = " "; break;
            case "HN": result = "504"; break;
            case "HR": result = "385"; break;
            case "HT": result = "509"; break;
            case "HU": result = "36"; break;
            case "ID": result = "62"; break;
            case "IE": result = "353"; break;
            case "IL": result = "972"; break;
            case "IM": result = "+44-1624"; break;
            case "IN": result = "91"; break;
            case "IO": result = "246"; break;
            case "IQ": result = "964"; break;
            case "IR": result = "98"; break;
            case "IS": result = "354"; break;
            case "IT": result = "39"; break;
            case "JE": result = "+44-1534"; break;
            case "JO": result = "962"; break;
            case "JP": result = "81"; break;
            case "KE": result = "254"; break;
            case "KG": result = "996"; break;
            case "KH": result = "855"; break;
            case "KI": result = "686"; break;
            case "KM": result = "269"; break;
            case "KP": result = "850"; break;
            case "KR": result = "82"; break;
            case "KW": result = "965"; break;
            case "KZ": result = "7"; break;
            case "LA": result = "856"; break;
            case "LB": result = "961"; break;
            case "LI": result = "423"; break;
            case "LK": result = "94"; break;
            case "LR": result = "231"; break;
            case "LS": result = "266"; break;
            case "LT": result = "370"; break;
            case "LU": result = "352"; break;
            case "LV": result = "371"; break;
            case "LY": result = "218"; break;
            case "MA": result = "212"; break;
            case "MC": result = "377"; break;
            case "MD": result = "373"; break;
            case "ME": result = "382"; break;
            case "MF": result = "590"; break;
            case "MG": result = "261"; break;
            case "MH": result = "692"; break;
            case "MK": result = "389"; break;
            case "ML": result = "223"; break;
            case "MM": result = "95"; break;
            case "MN": result = "976"; break;
            case "MO": result = "853"; break;
            case "MQ": result = "596"; break;
            case "MR": result = "222"; break;
            case "MT": result = "356"; break;
            case "MU": result = "230"; break;
            case "MV": result = "960"; break;
            case "MW": result = "265"; break;
            case "MX": result = "52"; break;
            case "MY": result = "60"; break;
            case "MZ": result = "258"; break;
            case "NA": result = "264"; break;
            case "NC": result = "687"; break;
            case "NE": result = "227"; break;
            case "NF": result = "672"; break;
            case "NG": result = "234"; break;
            case "NI": result = "505"; break;
            case "NL": result = "31"; break;
            case "NO": result = "47"; break;
            case "NP": result = "977"; break;
            case "NR": result = "674"; break;
            case "NU": result = "683"; break;
            case "NZ": result = "64"; break;
            case "OM": result = "968"; break;
            case "PA": result = "507"; break;
            case "PE": result = "51"; break;
            case "PF": result = "689"; break;
            case "PG": result = "675"; break;
            case "PH": result = "63"; break;
            case "PK": result = "92"; break;
            case "PL": result = "48"; break;
            case "PM": result = "508"; break;
            case "PN": result = "870"; break;
            case "PS": result = "970"; break;
            case "PT": result = "351"; break;
            case "PW": result = "680"; break;
            case "PY": result = "595"; break;
            case "QA": result = "974"; break;
            case "RE": result = "262"; break;
            case "RO": result = "40"; break;
            case "RS": result = "381"; break;
            case "RU": result = "7"; break;
            case "RW": result = "250"; break;
            case "SA": result = "966"; break;
            case "SB": result = "677"; break;
            case "SC": result = "248"; break;
            case "SD": result = "249"; break;
            case "SE": result = "46"; break;
            case "SG": result = "65"; break;
            case "SH": result = "290"; break;
            case "SI": result = "386"; break;
            case "SJ": result = "47"; break;
            case "SK": result = "421"; break;
            case "SL": result = "232"; break;
            case "SM": result = "378"; break;
            case "SN": result = "221"; break;
            case "SO": result = "252"; break;
            case "SR": result = "597"; break;
            case "SS": result = "211"; break;
            case "ST": result = "239"; break;
            case "SV": result = "503"; break;
            case "SY": result = "963"; break;
            case "SZ": result = "268"; break;
            case "TD": result = "235"; break;
            case "TG": result = "228"; break;
            case "TH": result = "66"; break;
            case "TJ": result = "992"; break;
            case "TK": result = "690"; break;
            case "TL": result = "670"; break;
            case "TM": result = "993"; break;
            case "TN": result = "216"; break;
            case "TO": result = "676"; break;
            case "TR": result = "90"; break;
            case "TV": result = "688"; break;
            case "TW": result = "886"; break;
            case "TZ": result = "255"; break;
            case "UA": result = "380"; break;
            case "UG": result = "256"; break;
            // UM gives bare "1", the same form as US and CA.
            case "UM": result = "1"; break;
            case "UY": result = "598"; break;
            case "UZ": result = "998"; break;
            case "VA": result = "379"; break;
            case "VE": result = "58"; break;
            case "VN": result = "84"; break;
            case "VU": result = "678"; break;
            case "WF": result = "681"; break;
            case "WS": result = "685"; break;
            case "YE": result = "967"; break;
            case "YT": result = "262"; break;
            case "ZA": result = "27"; break;
            case "ZM": result = "260"; break;
            case "ZW": result = "263"; break;
            // Any code with no case lands here, including the "" a country-less locale gives, so
            // the method returns "" for it rather than throwing.
            default: result = "";
        }
        return result;
    }

    /**
     * Last fallback: the country of AppUtils.getSystemLocale(). A null locale gives null;
     * Locale.getCountry() returns "" rather than null when the locale has no country, so this can
     * return "", which getDialingCode maps to "".
     */
    protected String getLocaleCountry() {
        String countryIso;
        String result = null;

        Locale locale = AppUtils.getSystemLocale();
        if (locale != null) {
            countryIso = locale.getCountry();
            if (countryIso != null)
                result = countryIso;
        }

        return result;
    }

    /**
     * Reads the registered network's country only when the phone type is GSM; for other phone
     * types it returns null, so detectCountryCode moves on to the SIM. It needs telephonyManager
     * to be set first.
     */
    protected String getNetworkCountry() {
        String countryIso;
        String result = null;

        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            countryIso = telephonyManager.getNetworkCountryIso();
            // An empty ISO string is left as null so it counts as missing and the next source is
            // tried.
            if (!StringUtils.isEmpty(countryIso))
                result = countryIso;
        }

        return result;
    }

    /**
     * Reads the country of the SIM provider; as with the network lookup, an empty value becomes
     * null so the locale is tried next.
     */
    protected String getSimCountry() {
        String countryIso;
        String result = null;

        countryIso = telephonyManager.getSimCountryIso();
        if (!StringUtils.isEmpty(countryIso))
            result = countryIso;

        return result;
    }
}
