/*
 * Edits or creates one public talk record (number, title, group, disabled flag and notes),
 * starting from the extras of the launching intent. A cursor loader with id 0 fills the group
 * spinner in the background. When the load finishes, the spinner moves to the remembered groupId.
 * Choosing the entry with id -2 opens a dialog that creates a group and reloads that list. The
 * Done action validates the fields, rejects a number another talk already uses, inserts or updates
 * the record and sets the result to the id, number and title. Back and Cancel compare the fields
 * with the extras and ask before discarding edits.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;

public class PublicTalkDetailSave extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private Context context = null;
	private EditText numberField;
	private EditText titleField;
	private Spinner groupSpinner;
	private CheckBox disabledBox;
	private EditText notesField;
	private SimpleCursorAdapter cursorAdapter;
	/**
	 * Kept so the new-group listener can start the same loader again; setupSpinner sets it to this
	 * activity.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	/**
	 * Holds the launch extras and is never null after onCreate; hasChanges compares the fields
	 * against it.
	 */
	private Bundle arguments;

	private boolean isNewTalk = false;
	/**
	 * A value of -1 means the talk is not stored yet. isNewTalk is derived from it, and
	 * insertPublicTalk replaces it with the new row id.
	 */
	private long talkId = -1;
	/**
	 * The group to select once the spinner list loads; 0 means select nothing. It is filled from
	 * the extras, from saved state or from a newly created group.
	 */
	private long groupId = -1;

	private void promptNewGroup() {
		AppUtils.GroupCreateListener listener = new AppUtils.GroupCreateListener() {
			@Override
			public long onNewGroup(String name, View dialogView) {
				MeetingScheduleDatabase database = new MeetingScheduleDatabase(
						PublicTalkDetailSave.this, false);
				try {
					database.setDefaultOrder();
					groupId = ScheduleNavigator.saveNewItem(name, database);
					AppUtils.initLoaderWithStart(PublicTalkDetailSave.this, 0,
							null, loaderCallbacks, false);
					return groupId;
				} finally {
					database.closeAll();
				}
			}
		};

		AppUtils.showNewGroupDialogDefault(this, listener);
		// Moves the spinner off the id -2 entry that opened the dialog.
		groupSpinner.setSelection(-1);
	}

	/**
	 * Returns false while the dialog is shown and leaves closing to its Discard button. With no
	 * edits it closes the screen at once and returns true.
	 */
	private boolean confirmDiscard() {
		if (hasChanges()) {
			new AlertDialog.Builder(this)
					.setTitle(getTitle())
					.setIcon(AppUtils.getSecondaryIcon(this))
					.setMessage(R.string.confirm_discard_changes_2)
					.setPositiveButton(R.string.str_action_discard,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									cancel();
								}
							}).setNegativeButton(2131755287, null)
					.show();
			return false;
		}
		cancel();
		return true;
	}

	/**
	 * Called from the duplicate-number warning. It looks up the talk that holds the typed number
	 * and opens that talk's detail screen; nothing happens when no bundle comes back.
	 */
	private void openExistingTalk() {
		Bundle bundle = ScheduleNavigator.loadCongregationBundle(AppUtils
				.getIntText(numberField), this);
		if (bundle != null)
			ScheduleNavigator.openPublicTalkDetail(this,
					bundle.getLong("_id"), bundle
							.getInt("Number"), bundle
							.getString("Title"), 0);
	}

	/**
	 * Every path that does not return true ends with the formatted message and false: invalid
	 * input, an exception, an insert that gives -1 or an update that reports failure. The
	 * duplicate warning returns false without that message. The database is closed in finally in
	 * every case.
	 */
	private boolean saveTalk() {
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this,
				false);
		try {
			if (validateInput()) {
				database.setDefaultOrder();

				if (!database.isPublicTalkNumberFree(numberField, talkId)) {
					AlertDialog.Builder messageDialog = new AlertDialog.Builder(
							this);
					messageDialog
							.setTitle(numberField.getText())
							.setIcon(AppUtils.getSecondaryIcon(this))
							.setMessage(
									StringUtils.joinResourceLines(this,
											R.string.warning_duplicate_number,
											R.string.left_arrow_open_existing))
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											openExistingTalk();
										}
									}).setNegativeButton(android.R.string.cancel, null)
							.show();
					return false;
				}

				ContentValues values = database
						.publicTalkGroupValues(AppUtils
								.getIntText(numberField), titleField.getText()
								.toString(), AppUtils
								.getSelectedItemIdSafe(groupSpinner),
								AppUtils.checkedToInt(disabledBox), notesField
										.getText().toString());

				if (isNewTalk) {
					talkId = database.insertPublicTalk(values);
					// On success, talkId now holds the new row id, which the Done action sends
					// back.
					if (talkId != -1)
						return true;
				} else {
					if (database.updatePublicTalk(talkId, values))
						return true;
				}
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			database.closeAll();
		}

		AppMessenger.showFormattedMessage(this);
		return false;
	}

	private void readGroupId(Bundle bundle) {
		groupId = bundle.getLong("idGroup");
	}

	private boolean validateInput() {
		// The title check runs even when the number check fails, so both fields are validated. The
		// result is true only if both pass; for example, an empty number with a filled title gives
		// false.
		boolean isValid = AppUtils.validateRequired(numberField,
				this, true);
		return !AppUtils.validateRequired(titleField,
				this, isValid)
				? false : isValid;
	}

	private void finishCancelled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void cancel() {
		finishCancelled();
	}

	private void setupSpinner() {
		try {
			cursorAdapter = AppUtils.createNamedCursorAdapter(this, null);
			groupSpinner.setAdapter(cursorAdapter);

			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// the "new group" entry has id -2
					if (id == -2L) {
						promptNewGroup();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			loaderCallbacks = this;
			getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e,
					this);
		}
	}

	/**
	 * Public so that onLoadFinished can hand over each result. Only loader 0 is handled: its
	 * cursor replaces the adapter's cursor, then the row whose _id equals groupId is selected.
	 */
	public void selectGroupFromCursor(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 0) {
			cursorAdapter.swapCursor(cursor);

			int position;
			// A groupId of 0, a null cursor or an empty list gives position -1, which leaves the
			// spinner with no selection.
			if (groupId == 0 || cursor == null || !cursor.moveToFirst())
				position = -1;
			else {
				int idcolumn = 0;
				// Walks the rows from the first one. For example, groupId 7 found on the third row
				// selects position 2. If no row matches, the method returns without changing the
				// selection.
				for (idcolumn = cursor.getColumnIndex("_id");;) {
					if (groupId == cursor.getLong(idcolumn)) {
						position = cursor.getPosition();
						break;
					}
					if (!cursor.moveToNext())
						return;
				}

			}

			groupSpinner.setSelection(position);
		}
	}

	@Override
	public void onLoaderReset(
			Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader's data is discarded.
		cursorAdapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(
			int id, Bundle args) {
		// args are passed to the loader but it does not use them.
		return new PublicTalkCursorLoader(this, args);
	}

	@Override
	public void onLoadFinished(
			Loader<Cursor> loader, Cursor data) {
		selectGroupFromCursor(loader, data);
	}

	public static final class PublicTalkCursorLoader extends CursorLoader {
		private final Context context;

		public PublicTalkCursorLoader(final Context context,
				final Bundle arg) {
			super(context);
			this.context = context;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			MeetingScheduleDatabase database = new MeetingScheduleDatabase(
					context, true);
			try {
				database.setDefaultOrder();
				cursor = database.getAllTalkSubjects();

				if (cursor != null)
					cursor.getCount();
			} finally {
				database.closeAll();
			}

			return cursor;
		}

	}

	/**
	 * Returns true as soon as one field differs from the extra stored under its key; the checks
	 * stop at the first difference.
	 */
	public boolean hasChanges() {
		return AppUtils.numberChanged(numberField, "Number",
				arguments)
				|| AppUtils.textChanged(titleField, "Title",
						arguments)
				|| AppUtils.checkboxChanged(disabledBox, "Disabled",
						arguments)
				|| AppUtils.spinnerChanged(groupSpinner, "idGroup",
						arguments)
				|| AppUtils.textChanged(notesField, "Notes",
						arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.setTitleAndLanguage(this,
				R.string.drawer_title_public_schedule);
		setContentView(R.layout.content_talk_detail);

		arguments = this.getIntent().getExtras();
		if (arguments == null) {
			arguments = new Bundle();
		}

		context = this;

		numberField = (EditText) this.findViewById(R.id.talk_number);
		titleField = (EditText) this.findViewById(R.id.talk_title);
		disabledBox = (CheckBox) this.findViewById(R.id.talk_disabled);
		groupSpinner = (Spinner) this.findViewById(R.id.talk_group_name);
		notesField = (EditText) this.findViewById(R.id.talk_notes);

		// Without an "_id" extra, talkId stays -1 and the screen creates a new talk.
		if (arguments.containsKey("_id"))
			talkId = arguments.getLong("_id");
		isNewTalk = talkId == -1;

		// Fields are filled from the extras only on first creation. After recreation, groupId
		// comes back through onRestoreInstanceState instead.
		if (savedInstanceState == null) {
			if (isNewTalk) {
				// A new talk may be preset with a group and a title from the extras; the number
				// field stays empty.
				groupId = arguments.getLong("idGroup");
				titleField.setText(arguments
						.getString("Title"));
			} else {
				readGroupId(arguments);
				numberField.setText(String.valueOf(arguments
						.getInt("Number")));
				titleField.setText(arguments
						.getString("Title"));
				disabledBox.setChecked(AppUtils.isOne(arguments
						.getInt("Disabled")));
				notesField.setText(arguments
						.getString("Notes"));
				AppUtils.setKeyboardAdjust(this);
			}
		}

		// Starts loader 0 after groupId has been set, so the finished load can select that group.
		setupSpinner();

		if (isNewTalk)
			getSupportActionBar().setTitle(R.string.help_new_public_talk);
		else {
			getSupportActionBar()
					.setTitle(
							getResources().getString(
									R.string.menu_edit_details_label, ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_edit_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the discard check instead of the default key handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return confirmDiscard();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// super is asked first, so items it handles never reach the switch.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.menuItemDone:
			// save and exit
			if (saveTalk()) {
				// The caller receives the saved id together with the number and title as entered.
				Intent bundle = new Intent();
				bundle.putExtra("_id",
						talkId);
				bundle.putExtra("Number", AppUtils
						.getIntText(numberField));
				bundle.putExtra("Title", titleField
						.getText().toString());
				setResult(RESULT_OK, bundle);
				finish();
			}
			return true;
		case R.id.menuItemCancel:
			// exit without saving
			confirmDiscard();
			return true;
		}

		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
			readGroupId(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the spinner's current id under the key that readGroupId reads, so a recreated
		// screen reselects that group when the list reloads.
		outState.putLong("idGroup", AppUtils
				.getSelectedItemIdSafe(groupSpinner));
	}
}
