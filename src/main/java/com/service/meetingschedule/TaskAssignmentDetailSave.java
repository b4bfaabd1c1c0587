/*
 * Activity form for creating or editing a task assignment for one meeting day, or for one week
 * when tasks are scheduled weekly. The form shows one row per congregation task, and each row
 * holds a set of participant autocomplete fields. Launch extras or saved state fill in the date
 * and meeting type. For an existing assignment, loadAssignments builds rows from the stored person
 * links, and refreshTasks then adds or adjusts rows from the task preferences and the chosen
 * meeting type. People chosen in the picker come back through onActivityResult, whose request code
 * encodes the task and field position. Saving validates the form, checks that the date or week is
 * unique, may ask about a weekday/type mismatch, and then writes the meeting values and the links
 * of every row with a field flagged rowIdChanged.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.db.BaseCursorAdapter;
import app.db.ImageLoader;
import app.share.FileUtils;
import androidx.core.view.MenuItemCompat;
import app.util.AppMessenger;
import app.util.StringUtils;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.CongregationTasksPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskAssignmentDetailSave extends AppCompatActivity {
	private boolean isNew = false;
	/**
	 * Row id of the assignment being edited, or -1 for a new one. After a successful insert it
	 * holds the new id, so the person links written next point to it.
	 */
	private long assignmentId = -1;
	/**
	 * Result reported on close. It becomes RESULT_OK after returning with request code 0 and is
	 * kept across recreation under "ResultOk".
	 */
	private int resultCode = RESULT_CANCELED;
	/**
	 * Launch extras, never null after onCreate. hasChanges compares the form against them.
	 */
	private Bundle extras;
	/**
	 * Opened lazily by ensureStore. saveInternal reads it directly, after persistWeek has already
	 * opened it during validateAndSave.
	 */
	private MeetingScheduleDatabase store;

	private EditTextDate dateField;
	private EditText notesField;
	private RadioGroup typeGroup;
	private TextView titleView;
	private TextView weekTypeView;
	private LinearLayout rowContainer;
	private ImageLoader syncManager;
	/**
	 * Task definitions from preferences, read again on each refreshTasks.
	 */
	List tasks;
	/**
	 * One TaskRow per task added to the form, in the order added. Rows are hidden when they no
	 * longer apply but are never removed.
	 */
	private List rows;
	private LayoutInflater inflater;
	/**
	 * Week type of the chosen date; 0 hides its label.
	 */
	private int weekType = 0;

	/**
	 * Cached weekly-schedule setting. When true, the meeting type choice is hidden, every task
	 * applies, and uniqueness is checked per week instead of per date.
	 */
	private boolean weekly;
	/**
	 * Shared by all participant fields and built on first use.
	 */
	private LinearLayout.LayoutParams fieldLayoutParams = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.setTitleAndLanguage(this, R.string.description_assignment);
		setContentView(R.layout.form_task_assignment_detail_save);

		extras = getIntent().getExtras();
		if (extras == null) extras = new Bundle();

		titleView = (TextView) findViewById(R.id.title_row);
		dateField = (EditTextDate) findViewById(R.id.date);
		weekTypeView = (TextView) findViewById(R.id.header_week_type);
		typeGroup = (RadioGroup) findViewById(R.id.type_tab);
		rowContainer = (LinearLayout) findViewById(R.id.details_tasks_list);
		notesField = (EditText) findViewById(R.id.notes);

		updateWeeklyUi();
		// A new date picks the meeting type from the date, which refreshes tasks through the radio
		// listener, and updates the week type label.
		dateField.setOnChangedListener(new AppUtils.ViewReadyCallback() {
			@Override
			public void onViewReady(View v) {
				syncTypeFromDate();
				updateWeekTypeLabel();
			}
		});
		syncManager = new ImageLoader(this);

		// Init
		rows = new ArrayList();
		inflater = LayoutInflater.from(this);

		if (extras.containsKey("_id"))
			assignmentId = extras.getLong("_id");
		isNew = (assignmentId == -1);

		// Data
		if (savedInstanceState == null) {
			applyBundle(extras);
			if (!isNew) {
				notesField.setText(extras.getString("Notes"));
				AppUtils.setKeyboardAdjust(this);
				// Stored links are loaded before refreshTasks, so rows that already hold people
				// are adjusted by it rather than created empty.
				loadAssignments();
			}
		}

		// On recreation this is the only source of rows, and it is these rows that
		// onRestoreInstanceState restores field state into.
		refreshTasks();

		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				refreshTasks();
			}
		});

		// View update
		ActionBar actionBar = this.getSupportActionBar();
		if (isNew) {
			actionBar.setTitle(R.string.action_add);
		} else {
			actionBar.setTitle(getResources().getString(R.string.header_edit_op, ""));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			applyBundle(savedInstanceState);
			Iterator iterator = rows.iterator();
			while (iterator.hasNext()) restoreFields(savedInstanceState, ((TaskRow) iterator.next()).fields);
			resultCode = savedInstanceState.getInt("ResultOk");
			if (resultCode == RESULT_OK) sendResult();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// "Meeting" is the same key that applyBundle reads back.
		outState.putInt("ResultOk", resultCode);
		dateField.saveState(outState);
		outState.putInt("Meeting", selectedType());
		saveAllFields(outState);
	}

	/**
	 * Sets the result without finishing, so RESULT_OK is reported even if the user then leaves by
	 * back or cancel.
	 */
	private void sendResult() {
		Intent intent = new Intent();
		setResult(resultCode, intent);
	}

	@Override
	public void onDestroy() {
		if (store != null) {
			store.closeAll();
			store = null;
		}
		releaseStore();
		syncManager.clearCache();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.context_save, menu);
		menu.findItem(R.id.bt_share).setVisible(true);
		menu.findItem(R.id.bt_send).setVisible(true);

		MenuItem deleteItem = menu.findItem(R.id.bt_delete);
		if (isNew) {
			deleteItem.setVisible(false);
		} else {
			String textDelete = getString(R.string.header_delete_op, getString(R.string.description_assignment));
			deleteItem.setTitle(textDelete);
		}
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, 200, R.string.name_settings), 0);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back goes through confirmExit, so unsaved changes raise a prompt before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) return confirmExit();
		else return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) return true;
		else {
			switch (item.getItemId()) {
				case 1: {
					AppUtils.openSettingsPage(this, "PREFS_CONGREGATION_TASKS");
					return true;
				}
				case R.id.bt_cancel: {
					confirmExit();
					return true;
				}
				case R.id.bt_delete: {
					confirmDelete();
					return true;
				}
				case R.id.bt_save: {
					validateAndSave();
					return true;
				}
				case R.id.bt_send: {
					shareSummary(FileUtils.ShareAction.Send);
					return true;
				}
				case R.id.bt_share: {
					shareSummary(FileUtils.ShareAction.Share);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0) {
			updateWeeklyUi();
			refreshTasks();

			this.resultCode = RESULT_OK;
			sendResult();
		}

		if (resultCode == RESULT_OK && intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && requestCode >= 100) {
				applyPickedResult(requestCode, bundle);
			}
		}
	}

	private void syncTypeFromDate() {
		// A flag of 1 selects weekend; any other value selects midweek.
		int itemSelected = MeetingScheduleDatabase.getWeekendFlag(dateField.getDate());
		selectType(itemSelected);
	}

	private void selectType(int itemSelected) {
		if (itemSelected == 1) {
			typeGroup.check(R.id.type_weekend);
		} else {
			typeGroup.check(R.id.type_midweek);
		}
	}

	private int selectedType() {
		// Returns 1 for weekend and 0 otherwise, including when nothing is checked.
		return typeGroup.getCheckedRadioButtonId() == R.id.type_weekend ? 1 : 0;
	}

	private boolean isWeekendSelected() {
		return typeGroup.getCheckedRadioButtonId() == R.id.type_weekend;
	}

	/**
	 * Returns true only when the screen closes at once. With changes present, a dialog is shown,
	 * and confirming it closes without saving.
	 */
	private boolean confirmExit() {
		if (hasChanges()) {
			new AlertDialog.Builder(this)
					.setTitle(getTitle())
					.setIcon(AppUtils.getSecondaryIcon(TaskAssignmentDetailSave.this))
					.setMessage(R.string.message_keep_changes)
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							closeScreen();
						}
					})
					.setNegativeButton(R.string.label_no, null).show();
			return false;
		} else {
			closeScreen();
			return true;
		}
	}

	private void closeScreen() {
		finishWithResult();
	}

	/**
	 * The meeting type line appears only in per-day mode. Rows with no fields or a hidden
	 * container are skipped, as are hidden fields. Field text is sent as typed, whether or not a
	 * person is linked to it.
	 */
	private void shareSummary(FileUtils.ShareAction action) {
		HtmlMessageBuilder message = new HtmlMessageBuilder(this);
		if (weekly) {
			message.appendSectionIfNotEmpty(R.string.description_week, dateField.toString());
		} else {
			message.appendSectionIfNotEmpty(R.string.description_day, dateField.toString());
			message.appendBullet(getString(isWeekendSelected() ? R.string.meeting_weekend : R.string.meeting_midweek));
		}
		for (TaskRow row : (List<TaskRow>) rows) {
			if (row.fields.isEmpty() || row.container.getVisibility() != View.VISIBLE) continue;
			message.appendTitle(row.taskName);
			Iterator iterator2 = row.fields.iterator();
			while (iterator2.hasNext()) {
				EditTextAutoComplete field = (EditTextAutoComplete) iterator2.next();
				if (field.getVisibility() != View.VISIBLE) continue;
				message.appendBullet(field.getText().toString());
			}
		}
		message.appendSection(notesField.getText().toString());
		message.sendText(action, getTitleText());
	}

	/**
	 * Closes with the pending resultCode, which may still be RESULT_CANCELED.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		setResult(resultCode, intent);
		finish();
	}

	private void showPersonDetails(EditTextAutoComplete field, long taskId) {
		ScheduleNavigator.openStudentDetailOrSave(this, field.getRowId(), 2, null, taskId, -field.getId());
	}

	/**
	 * Used after a successful save or delete, which always report RESULT_OK.
	 */
	private void finishOk() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Each cursor row is one stored person link. A task without a row yet gets a disabled row with
	 * one field. Each link fills the first field that has no person, and a field is added when all
	 * are taken. Example: links A and B for task 7 give a row with field 1 holding A, then a new
	 * field 2 holding B. A link with null idAssigned fills nothing.
	 */
	private void loadAssignments() {
		Cursor cursor = null;
		try {
			cursor = getStore().querySpeakerTasks(assignmentId);
			if (cursor != null && cursor.moveToFirst()) {
				int idTaskIndex = cursor.getColumnIndexOrThrow("idTask");
				int taskNameIndex = cursor.getColumnIndexOrThrow("Task");
				int taskNumberIndex = cursor.getColumnIndexOrThrow("Number");
				int personIdIndex = cursor.getColumnIndexOrThrow("idAssigned");
				int personNameIndex = cursor.getColumnIndexOrThrow("AssignedName");

				do {
					long taskId = cursor.getLong(idTaskIndex);
					TaskRow row = findRow(taskId);
					if (row == null) {
						String taskName = CongregationTasksPreference.Task.getName(cursor.getInt(taskNumberIndex), cursor.getString(taskNameIndex));
						// Created disabled; refreshTasks later sets enabled from the task
						// preferences.
						row = addRow(taskId, taskName, 1, false);
					}
					EditTextAutoComplete field = firstEmptyField(row);
					if (!cursor.isNull(personIdIndex)) {
						field.setRowId(cursor.getLong(personIdIndex));
						field.setText(cursor.getString(personNameIndex));
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * A new row is created only for an enabled task that applies to the chosen type, and all its
	 * fields are flagged changed so the task is written on save. An existing row takes the current
	 * name and enabled state. It is hidden when the task does not apply, or when the task is
	 * disabled and no field holds a person. Rows for tasks not in the preferences list are left
	 * untouched.
	 */
	private void refreshTasks() {
		tasks = CongregationTasksPreference.getTasks(this, false);

		for (CongregationTasksPreference.Task taskItem : (List<CongregationTasksPreference.Task>) tasks) {
			TaskRow teamRow = findRow(taskItem.id);
			if (teamRow == null) {
				if (taskItem.disabled || !appliesToSelectedType(taskItem)) continue;

				TaskRow row = addRow(taskItem.id, taskItem.getName(), taskItem.participants, true);
				Iterator iterator = row.fields.iterator();
				while (iterator.hasNext()) {
					EditTextAutoComplete field = (EditTextAutoComplete) iterator.next();
					field.rowIdChanged = true;
				}
			} else {
				teamRow.taskName = taskItem.getName();
				teamRow.label.setText(taskItem.getName());
				teamRow.enabled = !taskItem.disabled;
				teamRow.container.setVisibility(View.VISIBLE);
				if (!appliesToSelectedType(taskItem) ||
						(taskItem.disabled && !teamRow.hasFilledField())) {
					teamRow.container.setVisibility(View.GONE);
				} else {
					teamRow.container.setVisibility(View.VISIBLE);
				}
				// The visible field count is brought to the task's participant count. Example:
				// with 3 fields and participants 2, field 3 is hidden and flagged, so saving
				// rewrites the task without it. With participants 4, all 3 are shown and field 4
				// is appended.
				if (teamRow.fields.size() >= taskItem.participants) {
					for (int position = 1; position <= taskItem.participants; ++position) {
						((EditTextAutoComplete) teamRow.fields.get(position - 1)).setVisibility(View.VISIBLE);
					}
					for (int position = taskItem.participants + 1; position <= teamRow.fields.size(); ++position) {
						EditTextAutoComplete field = (EditTextAutoComplete) teamRow.fields.get(position - 1);
						field.setVisibility(View.GONE);
						field.rowIdChanged = true;
					}
				} else {
					for (int position = 1; position <= teamRow.fields.size(); ++position) {
						((EditTextAutoComplete) teamRow.fields.get(position - 1)).setVisibility(View.VISIBLE);
					}
					for (int position = teamRow.fields.size() + 1; position <= taskItem.participants; ++position) {
						addParticipantField(teamRow, teamRow.taskId, teamRow.taskName, position);
					}
				}
			}
		}
	}

	/**
	 * Reports any exception and returns false, so the screen stays open.
	 */
	private boolean deleteAssignment() {
		try {
			MeetingScheduleDatabase database = getStore();
			return database.deleteTaskAssignment(assignmentId);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		}
		return false;
	}

	/**
	 * Steps run in order: validate the form, check date or week uniqueness, then check the type
	 * against the date. When confirmWeekMismatch shows a dialog, the save runs from that dialog
	 * instead, so false here does not always mean failure.
	 */
	private boolean validateAndSave() {
		try {
			if (validateInput()) {
				if (persistWeek()) {
					if (confirmWeekMismatch()) {
						saveOrShowError();
						return true;
					}
				}
			} else {
				AppMessenger.showFormattedMessage(this);
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		}
		return false;
	}

	private void confirmDelete() {
		AppUtils.showDeleteMessage(this, getTitleText(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deleteAssignment()) finishOk();
			}
		});
	}

	/**
	 * Nothing is written here. The database is asked whether the week (weekly mode) or the date is
	 * unique in "tasks_assignments" for this assignment id. A failed check shows a toast, and
	 * false stops the save.
	 */
	private boolean persistWeek() {
		if (weekly) {
			if (getStore().checkUniqueWeek("tasks_assignments", dateField, "Week", assignmentId)) return true;
			AppMessenger.showShortToastRes(TaskAssignmentDetailSave.this, R.string.error_dup_week_assigned);
		} else {
			if (getStore().checkUniqueDate("tasks_assignments", dateField, assignmentId)) return true;
			AppMessenger.showShortToastRes(TaskAssignmentDetailSave.this, R.string.error_meeting_date);
		}
		return false;
	}

	/**
	 * Weekly mode skips the check. A weekend date with midweek selected, or a weekday with weekend
	 * selected, shows a prompt whose confirm button saves. It returns false so the caller does not
	 * also save.
	 */
	private boolean confirmWeekMismatch() {
		if (weekly) return true;

		boolean isWeekend = dateField.getDate().isWeekend();
		boolean selectionOk = isWeekendSelected();

		if (isWeekend && !selectionOk) {
			ScheduleActivity.showMidweekPrompt(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveOrShowError();
				}
			});
			return false;
		}

		if (!isWeekend && selectionOk) {
			ScheduleActivity.showMidweekWarning(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveOrShowError();
				}
			});
			return false;
		}

		return true;
	}

	private void saveOrShowError() {
		if (saveInternal()) {
			finishOk();
		} else {
			AppMessenger.showFormattedMessage(this);
		}
	}

	/**
	 * Builds the meeting values from date, type and notes, then inserts or updates them. Person
	 * links are written only after the meeting row succeeds, and an insert returning -1 counts as
	 * failure.
	 */
	private boolean saveInternal() {
		try {
			MeetingScheduleDatabase database = store;
			ContentValues values = database.buildMeetingValues(dateField.getDate(), selectedType(), notesField.getText().toString());
			if (isNew) {
				assignmentId = database.addTaskAssignment(values);
				if (assignmentId != -1) {
					saveAssignments(database);
					return true;
				}
			} else if (database.updateTaskAssignment(assignmentId, values)) {
				saveAssignments(database);
				return true;
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		}
		return false;
	}

	/**
	 * For an existing assignment, only rows with a flagged field are rewritten: their old links
	 * are deleted and their fields added again. For a new assignment every row is written, since
	 * nothing is stored yet.
	 */
	private void saveAssignments(MeetingScheduleDatabase database) {
		Iterator iterator = rows.iterator();
		while (iterator.hasNext()) {
			TaskRow row = (TaskRow) iterator.next();
			boolean hasField = anyMarked(row.fields);
			if (!isNew && hasField) database.deleteTaskAssignmentBrother(assignmentId, row.taskId);
			if (isNew || hasField) {
				Iterator innerIterator = row.fields.iterator();
				while (innerIterator.hasNext()) {
					EditTextAutoComplete field = (EditTextAutoComplete) innerIterator.next();
					// Hidden fields, and all fields of a hidden task (another meeting type), are never
					// written. In a disabled task only fields that already hold a person are kept, so
					// empty slots of a disabled task add nothing.
					if (field.getVisibility() != View.VISIBLE || row.container.getVisibility() != View.VISIBLE || (!row.enabled && !field.hasRowId())) continue;
					database.addTaskBrotherAssignment(assignmentId, row.taskId, field.getRowId());
				}
			}
		}
	}

	/**
	 * The date must validate. In per-day mode a meeting type must also be chosen, and its error
	 * shows on the title row.
	 */
	private boolean validateInput() {
		boolean success = dateField.validate(true, true);
		if (success && !weekly) {
			titleView.setError(null);
			if (typeGroup.getCheckedRadioButtonId() == -1) {
				titleView.setError(getString(R.string.error_select_title_value));
				success = false;
			}
		}

		// Mark empty fields of disabled tasks as changed
		if (success) {
			Iterator iterator = rows.iterator();
			while (iterator.hasNext()) {
				TaskRow row = (TaskRow) iterator.next();
				if (row.enabled) continue;
				for (EditTextAutoComplete field : ((List<EditTextAutoComplete>) row.fields)) {
					if (!field.hasRowId()) field.rowIdChanged = true;
				}
			}
		}
		return success;
	}

	/**
	 * The meeting type is compared only for an existing assignment, since a new one has no stored
	 * type to differ from.
	 */
	private boolean hasChanges() {
		if (AppUtils.dateChanged(dateField, extras)) return true;
		if (!isNew && selectedType() != extras.getInt("Meeting")) return true;
		if (AppUtils.textChanged(notesField, "Notes", extras)) return true;
		return hasModifiedRows();
	}

	private boolean hasModifiedRows() {
		Iterator iterator = rows.iterator();
		while (iterator.hasNext()) {
			if (anyMarked(((TaskRow) iterator.next()).fields)) return true;
		}
		return false;
	}

	/**
	 * True if any field's rowIdChanged flag is set, meaning a person was picked, cleared, hidden
	 * or newly added.
	 */
	private boolean anyMarked(List fields) {
		Iterator iterator = fields.iterator();
		while (iterator.hasNext()) {
			if (((EditTextAutoComplete) iterator.next()).rowIdChanged) return true;
		}
		return false;
	}

	private String getTitleText() {
		return getString(R.string.description_assignment);
	}

	private void applyBundle(Bundle bundle) {
		// A missing "Meeting" key reads as 0, which selects midweek.
		dateField.setDate(bundle);
		selectType(bundle.getInt("Meeting"));
	}

	// The request code carries the task id and the field position (see makeFieldId)
	private void applyPickedResult(int requestCode, Bundle bundle) {
		// Example: requestCode 702 gives task 7 and zero-based position 1, the field made by
		// makeFieldId(7, 2).
		long taskId = (long) (requestCode / 100);
		int position = requestCode % 100 - 1;
		String ids = bundle.getString("ListIds");

		// With "ListIds" (multi-selection), a single match goes into the clicked field. Several
		// matches each take the first free field of the task, and a person already in the task is
		// skipped. People beyond the free fields are dropped.
		if (!StringUtils.isEmpty(ids)) {
			Cursor cursor = null;
			try {
				MeetingScheduleDatabase database = ensureStore();
				cursor = database.queryStudentsByIds(ids);
				if (cursor != null && cursor.moveToFirst()) {
					int idIndex = cursor.getColumnIndexOrThrow("_id");
					int nameIndex = cursor.getColumnIndexOrThrow("Name");

					if (cursor.getCount() == 1) {
						EditTextAutoComplete field = findField(taskId, position);
						if (field != null) {
							field.updateRowId(cursor.getLong(idIndex));
							field.setText(cursor.getString(nameIndex));
						}
					} else {
						do {
							EditTextAutoComplete field = findFreeField(taskId, cursor.getLong(idIndex));
							if (field != null) {
								field.updateRowId(cursor.getLong(idIndex));
								field.setText(cursor.getString(nameIndex));
							}
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				AppMessenger.reportActivityException(e, this);
			} finally {
				if (cursor != null) cursor.close();
			}
		} else {
			// A single selection returns "_id" and "FullName" directly in the bundle.
			EditTextAutoComplete field = findField(taskId, position);
			if (field != null) {
				field.updateRowId(bundle.getLong("_id"));
				field.setText(bundle.getString("FullName"));
			}
		}
	}

	private EditTextAutoComplete findField(long taskId, int position) {
		TaskRow row = findRow(taskId);
		// Returns null for an unknown task or an out-of-range position.
		if (row == null || position < 0 || position >= row.fields.size()) return null;
		return (EditTextAutoComplete) row.fields.get(position);
	}

	/**
	 * Returns null when the person is already in one of the task's fields or no empty field
	 * remains. Hidden fields count as free here.
	 */
	private EditTextAutoComplete findFreeField(long taskId, long rowId) {
		if (rows == null) return null;
		Iterator iterator = rows.iterator();
		while (iterator.hasNext()) {
			TaskRow row = (TaskRow) iterator.next();
			if (row.taskId != taskId) continue;
			Iterator innerIterator = row.fields.iterator();
			while (innerIterator.hasNext()) {
				if (((EditTextAutoComplete) innerIterator.next()).getRowId() == rowId) return null;
			}
			innerIterator = row.fields.iterator();
			while (innerIterator.hasNext()) {
				EditTextAutoComplete field = (EditTextAutoComplete) innerIterator.next();
				if (!field.hasRowId()) return field;
			}
		}
		return null;
	}

	private void saveFields(Bundle state, List fields) {
		Iterator iterator = fields.iterator();
		while (iterator.hasNext()) ((EditTextAutoComplete) iterator.next()).saveState(state);
	}

	private void restoreFields(Bundle savedFields, List fields) {
		Iterator iterator = fields.iterator();
		while (iterator.hasNext()) ((EditTextAutoComplete) iterator.next()).restoreState(savedFields);
	}

	private void saveAllFields(Bundle state) {
		Iterator iterator = rows.iterator();
		while (iterator.hasNext()) saveFields(state, ((TaskRow) iterator.next()).fields);
	}

	private void openStudentPicker(EditTextAutoComplete field, TaskRow row, long taskId, String label) {
		Intent intent = new Intent(TaskAssignmentDetailSave.this, StudentListActivity.class);
		// Multi-selection is requested only when the row has more than one field. The field id is
		// the request code, so the result finds its way back to this task and position.
		intent.putExtra(row.fields != null && row.fields.size() > 1 ? "ForMultiSelection" : "ForSelection", true);
		intent.putExtra("SelectToOther", true);
		intent.putExtra("IdItem", -2000);
		intent.putExtra("Assistant", buildAssistantBundle(field, row, taskId, label));
		startActivityForResult(intent, field.getId());
	}

	/**
	 * Each field gets its own adapter tied to the task. Turning a suggestion into text also links
	 * its person id, and a null filter constraint clears the link. The validator stores whatever
	 * id resolvePerson finds for the typed text and accepts the text only if a person is then
	 * linked.
	 */
	private void setupAutoComplete(final EditTextAutoComplete field, final TaskRow row, final long taskId, final String name) {
		BaseCursorAdapter adapter = ScheduleListFragment2.createStudentsAdapter(this, syncManager);
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			public CharSequence convertToString(Cursor cursor) {
				field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
			}
		});
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				if (constraint != null)
					return queryPeople(constraint, taskId);

				field.clearRowId();
				return null;
			}
		});
		field.setAdapter(adapter);
		field.setValidator(new AutoCompleteTextView.Validator() {
			public CharSequence fixText(CharSequence text) {
				return text;
			}

			public boolean isValid(CharSequence text) {
				long rowId = resolvePerson(text, taskId);
				field.updateRowId(rowId);
				return field.hasRowId();
			}
		});
		field.setOnClickSearchListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openStudentPicker(field, row, taskId, name);
			}
		});
		field.setOnLongClickSearchListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				showPersonDetails(field, taskId);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	private Cursor queryPeople(CharSequence name, long taskId) {
		// The search is limited to the student group derived from the task id.
		int folderId = StudentListActivity.groupIdToStatus(taskId);
		return getStore().searchStudentsByName(name, folderId, null);
	}

	/**
	 * Static so other screens can build the same picker arguments. The date is added only when
	 * set, and the id only when positive, so a new assignment (-1) sends none.
	 */
	public static Bundle buildArgs(long assignmentId, DateUtils.SimpleDate date, long taskId) {
		Bundle bundle = new Bundle();
		if (!date.isUnset()) date.saveToBundle(bundle);
		if (assignmentId > 0) bundle.putLong("_id", assignmentId);
		bundle.putInt("Option", StudentListActivity.groupIdToStatus(taskId));
		bundle.putLong("idTask", taskId);
		return bundle;
	}

	/**
	 * Collects the ids already in this row as "ListIds". Example: fields holding 5 and 9 build
	 * ",5,9", and the first comma is cut to give "5,9". It also adds entries for every field of
	 * every other row, tagged with that row's task name.
	 */
	private Bundle buildAssistantBundle(EditTextAutoComplete field, TaskRow row, long taskId, String label) {
		Bundle bundle = buildArgs(assignmentId, dateField.getDate(), taskId);
		bundle.putString("Hint", label);

		StringBuilder selectedIds = new StringBuilder();
		Iterator iterator = row.fields.iterator();
		while (iterator.hasNext()) {
			EditTextAutoComplete otherField = (EditTextAutoComplete) iterator.next();
			if (!otherField.hasRowId()) continue;
			selectedIds.append(",").append(otherField.getRowId());
		}
		if (selectedIds.length() > 0) bundle.putString("ListIds", selectedIds.substring(1));

		ArrayList rowValues = new ArrayList();
		iterator = rows.iterator();
		while (iterator.hasNext()) {
			TaskRow otherRow = (TaskRow) iterator.next();
			if (otherRow == row) continue;
			Iterator innerIterator = otherRow.fields.iterator();
			while (innerIterator.hasNext()) {
				EditTextAutoComplete otherField = (EditTextAutoComplete) innerIterator.next();
				MidweekAssignmentDetailSave.addEntryText(rowValues, null, otherField, otherRow.taskName);
			}
		}
		MidweekAssignmentDetailSave.putEntriesToBundle(bundle, rowValues);
		return bundle;
	}

	private MeetingScheduleDatabase getStore() {
		return ensureStore();
	}

	private long resolvePerson(CharSequence name, long taskId) {
		return ScheduleNavigator.findIdByNameAndParent(this, name, taskId);
	}

	// View id of a participant field, also used as request code for the picker
	private int makeFieldId(long taskId, int position) {
		// Example: task 7, position 2 gives 702. The decoding in applyPickedResult holds only
		// while position stays at or below 99 and the task id fits in an int.
		return (int) taskId * 100 + position;
	}

	private LinearLayout.LayoutParams getFieldLayoutParams() {
		if (fieldLayoutParams == null) {
			fieldLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Puts an 8 dp top margin between stacked fields.
			fieldLayoutParams.setMargins(0, (int) AppUtils.dpToPx(this, 8f), 0, 0);
		}
		return fieldLayoutParams;
	}

	/**
	 * Linear search; returns null when no row has this task id or rows is not yet created.
	 */
	private TaskRow findRow(long taskId) {
		if (rows != null) {
			Iterator iterator = rows.iterator();
			while (iterator.hasNext()) {
				TaskRow row = (TaskRow) iterator.next();
				if (row.taskId == taskId) return row;
			}
		}
		return null;
	}

	private boolean appliesToSelectedType(CongregationTasksPreference.Task task) {
		// Weekly mode accepts every task. Otherwise the task's weekend or midweek flag is checked
		// against the selected radio.
		if (weekly) return true;
		return isWeekendSelected() ? task.weekend : task.midweek;
	}

	/**
	 * The row is appended both to rows and to the layout, with fields numbered 1 to participants.
	 * A participant count of 0 gives a row with a label only.
	 */
	private TaskRow addRow(long taskId, String taskName, int participants, boolean enabled) {
		TaskRow row = new TaskRow();
		rows.add(row);
		row.taskId = taskId;
		row.taskName = taskName;
		row.enabled = enabled;
		row.fields = new ArrayList();
		row.container = (LinearLayout) inflater.inflate(R.layout.form_assigned_team, null);
		row.label = (TextView) row.container.findViewById(R.id.title);
		row.label.setText(taskName);
		rowContainer.addView(row.container);

		for (int position = 1; position <= participants; ++position) {
			addParticipantField(row, taskId, taskName, position);
		}
		return row;
	}

	/**
	 * When every field already holds a person, the row grows by one field at the next position.
	 */
	private EditTextAutoComplete firstEmptyField(TaskRow row) {
		Iterator iterator = row.fields.iterator();
		while (iterator.hasNext()) {
			EditTextAutoComplete field = (EditTextAutoComplete) iterator.next();
			if (!field.hasRowId()) return field;
		}
		return addParticipantField(row, row.taskId, row.taskName, row.fields.size() + 1);
	}

	private EditTextAutoComplete addParticipantField(TaskRow row, long taskId, String taskName, int position) {
		EditTextAutoComplete field = new EditTextAutoComplete(this, null);
		// The id encodes the task and the 1-based position, and the hint shows that same position.
		field.setId(makeFieldId(taskId, position));
		field.setHint(getString(R.string.name_student_field_hint, (position)));
		field.setInputType(176);
		field.setLayoutParams(getFieldLayoutParams());
		setupAutoComplete(field, row, taskId, taskName);
		row.container.addView(field);
		row.fields.add(field);
		return field;
	}

	/**
	 * Opens the database once and reuses it until releaseStore or onDestroy closes it.
	 */
	private MeetingScheduleDatabase ensureStore() {
		if (store == null) {
			store = new MeetingScheduleDatabase(this, false);
			store.setDefaultOrder();
		}
		return store;
	}

	/**
	 * Does nothing when the database is already closed.
	 */
	private void releaseStore() {
		if (store != null) {
			store.closeAll();
			store = null;
		}
	}

	/**
	 * Reads the weekly setting again, so it also runs after returning with request code 0.
	 */
	private void updateWeeklyUi() {
		weekly = CongregationTasksPreference.isTasksScheduleWeekly(this);
		typeGroup.setVisibility(weekly ? View.GONE : View.VISIBLE);
		titleView.setText(weekly ? R.string.description_week : R.string.description_day);
	}

	/**
	 * The week type comes from the bundle loaded for the date. It resets to 0 when that type is
	 * not allowed for the bundle's date, and 0 hides the label.
	 */
	private void updateWeekTypeLabel() {
		weekType = 0;
		if (!dateField.isEmptyDate()) {
			Bundle bundle = ScheduleNavigator.loadStudentBundle(dateField.getDate(), this);
			if (bundle != null) {
				weekType = bundle.getInt("WeekType");
				if (!MeetingScheduleDatabase.isWeekTypeAllowed(weekType, new DateUtils.SimpleDate(bundle))) {
					weekType = 0;
				}
			}
		}

		weekTypeView.setText(ScheduleListFragment.getWeekTypeName(this, weekType));
		weekTypeView.setVisibility(weekType == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * UI state of one task. fields are in position order, so index equals position minus 1.
	 * enabled is false for rows built from stored links until refreshTasks finds the task enabled.
	 */
	private static class TaskRow {
		private long taskId;
		private String taskName;
		private List fields;
		private LinearLayout container;
		private TextView label;
		private boolean enabled;

		/**
		 * True when any field, hidden or not, links a person. refreshTasks uses this to keep a
		 * disabled task visible.
		 */
		boolean hasFilledField() {
			Iterator iterator = fields.iterator();
			while (iterator.hasNext()) {
				EditTextAutoComplete field = (EditTextAutoComplete) iterator.next();
				if (field.hasRowId()) return true;
			}
			return false;
		}
	}
}
