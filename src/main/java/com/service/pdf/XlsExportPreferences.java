/*
 * Lets the user pick an export folder, and checks that a chosen PDF is a fillable form before its
 * location is saved. LoadPreferences wires the folder preference to a picker, and onActivityResult
 * stores the picked folder and refreshes the summary.
 */
package com.service.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.share.FileUtils;
import app.util.AppMessenger;
import app.cursorlist.StringIds;
import com.service.common.preferences.PreferenceBase;

public abstract class XlsExportPreferences extends PreferenceBase
{
	private PreferenceScreen prefExportXlsFolder;
	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int GET_XLS_FOLDER = 10;
	public XlsExportPreferences(PreferenceActivity activity)
	{
		super(activity);
	}

	public XlsExportPreferences(PreferenceFragment activity)
	{
		super(activity);
	}

	private void updateSummary()
	{
		prefExportXlsFolder.setSummary(FileUtils.getFileForExport(mContext).getDisplayLabel(mContext));
	}

	private void onFolderPicked(Intent data)
	{
		saveSettingsFolderWrite(data, "prefExportXlsUri", "prefExportXlsFolder");
		updateSummary();
	}

	protected boolean saveSettingsFilePDF(Intent data, String uriKey, String pathKey)
	{
		return saveSettingsFilePDF(this, data, uriKey, pathKey);
	}

	/**
	 * Android 11 or later takes the file from the intent's data URI; earlier versions take it from
	 * its "FileName" extra. A failed open or a form without fields returns false without saving.
	 * Converted annotation fields are written back to the file. Exceptions are reported and fall
	 * through to saving, and a null intent saves directly.
	 */
	public static boolean saveSettingsFilePDF(PreferenceBase pbase, Intent data, String uriKey, String pathKey)
	{
		if (data != null)
		{
			PdfFormFiller filler = new PdfFormFiller(pbase.mActivity);
			FileUtils.FileTarget file = null;
			try
			{
				if (FileUtils.isAndroid11OrLater())
				{
					Uri uri = data.getData();
					file = new FileUtils.FileTarget(uri);
				}
				else
				{
					String path = data.getExtras().getString("FileName");
					file = new FileUtils.FileTarget(path);
				}
				if (!filler.openInput(file))
				{
					return false;
				}
				if (!filler.hasFields())
				{
					filler.showError(file);
					return false;
				}
				// Fields rebuilt from the page annotations are written back to the file
				if (filler.annotsConverted)
				{
					filler.saveToFile(file);
				}
			}
			catch (Exception ex)
			{
				AppMessenger.reportActivityException(ex, pbase.mActivity);
			}
			finally
			{
				filler.releaseResources();
			}
		}
		return pbase.saveSettingsFile(data, uriKey, pathKey);
	}
	/**
	 * Fills the format with the text of resource what, then adds a newline and the note.
	 */
	public static String getSummaryPdfOff(Context context, int what)
	{
		return context.getString(StringIds.summaryPdfOffFormat, context.getString(what)).concat("\n").concat(context.getString(StringIds.summaryPdfOffNote));
	}
	protected void LoadPreferences()
	{
		prefExportXlsFolder=(PreferenceScreen)findPreference("prefExportXlsFolder");
		updateSummary();
		prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference p1)
				{
					Intent intent = FileUtils.createTreeIntentForLollipop(mContext, "prefExportXlsUri", "prefExportXlsFolder", (String)prefExportXlsFolder.getTitle());
					startActivityForResult(intent, GET_XLS_FOLDER);
					return true;
				}
			});
	}
	/**
	 * Only a successful result for GET_XLS_FOLDER is handled; save failures are reported, not
	 * thrown.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && reqCode == GET_XLS_FOLDER)
		{
			try
			{
				onFolderPicked(data);
			}
			catch (Exception ex)
			{
				AppMessenger.reportActivityException(ex, mActivity);
			}
		}
	}

}
