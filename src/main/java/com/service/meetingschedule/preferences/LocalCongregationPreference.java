/*
 * Backs the local-congregation preference screen: it finds each preference by key, fills in its
 * summary and attaches a click handler that opens the editor for that value. Text values live in
 * the default SharedPreferences. Their dialogs save through saveSettings and then refresh the
 * summary straight from the input. Meeting times live in MeetingScheduleDatabase instead, and
 * their summaries are worked out from the schedule in effect today. The static getters let other
 * code read the same values without building this object, and close() must be called to release
 * the lazily opened database helper.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.meetingschedule.ScheduleNavigator;
import com.service.meetingschedule.MeetingScheduleDatabase;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleActivity;
import com.service.meetingschedule.StudentListActivity;

import app.util.AppMessenger;
import app.util.StringUtils;

/**
 * Both constructors call LoadPreferences right after the base class is set up, so the preference
 * keys below must exist in the screen the base class loads, or the casts and setters there fail.
 */
public class LocalCongregationPreference extends PreferenceBase
{
	/**
	 * SharedPreferences keys, also used to look up the matching preferences on the screen; the
	 * getters near the end of the class read the same keys.
	 */
	private static final String KEY_prefLocalCongregationName= "prefLocalCongregationName", KEY_prefLocalCongregationAddress= "prefLocalCongregationAddress",
	KEY_prefLocalCongregationMeetingTimesWeekend= "prefLocalCongregationMeetingTimesWeekend",
			KEY_prefLocalCongregationMeetingTimesMidweek= "prefLocalCongregationMeetingTimesMidweek",
			KEY_prefLocalWatchtowerConductor= "prefLocalWatchtowerConductor", KEY_prefLocalResponsibleName= "prefLocalResponsibleName",
			KEY_prefLocalZoom= "prefLocalZoom", KEY_prefLocalHalls= "prefLocalHalls";
	/**
	 * Screens whose summaries show the stored value, or a prompt string when that value is empty.
	 */
	private PreferenceScreen prefLocalCongregationName, prefLocalCongregationAddress, prefLocalCongregationMeetingTimesMidWeek,
			prefLocalCongregationMeetingTimesWeekend, prefLocalWatchtowerConductor, prefLocalResponsibleName, prefLocalZoom;
	private SimpleMenuPreference prefHalls;
	/**
	 * Shared helper for the meeting-times list dialogs, created on first use by getmDbHelper and
	 * released in close().
	 */
	private MeetingScheduleDatabase mDbHelper;
	/**
	 * Menu item ids for the halls choice; each id is also the number stored and shown as the
	 * summary.
	 */
	public static final int HALLS_NONE= 0, HALLS_ONE= 1, HALLS_TWO= 2;

	public LocalCongregationPreference(PreferenceActivity ctx)
	{
		super(ctx);
		LoadPreferences();
	}

	public LocalCongregationPreference(PreferenceFragment preferenceFragment)
	{
		super(preferenceFragment);
		LoadPreferences();
	}

	/**
	 * Reads the stored count (HALLS_ONE if none is saved) and shows it as the summary.
	 */
	private void setHallsSummary()
	{
		setHallsSummary(getHalls(mContext));
	}

	private void setHallsSummary(int halls)
	{
		prefHalls.setSummary(String.valueOf(halls));
	}

	private void setSummaryCongregationAddress()
	{
		setSummaryCongregationAddress(getCongregationAddress(mContext));
	}

	/**
	 * An empty or null address shows the prompt text instead of a blank summary; the other
	 * single-value summary setters below follow the same rule.
	 */
	private void setSummaryCongregationAddress(String summary)
	{
		if (StringUtils.isEmpty(summary)) prefLocalCongregationAddress.setSummary(R.string.edit_summary_prompt_congregation_address);
		else prefLocalCongregationAddress.setSummary(summary);
	}

	private void setSummaryCongregationName()
	{
		setSummaryCongregationName(getCongregationName(mContext));
	}

	private void setSummaryCongregationName(String summary)
	{
		if (StringUtils.isEmpty(summary)) prefLocalCongregationName.setSummary(R.string.edit_summary_prompt_name);
		else prefLocalCongregationName.setSummary(summary);
	}

