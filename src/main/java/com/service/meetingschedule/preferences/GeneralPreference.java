/*
 * Builds the general settings screen and the static helpers behind it: the congregation and
 * public-talk-subject list dialogs, a weekly public-talk reminder alarm, and the choice of an
 * outlines folder. Each constructor calls LoadPreferences, which attaches click and change
 * listeners to preferences from the loaded XML. The list dialogs write through
 * MeetingScheduleDatabase instances that are opened and closed within each call, and they can
 * reopen the list after an edit, delete or cancel. The reminder stores a weekday index from 0 to 6
 * and adds one to it before computing the next noon on that weekday for ImportBootReceiver.
 */
package com.service.meetingschedule.preferences;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.AlarmReceiver;
import com.service.meetingschedule.MeetingScheduleDatabase;
import com.service.meetingschedule.PublicTalkListActivity;
import com.service.meetingschedule.R;
import com.service.meetingschedule.SpeakerListActivity;
import com.service.meetingschedule.ScheduleNavigator;

import java.util.Calendar;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.ImportBootReceiver;

import app.share.FileUtils;

public class GeneralPreference extends PreferenceBase {

	/**
	 * Request code for the folder picker, kept apart from the 1015 and 1025 codes that
	 * onActivityResult also handles.
	 */
	private static final int GET_OUTLINES_FOLDER = 10;
	private static final String Key_prefGeralPublictalkReminder1 = "prefGeralPublictalkReminder1";
	private static final String Key_prefGeralPublictalkReminder1Day = "prefGeralPublictalkReminder1Day";
	private static final String Key_prefOutlinesFolder = "prefOutlinesFolder";
	/**
	 * Public key for the stored folder URI; GetOutlinesFolder pairs it with the folder key to
	 * rebuild the target.
	 */
	public static final String Key_prefOutlinesUri = "prefOutlinesUri";
	private CheckBoxPreference prefGeralPublictalkReminder1;
	private PreferenceScreen prefOutlinesFolder;

	public GeneralPreference(PreferenceActivity caller) {
		super(caller);

		LoadPreferences();
	}

	public GeneralPreference(PreferenceFragment fragment) {
		super(fragment);

		LoadPreferences();
	}

