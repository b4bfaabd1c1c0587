/*
 * Lets the user edit, share and reset 22 stored texts, each kept in the default shared preferences
 * under its own key. Static getters let other code read a text, falling back to a string resource
 * when nothing is stored. The constructors attach click listeners to preference screens found by
 * key, so the preferences XML must already be loaded. Edits go through a dialog that writes via
 * savePredefinedText, which also refreshes the screen's summary. The share action gathers the
 * non-empty texts into one HTML message.
 */
package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.HtmlMessageBuilder;
import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

import app.util.StringUtils;

import app.share.FileUtils;

/**
 * Holds no per-text state of its own; every value is read from or written to shared preferences on
 * demand.
 */
public class PredefinedTextsPreference extends PreferenceBase
{
	/**
	 * The activity must have added its preference hierarchy before this runs, because
	 * LoadPreferences looks up each screen by key straight away.
	 */
	public PredefinedTextsPreference(PreferenceActivity parent)
	{
		super(parent);
		
		LoadPreferences();
	}
	
	/**
	 * Same precondition as the activity constructor: the fragment's preferences must already be
	 * added.
	 */
	public PredefinedTextsPreference(PreferenceFragment parent)
	{
		super(parent);
		
		LoadPreferences();
	}
	
	/**
	 * Returns the raw stored text, or an empty string when the key was never written; unlike
	 * getPredefinedText it applies no resource default.
	 */
	public static String getPrefPredefinedTexts(Context context, String strKey)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(strKey, "");
	}
	
	private String getPrefPredefinedTexts(PreferenceScreen prefPredefinedTexts)
	{
		return getPrefPredefinedTexts(mContext, prefPredefinedTexts.getKey());
	}

	/**
	 * Shows the currently stored value as the summary.
	 */
	private void setSummaryPref(PreferenceScreen prefPredefinedTexts)
	{
		setSummaryPref(prefPredefinedTexts, getPrefPredefinedTexts(prefPredefinedTexts));
	}
	
	/**
	 * An empty value shows the generic hint string instead of a blank summary, so a cleared text
	 * looks the same as one never set.
	 */
	private void setSummaryPref(PreferenceScreen prefPredefinedTexts, String prefPredefinedTextsValue)
	{
		if (StringUtils.isEmpty(prefPredefinedTextsValue))
			prefPredefinedTexts.setSummary(R.string.pref_predefined_texts_summary);
		else
			prefPredefinedTexts.setSummary(prefPredefinedTextsValue);
	}
	
	/**
	 * These keys name both the stored texts and their preference screens in the XML; there is no
	 * 11, and each of the share, reset and load lists below names all 22.
	 */
	private static final String KEY_prefPredefinedTexts01 = "prefPredefinedTexts01";
	private static final String KEY_prefPredefinedTexts01_feminine = "prefPredefinedTexts01_feminine";
	private static final String KEY_prefPredefinedTexts01_student = "prefPredefinedTexts01_student";
	private static final String KEY_prefPredefinedTexts01_student_feminine = "prefPredefinedTexts01_student_feminine";
	private static final String KEY_prefPredefinedTexts02 = "prefPredefinedTexts02";
	private static final String KEY_prefPredefinedTexts03 = "prefPredefinedTexts03";
	private static final String KEY_prefPredefinedTexts04 = "prefPredefinedTexts04";
	private static final String KEY_prefPredefinedTexts05 = "prefPredefinedTexts05";
	private static final String KEY_prefPredefinedTexts06 = "prefPredefinedTexts06";
	private static final String KEY_prefPredefinedTexts07 = "prefPredefinedTexts07";
	private static final String KEY_prefPredefinedTexts08 = "prefPredefinedTexts08";
	private static final String KEY_prefPredefinedTexts09 = "prefPredefinedTexts09";
	private static final String KEY_prefPredefinedTexts10 = "prefPredefinedTexts10";
	private static final String KEY_prefPredefinedTexts12 = "prefPredefinedTexts12";
	private static final String KEY_prefPredefinedTexts13 = "prefPredefinedTexts13";
	private static final String KEY_prefPredefinedTexts14 = "prefPredefinedTexts14";
	private static final String KEY_prefPredefinedTexts15 = "prefPredefinedTexts15";
	private static final String KEY_prefPredefinedTexts16 = "prefPredefinedTexts16";
	private static final String KEY_prefPredefinedTexts17 = "prefPredefinedTexts17";
	private static final String KEY_prefPredefinedTexts18 = "prefPredefinedTexts18";
	private static final String KEY_prefPredefinedTexts19 = "prefPredefinedTexts19";
	private static final String KEY_prefPredefinedTexts20 = "prefPredefinedTexts20";
	
	/**
	 * Wires the share and reset screens first, then every text screen, and last retitles the two
	 * student screens.
	 */
	private void LoadPreferences()
	{
		// Share
		((PreferenceScreen) findPreference("prefPredefinedTextsShare")).setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The order of this list sets the order of bullets in the shared message; it
				// matches the load list, not the reset list.
				SharePreferencesKeys(
						KEY_prefPredefinedTexts01, KEY_prefPredefinedTexts01_feminine, KEY_prefPredefinedTexts01_student, KEY_prefPredefinedTexts01_student_feminine,
						KEY_prefPredefinedTexts14, KEY_prefPredefinedTexts15, KEY_prefPredefinedTexts16, KEY_prefPredefinedTexts02, KEY_prefPredefinedTexts17,
						KEY_prefPredefinedTexts03, KEY_prefPredefinedTexts04, KEY_prefPredefinedTexts05, KEY_prefPredefinedTexts18, KEY_prefPredefinedTexts06,
						KEY_prefPredefinedTexts07, KEY_prefPredefinedTexts08, KEY_prefPredefinedTexts09, KEY_prefPredefinedTexts10, KEY_prefPredefinedTexts19,
						KEY_prefPredefinedTexts20, KEY_prefPredefinedTexts12, KEY_prefPredefinedTexts13);
				return true;
			}
		});

		// Reset
		((PreferenceScreen) findPreference("prefPredefinedTextsReset")).setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The keys are cleared only when the confirmation dialog's button listener fires,
				// not when the reset screen is clicked.
				AppUtils.showMessageDialog(mContext, (String) preference.getTitle(), R.string.dialog_restore_defaults_message, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Clears all 22 keys in one pass, then signals a backup change once rather
						// than once per key.
						DeletePreferencesKeys(
								KEY_prefPredefinedTexts01, KEY_prefPredefinedTexts01_feminine, KEY_prefPredefinedTexts01_student, KEY_prefPredefinedTexts01_student_feminine,
								KEY_prefPredefinedTexts02, KEY_prefPredefinedTexts03, KEY_prefPredefinedTexts04, KEY_prefPredefinedTexts05, KEY_prefPredefinedTexts06, KEY_prefPredefinedTexts07,
								KEY_prefPredefinedTexts08, KEY_prefPredefinedTexts09, KEY_prefPredefinedTexts10, KEY_prefPredefinedTexts12, KEY_prefPredefinedTexts13, KEY_prefPredefinedTexts14,
								KEY_prefPredefinedTexts15, KEY_prefPredefinedTexts16, KEY_prefPredefinedTexts17, KEY_prefPredefinedTexts18, KEY_prefPredefinedTexts19, KEY_prefPredefinedTexts20);
					}
				});
				return true;
			}
		});
		
		// Every key must exist in the loaded XML as a PreferenceScreen; a missing one makes
		// findPreference return null, and setSummaryPref then fails.
		LoadPreferencesKeys(
				KEY_prefPredefinedTexts01, KEY_prefPredefinedTexts01_feminine, KEY_prefPredefinedTexts01_student, KEY_prefPredefinedTexts01_student_feminine,
				KEY_prefPredefinedTexts14, KEY_prefPredefinedTexts15, KEY_prefPredefinedTexts16, KEY_prefPredefinedTexts02, KEY_prefPredefinedTexts17,
				KEY_prefPredefinedTexts03, KEY_prefPredefinedTexts04, KEY_prefPredefinedTexts05, KEY_prefPredefinedTexts18, KEY_prefPredefinedTexts06,
				KEY_prefPredefinedTexts07, KEY_prefPredefinedTexts08, KEY_prefPredefinedTexts09, KEY_prefPredefinedTexts10, KEY_prefPredefinedTexts19,
				KEY_prefPredefinedTexts20, KEY_prefPredefinedTexts12, KEY_prefPredefinedTexts13);
		
		// Runs after LoadPreferencesKeys, and the titles set here are the ones the edit dialog and
		// the shared message show later: for example, the student title followed by the short
		// delegate label in parentheses.
		String strSummary;
		strSummary = mContext.getString(R.string.pref_predefined_texts01_student_title) + " (" + mContext.getString(R.string.short_delegate) + ")";
		((PreferenceScreen) findPreference(KEY_prefPredefinedTexts01_student)).setTitle(strSummary);
		strSummary = mContext.getString(R.string.pref_predefined_texts01_student_feminine_title) + " (" + mContext.getString(R.string.short_sentence) + ")";
		((PreferenceScreen) findPreference(KEY_prefPredefinedTexts01_student_feminine)).setTitle(strSummary);
	}

	private void LoadPreferencesKeys(String... prefs)
	{
		// One listener serves every text screen; it finds the text to edit from the preference
		// passed to it.
		final OnPreferenceClickListener listener = new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				InputPredefinedText(preference);
				return true;
			}
		};
		
		for (String strKey : prefs)
		{
			PreferenceScreen pref = (PreferenceScreen) findPreference(strKey);
			setSummaryPref(pref);
			pref.setOnPreferenceClickListener(listener);
		}
	}
	
	/**
	 * Passing null stores null through saveSettings and also refreshes the summary with that null
	 * value.
	 */
	private void DeletePreferencesKeys(String... prefs)
	{
		for (String strKey : prefs)
			savePredefinedText((PreferenceScreen) findPreference(strKey), null);
		
		backupManagerDataChanged();
	}
	
	/**
	 * Adds one bullet per non-empty text, labelled with its screen title and followed by a line
	 * break; empty texts are skipped. If only keys 02 and 05 hold text, the message has two
	 * bullets, 02 first. If every text is empty, the message is still sent with no entries.
	 */
	private void SharePreferencesKeys(String... prefs)
	{
		HtmlMessageBuilder message = new HtmlMessageBuilder(mContext);
		
		for (String strKey : prefs)
		{
			PreferenceScreen pref = ((PreferenceScreen) findPreference(strKey));
			String strValue = getPrefPredefinedTexts(pref);
			if (!StringUtils.isEmpty(strValue))
			{
				message.appendBulletList((String) pref.getTitle(), strValue);
				message.appendLineBreak();
			}
		}
		
		message.sendText(FileUtils.ShareAction.Share, mContext.getString(R.string.pref_predefined_texts_share_subject));
	}
	
	/**
	 * Opens an edit dialog prefilled with the stored text, or empty if there is none. OK saves the
	 * typed text, Reset saves null, and Cancel saves nothing. setCancelable(false) means the back
	 * key or a tap outside won't dismiss it.
	 */
	private void InputPredefinedText(final Preference preference)
	{
		final EditText TxtInput = new EditText(mContext);
		TxtInput.setInputType(AppUtils.getSentencesTextInputType());
		TxtInput.setText(getPrefPredefinedTexts((PreferenceScreen) preference));
		// The wrapping layout must contain R.id.txtMessage, which receives the instruction text
		// shown above the input.
		View view = AppUtils.wrapInLayout(TxtInput, mContext);
		((TextView) view.findViewById(R.id.txtMessage)).setText(R.string.dialog_predefined_texts_message);
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext)
				.setTitle(preference.getTitle())
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Saves the text exactly as typed, even if empty; an empty string then
						// shows the generic summary.
						savePredefinedText(preference, TxtInput.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						savePredefinedText(preference, null);
					}
				});
		
		AppUtils.showDialogWithKeyboard(dlg, TxtInput);
	}

	/**
	 * Writes the value and updates the summary from that same value, so preferences need not be
	 * read back.
	 */
	private void savePredefinedText(Preference preference, String strValue)
	{
		saveSettings(preference.getKey(), strValue);
		setSummaryPref((PreferenceScreen)preference, strValue);
	}
	
	/**
	 * An empty stored text falls back to the resource. A key never written reads as "" through
	 * getPrefPredefinedTexts, so getPredefinedText05 then returns the
	 * pref_predefined_texts05_default string.
	 */
	private static String getPredefinedText(Context context, int defaultResourceId, String key)
	{
		String strText = getPrefPredefinedTexts(context, key);
		if (StringUtils.isEmpty(strText))
			return context.getString(defaultResourceId);
		else
			return strText;
	}

	/**
	 * Each public getter pairs one key with its default resource. A new text needs a key constant,
	 * a getter, a matching screen in the XML, and an entry in the share, reset and load lists.
	 */
	public static String getPredefinedText01(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts01_default, KEY_prefPredefinedTexts01);
	}
	
	public static String getPredefinedText01_feminine(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts01_feminine_default, KEY_prefPredefinedTexts01_feminine);
	}

	public static String getPredefinedText01_student(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts01_student_default, KEY_prefPredefinedTexts01_student);
	}

	public static String getPredefinedText01_student_feminine(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts01_student_feminine_default, KEY_prefPredefinedTexts01_student_feminine);
	}

	public static String getPredefinedText02(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts02_default, KEY_prefPredefinedTexts02);
	}

	public static String getPredefinedText03(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts03_default, KEY_prefPredefinedTexts03);
	}

	public static String getPredefinedText04(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts04_default, KEY_prefPredefinedTexts04);
	}

	public static String getPredefinedText05(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts05_default, KEY_prefPredefinedTexts05);
	}

	public static String getPredefinedText06(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts06_default, KEY_prefPredefinedTexts06);
	}
	
	public static String getPredefinedText07(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts07_default, KEY_prefPredefinedTexts07);
	}

	public static String getPredefinedText08(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts08_default, KEY_prefPredefinedTexts08);
	}

	public static String getPredefinedText09(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts09_default, KEY_prefPredefinedTexts09);
	}

	public static String getPredefinedText10(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts10_default, KEY_prefPredefinedTexts10);
	}

	public static String getPredefinedText12(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts12_default, KEY_prefPredefinedTexts12);
	}

	public static String getPredefinedText13(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts13_default, KEY_prefPredefinedTexts13);
	}
	
	public static String getPredefinedText14(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts14_default, KEY_prefPredefinedTexts14);
	}	

	public static String getPredefinedText15(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts15_default, KEY_prefPredefinedTexts15);
	}	

	public static String getPredefinedText16(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts16_default, KEY_prefPredefinedTexts16);
	}	

	public static String getPredefinedText17(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts17_default, KEY_prefPredefinedTexts17);
	}	

	public static String getPredefinedText18(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts18_default, KEY_prefPredefinedTexts18);
	}	

	public static String getPredefinedText19(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts19_default, KEY_prefPredefinedTexts19);
	}	

	public static String getPredefinedText20(Context context)
	{
		return getPredefinedText(context, R.string.pref_predefined_texts20_default, KEY_prefPredefinedTexts20);
	}	
}