	private void setSummaryMeetingTimesMidWeek()
	{
		setSummaryMeetingTimesMidWeek(prefLocalCongregationMeetingTimesMidWeek, false);
	}

	/**
	 * Serves both meeting-time screens; the flag picks the weekend (true) or midweek (false)
	 * schedule. It opens its own short-lived helper rather than the shared one, and closes it and
	 * the cursor in finally even when the query throws.
	 */
	private void setSummaryMeetingTimesMidWeek(PreferenceScreen pref, boolean saturday)
	{
		MeetingScheduleDatabase mHelper= new MeetingScheduleDatabase(mContext, true);
		Cursor mCursor= null;

		try
		{
			mHelper.setDefaultOrder();
			mCursor= mHelper.getMidweekSchedule(DateUtils.today(), saturday);

			// The day and hour are used only when the cursor is on its first row; a null or
			// unpositioned cursor falls back to the generic meeting-times label.
			pref.setSummary(mCursor != null && mCursor.isFirst()
					? getMeetingTimeSummary(mContext, mCursor, mCursor.getColumnIndex("DayOfWeek"))
					: mContext.getString(R.string.meeting_times));
		}
		finally
		{
			if (mCursor != null) mCursor.close();
			mHelper.closeAll();
		}
	}

	/**
	 * Reuses the midweek routine with the weekend screen and flag true.
	 */
	private void setSummaryMeetingTimesWeekend()
	{
		setSummaryMeetingTimesMidWeek(prefLocalCongregationMeetingTimesWeekend, true);
	}

	private void setSummaryResponsibleName()
	{
		setSummaryResponsibleName(getResponsibleName(mContext));
	}

	private void setSummaryResponsibleName(String summary)
	{
		if (StringUtils.isEmpty(summary)) prefLocalResponsibleName.setSummary(R.string.edit_summary_prompt_name);
		else prefLocalResponsibleName.setSummary(summary);
	}

	private void setSummaryWatchtowerConductor()
	{
		setSummaryWatchtowerConductor(getWatchtowerConductor(mContext));
	}

	private void setSummaryWatchtowerConductor(String summary)
	{
		if (StringUtils.isEmpty(summary)) prefLocalWatchtowerConductor.setSummary(R.string.edit_summary_prompt_name);
		else prefLocalWatchtowerConductor.setSummary(summary);
	}

	private void setSummaryZoom()
	{
		setSummaryZoom(getZoomId(mContext));
	}

	private void setSummaryZoom(String summary)
	{
		if (StringUtils.isEmpty(summary)) prefLocalZoom.setSummary(R.string.edit_summary_prompt_zoom_id);
		else prefLocalZoom.setSummary(summary);
	}

