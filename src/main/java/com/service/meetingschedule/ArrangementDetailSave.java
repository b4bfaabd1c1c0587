/*
 * Shows an edit form for one arrangement and writes it through MeetingScheduleDatabase, filling
 * the form from the launching intent's extras in edit mode. The location spinner is a cursor over
 * the database's locations. The groups and conductors chosen in multi-choice dialogs are kept as
 * ListSelection id and name lists and are carried across recreation in the instance state. Saving
 * validates every field, inserts or updates the row, then stores the group and conductor links
 * under the row's id. The database stays open from onCreate until onDestroy.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.Arrays;
import java.util.List;

import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

/**
 * Creates or edits a recurring arrangement of a location: its weekday and hours, which weeks of
 * the month, the period it runs, shifts and publishers per shift, service groups and conductors.
 * The "_id" extra selects edit mode; "idGroup" limits a new one to the locations of that group.
 * The result is RESULT_OK with the "_id" extra after a save or a delete.
 */
public class ArrangementDetailSave extends AppCompatActivity {

	/**
	 * Preference key holding the publishers-per-shift count from the last new arrangement that was
	 * saved.
	 */
	private static final String KEY_PUBLISHERS = "prefServicePublishers";

	/**
	 * Receives the checked rows as one ListSelection when the dialog's OK is pressed.
	 */
	public interface ResultCallback {
		void onSelected(ScheduleNavigator.ListSelection selection);
	}

	private MeetingScheduleDatabase db;
	private Spinner locationSpinner, daySpinner, optionSpinner, publisherSpinner;
	private EditTextHour startHour, endHour;
	private EditTextDate fromDate, toDate;
	private EditText shiftsText, notesText;
	private Button groupButton, conductorButton;
	private ScheduleNavigator.ListSelection groups, conductors;
	/**
	 * -1 means a new record until a successful insert replaces it with the row id.
	 */
	private long id = -1L;

	/** A stored day (a Calendar weekday, 0 or 7 Saturday) as the position in the days_of_week list. */
	public static int normalizeDayOfWeek(int dayOfWeek) {
		// Positions 0 to 6 pass through unchanged, 7 gives 0 and -1 gives 6.
		return (dayOfWeek % 7 + 7) % 7;
	}

	/** Publishers per shift: the record's value, or for a new record the count last saved. */
	public static int readPublishers(Activity activity, boolean isNew, Bundle args) {
		// Falls back to 1 when no count is stored or the record has none.
		return isNew ? PreferenceManager.getDefaultSharedPreferences(activity).getInt(KEY_PUBLISHERS, 1)
				: args.getInt("publishers", 1);
	}

	public static int spinnerPositionOneBased(Spinner spinner) {
		// Position 0 means one publisher, which matches the "- 1" used when the spinner is filled
		// in onCreate.
		return spinner.getSelectedItemPosition() + 1;
	}

	public static void savePublishersPreference(Activity activity, Spinner spinner) {
		// Stores the same one-based count that readPublishers later returns for a new record.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt(KEY_PUBLISHERS, spinnerPositionOneBased(spinner)).apply();
	}

