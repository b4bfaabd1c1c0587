/*
 * Builds the security settings screen and keeps its checkboxes in step with what
 * AuthenticationActivity reports. LoadPreferences looks up the PIN, fingerprint, timeout and
 * reset-PIN preferences, fills the timeout labels and attaches change listeners. Turning the PIN
 * on or off, enabling fingerprint and defining a reset PIN each launch AuthenticationActivity for
 * a result and refuse the immediate checkbox change. onActivityResult then sets the checkbox and
 * notifies backup only on RESULT_OK. Whether a PIN exists decides, through
 * setEnabledPreferenceSecurity, whether the dependent options are enabled and the reset category
 * is shown.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.AppUtils;
import com.service.common.security.AuthenticationActivity;
import com.service.common.security.FingerprintHandler;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.StringIds;

public class SecurityPreference extends PreferenceBase {
    public static final String Key_prefSecurityPin = "prefSecurityPin";
    private static final String Key_prefSecurityTimeout = "prefSecurityTimeout";
    /**
     * Holds the position resolved by setSummarySecurityTimeout, not the list's raw value, and is
     * rewritten on every summary update, including the fallback case.
     */
    public static final String Key_prefSecurityTimeoutIndex = "prefSecurityTimeoutIndex";
    private static final String Key_prefSecurityFingerprint = "prefSecurityFingerprint";
    public static final String Key_prefDataResetPin = "prefDataResetPin";
    public static final String Key_prefDataReset = "prefDataReset";

    private CheckBoxPreference prefSecurityPin;
    private CheckBoxPreference prefSecurityFingerprint;
    private ListPreference prefSecurityTimeout;
    private CheckBoxPreference prefDataResetPin;
    private PreferenceCategory prefDataReset;

    /**
     * Request codes tell onActivityResult which AuthenticationActivity launch is returning, so
     * they must stay distinct from each other.
     */
    private static final int DEFINE_PIN = 2;
    private static final int REMOVE_PIN = 3;
    private static final int ENABLED_FINGERPRINT = 4;
    private static final int DEFINE_RESETPIN = 5;

    /**
     * Both constructors call LoadPreferences at once, so the host must already have added the
     * security preference XML; otherwise findPreference returns null and the first call on a
     * looked-up preference fails.
     */
    public SecurityPreference(PreferenceActivity preferenceActivity) {
        super(preferenceActivity);
        LoadPreferences();
    }

    public SecurityPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private void setSummarySecurityTimeout() {
        setSummarySecurityTimeout(prefSecurityTimeout.getValue());
    }

    /**
     * findIndexOfValue returns -1 for a null or unknown value, and the code then falls back to
     * position 2, the label built from minutesFormat with 30. For example, an unset value gives
     * index 2, which is saved and used as the summary.
     */
    private void setSummarySecurityTimeout (String value) {
        int index = prefSecurityTimeout.findIndexOfValue(value);
        if (index == -1) index = 2;
        saveSettings(Key_prefSecurityTimeoutIndex, index);
        prefSecurityTimeout.setSummary(prefSecurityTimeout.getEntries()[index]);
    }

    /**
     * Static so other code can read the flag without a screen; it is false until the fingerprint
     * checkbox has been saved as checked.
     */
    public static boolean GetFingerprintEnabled(Context context) {
        SharedPreferences msettings = PreferenceManager.getDefaultSharedPreferences(context);
        return msettings.getBoolean(Key_prefSecurityFingerprint, false);
    }

    /**
     * Reports true only on API 23 or later when FingerprintHandler says a sensor is usable. The
     * handler is built with nulls because it is only queried here. Any exception is reported and
     * counts as unavailable.
     */
    private boolean IsFingerPrintAvailable() {
        try {
            boolean hasFingerprintHardware = false;
            if (Build.VERSION.SDK_INT >= 23) {
                FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);
                FingerprintHandler fingerprintHandler = new FingerprintHandler(fingerprintManager, null, null, null);
                if (fingerprintHandler.isFingerprintAvailable())
                    hasFingerprintHardware = true;
            }
            return hasFingerprintHardware;
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, mActivity);
            return false;
        }
    }

    private void LoadPreferences() {
        prefSecurityPin = (CheckBoxPreference) findPreference(Key_prefSecurityPin);
        prefSecurityFingerprint = (CheckBoxPreference) findPreference(Key_prefSecurityFingerprint);
        prefSecurityTimeout = (ListPreference) findPreference(Key_prefSecurityTimeout);
        prefDataResetPin = (CheckBoxPreference) findPreference(Key_prefDataResetPin);
        prefDataReset = (PreferenceCategory) findPreference(Key_prefDataReset);

        // ListPreference pairs entries with its entry values by position, so these 11 labels must
        // keep the same order and count as the values. The first four use minutesFormat with 1,
        // 15, 30 and 60; the rest use quantityFormat.
        CharSequence[] entries = new CharSequence[11];
        entries[0] = mContext.getResources().getString(StringIds.minutesFormat, 1);
        entries[1] = mContext.getResources().getString(StringIds.minutesFormat, 15);
        entries[2] = mContext.getResources().getString(StringIds.minutesFormat, 30);
        entries[3] = mContext.getResources().getString(StringIds.minutesFormat, 60);
        entries[4] = mContext.getResources().getString(StringIds.quantityFormat, 2);
        entries[5] = mContext.getResources().getString(StringIds.quantityFormat, 3);
        entries[6] = mContext.getResources().getString(StringIds.quantityFormat, 5);
        entries[7] = mContext.getResources().getString(StringIds.quantityFormat, 10);
        entries[8] = mContext.getResources().getString(StringIds.quantityFormat, 15);
        entries[9] = mContext.getResources().getString(StringIds.quantityFormat, 30);
        entries[10] = mContext.getResources().getString(StringIds.quantityFormat, 60);
        prefSecurityTimeout.setEntries(entries);
        // This must run after setEntries, because the summary is read from getEntries by index.
        setSummarySecurityTimeout();
        prefSecurityTimeout.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The stored value has not changed yet when this listener runs, so the summary is
                // built from newValue. Returning true lets the new value be saved.
                setSummarySecurityTimeout((String)newValue);
                backupManagerDataChanged();
                return true;
            }
        });

        // The checkbox state comes from whether a PIN is actually stored, not from its saved
        // boolean, so the two cannot disagree when the screen opens.
        if (AuthenticationActivity.hasPassword(mContext)) {
            prefSecurityPin.setChecked(true);
            setEnabledPreferenceSecurity(true);
        } else {
            prefSecurityPin.setChecked(false);
            setEnabledPreferenceSecurity(false);
        }

        prefDataResetPin.setChecked(AuthenticationActivity.hasResetPassword(mContext));

        prefSecurityPin.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent intent;
                if (newValue.equals(true)) {
                    intent = new Intent(mActivity, com.service.common.security.AuthenticationActivity.class);
                    intent.putExtra("operation", AuthenticationActivity.AuthMode.DefinePin.ordinal());
                    startActivityForResult(intent, DEFINE_PIN);
                } else {
                    intent = new Intent(mActivity, com.service.common.security.AuthenticationActivity.class);
                    intent.putExtra("operation", AuthenticationActivity.AuthMode.RemovePin.ordinal());
                    startActivityForResult(intent, REMOVE_PIN);
                }
                // Returning false keeps the checkbox unchanged for now. onActivityResult checks or
                // unchecks it only if the user completes AuthenticationActivity, so a cancel
                // leaves it as it was.
                return false;
            }
        });

        if (IsFingerPrintAvailable()) {
            prefSecurityFingerprint.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning fingerprint on requires confirming the PIN first. Turning it off
                    // applies at once and only notifies backup.
                    if (newValue.equals(true)) {
                        Intent intent = new Intent(mActivity, com.service.common.security.AuthenticationActivity.class);
                        intent.putExtra("operation", AuthenticationActivity.AuthMode.ConfirmOperation.ordinal());
                        startActivityForResult(intent, ENABLED_FINGERPRINT);
                        return false;
                    } else {
                        backupManagerDataChanged();
                        return true;
                    }
                }
            });
        } else {
            // Without a usable sensor, the option is taken out of the prefSecurity category
            // instead of being shown disabled.
            Preference preference = (Preference) findPreference(Key_prefSecurityFingerprint);
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("prefSecurity");
            preferenceCategory.removePreference(preference);
        }

        prefDataResetPin.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Checking the box first shows a warning dialog. Only the Yes button goes on to
                // define the reset PIN, and Cancel leaves the box unchecked.
                if (newValue.equals(true)) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(StringIds.resetDialogTitle)
                            .setIcon(AppUtils.getSecondaryIcon(mContext))
                            .setMessage(StringUtils.joinResourceLines(mContext, StringIds.resetWarningLine1, StringIds.resetWarningLine2))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(mActivity, com.service.common.security.AuthenticationActivity.class);
                                    intent.putExtra("operation", AuthenticationActivity.AuthMode.DefineResetPin.ordinal());
                                    startActivityForResult(intent, DEFINE_RESETPIN);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                    // The box is set later by onActivityResult with DEFINE_RESETPIN.
                    return false; // hold off the check until After Alert accepted
                } else {
                    // Unchecking clears the stored reset data immediately, without confirmation.
                    AuthenticationActivity.clearResetPrefs(mContext);
                    backupManagerDataChanged();
                    return true;
                }
            }
        });
    }

    /**
     * The fingerprint, timeout and reset-PIN options only make sense with a PIN, so they follow
     * its state, and the reset category is added or removed with them.
     */
    private void setEnabledPreferenceSecurity(boolean enabled) {
        prefSecurityFingerprint.setEnabled(enabled);
        prefSecurityTimeout.setEnabled(enabled);
        prefDataResetPin.setEnabled(enabled);
        if (enabled)
            addPreference(prefDataReset);
        else
            removePreference(prefDataReset);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancel, is ignored, so the checkboxes keep the state
        // their listeners refused to change.
        if (resultCode == Activity.RESULT_OK ) {
            try {
                switch (requestCode) {
                    case DEFINE_PIN:
                        prefSecurityPin.setChecked(true);
                        setEnabledPreferenceSecurity(true);
                        break;

                    case DEFINE_RESETPIN:
                        prefDataResetPin.setChecked(true);
                        break;

                    case REMOVE_PIN:
                        prefSecurityPin.setChecked(false);
                        setEnabledPreferenceSecurity(false);
                        break;

                    case ENABLED_FINGERPRINT:
                        prefSecurityFingerprint.setChecked(true);
                        break;

                    // Unknown request codes return before the backup notification, since nothing
                    // changed.
                    default:
                        return;
                }
                // Reached only after one of the four known cases has updated a checkbox.
                backupManagerDataChanged();
            } catch (Exception e) {
                // Exceptions are reported rather than thrown, so a failure here does not end the
                // activity.
                AppMessenger.reportActivityException(e, mActivity);
            }
        }
    }
}
