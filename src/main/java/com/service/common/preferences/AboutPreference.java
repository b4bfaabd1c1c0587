/*
 * Builds the About settings screen by attaching click handlers and texts to preferences found by
 * key, whether the host is an activity or a fragment. Both constructors let PreferenceBase store
 * the host and then call LoadPreferences. The preference XML must already be loaded, because each
 * findPreference result is cast and used with no null check. The handlers open a companion app or
 * its store listing, write a mail to the developer, open the store page, share the app, show
 * release notes and open the privacy policy URL. A boolean resource lets the application add its
 * own entries to the About category.
 */
package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;

import app.util.AppMessenger;

import app.cursorlist.BoolRes;
import app.cursorlist.StringIds;
import app.cursorlist.SecurityApplication;

public class AboutPreference extends PreferenceBase {

    public AboutPreference(PreferenceActivity preferenceActivity) {
        super(preferenceActivity);
        LoadPreferences();
    }

    public AboutPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private String getAppName() {
        return getAppName(mContext);
    }

    /**
     * Joins the app label with the version suffix; this text goes with the developer contact mail.
     */
    public static String getAppNameVersion(Context context) {
        return getAppName(context) + AppMessenger.getVersionSuffix(context);
    }

    private static String getAppName(Context context) {
        // The label must be a string resource; a literal manifest label leaves labelRes at 0, and
        // getString then throws Resources.NotFoundException.
        return context.getString( context.getApplicationInfo().labelRes );
    }

    private String getAppNameVersion() {
        return getAppNameVersion(mContext);
    }

    private void LoadPreferences() {
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("PrefAppDonation");
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String name = "com.service.contribution";
                Intent package_intent = mActivity.getPackageManager().getLaunchIntentForPackage(name);
                // getLaunchIntentForPackage returns null when the package is missing or has no
                // launcher activity; the store listing for that package is then shown.
                if (package_intent == null) {
                    AppUtils.openStoreListing(mActivity, name);
                } else {
                    // setFlags replaces every flag the launch intent carried, so SINGLE_TOP is the
                    // only one left.
                    package_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mActivity.startActivity(package_intent);
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        preferenceScreen = (PreferenceScreen) findPreference("PrefAboutDeveloper");
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppMessenger.sendEmailAddresses(mContext, "developer@mail.example", getAppNameVersion(), null);
                return true;
            }
        });

        preferenceScreen = (PreferenceScreen) findPreference("PrefAboutRate");
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.openStorePage(mActivity);
                return true;
            }
        });

        preferenceScreen = (PreferenceScreen) findPreference("PrefAboutRecommend");
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The cast requires the application class to be SecurityApplication; any other
                // class throws ClassCastException.
                SecurityApplication securityApplication = ((SecurityApplication) mContext.getApplicationContext());
                securityApplication.shareApp(mContext);
                return true;
            }
        });

        preferenceScreen = (PreferenceScreen) findPreference("PrefAboutVersion");
        // The version entry gets no click handler and only shows the version name as its summary.
        preferenceScreen.setSummary(AppMessenger.getVersionName(mActivity));

        preferenceScreen = (PreferenceScreen) findPreference("PrefAboutVersionWhatsNew");
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.showWhatsNew(mContext);
                return true;
            }
        });

        preferenceScreen = (PreferenceScreen) findPreference("PrefAboutPrivacyPolicy");
        // The title is replaced only when this boolean resource is true; otherwise the XML title
        // stays.
        if (mContext.getResources().getBoolean(BoolRes.PRIVACY_TITLE_OVERRIDE)) {
            preferenceScreen.setTitle(StringIds.PRIVACY_POLICY_TITLE);
        }

        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    SecurityApplication securityApplication = ((SecurityApplication) mActivity.getApplicationContext());
                    // The string returned here is parsed as the URI to open in a viewer.
                    String url = securityApplication.getDatabasePath(mActivity);
                    Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    // NO_HISTORY keeps the viewer activity out of the back stack once the user
                    // leaves it.
                    webIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mActivity.startActivity(webIntent);
                } catch (Exception ex) {
                    // Failures such as no app handling the VIEW intent are reported rather than
                    // crashing the settings screen.
                    AppMessenger.reportActivityException(ex, mActivity);
                }
                return true;
            }
        });

        if( mContext.getResources().getBoolean(BoolRes.CATEGORY_SETUP)) {
            PreferenceCategory category = (PreferenceCategory) findPreference("PrefAbout");
            SecurityApplication securityApplication = ((SecurityApplication) mContext.getApplicationContext());
            // preferenceScreen still refers to the privacy policy entry, and it is passed on
            // together with the About category.
            securityApplication.onSetupPreferences(mActivity, category, preferenceScreen);
        }
    }
}
