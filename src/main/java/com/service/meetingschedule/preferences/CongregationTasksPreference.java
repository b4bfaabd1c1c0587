/*
 * Builds the congregation-tasks settings screen: a schedule choice (weekly or per meeting) kept in
 * default shared preferences, and one preference per task row read from MeetingScheduleDatabase,
 * followed by a placeholder entry for adding a task. Clicking a task entry opens a dialog filled
 * from its Task object. On OK the input is validated, copied back into that object, and inserted
 * or updated in the database, then the list entry is refreshed. Delete asks for confirmation, then
 * removes the row and its entry. The static getTasks and isTasksScheduleWeekly let other code read
 * the same data without this screen.
 */
package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.common.widgets.EditTextNumber;
import com.service.meetingschedule.MeetingScheduleDatabase;
import com.service.meetingschedule.R;

import java.util.ArrayList;
import java.util.List;

import app.util.AppMessenger;
import app.util.StringUtils;

public class CongregationTasksPreference extends PreferenceBase {

	/**
	 * Schedule options double as menu item ids and as the stored preference value; LoadPreferences
	 * loops from schedule_Weekly up to schedule_Meeting, so the two must stay consecutive with
	 * weekly first.
	 */
	private static final int schedule_Meeting = 1;
	private static final int schedule_Weekly = 0;
	private static final String KEY_prefAttendantsSchedule = "prefAttendantsSchedule";
	private static final String KEY_prefAttendantsReception = "prefAttendantsReception";
	private static final String KEY_prefAttendantsStage = "prefAttendantsStage";
	private static final String KEY_prefAttendantsMicrophones = "prefAttendantsMicrophones";
	private static final String KEY_prefAttendantsSoundVideo = "prefAttendantsSoundVideo";
	private static final String KEY_prefAttendantsVideoconference = "prefAttendantsVideoconference";
	private static final String KEY_prefAttendantsHall = "prefAttendantsHall";
	/**
	 * Prefix of each task preference key; the suffix is the task id, which getTask parses back, so
	 * the placeholder's key is task_0.
	 */
	private final String key_Task = "task_";

	public CongregationTasksPreference(PreferenceActivity activity) {
		super(activity);
		// LoadPreferences calls findPreference at once, so the schedule entry and the
		// prefTasksCatList category must already be in the hierarchy when this is constructed.
		LoadPreferences();
	}

	public CongregationTasksPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Any value other than schedule_Meeting maps to the weekly label.
	 */
	private String getTasksSchedule(int schedule) {
		return mContext.getString(schedule == schedule_Meeting ? R.string.label_midweek_meeting : R.string.label_weekly);
	}

	private void setTasksScheduleSummary(SimpleMenuPreference pref, int schedule) {
		pref.setSummary(getTasksSchedule(schedule));
	}

	/**
	 * Defaults to weekly when nothing has been stored yet.
	 */
	private static int getTasksSchedule(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
								.getInt(KEY_prefAttendantsSchedule, schedule_Weekly);
	}

	private void setTasksScheduleSummary(SimpleMenuPreference pref) {
		setTasksScheduleSummary(pref, getTasksSchedule(mContext));
	}

	/**
	 * Returns every task, including disabled ones and those without participants, plus an unsaved
	 * placeholder with id 0 that serves as the add entry. Its number continues from the last task
	 * in query order: if that task has number 4, the placeholder gets 5, and with no rows it gets
	 * 1. Its defaults tick all male roles, neither sisters nor service groups, and both meetings.
	 */
	private List<Task> getTasksPreference() {
		List<Task> tasks = getTasks(mContext, false);
		int newId = tasks.isEmpty() ? 0 : tasks.get(tasks.size() - 1).number;						
		
		Task task = new Task();
		task.id = 0;
		task.number = newId + 1;
		task.name = mContext.getString(R.string.label_add_task);
		task.disabled = false;
		task.participants = 1;
		task.elders = true;
		task.servants = true;
		task.baptizedBrothers = true;
		task.publishersMale = true;
		task.baptizedSisters = false;
		task.serviceGroups = false;
		task.midweek = true;
		task.weekend = true;
		tasks.add(task);
		
		return tasks;
	}

	/**
	 * Only enabled tasks with at least one participant.
	 */
	public static List<Task> getTasks(Context context) {
		return getTasks(context, true);
	}

