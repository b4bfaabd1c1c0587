/*
 * Activity screen that edits one publisher availability record: a publisher chosen through an
 * autocomplete field, start and end dates, a service-or-overtime choice, notes, and a list of
 * weekday hour slots. For an existing record the fields come from the launching intent's extras,
 * and the slots arrive in the background from a cursor loader keyed on the record id. For a new
 * record only the publisher may be prefilled. Each slot lives twice, as a ScheduleSlot in the
 * slots list and as a TimeSlotView row in slotContainer, and adding, editing and removing keep
 * both in step. Saving validates the form, writes the record row, then hands the slot list to the
 * database; the launching extras also serve as the baseline for spotting unsaved changes, and
 * rotation state goes through the instance bundle.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;

import app.db.BaseCursorAdapter;
import app.db.ImageLoader;
import app.share.FileUtils.ShareAction;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublisherScheduleDetailSave extends AppCompatActivity implements
		LoaderManager.LoaderCallbacks {

	/**
	 * Launching intent extras, replaced by an empty bundle when absent so later lookups always
	 * have a bundle; also the baseline that hasUnsavedChanges compares against.
	 */
	private Bundle extras;
	/**
	 * Id of the chosen publisher, with 0 meaning none; set by the suggestion converter, the
	 * validator, the picker result and restored state.
	 */
	private long publisherId;
	private EditTextAutoComplete studentInput;
	private EditTextDate startDate, endDate;
	private RadioGroup availabilityGroup;
	private EditText notesField;
	private ImageLoader dbHelper;
	private Context context;
	private boolean isNew = false;
	private MeetingScheduleDatabase dataSource;
	private Button addButton;
	/**
	 * -1 marks a new record; after a successful insert it holds the new row id.
	 */
	private long scheduleId = -1;
	/**
	 * ScheduleSlot entries, kept in the same order as the TimeSlotView children of slotContainer.
	 */
	private List slots = new ArrayList();
	private LinearLayout slotContainer;
	/**
	 * Set whenever a slot is added, edited or removed; passed to saveScheduleHours, counted as an
	 * unsaved change, and kept across rotation.
	 */
	private boolean timesChanged = false;
	private View.OnClickListener slotClickListener;
	private LoaderManager.LoaderCallbacks loaderCallbacks;

	/**
	 * Loads the slot rows for the record id passed under "_id" in the loader args, using its own
	 * database connection opened and closed within a single load.
	 */
	public static final class ScheduleCursorLoader extends CursorLoader {
		private final Context context;
		private final long scheduleId;

		public ScheduleCursorLoader(Context context, Bundle args) {
			super(context);

			this.context = context;
			this.scheduleId = args.getLong("_id");
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			MeetingScheduleDatabase database = new MeetingScheduleDatabase(
					context, true);
			try {
				database.setDefaultOrder();
				cursor = database.getScheduleHours(scheduleId);

				// Warm up the cursor to prevent access on a closed resource
				if (cursor != null) {
					cursor.getCount();
				}
			} finally {
				// Runs even when the query throws; the returned cursor is later read and closed by
				// loadSlotsFromCursor.
				database.close();
			}

			return cursor;
		}
	}

	/**
	 * One row in slotContainer showing a slot's weekday and hour range; click handling goes to the
	 * inner container, so a listener receives that container and reaches this row through
	 * getParent.
	 */
	class TimeSlotView extends RelativeLayout {
		private ScheduleSlot slot;
		private TextView dayText, hoursText;
		private RelativeLayout container;

		public void refresh() {
			dayText.setText(slot.getDayOfWeek(context));
			hoursText.setText(slot.getHours(context));
		}

		public ScheduleSlot getSlot() {
			return slot;
		}

		public void setSlot(ScheduleSlot slot) {
			this.slot = slot;
			// The view id is the negated slot index, e.g. index 2 gives id -2.
			this.setId(-slot.index);
			refresh();
		}

		public TimeSlotView(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.time_slot_view, this,
					true);
			container = (RelativeLayout) findViewById(R.id.container);
			dayText = (TextView) findViewById(R.id.dayOfWeekText);
			hoursText = (TextView) findViewById(R.id.hoursText);
		}

		@Override
		public boolean performClick() {
			return container.performClick();
		}

		@Override
		public void setOnClickListener(OnClickListener l) {
			container.setOnClickListener(l);
		}
	}

	/**
	 * One weekday hour range with start and end hour strings; index is fixed at construction and
	 * seeds both the row's view id and the bundle key suffix.
	 */
	public static class ScheduleSlot {
		protected int dayOfWeek;
		protected String hourStart;
		protected String hourEnd;
		final int index;

		public ScheduleSlot(int slotIndex, int dayOfWeek, String hourStart,
				String hourEnd) {
			index = slotIndex;
			this.dayOfWeek = dayOfWeek;
			this.hourStart = hourStart;
			this.hourEnd = hourEnd;
		}

		/**
		 * Builds the bundle key suffix, e.g. slot 3 gives "_3", so its day is stored under
		 * "DayOfWeek_3".
		 */
		private String keySuffix(int slotIndex) {
			return "_".concat(String.valueOf(slotIndex));
		}

		/**
		 * Reads back the keys SaveInstanceState wrote for the same index; absent keys yield Bundle
		 * defaults, 0 for the day and null for the hours.
		 */
		protected ScheduleSlot(Bundle savedInstanceState, int slotIndex) {
			index = slotIndex;
			String suffix = keySuffix(slotIndex);
			dayOfWeek = savedInstanceState
					.getInt("DayOfWeek".concat(suffix));
			hourStart = savedInstanceState
					.getString("HourStart".concat(suffix));
			hourEnd = savedInstanceState
					.getString("HourEnd".concat(suffix));
		}

		public void SaveInstanceState(Bundle outState) {
			String suffix = keySuffix(index);
			outState.putInt("DayOfWeek".concat(suffix), dayOfWeek);
			outState.putString("HourStart".concat(suffix), hourStart);
			outState.putString("HourEnd".concat(suffix), hourEnd);
		}

		public String getDayOfWeek(Context context) {
			return DateUtils.getWeekdayLong(context, dayOfWeek);
		}

		/**
		 * Start and end are joined by ScheduleNavigator.appendArrow into a single display string.
		 */
		public String getHours(Context context) {
			return ScheduleNavigator.appendArrow(context, new StringBuilder(), hourStart,
					hourEnd).toString();
		}
	}

	/**
	 * Shows a message titled with the short action label; on confirmation the screen closes with
	 * RESULT_OK only when deleteSchedule returns true, otherwise it stays open.
	 */
	private void confirmAndSave() {
		AppUtils.showPlainMessage(this,
				getActionLabel(true),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (deleteSchedule()) {
							finishWithResult();
						}
					}
				});
	}

	/**
	 * With unsaved changes it asks whether to discard them and returns false, since finishing then
	 * waits for the Yes button; with none it finishes as canceled at once and returns true.
	 */
	private boolean confirmExit() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
					.setTitle(getTitle())
					.setIcon(AppUtils.getSecondaryIcon(this))
					.setMessage(R.string.discard_changes)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishCanceled();
								}
							}).setNegativeButton(R.string.no, null).show();

			return false;
		} else {
			finishCanceled();

			return true;
		}
	}

	/**
	 * Opens the slot dialog: a null argument adds a new slot, a row argument edits it or offers
	 * deletion.
	 */
	private void showSlotDialog(final TimeSlotView slotToEdit) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.hour_slot_detail_view,
				null);
		final Spinner dayOfWeek = (Spinner) view
				.findViewById(R.id.sl_dayOfWeek);
		final EditTextHour hourEnd = (EditTextHour) view
				.findViewById(R.id.ht_hourEnd);
		final EditTextHour hourStart = (EditTextHour) view
				.findViewById(R.id.ht_hourStart);
		StringUtils.appendSuffixToViewIds(this, view, R.id.wd_hourEnd,
				R.id.wd_hourStart, R.id.wd_dayOfWeek);
		dayOfWeek
				.setAdapter(AppUtils.createStringAdapter(this, R.array.days_of_week));
		if (slotToEdit != null) {
			AppUtils.setSpinnerSelection(dayOfWeek,
					ArrangementDetailSave.normalizeDayOfWeek(slotToEdit.getSlot().dayOfWeek));
			hourStart.setText(slotToEdit.getSlot().hourStart);
			hourEnd.setText(slotToEdit.getSlot().hourEnd);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// NOTE: The callback will recreated below
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false);
		// The delete button exists only when editing a row, and removes both the list entry and
		// the view.
		if (slotToEdit != null) {
			builder.setNeutralButton(
					getString(R.string.delete_item, ""),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeSlot(slotToEdit);
						}
					});
		}
		final AlertDialog dialog = builder.create();
		dialog.show();

		// The OK listener is replaced after show() because the builder's button listener would
		// dismiss the dialog on any click; this way a failed validation keeps it open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Get entered block data
						boolean isValid = true;
						if (!AppUtils.validateSpinner(dayOfWeek,
								PublisherScheduleDetailSave.this, true))
							isValid = false;
						// Hours are checked only when at least one is filled; with both empty the
						// slot is accepted with empty hour strings.
						if ((!StringUtils.isEditTextEmpty(hourStart) || !StringUtils
								.isEditTextEmpty(hourEnd))) {
							if (!hourStart.validate(isValid, true)) {
								isValid = false;
							}
							if (!hourEnd.validate(isValid, true)) {
								isValid = false;
							}
							// Verify start is less than end
							if (isValid
									&& !StringUtils
											.isGreater(
													hourEnd.getText().toString(),
													hourStart.getText().toString())) {
								hourEnd.setError(getString(R.string.greater_than_from));
								hourEnd.requestFocus();
								isValid = false;
							}
						}
						if (isValid) {
							timesChanged = true;
							int selectedDayOfWeek = dayOfWeek
									.getSelectedItemPosition();
							// Spinner position 7 is stored as day 0; every other position is
							// stored unchanged.
							if (selectedDayOfWeek == 7) {
								selectedDayOfWeek = 0;
							}
							// Editing changes the ScheduleSlot in place, so the slots list sees
							// the new values without reinsertion; refresh redraws the row text.
							if (slotToEdit != null) {
								slotToEdit.getSlot().dayOfWeek = selectedDayOfWeek;
								slotToEdit.getSlot().hourStart = hourStart.getText().toString();
								slotToEdit.getSlot().hourEnd = hourEnd.getText().toString();
								slotToEdit.refresh();
							} else {
								addSlot(selectedDayOfWeek, hourStart.getText()
										.toString(), hourEnd.getText()
										.toString());
							}
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * Wires the publisher autocomplete so that each path changing its text also sets publisherId:
	 * suggestion conversion, filtering, validation, the search button opening the picker, and long
	 * press opening the new or detail screen, all with request code 3, whose result
	 * onActivityResult reads back.
	 */
	private void setupStudentField() {
		dbHelper = new ImageLoader(context);
		
		BaseCursorAdapter adapter = ScheduleListFragment2.createStudentsAdapter(context, dbHelper);
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

			@Override
			public CharSequence convertToString(Cursor cursor) {
				// Choosing a suggestion records its id as a side effect of converting the row to
				// display text.
				publisherId = cursor.getLong(cursor
						.getColumnIndexOrThrow("_id"));
				return cursor
						.getString(cursor
								.getColumnIndexOrThrow("FullName"));
			}
		});
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint clears the selection and supplies no cursor.
				if (constraint == null) {
					publisherId = 0;
					return null;
				}

				// Picker queries use the shared, lazily opened connection that onDestroy releases.
				MeetingScheduleDatabase database = getDatabase();
				return database.queryStudentsForPicker(constraint.toString());
			}
		});
		studentInput.setAdapter(adapter);
		studentInput.setValidator(new AutoCompleteTextView.Validator() {

			@Override
			public boolean isValid(CharSequence text) {
				// Typed text is valid only if it resolves by name to a nonzero publisher id.
				publisherId = ScheduleNavigator
						.getIdByName(context, text);
				return publisherId != 0;
			}

			@Override
			public CharSequence fixText(CharSequence invalidText) {
				publisherId = 0;
				return null;
			}
		});

		studentInput
				.setOnClickSearchListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PublisherScheduleDetailSave.this,
								StudentListActivity.class);
						intent.putExtra("ForSelection", true);
						PublisherScheduleDetailSave.this.startActivityForResult(intent,
								3);

					}
				});
		studentInput
				.setOnLongClickSearchListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// Without a chosen publisher, long press opens the new-publisher screen;
						// with one, it opens that publisher's details, skipped when no bundle is
						// found for the id. Returning false reports the long click as not
						// consumed.
						if (publisherId == 0) {
							ScheduleNavigator
									.openStudentNew(PublisherScheduleDetailSave.this,
											3);

						} else {
							Bundle bundle = ScheduleNavigator
									.loadSpecialEventBundle(publisherId,
											PublisherScheduleDetailSave.this.context);
							if (bundle != null)
								ScheduleNavigator.openStudentDetailView(
										PublisherScheduleDetailSave.this, publisherId,
										bundle.getString("FullName"),
										bundle.getInt("Favorite"),
										3);
						}

						return false;
					}
				});
	}

	private void setupButtons() {
		addButton = (Button) findViewById(R.id.addTimeSlotButton);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prepareEdit();
				showSlotDialog(null);
			}
		});
		// One listener shared by every slot row; clicks arrive from the row's inner container, so
		// getParent yields the TimeSlotView.
		slotClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prepareEdit();
				TimeSlotView parent = (TimeSlotView) view.getParent();
				showSlotDialog(parent);
			}
		};
	}

	/**
	 * Starts loader 0 for the current scheduleId; forceLoad makes it query right away, and the
	 * results reach onLoadFinished.
	 */
	private void initLoader() {
		loaderCallbacks = this;

		Bundle args = new Bundle();
		args.putLong("_id", scheduleId);
		this.getSupportLoaderManager().initLoader(0, args, loaderCallbacks).forceLoad();
	}

	/**
	 * Runs every check even after one fails, passing each the running result: publisher id,
	 * required start date, optional end date, end not before start, and at least one slot. Error
	 * markers on the end date and add button are cleared before rechecking.
	 */
	private boolean validateInput() {
		boolean isValid = true;

		// Validate publisher
		studentInput.validateIfChanged();
		if (!studentInput.validateId(isValid, this.publisherId))
			isValid = false;
		if (!startDate.validate(isValid, true))
			isValid = false;
		endDate.setError(null);
		if (!endDate.validate(isValid, false))
			isValid = false;
		// The order check runs only when an end date was given and all earlier checks passed;
		// equal dates pass, since only a start after the end fails.
		if (!endDate.isEmptyDate()) {
			if (isValid
					&& startDate.getDate().isAfter(endDate.getDate())) {
				endDate.setError(context.getString(R.string.greater_than_from));
				endDate.requestFocus();
				isValid = false;
			}
		}
		addButton.setError(null);
		// The slot count is checked only once every other field is valid, e.g. an empty slot list
		// with valid fields marks the add button and returns false.
		if (isValid && slots.size() == 0) {
			addButton.setError(context
					.getString(R.string.exactly_one_hour_slot_required));
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Creates a row bound to the slot, appends it after the existing rows, and attaches the shared
	 * click listener.
	 */
	private TimeSlotView addSlotView(ScheduleSlot slot) {
		TimeSlotView view = new TimeSlotView(this);
		view.setSlot(slot);
		slotContainer.addView(view);
		view.setOnClickListener(slotClickListener);
		return view;
	}

	private void addSlot(int dayOfWeek, String hourStart, String hourEnd) {
		// The index only seeds the view id; saving the state numbers the keys by list position.
		ScheduleSlot slot = new ScheduleSlot(slotContainer.getChildCount(),
				dayOfWeek, hourStart, hourEnd);
		slots.add(slot);
		addSlotView(slot);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		switch (loader.getId()) {
		case 0:
			loadSlotsFromCursor(loader, (Cursor) data);
			break;
		}
	}

	/**
	 * Clears the slot list and refills it from the cursor rows, numbering each slot by its list
	 * position; a null cursor leaves the list empty.
	 */
	public void loadSlotsFromCursor(Loader loader, Cursor data) {
		slots.clear();
		Cursor cursor = data;
		if (cursor == null) {
			return;
		}

		if (cursor.moveToFirst()) {
			int dayColumn = cursor
					.getColumnIndexOrThrow("DayOfWeek");
			int hourStartColumn = cursor
					.getColumnIndexOrThrow("HourStart");
			int hourEndColumn = cursor
					.getColumnIndexOrThrow("HourEnd");
			do {
				ScheduleSlot slot = new ScheduleSlot(slots.size(),
						cursor.getInt(dayColumn),
						cursor.getString(hourStartColumn),
						cursor.getString(hourEndColumn));
				slots.add(slot);
				addSlotView(slot);
			} while (cursor.moveToNext());
		}
		// Closed here once read, after the last row or when there were no rows.
		cursor.close();
	}

	/**
	 * Returns 1 when the service button is checked and 0 otherwise; this is the value saved and
	 * compared against the "availability" extra.
	 */
	private int getAvailability() {
		return availabilityGroup.getCheckedRadioButtonId() == R.id.rbservice ? 1
				: 0;
	}

	/**
	 * Opens the connection on first use and reuses it for picker queries until releaseDatabase.
	 */
	private MeetingScheduleDatabase getDatabase() {
		if (dataSource == null) {
			dataSource = new MeetingScheduleDatabase(this, true);
			dataSource.setDefaultOrder();
		}
		return dataSource;
	}

	private void releaseDatabase() {
		if (dataSource != null) {
			dataSource.close();
			dataSource = null;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new ScheduleCursorLoader(this, args);
	}

	/*
	 * Android Methods
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 3 results with extras set the publisher id and name.
		if (resultCode == RESULT_OK && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null && requestCode == 3) {
				this.publisherId = extras
						.getLong("_id");
				studentInput
						.setText(extras
								.getString("FullName"));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate and defaulted to an empty bundle so every later
		// containsKey or get call has a bundle.
		extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();

		super.onCreate(savedInstanceState);

		AppUtils.setTitleAndLanguage(this,
				R.string.headingPublisherScheduleEntry);
		setContentView(R.layout.publisher_schedule_detail_view);

		context = this;
		studentInput = (EditTextAutoComplete) findViewById(R.id.editTextName);
		startDate = (EditTextDate) findViewById(R.id.wd_editTextStartDate);
		endDate = (EditTextDate) findViewById(R.id.wd_editTextEndDate);
		availabilityGroup = (RadioGroup) findViewById(R.id.radioGroupSchedule);
		notesField = (EditText) findViewById(R.id.wd_editTextNotes);
		slotContainer = (LinearLayout) findViewById(R.id.scheduleViewContainer);
		StringUtils.appendSuffixToViews(this, R.id.studentNameGroup,
				R.id.studentValidationView);

		// Buttons are wired before slots can be loaded or restored because addSlotView attaches
		// slotClickListener.
		setupButtons();

		if (extras.containsKey("_id"))
			scheduleId = extras
					.getLong("_id");
		isNew = scheduleId == -1;

		// Fields are filled from extras only on a fresh start; after recreation
		// onRestoreInstanceState refills fields and slots, and the loader is not started again.
		if (savedInstanceState == null) {

			if (isNew) {
				// Prepopulate new records
				if (extras.containsKey("idPublisher")) {
					this.publisherId = extras
							.getLong("idPublisher");
					studentInput
							.setText(extras
									.getString("PublisherName"));
				}
				// New records default to service.
				setAvailability(true);

				if (AppUtils.isEmptyText(studentInput))
					studentInput.requestFocus();
			} else {
				restoreFields(extras);

				notesField
						.setText(extras
								.getString("Notes"));

				// For an existing record the slot rows arrive asynchronously through the loader.
				initLoader();
				AppUtils.setKeyboardAdjust(this);
			}
		}

		dbHelper = new ImageLoader(this);

		setupStudentField();

		if (isNew) {
			this.getSupportActionBar().setTitle(R.string.input_prompt_save);
		} else {
			this.getSupportActionBar()
					.setTitle(
							getResources()
									.getString(R.string.app_action_save_item, ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.detail_menu, menu);

		// Both share items are visible; the menu_save item is hidden for a new record and, for an
		// existing one, relabelled with the delete_item text.
		menu.findItem(R.id.menu_SMS).setVisible(true);
		menu.findItem(R.id.menu_mail).setVisible(true);
		MenuItem item = menu.findItem(R.id.menu_save);
		if (isNew) {
			item.setVisible(false);
		} else {
			item.setTitle(getString(R.string.delete_item,
					getString(R.string.headingPublisherScheduleEntry)));
		}

		return true;
	}

	@Override
	public void onDestroy() {
		// Stops loader 0 and closes the picker connection before the activity goes away.
		this.getSupportLoaderManager().destroyLoader(0);
		dbHelper.clearCache();
		releaseDatabase();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The superclass gets first claim; only unhandled items reach the switch.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.menu_done:
			// On success the result carries the record id, which for a new record is the one just
			// inserted.
			if (saveSchedule()) {
				Intent intent = new Intent();
				intent.putExtra("_id", scheduleId);
				setResult(RESULT_OK, intent);
				finish();
			}
			return true;
		case R.id.menu_save:
			confirmAndSave();
			return true;
		case R.id.menu_mail:
			shareSchedule(ShareAction.Send);
			return true;
		case R.id.menu_SMS:
			shareSchedule(ShareAction.Share);
			return true;
		case R.id.menu_cancel:
			confirmExit();
			return true;
		}

		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			restoreFields(savedInstanceState);
			restoreSlots(savedInstanceState);
			this.timesChanged = savedInstanceState.getBoolean("TimesHasChanged");
		}
	}

	/**
	 * Rebuilds slots 0 to Count-1 from suffixed keys; without a Count key nothing is added.
	 */
	private void restoreSlots(Bundle savedInstanceState) {
		int count = savedInstanceState.getInt("Count", 0);
		for (int index = 0; index < count; index++) {
			ScheduleSlot slot = new ScheduleSlot(savedInstanceState, index);
			slots.add(slot);
			addSlotView(slot);
		}
	}

	/**
	 * Writes Count and each slot under keys numbered by list position, so keys always run 0 to
	 * Count-1 as restoreSlots expects; e.g. two slots with indices 0 and 2 are saved as "_0" and
	 * "_1".
	 */
	private void saveSlots(Bundle savedInstanceState) {
		savedInstanceState.putInt("Count", slots.size());
		for (int position = 0; position < slots.size(); position++) {
			ScheduleSlot slot = (ScheduleSlot) slots.get(position);
			new ScheduleSlot(position, slot.dayOfWeek, slot.hourStart,
					slot.hourEnd).SaveInstanceState(savedInstanceState);
		}
	}

	/**
	 * Removes the slot from both the list and the container.
	 */
	private void removeSlot(TimeSlotView slot) {
		timesChanged = true;
		slots.remove(slot.getSlot());
		slotContainer.removeView(slot);
	}

	private void persistSchedule(MeetingScheduleDatabase database) {
		database.saveScheduleHours(scheduleId, slots, timesChanged);
	}

	/**
	 * Uses a separate connection opened with the false flag and closed in every case. Returns true
	 * only when validation passes and either the insert yields an id other than -1 or the update
	 * succeeds; every other path, including an exception reported through AppMessenger, falls
	 * through to showFormattedMessage and returns false.
	 */
	private boolean saveSchedule() {
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
		try {
			if (validateInput()) {
				database.setDefaultOrder();
				ContentValues values = database.publisherAvailabilityValues(
						publisherId, startDate.getDate(), endDate.getDate(),
						getAvailability(), notesField.getText().toString());
				if (isNew) {
					scheduleId = database.insertSchedule(values);
					if (scheduleId != -1) {
						persistSchedule(database);
						return true;
					}
				} else {
					if (database.updatePublishersSchedule(scheduleId, values)) {
						persistSchedule(database);
						return true;
					}
				}
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			database.close();
		}
		AppMessenger.showFormattedMessage(this);

		return false;
	}

	/**
	 * Returns what isPublisherScheduleExists reports for the current id, or false when it throws;
	 * the connection is closed either way.
	 */
	private boolean deleteSchedule() {
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);

		try {
			database.setDefaultOrder();
			return database.isPublisherScheduleExists(scheduleId);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			database.close();
		}
		return false;
	}

	/**
	 * Reads the same keys from either the launching extras or the rotation bundle; a missing
	 * availability reads as 0, which selects overtime.
	 */
	private void restoreFields(Bundle savedInstanceState) {
		this.publisherId = savedInstanceState
				.getLong("idPublisher");
		studentInput.setText(savedInstanceState
				.getString("FullName"));
		startDate.restoreState(savedInstanceState,
				"Ini");
		endDate.restoreState(savedInstanceState,
				"End");
		setAvailability(savedInstanceState
				.getInt("availability") == 1);
	}

	private void setAvailability(boolean isService) {
		availabilityGroup.check(isService ? R.id.rbservice : R.id.rbovertime);
	}

	/**
	 * Compares the current form with the launching extras; for a new record the baseline
	 * availability is 1, matching the default set in onCreate. For example, a new record opened
	 * without extras reports a change as soon as any publisher is chosen, since its id differs
	 * from the default 0.
	 */
	public boolean hasUnsavedChanges() {
		int savedAvailability = isNew ? 1 : extras
				.getInt("availability");
		return this.publisherId != extras
				.getLong("idPublisher")
				|| AppUtils.dateChangedByKey(
						startDate,
						"Ini",
						extras)
				|| AppUtils
						.dateChangedByKey(
								endDate,
								"End",
								extras)
				|| getAvailability() != savedAvailability
				|| this.timesChanged
				|| AppUtils
						.textChanged(
								notesField,
								"Notes",
								extras);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Support flipping the device while adding publishers
		outState.putLong("idPublisher",
				publisherId);
		outState.putString("FullName", studentInput
				.getText().toString());
		outState.putInt("availability", getAvailability());
		outState.putBoolean("TimesHasChanged", this.timesChanged);
		startDate
				.saveState(outState,
						"Ini");
		endDate.saveState(outState,
				"End");
		this.saveSlots(outState);
	}

	private void finishWithResult() {
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void prepareEdit() {
	}

	/**
	 * Builds a formatted message with publisher, dates, service flag, one bullet per slot in list
	 * order and the notes, then sends it through the chosen share action with the long label.
	 */
	private void shareSchedule(ShareAction shareAction) {
		HtmlMessageBuilder builder = new HtmlMessageBuilder(this);
		builder.appendTitleRes(R.string.section_publisher, true);
		builder.appendBullet(studentInput.getText().toString());
		builder.appendTitleRes(R.string.dates, true);
		builder.appendFormattedBullet(R.string.start, startDate.toString());
		builder.appendFormattedBullet(R.string.end, endDate.toString());
		builder.appendFormattedBullet(R.string.service,
				getString(getAvailability() == 1 ? R.string.yes : R.string.no));
		builder.appendTitleRes(R.string.hours);
		Iterator slotIt = this.slots.iterator();
		while (slotIt.hasNext()) {
			ScheduleSlot slot = (ScheduleSlot) slotIt.next();
			builder.appendBullet(StringUtils.joinWithLabel(this,
					slot.getDayOfWeek(this), slot.getHours(this)));
		}
		builder.appendSection(notesField.getText().toString());
		builder.sendText(shareAction, getActionLabel(false));
	}

	private void finishCanceled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The short caption is the entry heading; otherwise the publisher section title.
	 */
	private String getActionLabel(boolean shortCaption) {
		return getString(shortCaption ? R.string.headingPublisherScheduleEntry : R.string.section_publisher);
	}
}