	/**
	 * Binds Name to text1 through the default binding, Coordinator to text2 with the contact
	 * appended, and Favorite to a star icon; the cursor must also provide _id and Contact columns.
	 */
	public static SimpleCursorAdapter GetAdapterCongregation(
			final Cursor cursor, Activity context) {
		String[] from = new String[] {
				"Name",
				"Coordinator",
				"Favorite" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2,
				R.id.list_item_image };
		int flags = 0;

		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(context,
				R.layout.spinner_congregation_dropdown_item, cursor, from, to,
				flags);
		dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				if (columnIndex == cursor
						.getColumnIndex("Favorite")) {
					ImageView imageView = (ImageView) view;

					long id = cursor
							.getLong(cursor
									.getColumnIndexOrThrow("_id"));

					// A row whose _id is -2 gets no icon; InputCongregation treats -2 as a new
					// entry that has not been saved yet.
					if (id == -2L) {
						imageView.setImageDrawable(null);
					} else {
						int favoriteInt = cursor.getInt(columnIndex);
						// Zero shows the empty star and any other value shows the selected star.
						imageView
								.setImageResource(favoriteInt == 0 ? R.drawable.ic_action_favorite
										: R.drawable.ic_action_favorite_selected);
					}
					return true;
				} else if (columnIndex == cursor
						.getColumnIndex("Coordinator")) {
					TextView textView = (TextView) view;
					String name = cursor.getString(columnIndex);
					String contact = cursor
							.getString(cursor
									.getColumnIndexOrThrow("Contact"));
					// The coordinator text shown is the name with the contact appended in
					// parentheses by StringUtils.
					name = StringUtils.appendParenthesized(name, contact);

					textView.setText(name);

					return true;
				}

				// Returning false leaves the standard SimpleCursorAdapter binding in place, which
				// is what fills the Name column.
				return false;
			}
		});
		return dataAdapter;
	}

	public static FileUtils.FileTarget GetOutlinesFolder(Context context) {
		return FileUtils.createPrefFile(context, Key_prefOutlinesUri,
				Key_prefOutlinesFolder);
	}

	public static boolean isPublictalkReminderEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return isPublictalkReminderEnabled(preferences);
	}

	public static void scheduleNotificationReminder(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean enabled = isPublictalkReminderEnabled(preferences);
		// The stored value is the dialog position 0 to 6, with a default of 0; adding one gives
		// the weekday index, so a stored 0 schedules weekday index 1.
		int day = preferences.getInt(Key_prefGeralPublictalkReminder1Day, 0);

		scheduleNotificationReminder(context, enabled, day + 1);
	}

	private void setSummaryGeralReminder1() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		int day = preferences.getInt(Key_prefGeralPublictalkReminder1Day, 0);
		setSummaryGeralReminder1(day);
	}

	private static boolean isPublictalkReminderEnabled(
			SharedPreferences preferences) {
		// Defaults to true, so the reminder counts as enabled until the user turns it off.
		return preferences.getBoolean(Key_prefGeralPublictalkReminder1, true);
	}

	private static void scheduleNotificationReminder(Context context,
			Calendar calendar) {
		ImportBootReceiver.scheduleAlarmAt(context, calendar,
				AlarmReceiver.getNotifyIntent(context));
	}

	/**
	 * Turns a weekday index into the next noon on that day, or cancels the alarm when the reminder
	 * is disabled.
	 */
	private static void scheduleNotificationReminder(Context context,
			boolean enabled, int weekdayIndex) {
		if (!enabled) {
			cancelNotification(context);
		} else {
			DateUtils.SimpleDate today = DateUtils.today();
			// On the reminder day itself, from 12:00 onward that day's noon has passed; at 14:00,
			// for example, the date moves 7 days ahead to the same weekday next week.
			if (today.getWeekdayIndex() == weekdayIndex) {
				int hourOfDay = Calendar.getInstance().get(
						Calendar.HOUR_OF_DAY);
				if (hourOfDay >= 12) {
					// Schedule for next week
					today.addDays(7);
				} else {
					today.setWeekday(DateUtils.SimpleDate
							.weekdayFromIndex(weekdayIndex));
				}
			} else {
				today.setWeekday(DateUtils.SimpleDate
						.weekdayFromIndex(weekdayIndex));
			}

			// The time is forced to 12:00:00 on whichever date was chosen; milliseconds are not
			// reset.
			Calendar calendar = today.toCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);

			scheduleNotificationReminder(context, calendar);
		}
	}

	/**
	 * This only clears the stored flag. The alarm is cancelled only when
	 * scheduleNotificationReminder later reads the flag as false.
	 */
	public static void DisabledPublicTalkReminder(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean(Key_prefGeralPublictalkReminder1, false)
				.apply();
	}

	/**
	 * Fills the congregation dialog with the given values and saves, updates or deletes through
	 * the database; the id -2 marks a new entry.
	 */
	public static void InputCongregation(final Activity activity,
			final long id, String name, int favorite, String coordinator,
			String contact, final boolean openListAfter) {

		View viewNewItem = ViewCongregation(activity);
		CheckBox check = (CheckBox) viewNewItem
				.findViewById(R.id.preference_confCongregationFavorite_checkBoxFavoriteInput);
		EditText editCoordinator = (EditText) viewNewItem
				.findViewById(R.id.preference_confCongregationCoordinator_editInput);
		EditText editContact = (EditText) viewNewItem
				.findViewById(R.id.preference_confCongregationContact_editInput);

		// A new entry starts as a favorite whatever favorite value was passed; for an existing
		// entry the stored value decides.
		boolean defaultChecked = id == -2L;
		boolean isChecked = defaultChecked ? true : AppUtils.isOne(favorite);
		
		check.setChecked(isChecked);
		editCoordinator.setText(coordinator);
		editContact.setText(contact);

		AppUtils.showGroupDialog(name, id, activity,
				R.string.cong_preference_title_input, R.string.new_inline_text_add_new_item_digite,
				viewNewItem, new AppUtils.GroupCreateListener() {

					@Override
					public boolean onEditGroup(long id, String newName,
							View viewDialog) {
						MeetingScheduleDatabase db = new MeetingScheduleDatabase(
								activity, false);
						// The try/finally closes the database and reopens the list even if the
						// update throws; the update result is returned after the finally block
						// runs.
						try {
							db.setDefaultOrder();
							return db.updateCongregation(id, newName,
									viewDialog);
						} finally {
							db.closeAll();
							if (openListAfter) {
								OpenListCongregation(activity);
							}
						}
					}

					@Override
					public boolean onDeleteGroup(long id) {
						MeetingScheduleDatabase db = new MeetingScheduleDatabase(
								activity, false);
						try {
							db.setDefaultOrder();
							return db.deleteCongregation(id);
						} finally {
							db.closeAll();
							if (openListAfter) {
								OpenListCongregation(activity);
							}
						}
					}

					@Override
					public void onCancel() {
						if (openListAfter) {
							OpenListCongregation(activity);
						}
					}

					@Override
					public void onSearchClick(long id) {
						// Opens the speaker picker with request code 1025; onActivityResult
						// forwards that code to ScheduleNavigator.
						Intent it = new Intent(activity,
								SpeakerListActivity.class);
						it.putExtra("ForMultiSelection", true);
						it.putExtra("IdParent", id);
						activity.startActivityForResult(it,
								1025);
					}

					@Override
					public long onNewGroup(String name, View viewDialog) {
						MeetingScheduleDatabase db = new MeetingScheduleDatabase(
								activity, false);
						try {
							db.setDefaultOrder();
							// The new entry's fields are read from the dialog view, which
							// ViewCongregation prepared.
							long newItemId = ScheduleNavigator
									.saveNewItemFromView(name, viewDialog, db);
							return newItemId;
						} finally {
							db.closeAll();
							if (openListAfter) {
								OpenListCongregation(activity);
							}
						}
					}
				});
	}

	/**
	 * Each key looked up here must exist in the inflated preference XML, because findPreference
	 * returns null for a missing key and the calls that follow would fail.
	 */
	private void LoadPreferences() {
		// Changing the last-name-first option goes through the backup change listener from the
		// base class.
		final Preference.OnPreferenceChangeListener changeListener = getPrefBackupChangeListener();

		CheckBoxPreference pref;

		pref = (CheckBoxPreference) findPreference("prefConfLastNameFirst");
		pref.setOnPreferenceChangeListener(changeListener);

		PreferenceScreen prefscreen = (PreferenceScreen) findPreference("prefConfPublicTalksSubject");
		prefscreen
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						OpenListPublicTalkSubject(mActivity);
						return true;
					}
				});

		prefscreen = (PreferenceScreen) findPreference("prefConfCongregation");
		prefscreen
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						OpenListCongregation(mActivity);
						return true;
					}
				});

		prefGeralPublictalkReminder1 = (CheckBoxPreference) findPreference(Key_prefGeralPublictalkReminder1);
		setSummaryGeralReminder1();
		prefGeralPublictalkReminder1
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new value is a Boolean, so comparing it with the autoboxed true
						// detects a checked box.
						if (newValue.equals(true)) {

							Resources res = mContext.getResources();
							CharSequence[] originalWeekdays = res
									.getTextArray(R.array.days_of_week);
							// Only entries 1 to 6 of the weekday list are offered
							CharSequence[] weekdays = new CharSequence[6];
							// Copies entries 1 to 6 of the weekday array. Dialog position 0
							// therefore shows entry 1, is saved as 0, and is scheduled as weekday
							// index 1.
							for (int i = 1; i <= 6; i++) {
								weekdays[i - 1] = originalWeekdays[i];
							}

							new AlertDialog.Builder(mContext)
									.setTitle(
											R.string.pref_geral_publictalkreminder)
									.setSingleChoiceItems(weekdays, -1,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The box is checked by hand here, because the
													// listener rejected the change when it returned
													// false.
													prefGeralPublictalkReminder1
															.setChecked(true);
													saveSettings(
															Key_prefGeralPublictalkReminder1Day,
															which);
													setSummaryGeralReminder1(which);
													scheduleNotificationReminder(
															mContext, true,
															which + 1);
													dialog.dismiss();

													AppUtils.checkBackgroundApps(mContext);
												}
											})
									.setNegativeButton(android.R.string.cancel,
											null).show();

							// Rejecting the change keeps the box unchecked until a day is picked;
							// if the dialog is cancelled, the reminder stays off.
							return false;
						} else {
							// Unchecking cancels the alarm; the weekday argument is ignored when
							// the reminder is disabled.
							scheduleNotificationReminder(mContext, false, 0);
							backupManagerDataChanged();
							return true;
						}
					}
				});

		prefOutlinesFolder = (PreferenceScreen) findPreference(Key_prefOutlinesFolder);
		SetSummaryOutlinesFolder();
		prefOutlinesFolder
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = FileUtils.createTreeIntent(mContext,
								Key_prefOutlinesUri, Key_prefOutlinesFolder,
								(String) prefOutlinesFolder.getTitle());
						// The picked folder returns through onActivityResult under
						// GET_OUTLINES_FOLDER.
						startActivityForResult(intent, GET_OUTLINES_FOLDER);
						return true;
					}
				});
	}

	/**
	 * Shows the congregations in a dialog. Tapping a row opens InputCongregation with that row's
	 * values, and the neutral button opens it empty with id -2; both ask to reopen this list
	 * afterwards.
	 */
	public static void OpenListCongregation(final Activity activity) {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
		try {
			db.setDefaultOrder();
			ScheduleNavigator.pendingListIds = "";

			final Cursor cursor = db.queryCongregationsForSelection();
			// A null cursor shows no dialog.
			if (cursor != null) {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.pref_confCongregation)
						.setIcon(AppUtils.getAppIcon(activity))
						.setAdapter(GetAdapterCongregation(cursor, activity),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int position) {
										// The cursor is moved to the tapped position before its
										// columns are read.
										cursor.moveToPosition(position);
										InputCongregation(
												activity,
												cursor.getLong(cursor
														.getColumnIndexOrThrow("_id")),
												cursor.getString(cursor
														.getColumnIndexOrThrow("Name")),
												cursor.getInt(cursor
														.getColumnIndexOrThrow("Favorite")),
												cursor.getString(cursor
														.getColumnIndexOrThrow("Coordinator")),
												cursor.getString(cursor
														.getColumnIndexOrThrow("Contact")),
												true);
									}
								})
						.setNegativeButton(R.string.button_close, null)
						.setNeutralButton(
								R.string.new_inline_text_add_new_item_digite,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										InputCongregation(activity,
												-2L, "",
												0, "", "", true);
									}
								}).show();
			}
		} catch (final Exception e) {
			// Any failure while querying or building the dialog is reported to the user instead of
			// being thrown.
			AppMessenger.reportActivityException(e, activity);
		} finally {
			db.closeAll();
		}
	}

	/**
	 * Shows the public-talk subjects. Each callback reopens this list when it finishes, which
	 * redisplays it after a change or a cancel.
	 */
	public static void OpenListPublicTalkSubject(final Activity activity) {

		ScheduleNavigator.pendingListIds = "";
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
		try {
			db.setDefaultOrder();
			Cursor cursor = db.getTalkSubjects();

			AppUtils.showCursorDialogSimple(cursor,
					R.string.pref_confPublicTalksSubject, activity,
					new AppUtils.GroupCreateListener() {
						@Override
						public boolean onDeleteGroup(long itemId) {
							MeetingScheduleDatabase db = new MeetingScheduleDatabase(
									activity, false);
							try {
								db.setDefaultOrder();
								return db.isPublicTalkSubjectPresent(itemId);
							} finally {
								db.closeAll();
								OpenListPublicTalkSubject(activity);
							}
						}

						@Override
						public boolean onEditGroup(long itemId, String newName,
								View viewDialog) {
							MeetingScheduleDatabase db = new MeetingScheduleDatabase(
									activity, false);
							try {
								db.setDefaultOrder();
								return db.hasPublicTalkSubject(itemId, newName);
							} finally {
								db.closeAll();
								OpenListPublicTalkSubject(activity);
							}
						}

						@Override
						public long onNewGroup(String name, View view) {
							MeetingScheduleDatabase db = new MeetingScheduleDatabase(
									activity, false);
							try {
								db.setDefaultOrder();
								long newItemId = ScheduleNavigator.saveNewItem(
										name, db);
								return newItemId;
							} finally {
								db.closeAll();
								OpenListPublicTalkSubject(activity);
							}
						}

						@Override
						public void onCancel() {
							OpenListPublicTalkSubject(activity);
						}

						@Override
						public void onSearchClick(long idParent) {
							Intent it = new Intent(activity,
									PublicTalkListActivity.class);
							it.putExtra("ForMultiSelection", true);
							it.putExtra("IdParent", idParent);
							// Opens the talk picker with request code 1015, which onActivityResult
							// forwards to ScheduleNavigator.
							activity.startActivityForResult(it,
									1015);
						}

					});
		} finally {
			db.closeAll();
		}
	}

	/**
	 * The summary shows the display title of the folder currently stored under the two outline
	 * keys.
	 */
	private void SetSummaryOutlinesFolder() {
		prefOutlinesFolder.setSummary(GetOutlinesFolder(mContext)
				.getDisplayTitle(mContext));
	}

	/**
	 * Inflates the coordinator input layout and appends a suffix to the IDs of its contact and
	 * name input views through StringUtils.
	 */
	public static View ViewCongregation(Context contex) {
		View viewNewItem = AppUtils.inflateLayout(contex,
				R.layout.preference_congregation_coordinator_item);

		StringUtils.appendSuffixToViewIds(contex, viewNewItem,
				R.id.preference_congregation_coordinator_contact_input,
				R.id.preference_congregation_coordinator_name_input);

		return viewNewItem;
	}

	/**
	 * Cancels the alarm registered with the same notify intent that scheduling uses.
	 */
	private static void cancelNotification(Context context) {
		ImportBootReceiver.cancelAlarm(context,
				AlarmReceiver.getNotifyIntent(context));
	}

	/**
	 * Saves the picked folder under both outline keys, then refreshes the summary to match.
	 */
	private void saveOutLineFolder(Intent data) {
		saveSettingsFolderRead(data, Key_prefOutlinesUri,
				Key_prefOutlinesFolder);
		SetSummaryOutlinesFolder();
	}

	/**
	 * An index outside 0 to 6 clears the summary. Otherwise the weekday name for the index plus
	 * one is shown, the same shift used when scheduling, so a stored 2 shows weekday 3.
	 */
	private void setSummaryGeralReminder1(int day) {
		if (day < 0 || day > 6) {
			prefGeralPublictalkReminder1.setSummaryOn("");
		} else {
			prefGeralPublictalkReminder1.setSummaryOn(DateUtils
					.getWeekdayLong(mContext, day + 1));
		}
	}

	@Override
	public void close() {
		dispose();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not OK, such as a cancelled picker, are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		try {
			switch (requestCode) {
			case GET_OUTLINES_FOLDER: {
				saveOutLineFolder(data);
				break;
			}

			// Both picker codes are handled the same way, by forwarding them to ScheduleNavigator.
			case 1015:
			case 1025: {
				ScheduleNavigator.handleActivityResult(requestCode,
						resultCode, data, mActivity);
				break;
			}
			}
		} catch (Exception e) {
			// Errors while handling a result are reported to the user instead of being thrown.
			AppMessenger.reportActivityException(e, mActivity);
		}
	}
}