	/** Reads the congregation tasks; with onlyFeasibleRows, disabled tasks and tasks without participants are skipped. */
	public static List<Task> getTasks(Context context, boolean onlyFeasibleRows) {
		List<Task> tasks = new ArrayList<Task>();
		// Indexes stay -1 until a first row exists; getColumnIndexOrThrow fails when the query
		// lacks a column, and the catch below reports that failure.
		int id = -1;
		int name = -1;
		int number = -1;
		int disabled = -1;
		int participants = -1;
		int elders = -1;
		int servants = -1;
		int baptizedBrothers = -1;
		int publishersMale = -1;
		int baptizedSisters = -1;
		int serviceGroups = -1;
		int midweek = -1;
		int weekend = -1;
		boolean moveToNext;

		MeetingScheduleDatabase meetingDB = new MeetingScheduleDatabase(context, true);
		Cursor cursor = null;

		try {
			meetingDB.setDefaultOrder();
			cursor = meetingDB.queryTasksCongregation();

			if ((cursor != null) && cursor.moveToFirst()) {
				id = cursor.getColumnIndexOrThrow("_id");
				name = cursor.getColumnIndexOrThrow("Name");
				number = cursor.getColumnIndexOrThrow("Number");
				disabled = cursor.getColumnIndexOrThrow("Disabled");
				participants = cursor.getColumnIndexOrThrow("Participants");
				elders = cursor.getColumnIndexOrThrow("Elders");
				servants = cursor.getColumnIndexOrThrow("Assistants");
				baptizedBrothers = cursor.getColumnIndexOrThrow("BaptizedBrothers");
				publishersMale = cursor.getColumnIndexOrThrow("PublishersMale");
				baptizedSisters = cursor.getColumnIndexOrThrow("BaptizedSisters");
				serviceGroups = cursor.getColumnIndexOrThrow("ServiceGroups");
				midweek = cursor.getColumnIndexOrThrow("Midweek");
				weekend = cursor.getColumnIndexOrThrow("Weekend");

				do {
					// With the filter off, every row is taken; with it on, a row needs Disabled 0
					// and Participants above 0.
					if (!onlyFeasibleRows || (cursor.getInt(disabled) == 0) && (cursor.getInt(participants) > 0)) {
						Task task = new Task();
						task.id = cursor.getLong(id);
						task.number = cursor.getInt(number);
						task.name = cursor.getString(name);
						// Flags count as true only when stored as exactly 1.
						task.disabled = cursor.getInt(disabled) == 1;
						task.participants = cursor.getInt(participants);
						task.elders = cursor.getInt(elders) == 1;
						task.servants = cursor.getInt(servants) == 1;
						task.baptizedBrothers = cursor.getInt(baptizedBrothers) == 1;
						task.publishersMale = cursor.getInt(publishersMale) == 1;
						task.baptizedSisters = cursor.getInt(baptizedSisters) == 1;
						task.serviceGroups = cursor.getInt(serviceGroups) == 1;
						task.midweek = cursor.getInt(midweek) == 1;
						task.weekend = cursor.getInt(weekend) == 1;	
						tasks.add(task);
					}
					moveToNext = cursor.moveToNext();
				} while (moveToNext);
			}
		} catch (Exception ex) {
			// The failure is reported and the tasks read so far are returned, so callers get a
			// possibly shorter list instead of an exception.
			AppMessenger.reportException(ex, context);
		} finally {
			// Cursor and database are released on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
			meetingDB.closeAll();
		}

		return tasks;
	}

	public static boolean isTasksScheduleWeekly(Context context) {
		return getTasksSchedule(context) == schedule_Weekly;
	}