	/**
	 * List adapter for the meeting-times dialog: the DayOfWeek column fills text1 with the day
	 * name and hour, and the Year column fills text2 with a title built from the row's date.
	 */
	private static SimpleCursorAdapter GetAdapterMeetingTime(Cursor cursor, final Context context)
	{
		String[] columns= {"DayOfWeek", "Year"};
		int[] to= {android.R.id.text1, android.R.id.text2};

		final SimpleCursorAdapter mAdapter= new SimpleCursorAdapter(context, R.layout.pair_list_item_activated_2, cursor, columns, to, 0);

		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				// The whole row is handed to SimpleDate, so the date is read from the cursor's
				// current row, not only from the Year column.
				if (columnIndex == cursor.getColumnIndex("Year"))
				{
					SimpleDate stamp= new SimpleDate(cursor);			
					((TextView)view).setText(getMeetingTimeTitle(context, stamp));
					return true;
				}
				
				if (columnIndex == cursor.getColumnIndex("DayOfWeek"))
				{
					((TextView)view).setText(getMeetingTimeSummary(context, cursor, columnIndex));
					return true;
				}				

				// Returning false lets the adapter bind any other column with its default text
				// handling.
				return false;
			}
		});

		return mAdapter;
	}
	
	/**
	 * Callbacks for the service-group dialog. Each one that changes data opens its own helper,
	 * reports any exception and returns a failure value (-1 or false). In finally it closes the
	 * helper and reopens the group list, so the list is shown again after a success, a failure or
	 * a cancel.
	 */
	public static AppUtils.SearchableGroupListener GetCallBackServiceGroup(final Activity activity)
	{
		return new AppUtils.SearchableGroupListener()
		{
			@Override
			public long onNewGroup(String groupName, View view)
			{
				MeetingScheduleDatabase mHelper= new MeetingScheduleDatabase(activity, false);				
				
				try
				{	
					mHelper.setDefaultOrder();
					
					return ScheduleNavigator.saveNewItemB(groupName, mHelper);
				}		
				catch (Exception e)
				{
					AppMessenger.reportActivityException(e, activity);
					return -1L;
				}
				finally
				{
					mHelper.closeAll();
					OpenListGroupsService(activity);					
				}			
			}			
			
			@Override
			public boolean onEditGroup(long id, String newName, View view)
			{
				MeetingScheduleDatabase mHelper= new MeetingScheduleDatabase(activity, false);
				
				try
				{	
					mHelper.setDefaultOrder();
					return mHelper.renameServiceGroup(id, newName);
				}		
				catch (Exception e)
				{
					AppMessenger.reportActivityException(e, activity);
					
					return false;
				}
				finally
				{
					mHelper.closeAll();
					OpenListGroupsService(activity);
				}
			}			
			
			@Override
			public void onSearchClick(long parentId)
			{
				// Opens the student list in multi-selection mode for the chosen group; the result
				// comes back through onActivityResult under request code 1016.
				Intent i= new Intent(activity, StudentListActivity.class);
				i.putExtra("ForMultiSelection", true);
				i.putExtra("IdParent", parentId);
				i.putExtra("IdTab", 1);
				
				activity.startActivityForResult(i, 1016);
			}			
			
			@Override
			public boolean onDeleteGroup(long id)
			{
				MeetingScheduleDatabase mHelper= new MeetingScheduleDatabase(activity, false);				
				
				try
				{	
					mHelper.setDefaultOrder();					
					return mHelper.deleteServiceGroup(id);
				}		
				catch (Exception e)
				{
					AppMessenger.reportActivityException(e, activity);
					
					return false;
				}
				finally
				{
					mHelper.closeAll();
					OpenListGroupsService(activity);					
				}
			}				
			
			@Override
			public void onCancel()
			{
				OpenListGroupsService(activity);
			}
		};
	}
	
	/**
	 * Opens the add/edit dialog for one meeting time; ID -1 means a new entry. dayOfWeek uses 0
	 * for Sunday up to 6 for Saturday, while the day spinner lists Sunday last at position
	 * SPIN_END_INDEX.
	 */
	private void InputMeetingTime(final boolean saturday, final long ID, SimpleDate date, int dayOfWeek, String hour, String notes)
	{
		final int SPIN_END_INDEX= 6;
		
		View view= ViewMeetingTime(mActivity);
		
		StringUtils.appendSuffixToViewIds(mActivity, view, R.id.separator_from, R.id.separator_till);
		
		final EditTextDate txtDate= (EditTextDate)view.findViewById(R.id.txtDate);
		txtDate.setDate(date);		
		
		final Spinner spinMeetingDay= (Spinner)view.findViewById(R.id.spinMeetingDay);
		// Maps the day to a spinner position: 0 (Sunday) goes to position 6, and any other day d
		// goes to d-1, so Monday (1) lands at position 0.
		spinMeetingDay.setSelection(dayOfWeek == 0 ? SPIN_END_INDEX : dayOfWeek - 1);
		
		final EditTextHour txtHour= (EditTextHour)view.findViewById(R.id.txtHour);
		txtHour.setText(hour);
		
		final EditText txtNotes= (EditText)view.findViewById(R.id.txtNotes);
		txtNotes.setText(notes);
		
		AlertDialog.Builder mBuilder= new AlertDialog.Builder(mActivity)
		.setTitle(saturday ? R.string.meeting_times_weekend : R.string.meeting_times_midweek)
		.setView(view)
		.setCancelable(false)		
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			// Left empty on purpose: the real OK handler is attached after show(), so a failed
			// validation can keep the dialog open instead of letting it close by default.
			public void onClick(DialogInterface dialog, int which)
			{
				
			}			
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int i)
			{
				// Reopens the list with noInsert set, so an empty list does not open a new insert
				// dialog again right away.
				OpenListMeetingTimes(getmDbHelper(), saturday, true);
			}
		});	
		
		// Delete is offered only for an existing row. The first tap closes the edit dialog, and
		// the row is deleted only after the message confirms it.
		if (ID != -1)
		{
			mBuilder.setNeutralButton(mActivity.getResources().getString(R.string.btn_delete, ""), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Reads the date back from the edit dialog so the confirmation shows the date
					// currently in the field, which may have been edited.
					EditTextDate txtDate= (EditTextDate)((AlertDialog)dialog).findViewById(R.id.txtDate);				
					
					AppUtils.showPlainMessage(mActivity, getMeetingTimeTitle(mActivity, txtDate.getDate()), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							MeetingScheduleDatabase mHelper= new MeetingScheduleDatabase(mActivity, false);							
							
							try
							{
								mHelper.setDefaultOrder();
								
								// The summary is refreshed only when the delete reports success.
								// The list is reopened either way, after the helper is closed.
								if (mHelper.deleteMeetingTime(ID))
								{
									if (saturday) setSummaryMeetingTimesWeekend();
									else setSummaryMeetingTimesMidWeek();
								}
							}
							finally
							{
								mHelper.closeAll();
							}
							
							OpenListMeetingTimes(getmDbHelper(), saturday, true);		
						}						
					});
				}
			});
		}
		
		// The dialog must be shown before getButton can return the positive button to rewire.
		final AlertDialog mDialog= mBuilder.create();		
				
		mDialog.show();
		
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// Invalid date or hour leaves the dialog open so the user can correct it.
				if (!txtDate.validate(true, true) || !txtHour.validate(true, false)) return;
				
				// Reverse of the mapping above: spinner position 6 gives day 0, and position p
				// gives p+1, so position 5 gives 6 (Saturday).
				final int day= spinMeetingDay.getSelectedItemPosition() == SPIN_END_INDEX ? 0 : spinMeetingDay.getSelectedItemPosition() + 1;
				// Sunday (0) and Saturday (6) are weekend days
				final boolean weekday= day != 0 && day != 6;
				
				// Does the actual save. It builds the row values, updates or inserts depending on
				// ID, and refreshes the matching summary. Even if saving throws, it still closes
				// the helper, dismisses the dialog by hand (the default dismissal was replaced)
				// and reopens the list.
				final DialogInterface.OnClickListener innerListener= new DialogInterface.OnClickListener()
				{	
					@Override
					public void onClick(DialogInterface dialog, int which)
					{						
						MeetingScheduleDatabase mHelper= new MeetingScheduleDatabase(mActivity, false);
						
						try
						{
							mHelper.setDefaultOrder();
							
							ContentValues cv= mHelper.buildMeetingTimeValues(saturday, txtDate.getDate(), day, txtHour.getText().toString(), txtNotes.getText().toString());
							
							if (ID != -1) mHelper.updateMeetingTime(ID, cv);
							else mHelper.addMeetingTime(cv);
							
							if (saturday) setSummaryMeetingTimesWeekend();
							else setSummaryMeetingTimesMidWeek();
						}
						catch (Exception e)
						{
							AppMessenger.reportActivityException(e, mActivity);
						}
						finally
						{
							mHelper.closeAll();
						}
						
						mDialog.dismiss();
						OpenListMeetingTimes(getmDbHelper(), saturday, true);
					}
				};
				
				// A weekday chosen for the weekend list, or a weekend day chosen for the midweek
				// list, first goes through a ScheduleActivity dialog that receives the save
				// listener. A matching day saves at once.
				if (saturday && weekday)				
					ScheduleActivity.showMidweekPrompt(mContext, innerListener);				
				else
					if (!saturday && !weekday)
						ScheduleActivity.showMidweekWarning(mContext, innerListener);
					else
						innerListener.onClick(mDialog, 0);	
			}
		});		
	}
	
	/**
	 * Pre-fills a new entry with the next year (month field 0, day field 1), no hour or notes, and
	 * the ordinal of Saturday or Monday from SimpleDate.Weekday as the day index.
	 */
	private void InsertMeetingTime(boolean saturday)
	{
		SimpleDate stamp= DateUtils.today();
		stamp.year++;
		stamp.month= 0;
		stamp.day= 1;
		InputMeetingTime(saturday, -1, stamp, (saturday ? SimpleDate.Weekday.saturday : SimpleDate.Weekday.monday).ordinal(), null, null);
	}

	/**
	 * Each block finds a preference, sets its initial summary from stored data and attaches a
	 * click handler. The text editors save under the clicked preference's own key and then show
	 * the entered text as the summary without reading it back.
	 */
	private void LoadPreferences()
	{
		prefLocalCongregationName= (PreferenceScreen)findPreference(KEY_prefLocalCongregationName);
		setSummaryCongregationName();
		prefLocalCongregationName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				AppUtils.OkClickListener okListener= new AppUtils.OkClickListener()
				{
					@Override
					public void onOkClicked(int dialogId, String input)
					{
						saveSettings(preference.getKey(), input);
						setSummaryCongregationName(input);
					}
				};
				
				// The dialog opens with the current stored value as its starting text.
				AppUtils.showInputDialog(getCongregationName(mContext), R.string.dialog_title_congregation_name, R.string.edit_summary_prompt_name, mActivity, 0, okListener);

				return true;
			}
		});

		prefLocalCongregationMeetingTimesMidWeek= (PreferenceScreen)findPreference(KEY_prefLocalCongregationMeetingTimesMidweek);
		setSummaryMeetingTimesMidWeek();
		prefLocalCongregationMeetingTimesMidWeek.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Midweek list; noInsert is false here, so an empty list goes straight to the
				// insert dialog.
				OpenListMeetingTimes(getmDbHelper(), false, false);

				return true;
			}
		});

		prefLocalCongregationMeetingTimesWeekend= (PreferenceScreen)findPreference(KEY_prefLocalCongregationMeetingTimesWeekend);
		setSummaryMeetingTimesWeekend();
		prefLocalCongregationMeetingTimesWeekend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				OpenListMeetingTimes(getmDbHelper(), true, false);

				return true;
			}
		});

		prefLocalCongregationAddress= (PreferenceScreen)findPreference(KEY_prefLocalCongregationAddress);
		setSummaryCongregationAddress();
		prefLocalCongregationAddress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				AppUtils.OkClickListener okListener= new AppUtils.OkClickListener()
				{
					@Override
					public void onOkClicked(int dialogId, String input)
					{
						saveSettings(preference.getKey(), input);
						setSummaryCongregationAddress(input);
					}
				};
				
				AppUtils.showInputDialogAlt(getCongregationAddress(mContext), R.string.dialog_title_congregation_address, R.string.edit_summary_prompt_congregation_address, mActivity, 0, okListener);

				return true;
			}
		});
		
		prefLocalZoom= (PreferenceScreen)findPreference(KEY_prefLocalZoom);
		setSummaryZoom();
		prefLocalZoom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				AppUtils.OkClickListener okListener= new AppUtils.OkClickListener()
				{
					@Override
					public void onOkClicked(int dialogId, String input)
					{
						saveSettings(preference.getKey(), input);
						setSummaryZoom(input);
					}
				};
				
				AppUtils.showInputDialogAlt(getZoomId(mContext), R.string.dialog_title_zoom_id, R.string.edit_summary_prompt_zoom_id, mActivity, 0, okListener);

				return true;
			}
		});
		
		((PreferenceScreen)findPreference("prefConfServiceGroups")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				OpenListGroupsService(mActivity);

				return true;
			}
		});

		//WATCHTOWER

		prefLocalWatchtowerConductor= (PreferenceScreen)findPreference(KEY_prefLocalWatchtowerConductor);
		setSummaryWatchtowerConductor();
		prefLocalWatchtowerConductor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				AppUtils.OkClickListener okListener= new AppUtils.OkClickListener()
				{
					@Override
					public void onOkClicked(int dialogId, String input)
					{
						saveSettings(preference.getKey(), input);
						setSummaryWatchtowerConductor(input);
					}
				};
				
				AppUtils.showInputDialog(getWatchtowerConductor(mContext), R.string.desc_watchtower_conductor, R.string.edit_summary_prompt_name, mActivity, 0, okListener);

				return true;
			}
		});

		prefLocalResponsibleName= (PreferenceScreen)findPreference(KEY_prefLocalResponsibleName);
		setSummaryResponsibleName();
		prefLocalResponsibleName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				AppUtils.OkClickListener okListener= new AppUtils.OkClickListener()
				{
					@Override
					public void onOkClicked(int dialogId, String input)
					{
						saveSettings(preference.getKey(), input);
						setSummaryResponsibleName(input);
					}
				};
				
				AppUtils.showInputDialog(getResponsibleName(mContext), R.string.desc_organ_responsible, R.string.edit_summary_prompt_name, mActivity, 0, okListener);

				return true;
			}
		});
		
		// Halls is a popup menu whose chosen item id is saved as an int under KEY_prefLocalHalls.
		prefHalls= (SimpleMenuPreference)findPreference(KEY_prefLocalHalls);
		setHallsSummary();
		prefHalls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Items are added to the menu on each click, just before the menu is shown.
				final Menu mMenu= prefHalls.getSimpleMenu();				
				mMenu.add(Menu.NONE, HALLS_NONE, Menu.NONE, HALLS_NONE + "");
				mMenu.add(Menu.NONE, HALLS_ONE, Menu.NONE, HALLS_ONE + "");
				mMenu.add(Menu.NONE, HALLS_TWO, Menu.NONE, HALLS_TWO + "");
				
				prefHalls.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{					
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// The item id is the hall count itself (0, 1 or 2), so it is shown and
						// stored without conversion.
						int halls= item.getItemId();
						
						setHallsSummary(halls);						
						saveSettings(KEY_prefLocalHalls, halls);
						
						return true;
					}
				});
				
				prefHalls.showSimpleMenu();
				
				return true;
			}			
		});
	}

	/**
	 * Clears ScheduleNavigator.pendingListIds before the group list is shown. It then passes the
	 * group cursor to AppUtils.showCursorDialog together with the callbacks, so each callback
	 * leads back here.
	 */
	public static void OpenListGroupsService(Activity context)
	{
		ScheduleNavigator.pendingListIds= "";
		
		MeetingScheduleDatabase mHelper= new MeetingScheduleDatabase(context , true);

		try
		{
			mHelper.setDefaultOrder();
			
			Cursor cursor= mHelper.getServiceGroups();
			
			AppUtils.showCursorDialog(cursor, R.string.dialog_title_service_groups, R.string.hint_service_group, context,
					GetCallBackServiceGroup(context));
		}
		catch (Exception e)
		{
			AppMessenger.reportActivityException(e, context);
		}
		finally
		{
			mHelper.closeAll();
		}
	}

	/**
	 * Shows the meeting times for one list type. A null cursor does nothing. An empty cursor opens
	 * the insert dialog only when noInsert is false, so the reopen after a cancel or delete does
	 * not loop into insert. Otherwise a list dialog opens whose rows open the editor and whose Add
	 * button inserts a new entry.
	 */
	private void OpenListMeetingTimes(final MeetingScheduleDatabase mHelper, final boolean saturday, final boolean noInsert)
	{
		final Cursor cursor= mHelper.getMeetingTimes(saturday);

		if (cursor != null)
		{
			int count= cursor.getCount();

			if (count == 0)
			{
				if (!noInsert) InsertMeetingTime(saturday);
			}
			else
			{
				AlertDialog.Builder mBuilder= new AlertDialog.Builder(mActivity)
						.setTitle(R.string.meeting_times)
						.setIcon(AppUtils.getAppIcon(mActivity))
						.setAdapter(GetAdapterMeetingTime(cursor, mActivity), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int index)
							{
								// Moves the dialog's cursor to the tapped row before reading its
								// id, date, day, hour and notes.
								cursor.moveToPosition(index);
								InputMeetingTime(saturday, cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),						
										new SimpleDate(cursor),
										cursor.getInt(cursor.getColumnIndexOrThrow("DayOfWeek")),
										cursor.getString(cursor.getColumnIndexOrThrow("Hour")),
										cursor.getString(cursor.getColumnIndexOrThrow("Notes")));
							}
						})
				.setNegativeButton(R.string.btn_close, null)
				.setNeutralButton(R.string.btn_add, new DialogInterface.OnClickListener()
				{					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						InsertMeetingTime(saturday);						
					}
				});	                

				mBuilder.show();
			}
		}
	}

	private static View ViewMeetingTime(Context context)
	{
		return AppUtils.inflateLayout(context, R.layout.edit_meeting_time);
	}

	/**
	 * Returns an empty string when nothing is saved; the other string getters below do the same.
	 */
	public static String getCongregationAddress(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalCongregationAddress, "");
	}

	public static String getCongregationName(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalCongregationName, "");
	}
	
	/**
	 * Defaults to HALLS_ONE when no value has been saved.
	 */
	public static int getHalls(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_prefLocalHalls, HALLS_ONE);
	}

	/**
	 * Builds the day name plus hour, using the day index as a position in the spinner_week_days
	 * array. An index outside 0..6 gives a null name, and only the hour is passed to joinWithSpace
	 * with it.
	 */
	public static String getMeetingTimeSummary(Context context, Cursor cursor, int columnIndexDay)
	{
		int day= cursor.getInt(columnIndexDay);
		
		String dayName= day >= 0 && day <= 6 ? context.getResources().getStringArray(R.array.spinner_week_days)[day] : null;

		return StringUtils.joinWithSpace(dayName, cursor.getString(cursor.getColumnIndexOrThrow("Hour")));
	}
	
	private static String getMeetingTimeTitle(Context context, SimpleDate date)
	{		
		return StringUtils.joinWithSpace(context.getString(R.string.sort_by_meeting_time),			
			date.formatDate(context));
	}

	/**
	 * Works on a copy, so the caller's date is not changed. It looks up the weekend schedule in
	 * effect on that date and sets the copy to that schedule's weekday, or to Saturday if there is
	 * no row.
	 */
	public static SimpleDate getPublictalkAssignmentDate(Context context, SimpleDate stamp)
	{
		SimpleDate result= stamp.copy();
		
		MeetingScheduleDatabase mHelper= new MeetingScheduleDatabase(context, true);
		Cursor mMeetings= null;
		
		try
		{
			mHelper.setDefaultOrder();
			
			mMeetings= mHelper.getMidweekSchedule(stamp, true);
			
			// The stored 0-based DayOfWeek is shifted by one before weekdayFromIndex; for example
			// a stored 6 is passed as 7.
			result.setWeekday(mMeetings != null && mMeetings.isFirst()
					? SimpleDate.weekdayFromIndex(mMeetings.getInt(mMeetings.getColumnIndexOrThrow("DayOfWeek")) + 1)
					: SimpleDate.Weekday.saturday);			
		}
		finally
		{
			if (mMeetings != null) mMeetings.close();
			mHelper.closeAll();
		}
		
		return result;		
	}

	public static String getResponsibleName(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalResponsibleName, "");
	}

	public static String getWatchtowerConductor(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalWatchtowerConductor, "");
	}
	
	public static String getZoomId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefLocalZoom, "");
	}

	/**
	 * Lazily opens one helper shared by the meeting-time list dialogs and sets its default order
	 * on creation.
	 */
	private MeetingScheduleDatabase getmDbHelper()
	{
		if (mDbHelper == null)
		{
			mDbHelper= new MeetingScheduleDatabase(mActivity, false);
			mDbHelper.setDefaultOrder();
		}

		return mDbHelper;
	}

	@Override
	public void close()
	{
		// Nulling the helper after closing it lets a later getmDbHelper call open a fresh one
		// instead of reusing a closed one.
		dispose();

		if (mDbHelper != null)
		{
			mDbHelper.closeAll();
			mDbHelper= null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Acts only on a successful result from the student-selection request started in
		// onSearchClick; other requests and cancelled results are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 1016)
		{							
			try
			{
				ScheduleNavigator.handleActivityResult(requestCode, resultCode, data, mActivity);
			}
			catch (Exception e)
			{
				AppMessenger.reportActivityException(e, mActivity);
			}
		}
	}
}