	/** Lets the user check service groups; the ids already selected come checked. */
	public static void showMultiChoiceDialog(Activity activity, String selectedIds, ResultCallback callback) {
		// The database can be closed right after the call, because showChoices copies the rows
		// into arrays and closes the cursor before the dialog opens.
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);
		try {
			database.setDefaultOrder();
			showChoices(activity, R.string.groupListLabel, database.getServiceGroups(), "Name", selectedIds, callback);
		} finally {
			database.close();
		}
	}

	/** OK hands the checked rows to the callback as comma-separated ids and "; "-separated names. */
	private static void showChoices(Activity activity, int title, Cursor cursor, String nameColumn, String selectedIds,
									final ResultCallback callback) {
		// A null cursor gives a dialog with no items.
		final int count = cursor == null ? 0 : cursor.getCount();
		final long[] ids = new long[count];
		final String[] names = new String[count];
		final boolean[] checked = new boolean[count];
		// A null list becomes one empty string, which matches no id; ids are compared as exact
		// text items.
		List<String> selected = Arrays.asList(StringUtils.nullToEmpty(selectedIds).split(","));
		// The loop stops early if the cursor cannot move to a row, leaving the rest of the arrays
		// empty.
		for (int i = 0; i < count && cursor.moveToPosition(i); i++) {
			ids[i] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			names[i] = cursor.getString(cursor.getColumnIndexOrThrow(nameColumn));
			checked[i] = selected.contains(String.valueOf(ids[i]));
		}
		if (cursor != null)
			cursor.close();
		new AlertDialog.Builder(activity).setTitle(title)
				.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					StringBuilder idList = new StringBuilder(), nameList = new StringBuilder();
					for (int i = 0; i < count; i++) {
						if (!checked[i])
							continue;
						// With ids 3 and 7 checked, this builds "3,7" and names such as "A; B";
						// cancel never calls the callback.
						idList.append(idList.length() > 0 ? "," : "").append(ids[i]);
						nameList.append(nameList.length() > 0 ? "; " : "").append(names[i]);
					}
					ScheduleNavigator.ListSelection selection = new ScheduleNavigator.ListSelection();
					selection.ids = idList.toString();
					selection.names = nameList.toString();
					callback.onSelected(selection);
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super so a missing bundle becomes an empty one, and every lookup
		// below then returns its default.
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		super.onCreate(savedInstanceState);
		AppUtils.setTitleAndLanguage(this, R.string.menu_item);
		setContentView(R.layout.arrangement_detail_edit);
		locationSpinner = findViewById(R.id.arrangement_location);
		daySpinner = findViewById(R.id.arrangement_day);
		optionSpinner = findViewById(R.id.arrangement_option);
		publisherSpinner = findViewById(R.id.arrangement_publishers);
		startHour = findViewById(R.id.arrangement_start);
		endHour = findViewById(R.id.arrangement_end);
		fromDate = findViewById(R.id.arrangement_from);
		toDate = findViewById(R.id.arrangement_to);
		shiftsText = findViewById(R.id.arrangement_shifts);
		notesText = findViewById(R.id.arrangement_notes);
		groupButton = findViewById(R.id.arrangement_groups);
		conductorButton = findViewById(R.id.arrangement_conductors);
		daySpinner.setAdapter(AppUtils.createStringAdapter(this, R.array.days_of_week));
		optionSpinner.setAdapter(AppUtils.createStringAdapter(this, R.array.AssignmentOptions));
		publisherSpinner.setAdapter(AppUtils.createStringAdapter(this, R.array.service_schedule_publisher_values));

		db = new MeetingScheduleDatabase(this, false);
		db.setDefaultOrder();
		// Any group id that is not positive is passed to the search as -2.
		long group = extras.getLong("idGroup", -2L);
		locationSpinner.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
				db.searchByColumn(null, "", group > 0 ? group : -2L, 0, false, false), new String[]{"Name"},
				new int[]{android.R.id.text1}, 0));

		id = extras.getLong("_id", -1L);
		// On recreation only the two selections are read back here; the other fields are not
		// refilled from the extras.
		if (savedInstanceState != null) {
			groups = new ScheduleNavigator.ListSelection(savedInstanceState, "Groups");
			conductors = new ScheduleNavigator.ListSelection(savedInstanceState, "Conductors");
		} else if (id != -1L) {
			groups = ServiceAssignmentDetailSave.groupFromCursor(db.getArrangementGroups(id));
			conductors = ServiceAssignmentDetailSave.groupFromCursor(db.getArrangementConductors(id));
			long location = extras.getLong("idLocation");
			// Selects the row whose id matches the stored location; if none matches, the spinner
			// keeps its first row.
			for (int i = 0; i < locationSpinner.getCount(); i++)
				if (locationSpinner.getItemIdAtPosition(i) == location)
					locationSpinner.setSelection(i);
			AppUtils.setSpinnerSelection(daySpinner, normalizeDayOfWeek(extras.getInt("DayOfWeek")));
			AppUtils.setSpinnerSelection(optionSpinner, extras.getInt("AssignmentOption"));
			startHour.setText(extras.getString("HourStart"));
			endHour.setText(extras.getString("HourEnd"));
			fromDate.restoreState(extras, "Ini");
			toDate.restoreState(extras, "End");
			// A shift count of 0 or a missing one leaves the field empty.
			if (extras.getInt("shifts") > 0)
				shiftsText.setText(String.valueOf(extras.getInt("shifts")));
			notesText.setText(extras.getString("Notes"));
		}
		// Only a fresh start sets the publishers spinner, converting the one-based count to a
		// position.
		if (savedInstanceState == null)
			AppUtils.setSpinnerSelection(publisherSpinner, readPublishers(this, id == -1L, extras) - 1);
		// The selections are still null only for a new record on a fresh start, and both are
		// created together.
		if (groups == null) {
			groups = new ScheduleNavigator.ListSelection();
			conductors = new ScheduleNavigator.ListSelection();
		}
		// The chosen selection replaces the old one, and the button text is refreshed.
		groupButton.setOnClickListener(v -> showMultiChoiceDialog(this, groups.ids, selection -> {
			groups = selection;
			refreshButtons();
		}));
		// showChoices closes the cursor from this search, and the chosen conductors replace the
		// old ones.
		conductorButton.setOnClickListener(v -> showChoices(this, R.string.conductor,
				db.searchStudentsByName(null, -220, null), "FullName", conductors.ids, selection -> {
					conductors = selection;
					refreshButtons();
				}));
		refreshButtons();
	}

	private void refreshButtons() {
		// Each button shows the chosen names, or its plain label when nothing is chosen.
		groupButton.setText(groups.hasIds() ? groups.names : getString(R.string.groupListLabel));
		conductorButton.setText(conductors.hasIds() ? conductors.names : getString(R.string.conductor));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "Groups" and "Conductors" keys that onCreate reads back.
		groups.saveToBundle(outState, "Groups");
		conductors.saveToBundle(outState, "Conductors");
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	/** Every field is checked, so each shows its own error; an end hour must come after the start. */
	private boolean validate() {
		boolean valid = AppUtils.validateSpinner(locationSpinner, this, true);
		valid = startHour.validate(valid, true) && valid;
		valid = endHour.validate(valid, false) && valid;
		// The hour order is checked only when the earlier checks passed and an end hour was typed,
		// so an empty end hour is allowed.
		if (valid && !endHour.isEmpty()
				&& !StringUtils.isGreater(endHour.getText().toString(), startHour.getText().toString())) {
			endHour.setError(getString(R.string.greater_than_from));
			endHour.requestFocus();
			valid = false;
		}
		valid = fromDate.validate(valid, false) && valid;
		return toDate.validate(valid, false) && valid;
	}

	private boolean save() {
		if (!validate())
			return false;
		try {
			// The day position passes through normalizeDayOfWeek unchanged, and the publishers
			// count is stored one-based.
			ContentValues values = db.buildArrangementValues(locationSpinner.getSelectedItemId(),
					normalizeDayOfWeek(daySpinner.getSelectedItemPosition()), startHour.getText().toString(),
					endHour.getText().toString(), fromDate.getDate(), toDate.getDate(),
					optionSpinner.getSelectedItemPosition(), AppUtils.getIntText(shiftsText),
					spinnerPositionOneBased(publisherSpinner), notesText.getText().toString());
			boolean saved;
			if (id == -1L) {
				id = db.insertArrangement(values);
				// An id of -1 is treated as a failed insert; the preference is updated only after
				// a successful insert, so editing an old record never changes the count offered
				// for new ones.
				saved = id != -1L;
				if (saved)
					savePublishersPreference(this, publisherSpinner);
			} else
				saved = db.updateArrangement(id, values);
			// Links are saved after the row exists so a new record already has its id; if they
			// fail after an insert, id stays set and the next save updates that row instead of
			// inserting again.
			if (saved && db.saveArrangementLinks(id, groups.ids, conductors.ids))
				return true;
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		}
		// Reached after a failed insert, update or link save, or after an exception; a failed
		// validation returns earlier without this message.
		AppMessenger.showFormattedMessage(this);
		return false;
	}

	private void finishOk() {
		setResult(RESULT_OK, new Intent().putExtra("_id", id));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_event_save, menu);
		MenuItem delete = menu.findItem(R.id.action_delete);
		// Delete is offered only for a record that already exists.
		delete.setVisible(id != -1L);
		delete.setTitle(getString(R.string.deleteFormat, getString(R.string.menu_item)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				if (save())
					finishOk();
				return true;
			case R.id.action_delete:
				AppUtils.confirmDelete(this, getString(R.string.menu_item), (dialog, which) -> {
					// The activity closes only when the delete succeeds; otherwise the form stays
					// open.
					if (db.deleteArrangement(id))
						finishOk();
				});
				return true;
			case R.id.action_cancel:
				// Leaves with RESULT_CANCELED and no "_id" extra.
				setResult(RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