	/**
	 * Fills prefTasksCatList with one preference per task, all sharing one click listener. The
	 * tasks list captured here is the one getTask searches, so an insert rebuilds the whole
	 * category instead of patching it.
	 */
	private void loadTaksPreferences() {
		final List<Task> tasks = getTasksPreference();
		final PreferenceCategory prefCategory = (PreferenceCategory) findPreference("prefTasksCatList");

		Preference.OnPreferenceClickListener taskClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// Maps the clicked entry back to its Task through the id in its key; with no match
				// the click does nothing.
				final Task task = getTask(preference, tasks);
				
				if (task != null) {
					View viewLayout = AppUtils.inflateLayout(mActivity, R.layout.congregation_tasks_dialog);

					StringUtils.appendSuffixToViewIds(mActivity, viewLayout, R.id.viewRoles, R.id.viewParticipants);
					final EditText txtName = (EditText) viewLayout.findViewById(R.id.txtName);
					final EditTextNumber txtNumber = (EditTextNumber) viewLayout.findViewById(R.id.txtNumber);
					final EditTextNumber txtParticipants = (EditTextNumber) viewLayout.findViewById(R.id.txtParticipants);

					final CheckBox chkDisabled = (CheckBox) viewLayout.findViewById(R.id.chkDisabled);

					final TextView rolesError = (TextView) viewLayout.findViewById(R.id.errorRoles);
					final CheckBox chkElders = (CheckBox) viewLayout.findViewById(R.id.chkElders);
					final CheckBox chkServants = (CheckBox) viewLayout.findViewById(R.id.chkServants);
					final CheckBox chkBaptizedBrothers = (CheckBox) viewLayout.findViewById(R.id.chkBaptizedBrothers);
					final CheckBox chkPublishersMale = (CheckBox) viewLayout.findViewById(R.id.chkPublishersMale);
					final CheckBox chkBaptizedSisters = (CheckBox) viewLayout.findViewById(R.id.chkBaptizedSisters);
					final CheckBox chkServiceGroups = (CheckBox) viewLayout.findViewById(R.id.chkServiceGroups);

					final View viewMeetings = viewLayout.findViewById(R.id.viewMeetings);
					final TextView viewMeetingsCaption = (TextView) viewLayout.findViewById(R.id.caption);
					final CheckBox chkMidweek = (CheckBox) viewLayout.findViewById(R.id.chkMidweek);
					final CheckBox chkWeekend = (CheckBox) viewLayout.findViewById(R.id.chkWeekend);

					// The placeholder's name is the add label, so it is not copied into the name
					// field.
					if (!task.isNew()) {
						txtName.setText(task.name);
					}

					// The number field stays empty for a number of 0 or below.
					if (task.number > 0) {
						txtNumber.setValue(task.number);
					}

					txtParticipants.setValue(task.participants);

					chkDisabled.setChecked(task.disabled);

					chkElders.setChecked(task.elders);
					chkServants.setChecked(task.servants);
					chkBaptizedBrothers.setChecked(task.baptizedBrothers);
					chkPublishersMale.setChecked(task.publishersMale);
					chkBaptizedSisters.setChecked(task.baptizedSisters);
					chkServiceGroups.setChecked(task.serviceGroups);

					// Individual roles and service groups exclude each other
					CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								chkServiceGroups.setChecked(false);
							}
						}
					};

					// States are set before the listeners are attached, so a stored combination of
					// roles and service groups is shown as it is.
					chkElders.setOnCheckedChangeListener(checkListener);
					chkServants.setOnCheckedChangeListener(checkListener);
					chkBaptizedBrothers.setOnCheckedChangeListener(checkListener);
					chkPublishersMale.setOnCheckedChangeListener(checkListener);
					chkBaptizedSisters.setOnCheckedChangeListener(checkListener);

					chkServiceGroups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								chkElders.setChecked(false);
								chkServants.setChecked(false);
								chkBaptizedBrothers.setChecked(false);
								chkPublishersMale.setChecked(false);
								chkBaptizedSisters.setChecked(false);
							}
						}
					});

					// With a weekly schedule the meeting boxes are hidden, but the OK check below
					// still needs one of them ticked; they then hold the task's stored values.
					if (isTasksScheduleWeekly(mActivity)) {
						viewMeetings.setVisibility(View.GONE);
					}

					chkMidweek.setChecked(task.midweek);
					chkWeekend.setChecked(task.weekend);

					// The empty listeners only make the dialog create its buttons. The real OK and
					// delete handlers are set through getButton after show, and replacing the
					// click listener there keeps the dialog open when validation or saving fails.
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
						.setTitle(task.isNew() ? R.string.label_add_task : R.string.label_edit_task)
						.setView(viewLayout)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

					if (!task.isNew()) {
						// Only stored tasks get a delete button; the placeholder cannot be
						// deleted.
						String deleteString = mActivity.getResources().getString(R.string.menu_delete, "");
						builder.setNeutralButton(deleteString, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}

					final AlertDialog alertDialog = builder.create();
					alertDialog.show();

					if (!task.isNew()) {
						Button buttonDelete = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
						buttonDelete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String message = StringUtils.joinResourceLines(mActivity, R.string.selectedTask, R.string.confirmationQuestion, R.string.permanent);

								AppUtils.showMessage(mActivity, task.name, message, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The entry is removed and the dialog closed only when the
										// database reports the delete; otherwise the edit dialog
										// stays open.
										if (deleteTask(task)) {
											prefCategory.removePreference(preference);
											alertDialog.dismiss();
										}
									}
								});
							}
						});
					}

					Button buttonOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					buttonOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Name and participants must be filled in, at least one role must be
							// ticked and at least one meeting must be ticked; valid only turns
							// false, so every later check still runs and shows its error.
							boolean valid = AppUtils.validateRequired(txtName, mActivity, true);
							if (!AppUtils.validateRequired(txtParticipants, mActivity, valid)) {
								valid = false;
							}

							// Old errors are cleared first so a corrected group loses its mark.
							rolesError.setError(null);
							if (!(chkElders.isChecked() || chkServants.isChecked() || chkBaptizedBrothers.isChecked() || chkPublishersMale.isChecked()
									|| chkBaptizedSisters.isChecked() || chkServiceGroups.isChecked())) {
								valid = false;
								rolesError.setError(mActivity.getString(R.string.validation_anyRequired));
							}

							viewMeetingsCaption.setError(null);
							if (!(chkMidweek.isChecked() || chkWeekend.isChecked())) {
								valid = false;
								viewMeetingsCaption.setError(mActivity.getString(R.string.validation_anyRequired));
							}

							// Values are copied into the shared Task only after every check
							// passes; if saving then fails, the object keeps the new values while
							// the dialog stays open.
							if (valid) {
								task.name = txtName.getText().toString();
								task.number = txtNumber.getInt();
								task.participants = txtParticipants.getInt();
								task.disabled = chkDisabled.isChecked();
								task.elders = chkElders.isChecked();
								task.servants = chkServants.isChecked();
								task.baptizedBrothers = chkBaptizedBrothers.isChecked();
								task.publishersMale = chkPublishersMale.isChecked();
								task.baptizedSisters = chkBaptizedSisters.isChecked();
								task.serviceGroups = chkServiceGroups.isChecked();
								task.midweek = chkMidweek.isChecked();
								task.weekend = chkWeekend.isChecked();

								// Read before saveTask, which gives an inserted task its row id
								// and so makes isNew false.
								boolean isNew = task.isNew();
								boolean saved = saveTask(task);
								
								if (saved) {
									// A new task rebuilds the category, because its entry still
									// has key task_0 and the list needs a fresh placeholder.
									if (isNew) {
										prefCategory.removeAll();
										loadTaksPreferences();										
									} else {
										setPreferenceTask(preference, task);
									}
									alertDialog.dismiss();
								}
								
							}
						}
					});
				}

				// Returning false leaves the click unconsumed for the preference framework.
				return false;
			}
		};

		// The placeholder comes last because it is the list's last element.
		for (Task task : tasks) {
			Preference pref = new Preference(mContext);

			pref.setKey(key_Task + task.id);
			setPreferenceTask(pref, task);

			prefCategory.addPreference(pref);
			pref.setOnPreferenceClickListener(taskClickListener);
		}
	}

	/**
	 * The key suffix is parsed as a long, giving zero when it is not a number; the first task with
	 * that id is returned.
	 */
	private Task getTask(Preference pref, List<Task> tasks) {
		long id = AppUtils.parseLongOrZero(pref.getKey().substring(key_Task.length()));
		
		for (Task loopTask : tasks) {
			if (loopTask.id == id) {
				return loopTask;
			}
		}
		
		return null;
	}

	/**
	 * Returns what deleteTasksCongregation reports, or false when it throws.
	 */
	private boolean deleteTask(Task task) {
		boolean deleted = false;
		MeetingScheduleDatabase meetingDB = new MeetingScheduleDatabase(mContext, false);

		try {
			meetingDB.setDefaultOrder();
			deleted = meetingDB.deleteTasksCongregation(task.id);
		} catch (Exception ex) {
			AppMessenger.reportException(ex, mContext);
		} finally {
			meetingDB.closeAll();
		}

		return deleted;
	}

	/**
	 * A task with id 0 is inserted and receives the returned row id, with -1 counting as failure;
	 * other tasks are updated by id. Any exception is reported and gives false.
	 */
	private boolean saveTask(Task task) {
		boolean saved = true;
		MeetingScheduleDatabase meetingDB = new MeetingScheduleDatabase(mContext, false);
		
		try {
			meetingDB.setDefaultOrder();
			ContentValues values = meetingDB.congregationValues(task.name, task.number, task.participants, task.disabled, task.elders, task.servants,
					task.baptizedBrothers, task.publishersMale, task.baptizedSisters, task.serviceGroups, task.midweek, task.weekend);

			if (task.isNew()) {
				task.id = meetingDB.insertCongregationTask(values);
				saved = task.id != -1;
			} else {
				saved = meetingDB.updateTasksCongregation(task.id, values);
			}
		} catch (Exception ex) {
			AppMessenger.reportException(ex, mContext);
			saved = false;
		} finally {
			meetingDB.closeAll();
		}
		
		return saved;
	}

	/**
	 * The title is the number-prefixed name. Disabled takes precedence in the summary, and the
	 * placeholder shows an add hint. Otherwise the summary has a max-participants line only when
	 * participants is above 0, the allowed roles, and a meeting line.
	 */
	private void setPreferenceTask(Preference pref, Task task) {
		pref.setTitle(task.getName());
		
		if (task.disabled) {
			pref.setSummary(mContext.getString(R.string.label_taskDisabled));
		} else {
			if (task.isNew()) {
				pref.setSummary(mContext.getString(R.string.label_addAnotherTask));
			} else {
				StringBuilder summary = new StringBuilder();
				
				if (task.participants > 0) {
					summary.append(StringUtils.joinResourceText(mContext, R.string.label_max_participants, String.valueOf(task.participants)));
					summary.append("\n");
				}
								
				summary.append(mContext.getString(R.string.label_rolesMaxAllowed));
				summary.append(" ");
				StringBuilder roles = new StringBuilder();
	
				if (task.elders) {
					roles.append(", ").append(mContext.getString(R.string.caption_elder));
				}
	
				if (task.servants) {
					roles.append(", ").append(mContext.getString(R.string.Ministerial_servant));
				}
	
				if (task.baptizedBrothers) {
					roles.append(", ").append(mContext.getString(R.string.Baptized_brother));
				}
	
				if (task.publishersMale) {
					roles.append(", ").append(mContext.getString(R.string.publisher_male));
				}
	
				if (task.baptizedSisters) {
					roles.append(", ").append(mContext.getString(R.string.Baptized_sister));
				}
	
				if (task.serviceGroups) {
					roles.append(", ").append(mContext.getString(R.string.menu_serviceGroups));
				}
	
				// Each role is added with a leading ", ", and substring(2) drops the first one:
				// elders and servants build ", A, B", which becomes "A, B".
				summary.append(roles.substring(2));
	
				// The meeting line appears only when meetings are scheduled separately and the
				// task is for exactly one of them; both or neither adds nothing.
				if (!isTasksScheduleWeekly(mContext) && task.midweek != task.weekend) {
					summary.append("\n");
	
					if (task.midweek) {
						summary.append(mContext.getString(R.string.mwb_title));
					}
	
					if (task.weekend) {
						summary.append(mContext.getString(R.string.WT_title));
					}
				}
	
				pref.setSummary(summary);
			}
		}
	}

	private void LoadPreferences() {
		final SimpleMenuPreference prefAttendantsSchedule = (SimpleMenuPreference) findPreference(KEY_prefAttendantsSchedule);
		setTasksScheduleSummary(prefAttendantsSchedule);

		prefAttendantsSchedule.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each click adds one item per schedule option, using the option as the item id,
				// so the chosen item's id is the value that gets stored.
				final Menu menu = prefAttendantsSchedule.getSimpleMenu();

				for (int scheduleOption = schedule_Weekly; scheduleOption <= schedule_Meeting; scheduleOption++) {
					menu.add(0, scheduleOption, 0, getTasksSchedule(scheduleOption));
				}

				prefAttendantsSchedule.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int scheduleOption = item.getItemId();
						// The summary follows the chosen id, and the value is saved under the
						// preference's own key, KEY_prefAttendantsSchedule, which
						// getTasksSchedule(Context) reads.
						setTasksScheduleSummary(prefAttendantsSchedule, scheduleOption);
						saveSettings(prefAttendantsSchedule.getKey(), scheduleOption);
						
						return true;
					}
				});

				prefAttendantsSchedule.showSimpleMenu();

				// Returning true marks the click as handled.
				return true;
			}
		});

		// The task list is built after the schedule menu is set up.
		loadTaksPreferences();
	}

	/**
	 * Holds one task row; its flags mirror database columns, with servants read from the
	 * Assistants column.
	 */
	public static class Task {
		public long id;
		public String name;
		int number;
		public int participants;
		public boolean disabled;
		boolean elders;
		boolean servants;
		boolean baptizedBrothers;
		boolean publishersMale;
		boolean baptizedSisters;
		public boolean serviceGroups;
		public boolean midweek;
		public boolean weekend;

		public String getName() {
			return getName(number, name);
		}

		/**
		 * A positive number becomes a prefix: number 3 and name X give "3. X", while 0 or below
		 * returns the name alone.
		 */
		public static String getName(int number, String name) {
			if (number > 0) {
				return String.valueOf(number).concat(". ").concat(name);
			} else {
				return name;
			}
		}

		/**
		 * Id 0 marks a task that is not yet in the database.
		 */
		public boolean isNew() {
			return id == 0;
		}
	}

}
