/*
 * Builds click listeners that let a preference screen edit stored string values in dialogs and
 * keep each preference's summary matching what was saved. Plain values use a numeric text input.
 * Size values use a text box paired with a checkbox, where an empty value or "0" stands for the
 * default size. A static helper shows an advice dialog that can be suppressed, then runs a
 * caller's action.
 */
package com.service.pdf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;

import app.util.StringUtils;
import app.cursorlist.StringIds;

public abstract class DialogPreferenceBase extends PreferenceBase
{
	/**
	 * Loads the stored string for the clicked key (empty if unset) and opens a numeric input with
	 * hintId as hint and the preference title as title. On OK the value is saved under the same
	 * key and shown verbatim as the summary.
	 */
	protected Preference.OnPreferenceClickListener getStringClickListener(final int hintId)
	{
		return new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference pref)
			{
				String ssValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString(pref.getKey(), "");
				AppUtils.OkClickListener clickListener = new AppUtils.OkClickListener()
				{

					@Override
					public void onOkClicked(int result, String value)
					{
						saveSettings(pref.getKey(), value);
						setSummaryText(value, pref);
					}
				};
				AppUtils.showTextInputNumeric(ssValue, mActivity.getString(hintId), pref.getTitle().toString(),
									 mActivity, 0, clickListener);
				return true;
			}
		};
	}
	/**
	 * The checkbox and text box mirror each other: checking the box clears the text, and typing
	 * unchecks the box. So choosing the default always saves an empty value.
	 */
	protected Preference.OnPreferenceClickListener getSizeClickListener()
	{
		return new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference pref)
			{
				// An unset key opens the dialog with an empty value, which counts as the
				// default size.
				String ssValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString(pref.getKey(), "");
				View v1 = AppUtils.inflateLayout(mActivity, LayoutIds.dialogLayoutId);
				final EditText editText = (EditText)v1.findViewById(ViewIds.editTextId);
				final AppCompatCheckBox checkBox = (AppCompatCheckBox) v1.findViewById(ViewIds.checkBoxId);
				// An empty or "0" stored value opens with the box checked.
				checkBox.setChecked(isDefault(ssValue));
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton p1, boolean p2)
						{
							// Clearing fires onTextChanged with length 0, which leaves the box
							// checked, so the two listeners never undo each other.
							if (p2)
							{
								editText.getText().clear();
							}
						}
					});

				AppUtils.OkClickListener clickListener = new AppUtils.OkClickListener()
				{
					@Override
					public void onOkClicked(int result, String value)
					{
						saveSettings(pref.getKey(), value);
						setSummaryOrDefault(value, pref);
					}
				};
				AppUtils.showEditDialogPlain(v1, editText, ssValue, mActivity.getString(StringIds.sizeHint), pref.getTitle().toString(),
									mActivity, 0, clickListener);
				// Attached only after the dialog is set up with ssValue, so only later edits can
				// uncheck the box.
				editText.addTextChangedListener(new TextWatcher(){

						@Override
						public void afterTextChanged(Editable p1)
						{

						}
						@Override
						public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4)
						{

						}

						@Override
						public void onTextChanged(CharSequence p1, int p2, int p3, int p4)
						{
							if (p1.length() > 0)
							{
								checkBox.setChecked(false);
							}
						}
					});
				return true;
			}
		};
	}
	private void setSummaryOrDefault(String value, Preference pref)
	{
		pref.setSummary(isDefault(value) ?  mContext.getString(StringIds.sizeDefault): value);
	}
	private void setSummaryText(String value, Preference pref)
	{
		pref.setSummary(value);
	}
	/**
	 * Only an empty value or exactly "0" counts as default; "00" is shown as typed.
	 */
	private boolean isDefault(String value)
	{
		return StringUtils.isEmpty(value) || value.equals("0");
	}

	public DialogPreferenceBase(PreferenceActivity activity)
	{
		super(activity);
	}

	public DialogPreferenceBase(PreferenceFragment activity)
	{
		super(activity);
	}
	/**
	 * defValue is a string resource id whose text is used when key has nothing stored. That text
	 * passes the same default check, so a resource text of "0" gives the default-size label.
	 */
	protected void setSummarySize(SharedPreferences settings, String key, int defValue)
	{
		String ssValue = settings.getString(key, mContext.getString(defValue));
		Preference pref = findPreference(key);
		setSummaryOrDefault(ssValue, pref);
	}

	public interface ConfirmCallback
	{
		public void accept();
	}

	/**
	 * If the boolean under settingsKey is true, the callback runs at once with no dialog.
	 * Otherwise the message is built from resources in order: header and detail joined, a spacer,
	 * four points, a spacer, then the footer. It is passed with the same key, and the callback
	 * runs from the dialog's listener.
	 */
	public static void CheckDialogRecommendedForm(Context context, int icon, String settingsKey, final ConfirmCallback callback)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean ignore = settings.getBoolean(settingsKey, false);
		if (ignore)
		{
			callback.accept();
		}
		else
		{
			String message = StringUtils.joinLinesAll(StringUtils.joinResourcesSpaced(context, StringIds.recommendedFormHeader, StringIds.recommendedFormHeaderDetail)," ",
										   context.getString(StringIds.recommendedFormFirstPoint),
										   context.getString(StringIds.recommendedFormSecondPoint),
										   context.getString(StringIds.recommendedFormThirdPoint),
										   context.getString(StringIds.recommendedFormFourthPoint), " ",
										   context.getString(StringIds.recommendedFormFooter));
			AppUtils.showDialogIfNotSuppressed(context, icon, message, settings, settingsKey,
											   new DialogInterface.OnClickListener(){

												   @Override
												   public void onClick(DialogInterface p1, int p2)
												   {
													   callback.accept();
												   }
											   });
		}
	}

}
