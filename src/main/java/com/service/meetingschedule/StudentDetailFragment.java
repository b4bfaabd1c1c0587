/*
 * Edits one student record in an Android fragment. The form is filled from the fragment arguments
 * or a saved-state bundle, and role rows are shown or hidden by sex, status position and the
 * ProfilePreferences flags. Two loaders on the activity's loader manager feed it: id 0 fills the
 * service-group spinner and id 1 builds task rows, where each row's TaskRow tag keeps the stored
 * values and its CheckBox and Button hold the edited ones. Frequencies are kept as Integer tags on
 * buttons and edited in a ViewFrequency dialog. trySave validates the form and clears roles that
 * are not allowed, then saveStudent inserts or updates the student and its task participants;
 * hasUnsavedChanges compares every widget with the arguments.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.cursorlist.IdFragment;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.ScheduleNavigator.ProfilePreferences;

import java.util.ArrayList;
import java.util.List;

public class StudentDetailFragment extends IdFragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * Group chosen for the student when the spinner is hidden. It comes from the arguments or
	 * saved state, is set by createGroup, and is used by showGroupCursor to pick the matching
	 * spinner row.
	 */
	private long groupId = 0;
	private boolean groupSelected = false;
	/**
	 * Host activity cast in onAttach and cleared in onDetach. It supplies the loader manager, the
	 * result intent and the favorite flag.
	 */
	private StudentDetailSaveActivity activity;
	private LoaderManager.LoaderCallbacks loaderCallbacks;
	private SimpleCursorAdapter groupAdapter;
	private StatusSpinnerAdapter statusAdapter;
	/**
	 * Profile flags built in onCreateView. They decide which sections, spinner entries and loaders
	 * are used, so every later step reads them after that point.
	 */
	private ProfilePreferences accessRights;

	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private ButtonContact contactButton;
	private SwitchCompat sexSwitch;
	private CheckBox disabledCheckBox;
	private CheckBox bibleReadingCheckBox;
	private CheckBox assistantCheckBox;
	private CheckBox initialCallCheckBox;
	private CheckBox returnVisitsCheckBox;
	private CheckBox bibleStudyCheckBox;
	private CheckBox explainingCheckBox;
	private CheckBox talkCheckBox;
	private ViewFrequency frequencyView;
	private View prayersRow;
	private LinearLayout taskContainer;
	private View meetingRow;
	private CheckBox prayersCheckBox;
	private View chairmanLAMMRow;
	private CheckBox chairmanLAMMCheckBox;
	private View treasuresRow;
	private CheckBox treasuresCheckBox;
	private View gemsRow;
	private CheckBox gemsCheckBox;
	private View discussionRow;
	private CheckBox discussionCheckBox;
	private View counselorRow;
	private CheckBox counselorCheckBox;
	private View livingRow;
	private CheckBox livingCheckBox;
	private View congregationBSRow;
	private CheckBox congregationBSCheckBox;
	private View readerBSRow;
	private CheckBox readerBSCheckBox;
	private View chairmanRow;
	private CheckBox chairmanCheckBox;
	private View readerWRow;
	private CheckBox readerWCheckBox;
	private Button prayersFrequencyButton;
	private Button chairmanLAMMFrequencyButton;
	private Button treasuresFrequencyButton;
	private Button gemsFrequencyButton;
	private Button discussionFrequencyButton;
	private Button counselorFrequencyButton;
	private Button livingFrequencyButton;
	private Button congregationBSFrequencyButton;
	private Button readerBSFrequencyButton;
	private Button chairmanFrequencyButton;
	private Button readerWFrequencyButton;
	private Spinner groupSpinner;
	private CheckBox publicWitnessingCheckBox;
	private CheckBox publicMetropolitanCheckBox;
	private CheckBox transportCheckBox;
	private CheckBox fieldServiceMeetingCheckBox;
	private Button publicWitnessingFrequencyButton;
	private Button fieldServiceMeetingFrequencyButton;
	private View.OnClickListener frequencyClickListener;
	private Spinner statusSpinner;
	private EditTextDate birthDateEdit;
	private TableRow statusRow;
	private EditTextDate baptismDateEdit;
	private CheckBox pioneerCheckBox;
	private EditText phoneEdit;
	private EditText emailEdit;
	private EditText notesEdit;

	/**
	 * One inflated row view per task, in cursor or bundle order. It stays null until tasks are
	 * loaded or restored, and every task method checks for that.
	 */
	private List taskRows;
	/**
	 * Per-row data attached to each task row view as its tag. checked and frequency hold the
	 * values as stored, so they are the baseline that the row's widgets are compared with; the
	 * five int fields are eligibility flags that filterTasks tests against 1.
	 */
	private static class TaskRow
	{
		long taskId;
		String taskName;
		boolean checked;
		int frequency;
		int elders;
		int assistants;
		int baptizedBrothers;
		int publishersMale;
		int baptizedSisters;
	}

	/**
	 * Inflates one task row, attaches the tag and fills the CheckBox and Button with the shown
	 * values, which can differ from tag.checked and tag.frequency after a restore.
	 * frequencyClickListener must already exist, so bindFrequencyButtons has to run first.
	 */
	private void addTaskRow(TaskRow tag, boolean checked, int frequency,
							LayoutInflater inflater, LinearLayout.LayoutParams params)
	{
		View row = inflater.inflate(R.layout.row_task, null);
		row.setTag(tag);
		row.setLayoutParams(params);
		CheckBox checkBox = (CheckBox)row.findViewById(R.id.taskCheck);
		checkBox.setText(tag.taskName);
		checkBox.setChecked(checked);
		Button frequencyButton = (Button)row.findViewById(R.id.taskFrequencyButton);
		setFrequency(frequencyButton, frequency);
		frequencyButton.setOnClickListener(frequencyClickListener);
		taskContainer.addView(row);
		taskRows.add(row);
	}

	private void setupStatusSpinner()
	{
		// The adapter receives the same accessRights object so its isEnabled can grey out status
		// entries this profile may not choose.
		statusAdapter = new StatusSpinnerAdapter(context,
				R.layout.status_spinner_item, context.getResources().getStringArray(R.array.statusTextArray), accessRights);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		statusSpinner.setAdapter(statusAdapter);
	}

	private void setupGroupSpinner()
	{
		try
		{
			// The adapter starts without a cursor; the group loader started below swaps one in
			// through showGroupCursor.
			groupAdapter = AppUtils.createCursorAdapter(context, null);
			groupSpinner.setPrompt("teste");
			groupSpinner.setAdapter(groupAdapter);
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> view, View v, int pos, long id)
				{
					// -2 is the entry that creates a new group
					if (id == -2L)
					{
						// createGroup shows the dialog, and the selection is reset afterwards so
						// the spinner is not left on the creation entry.
						createGroup();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});

			// initLoader reuses a running loader with id 0 if one exists, so recreating the view
			// does not start a second group query.
			loaderCallbacks = this;
			activity.getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
		}
		catch (Exception ex)
		{
			AppMessenger.reportActivityException(ex, activity);
		}
	}

	/**
	 * Opens the new-group dialog. The listener inserts the group, keeps its id in groupId and
	 * restarts loader 0, so showGroupCursor can select the new row once the fresh cursor arrives.
	 */
	private void createGroup()
	{
		AppUtils.showNewGroupDialogDefault(activity, new AppUtils.GroupCreateListener()
		{
			@Override
			public long onNewGroup(String groupName, View v)
			{
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
				try
				{
					db.setDefaultOrder();
					groupId = db.addServiceGroup(groupName);
				}
				finally
				{
					db.close();
				}
				AppUtils.restartLoader(StudentDetailFragment.this, 0, null, loaderCallbacks, false);
				// Marks the activity so that its caller is told the group list changed.
				activity.actionBarRefresh = true;
				activity.setActivityResult();
				return groupId;
			}
		});
		groupSpinner.setSelection(AdapterView.INVALID_POSITION);
	}

	/**
	 * Shows role rows by status position and sex. Men need position 2 or more for the meeting row
	 * and position 3 or more for the other roles, but a role that is already checked stays visible
	 * below 3. Example: a man at position 2 with treasures checked keeps the treasures row while
	 * gems stays hidden. Prayers and the two reader rows need only position 2, whatever the sex.
	 */
	private void updateVisibility()
	{
		int status = getStatusPosition();
		if (sexSwitch.isChecked())
		{
			meetingRow.setVisibility(status >= 2 ? View.VISIBLE : View.GONE);
			chairmanLAMMRow.setVisibility(status >= 3 || chairmanLAMMCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			treasuresRow.setVisibility(status >= 3 || treasuresCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			gemsRow.setVisibility(status >= 3 || gemsCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			discussionRow.setVisibility(status >= 3 || discussionCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			counselorRow.setVisibility(status >= 3 || counselorCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			livingRow.setVisibility(status >= 3 || livingCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			congregationBSRow.setVisibility(status >= 3 || congregationBSCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			chairmanRow.setVisibility(status >= 3 ? View.VISIBLE : View.GONE);
		}
		else
		{
			meetingRow.setVisibility(View.GONE);
			chairmanLAMMRow.setVisibility(View.GONE);
			treasuresRow.setVisibility(View.GONE);
			gemsRow.setVisibility(View.GONE);
			discussionRow.setVisibility(View.GONE);
			counselorRow.setVisibility(View.GONE);
			livingRow.setVisibility(View.GONE);
			congregationBSRow.setVisibility(View.GONE);
			chairmanRow.setVisibility(View.GONE);
		}
		prayersRow.setVisibility(status >= 2 ? View.VISIBLE : View.GONE);
		readerBSRow.setVisibility(status >= 2 ? View.VISIBLE : View.GONE);
		readerWRow.setVisibility(status >= 2 ? View.VISIBLE : View.GONE);
		// Task rows depend on the same status and sex, so they are filtered again on every change.
		filterTasks();
	}

	private String getFullName()
	{
		return AppUtils.joinTexts(context, firstNameEdit, lastNameEdit);
	}

	/**
	 * The Integer tag is the value that getFrequency reads; the button text is only its formatted
	 * display.
	 */
	private void setFrequency(Button frequencyButton, int frequency)
	{
		frequencyButton.setText(ScheduleNavigator.formatPercent(frequency));
		frequencyButton.setTag(frequency);
	}

	/**
	 * For a new student opened for a given task (argument idTask), that task's row starts checked.
	 */
	private boolean isCurrentTask(long taskId)
	{
		return hasNoItemId() && arguments.containsKey("idTask") && taskId == arguments.getLong("idTask");
	}

	/**
	 * Builds the task rows from the loader 1 cursor. A row counts as stored when its idParticipant
	 * column is not null, and that sets tag.checked. Example: a row with idParticipant null and
	 * Frequency 100 gives an unchecked row whose button shows 100. Exceptions are reported and the
	 * rows built so far are kept.
	 */
	private void loadTasks(Cursor cursor)
	{
		try
		{
			// A fresh list is made even when the cursor is empty, so saveTasks records a count of
			// 0 and a restore does not query again.
			taskRows = new ArrayList();
			if (cursor != null && cursor.moveToFirst())
			{
				int columnTaskId = cursor.getColumnIndex("idTask");
				int columnTaskName = cursor.getColumnIndex("Name");
				int columnElders = cursor.getColumnIndex("Elders");
				int columnAssistants = cursor.getColumnIndex("Assistants");
				int columnBaptizedBrothers = cursor.getColumnIndex("BaptizedBrothers");
				int columnPublishersMale = cursor.getColumnIndex("PublishersMale");
				int columnBaptizedSisters = cursor.getColumnIndex("BaptizedSisters");
				int columnParticipantId = cursor.getColumnIndex("idParticipant");
				int columnFrequency = cursor.getColumnIndex("Frequency");
				LayoutInflater inflater = LayoutInflater.from(activity);
				LinearLayout.LayoutParams params = createRowParams();
				do
				{
					TaskRow tag = new TaskRow();
					tag.taskId = cursor.getLong(columnTaskId);
					tag.taskName = cursor.getString(columnTaskName);
					tag.checked = !cursor.isNull(columnParticipantId);
					tag.frequency = cursor.getInt(columnFrequency);
					if (isCurrentTask(tag.taskId))
					{
						// The forced check goes into the baseline as well as the widget, so
						// hasTaskChanges does not count this row as changed.
						tag.checked = true;
					}
					boolean checked = tag.checked;
					int frequency = tag.frequency;
					tag.elders = cursor.getInt(columnElders);
					tag.assistants = cursor.getInt(columnAssistants);
					tag.baptizedBrothers = cursor.getInt(columnBaptizedBrothers);
					tag.publishersMale = cursor.getInt(columnPublishersMale);
					tag.baptizedSisters = cursor.getInt(columnBaptizedSisters);
					addTaskRow(tag, checked, frequency, inflater, params);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
		}
		filterTasks();
	}

	private LinearLayout.LayoutParams createRowParams()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Top margin of 8 dp, converted to pixels for this display, separates stacked task rows.
		params.setMargins(0, AppUtils.dpToPxInt(activity, 8), 0, 0);
		return params;
	}

	/**
	 * Position in the status array. The rules in this class use it as a rank from 0 to 4, so
	 * reordering the array resource would change every threshold.
	 */
	private int getStatusPosition()
	{
		return statusSpinner.getSelectedItemPosition();
	}
	
	/**
	 * Shows a task row only when its flag matches the status position: 1 needs publishersMale for
	 * a man, 2 needs baptizedBrothers or baptizedSisters by sex, 3 needs assistants and 4 needs
	 * elders. Example: a woman at position 2 sees rows with baptizedSisters == 1. Position 0 hides
	 * every row, and the container is hidden when no row is visible.
	 */
	private void filterTasks()
	{
		try
		{
			int visibleCount = 0;
			if (taskRows != null)
			{
				int status = getStatusPosition();
				for (Object row : taskRows)
				{
					TaskRow tag = (TaskRow)((View)row).getTag();
					boolean visible =  status == 1 && (tag.publishersMale == 1 && sexSwitch.isChecked()) ||
							status == 2 && (sexSwitch.isChecked() ? tag.baptizedBrothers == 1 : tag.baptizedSisters == 1) ||
							status == 3 && tag.assistants == 1 ||
							status == 4 && tag.elders == 1;
					if (visible)
					{
						visibleCount++;
						((View)row).setVisibility(View.VISIBLE);
					}
					else
					{
						((View)row).setVisibility(View.GONE);
					}
				}
			}
			taskContainer.setVisibility(visibleCount > 0 ? View.VISIBLE : View.GONE);
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		// Both loader ids use this class; itemId is read at creation, and loadInBackground uses it
		// only for id 1.
		return new ParticipantCursorLoader(context, id, itemId);
	}

	private long getGroupId()
	{
		// With soProfile the spinner's selected id is saved; otherwise the stored groupId is kept
		// so a hidden spinner cannot change the group.
		return accessRights.soProfile ? AppUtils.getSelectedItemIdSafe(groupSpinner) : groupId;
	}
	
	/**
	 * Gives the new cursor to the adapter and selects the row whose _id equals groupId. When
	 * groupId is 0, the cursor is null or empty, or no row matches, nothing is selected, because
	 * the loop only breaks on a match.
	 */
	private void showGroupCursor(Cursor c)
	{
		groupAdapter.swapCursor(c);
		if (groupId == 0 || c == null || !c.moveToFirst())
		{
			groupSpinner.setSelection(AdapterView.INVALID_POSITION);
		}
		else
		{
			do
			{
				if (groupId == c.getLong(c.getColumnIndexOrThrow("_id")))
				{
					groupSpinner.setSelection(c.getPosition());
					break;
				}
			}
			while (c.moveToNext());
		}
	}
	
	private void startLoader()
	{
		loaderCallbacks = this;
		// Task loader; initLoader reuses an existing loader with id 1 and hands back its data if
		// it already has some.
		activity.getSupportLoaderManager().initLoader(1, null, loaderCallbacks);
	}
	
	/**
	 * Writes each task row under keys numbered from 1, such as idTask1 and CheckedLast1. Tag
	 * values go under plain keys and widget values under keys with "Last", so a restored row keeps
	 * both the stored baseline and the user's edits.
	 */
	private void saveTasks(Bundle outState)
	{
		if (taskRows != null)
		{
			outState.putInt("Count", taskRows.size());
			int rowCount = 0;
			for (Object row : taskRows)
			{
				rowCount++;
				TaskRow tag = (TaskRow)((View)row).getTag();
				outState.putLong("idTask" + rowCount, tag.taskId);
				outState.putString("Task" + rowCount, tag.taskName);
				outState.putBoolean("Checked" + rowCount, tag.checked);
				outState.putInt("Frequency" + rowCount, tag.frequency);
				outState.putInt("Elders" + rowCount, tag.elders);
				outState.putInt("Assistants" + rowCount, tag.assistants);
				outState.putInt("BaptizedBrothers" + rowCount, tag.baptizedBrothers);
				outState.putInt("PublishersMale" + rowCount, tag.publishersMale);
				outState.putInt("BaptizedSisters" + rowCount, tag.baptizedSisters);
				CheckBox taskCheck = (CheckBox)((View)row).findViewById(R.id.taskCheck);
				outState.putBoolean("Checked" + "Last" + rowCount, taskCheck.isChecked());
				Button frequencyButton = (Button)((View)row).findViewById(R.id.taskFrequencyButton);
				outState.putInt("Frequency" + "Last" + rowCount, getFrequency(frequencyButton));
			}
		}
	}
	
	private void restoreTasks(Bundle savedInstanceState)
	{
		try
		{
			// Without a Count key no rows were saved, so the rows are queried from the database
			// instead.
			if (!savedInstanceState.containsKey("Count"))
			{
				startLoader();
			}
			else
			{
				taskRows = new ArrayList();
				int count = savedInstanceState.getInt("Count");
				if (count > 0)
				{
					LayoutInflater inflater = LayoutInflater.from(activity);
					LinearLayout.LayoutParams params = createRowParams();
					for (int row = 1; row <= count; row++)
					{
						TaskRow tag = new TaskRow();
						tag.taskId = savedInstanceState.getLong("idTask" + row);
						tag.taskName = savedInstanceState.getString("Task" + row);
						tag.checked = savedInstanceState.getBoolean("Checked" + row);
						tag.frequency = savedInstanceState.getInt("Frequency" + row);
						// The "Last" keys feed the widgets while the plain keys rebuild the tag,
						// so hasTaskChanges still compares with the stored values.
						boolean checked = savedInstanceState.getBoolean("Checked" + "Last" + row);
						int frequency = savedInstanceState.getInt("Frequency" + "Last" + row);
						tag.elders = savedInstanceState.getInt("Elders" + row);
						tag.assistants = savedInstanceState.getInt("Assistants" + row);
						tag.baptizedBrothers = savedInstanceState.getInt("BaptizedBrothers" + row);
						tag.publishersMale = savedInstanceState.getInt("PublishersMale" + row);
						tag.baptizedSisters = savedInstanceState.getInt("BaptizedSisters" + row);
						addTaskRow(tag, checked, frequency, inflater, params);
					}
				}
			}
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
		}
	}

	/**
	 * Takes the dialog title from the first child of the button's parent, which must be a
	 * LinearLayout whose first child is the task's CheckBox.
	 */
	private CharSequence getTaskName(Button button)
	{
		LinearLayout row = (LinearLayout)button.getParent();
		CheckBox taskCheck = (CheckBox)row.getChildAt(0);
		return taskCheck.getText();
	}
	
	private int getFrequency(Button frequencyButton)
	{
		Object tag = frequencyButton.getTag();
		// A button whose tag was never set counts as 100.
		return tag == null ? 100 : (Integer)tag;
	}

	/**
	 * Finds the fixed frequency buttons and gives them and all task rows a single click listener.
	 * Each click builds a new ViewFrequency seeded from the button's value and shows it in a
	 * dialog; OK writes the value back to that button and Cancel leaves it as it was.
	 */
	private void bindFrequencyButtons(View v)
	{
		prayersFrequencyButton = (Button)v.findViewById(R.id.prayersFrequencyButton);
		chairmanLAMMFrequencyButton = (Button)v.findViewById(R.id.chairmanLAMMFrequencyButton);
		treasuresFrequencyButton = (Button)v.findViewById(R.id.treasuresFrequencyButton);
		gemsFrequencyButton = (Button)v.findViewById(R.id.gemsFrequencyButton);
		discussionFrequencyButton = (Button)v.findViewById(R.id.discussionFrequencyButton);
		counselorFrequencyButton = (Button)v.findViewById(R.id.counselorFrequencyButton);
		livingFrequencyButton = (Button)v.findViewById(R.id.livingFrequencyButton);
		congregationBSFrequencyButton = (Button)v.findViewById(R.id.congregationBSFrequencyButton);
		readerBSFrequencyButton = (Button)v.findViewById(R.id.readerBSFrequencyButton);
		chairmanFrequencyButton = (Button)v.findViewById(R.id.chairmanFrequencyButton);
		readerWFrequencyButton = (Button)v.findViewById(R.id.readerWFrequencyButton);
		publicWitnessingFrequencyButton = (Button)v.findViewById(R.id.publicWitnessingFrequencyButton);
		fieldServiceMeetingFrequencyButton = (Button)v.findViewById(R.id.fieldServiceMeetingFrequencyButton);	
		frequencyClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Button frequencyButton = (Button)v;
				final ViewFrequency frequencyView = new ViewFrequency(context);
				frequencyView.setFrequency(getFrequency(frequencyButton));
				// The view gets 8 dp padding on the sides and bottom and 16 dp on top, converted
				// to pixels.
				int margin = (int)AppUtils.dpToPx(context, 8);
				frequencyView.setPadding(
						margin, (int)AppUtils.dpToPx(context, 16), margin, margin);
				new AlertDialog.Builder(context)
					.setTitle(getTaskName(frequencyButton))
					.setView(frequencyView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							setFrequency(frequencyButton, frequencyView.getFrequencyValue());
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
		};
		prayersFrequencyButton.setOnClickListener(frequencyClickListener);
		chairmanLAMMFrequencyButton.setOnClickListener(frequencyClickListener);
		treasuresFrequencyButton.setOnClickListener(frequencyClickListener);
		gemsFrequencyButton.setOnClickListener(frequencyClickListener);
		discussionFrequencyButton.setOnClickListener(frequencyClickListener);
		counselorFrequencyButton.setOnClickListener(frequencyClickListener);
		livingFrequencyButton.setOnClickListener(frequencyClickListener);
		congregationBSFrequencyButton.setOnClickListener(frequencyClickListener);
		readerBSFrequencyButton.setOnClickListener(frequencyClickListener);
		chairmanFrequencyButton.setOnClickListener(frequencyClickListener);
		readerWFrequencyButton.setOnClickListener(frequencyClickListener);
		publicWitnessingFrequencyButton.setOnClickListener(frequencyClickListener);
		fieldServiceMeetingFrequencyButton.setOnClickListener(frequencyClickListener);
	}
	
	private void saveFrequency(Button frequencyButton, String key, Bundle outState)
	{
		outState.putInt(key, getFrequency(frequencyButton));
	}
	
	/**
	 * Writes task participants for itemId, so the student must already exist. A checked row that
	 * was stored gets a frequency update only when its value changed, and a checked row that was
	 * not stored is inserted with the button's value. Example: stored at 100 and now 50 calls
	 * setTaskFrequency; newly checked at 75 adds a participant at 75.
	 */
	private void saveTaskChanges(MeetingScheduleDatabase db)
	{
		if (taskRows != null)
		{
			for (Object row : taskRows)
			{
				TaskRow tag = (TaskRow)((View)row).getTag();
				CheckBox taskCheck = (CheckBox)((View)row).findViewById(R.id.taskCheck);
				if (taskCheck.isChecked())
				{
					Button frequencyButton = (Button)((View)row).findViewById(R.id.taskFrequencyButton);       
					if (tag.checked)
					{
						if (tag.frequency != getFrequency(frequencyButton))
						{
							db.setTaskFrequency(tag.taskId, itemId, getFrequency(frequencyButton));													
						}
					}
					else
					{
						db.addTaskParticipant(db.taskParticipantValues(tag.taskId, itemId, getFrequency(frequencyButton)));
					}							
				}
				else
				{
					if (tag.checked)
					{
						db.hasTaskParticipant(tag.taskId, itemId);
					}
				}
			}
		}
	}
	
	private void clearFrequency()
	{
		frequencyView.resetProgress();
	}
	
	/**
	 * A missing key gives 100, the same default as getFrequency.
	 */
	private void restoreFrequency(Button frequencyButton, String key, Bundle savedInstanceState)
	{
		setFrequency(frequencyButton, savedInstanceState.containsKey(key) ? savedInstanceState.getInt(key) : 100);
	}
		
	/**
	 * Reads the keys written by onSaveInstanceState, and onCreateView passes it the arguments
	 * bundle, so both bundles must use the same key names. A missing Status gives position 0 and a
	 * missing idGroup gives 0.
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		statusSpinner.setSelection(savedInstanceState.getInt("Status", 0));
		birthDateEdit.restoreState(savedInstanceState, "Birth");
		baptismDateEdit.restoreState(savedInstanceState, "Bapt");
		groupId = savedInstanceState.getLong("idGroup");
		restoreFrequency(prayersFrequencyButton, "PrayersFrequency", savedInstanceState);
		restoreFrequency(chairmanLAMMFrequencyButton, "ChairmanLAMMFrequency", savedInstanceState);
		restoreFrequency(treasuresFrequencyButton, "TreasuresFrequency", savedInstanceState);
		restoreFrequency(gemsFrequencyButton, "GemsFrequency", savedInstanceState);
		restoreFrequency(discussionFrequencyButton, "DiscussionFrequency", savedInstanceState);
		restoreFrequency(counselorFrequencyButton, "CounselorFrequency", savedInstanceState);
		restoreFrequency(livingFrequencyButton, "LivingFrequency", savedInstanceState);
		restoreFrequency(congregationBSFrequencyButton, "CongregationBSFrequency", savedInstanceState);
		restoreFrequency(readerBSFrequencyButton, "ReaderBSFrequency", savedInstanceState);
		restoreFrequency(chairmanFrequencyButton, "ChairmanFrequency", savedInstanceState);
		restoreFrequency(readerWFrequencyButton, "ReaderWFrequency", savedInstanceState);
		restoreFrequency(publicWitnessingFrequencyButton, "PublicWitnessingFrequency", savedInstanceState);
		restoreFrequency(fieldServiceMeetingFrequencyButton, "FieldServiceMeetingFrequency", savedInstanceState);
	}
	
	private static boolean isDateChanged(EditTextDate dateEdit, String dateName, Bundle savedInstanceState)
	{
		// Rebuilds the date saved under the same name that EditTextDate.saveState used and
		// compares it with the field.
		return !dateEdit.getDate().sameAs(new SimpleDate(savedInstanceState, dateName));
	}

	private static boolean isTextChanged(EditText textEdit, String comparisonText)
	{
		// A null stored text counts as empty, so an empty field against a missing key is not a
		// change.
		return !StringUtils.equalsNullSafe(textEdit.getText().toString(), StringUtils.nullToEmpty(comparisonText));
	}
	
	private static boolean isCheckBoxChanged(CheckBox checkBox, String key, Bundle savedInstanceState)
	{
		// Checkbox states are stored as ints; a missing key reads as 0.
		return checkBox.isChecked() != AppUtils.isOne(savedInstanceState.getInt(key));
	}

	/**
	 * Only men see the two sex-limited checkboxes, and allowSelection lets men choose status
	 * positions 3 and 4 in the adapter.
	 */
	private void onSexChanged(boolean isMale)
	{
		bibleReadingCheckBox.setVisibility(isMale ? View.VISIBLE : View.GONE);
		talkCheckBox.setVisibility(isMale ? View.VISIBLE : View.GONE);
		sexSwitch.setText(isMale ? R.string.male : R.string.female);
		// This only changes which entries the adapter enables; a position already selected is left
		// alone, and validateForm rejects a woman at position 3 or more.
		statusAdapter.allowSelection = isMale;
	}

	/**
	 * Called for both new and existing students. Keys missing from the arguments read as 0.
	 */
	private void loadRoleChecks()
	{
		prayersCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Prayers")));
		chairmanLAMMCheckBox.setChecked(AppUtils.isOne(arguments.getInt("ChairmanLAMM")));
		treasuresCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Treasures")));
		gemsCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Gems")));
		discussionCheckBox.setChecked(AppUtils.isOne(arguments.getInt("discussion")));
		counselorCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Counselor")));
		livingCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Living")));
		congregationBSCheckBox.setChecked(AppUtils.isOne(arguments.getInt("CongregationBS")));
		readerBSCheckBox.setChecked(AppUtils.isOne(arguments.getInt("ReaderBS")));
		chairmanCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Chairman")));
		readerWCheckBox.setChecked(AppUtils.isOne(arguments.getInt("ReaderW")));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Key names here must match restoreState, saveTasks and the date and contact save calls.
		super.onSaveInstanceState(outState);
		outState.putInt("Status", getStatusPosition());
		contactButton.saveState(outState);
		birthDateEdit.saveState(outState, "Birth");
		baptismDateEdit.saveState(outState, "Bapt");
		saveFrequency(prayersFrequencyButton, "PrayersFrequency", outState);
		saveFrequency(chairmanLAMMFrequencyButton, "ChairmanLAMMFrequency", outState);
		saveFrequency(treasuresFrequencyButton, "TreasuresFrequency", outState);
		saveFrequency(gemsFrequencyButton, "GemsFrequency", outState);
		saveFrequency(discussionFrequencyButton, "DiscussionFrequency", outState);
		saveFrequency(counselorFrequencyButton, "CounselorFrequency", outState);
		saveFrequency(livingFrequencyButton, "LivingFrequency", outState);
		saveFrequency(congregationBSFrequencyButton, "CongregationBSFrequency", outState);
		saveFrequency(readerBSFrequencyButton, "ReaderBSFrequency", outState);
		saveFrequency(chairmanFrequencyButton, "ChairmanFrequency", outState);
		saveFrequency(readerWFrequencyButton, "ReaderWFrequency", outState);
		// getGroupId is saved rather than the spinner position, so the group survives the spinner
		// being refilled after a restore.
		outState.putLong("idGroup", getGroupId());
		saveFrequency(publicWitnessingFrequencyButton, "PublicWitnessingFrequency", outState);
		saveFrequency(fieldServiceMeetingFrequencyButton, "FieldServiceMeetingFrequency", outState);
		saveTasks(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		// This runs after onCreateView, so the widgets and frequencyClickListener exist before the
		// saved values are applied.
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null)
		{
			restoreState(savedInstanceState);
			contactButton.restoreState(savedInstanceState);
			if (accessRights.cbeProfile)
			{
				// Task rows are only used with cbeProfile; without it taskRows stays null.
				restoreTasks(savedInstanceState);
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = (StudentDetailSaveActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The context and arguments fields are set here, before onCreateView, which reads them.
		context = getActivity();
		arguments = getArguments();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		dispatchLoadFinished(loader, (Cursor)data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Binds every widget first, then sets listeners, hides sections by profile and fills the
		// form. bindFrequencyButtons must run before the fields are filled because restoreState
		// and task rows use the buttons and their listener, and setupStatusSpinner must run before
		// onSexChanged sets allowSelection.
		View view = inflater.inflate(R.layout.fragment_student_detail, container, false);
		accessRights = new ProfilePreferences(context);
		firstNameEdit = (EditText)view.findViewById(R.id.firstNameEdit);
		lastNameEdit = (EditText)view.findViewById(R.id.lastNameEdit);
		contactButton = (ButtonContact)view.findViewById(R.id.contactButton);
		sexSwitch = (SwitchCompat)view.findViewById(R.id.sexSwitch);
		disabledCheckBox = (CheckBox)view.findViewById(R.id.disabledCheck);
		bibleReadingCheckBox = (CheckBox)view.findViewById(R.id.bibleReadingCheck);
		assistantCheckBox = (CheckBox)view.findViewById(R.id.assistantCheck);
		initialCallCheckBox = (CheckBox)view.findViewById(R.id.initialCallCheck);
		returnVisitsCheckBox = (CheckBox)view.findViewById(R.id.returnVisitsCheck);
		bibleStudyCheckBox = (CheckBox)view.findViewById(R.id.bibleStudyCheck);
		explainingCheckBox = (CheckBox)view.findViewById(R.id.explainingCheck);
		talkCheckBox = (CheckBox)view.findViewById(R.id.talkCheck);
		frequencyView = (ViewFrequency)view.findViewById(R.id.frequencyView);
		prayersRow = view.findViewById(R.id.prayersRow);
		taskContainer = (LinearLayout)view.findViewById(R.id.taskContainer);
		meetingRow = view.findViewById(R.id.meetingRow);
		prayersCheckBox = (CheckBox)view.findViewById(R.id.prayersCheck);
		chairmanLAMMRow = view.findViewById(R.id.chairmanLAMMRow);
		chairmanLAMMCheckBox = (CheckBox)view.findViewById(R.id.chairmanLAMMCheck);
		treasuresRow = view.findViewById(R.id.treasuresRow);
		treasuresCheckBox = (CheckBox)view.findViewById(R.id.treasuresCheck);
		gemsRow = view.findViewById(R.id.gemsRow);
		gemsCheckBox = (CheckBox)view.findViewById(R.id.gemsCheck);
		discussionRow = view.findViewById(R.id.discussionRow);
		discussionCheckBox = (CheckBox)view.findViewById(R.id.discussionCheck);
		counselorRow = view.findViewById(R.id.counselorRow);
		counselorCheckBox = (CheckBox)view.findViewById(R.id.counselorCheck);
		livingRow = view.findViewById(R.id.livingRow);
		livingCheckBox = (CheckBox)view.findViewById(R.id.livingCheck);
		congregationBSRow = view.findViewById(R.id.congregationBSRow);
		congregationBSCheckBox = (CheckBox)view.findViewById(R.id.congregationBSCheck);
		readerBSRow = view.findViewById(R.id.readerBSRow);
		readerBSCheckBox = (CheckBox)view.findViewById(R.id.readerBSCheck);
		chairmanRow = view.findViewById(R.id.chairmanRow);
		chairmanCheckBox = (CheckBox)view.findViewById(R.id.chairmanCheck);
		readerWRow = view.findViewById(R.id.readerWRow);
		readerWCheckBox = (CheckBox)view.findViewById(R.id.readerWCheck);
		groupSpinner = (Spinner)view.findViewById(R.id.groupContainer).findViewById(R.id.spinner);
		publicWitnessingCheckBox = (CheckBox)view.findViewById(R.id.publicWitnessingCheck);
		publicMetropolitanCheckBox = (CheckBox)view.findViewById(R.id.publicMetropolitanCheck);
		transportCheckBox = (CheckBox)view.findViewById(R.id.transportCheck);
		fieldServiceMeetingCheckBox = (CheckBox)view.findViewById(R.id.fieldServiceMeetingCheck);		
		bindFrequencyButtons(view);
		statusSpinner = (Spinner)view.findViewById(R.id.statusContainer).findViewById(R.id.spinner);
		setupStatusSpinner();
		birthDateEdit = (EditTextDate)view.findViewById(R.id.birthDateEdit);
		statusRow = (TableRow)view.findViewById(R.id.statusRow);
		baptismDateEdit = (EditTextDate)view.findViewById(R.id.baptDateEdit);
		pioneerCheckBox = (CheckBox)view.findViewById(R.id.pioneerCheck);
		phoneEdit = (EditText)view.findViewById(R.id.phoneEdit);
		emailEdit = (EditText)view.findViewById(R.id.emailEdit);
		notesEdit = (EditText)view.findViewById(R.id.notesEdit);
		

		contactButton.attach(activity, new ButtonContact.ContactLoadListener()
		{
			@Override
			public void onContactLoaded(ButtonContact.ContactData loaded, ButtonContact.ContactData selected)
			{
				// When the chosen contact supplies a phone or email it replaces the field. When it
				// supplies none, text already typed is copied into the selected contact data.
				ButtonContact.syncNameFields(loaded, selected, firstNameEdit, lastNameEdit, true);
				if (loaded.mobilePhone != null)
				{
					phoneEdit.setText(loaded.mobilePhone);
				}
				else if (!StringUtils.isEditTextEmpty(phoneEdit))
				{
					selected.mobilePhone = phoneEdit.getText().toString();
				}
				if (loaded.email != null)
				{
					emailEdit.setText(loaded.email);
				}
				else if (!StringUtils.isEditTextEmpty(emailEdit))
				{
					selected.email = emailEdit.getText().toString();
				}
			}
		});
		sexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				onSexChanged(isChecked);
				updateVisibility();
			}
		});
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Positions 2 and above show the row and pioneer box used for baptized members.
				boolean isCongregant = arg2 >= 2;
				statusRow.setVisibility(isCongregant ? View.VISIBLE : View.GONE);
				pioneerCheckBox.setVisibility(!isCongregant ? View.GONE : View.VISIBLE);
				updateVisibility();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		// Sections are hidden by profile: a shared section stays visible while any of its profiles
		// is set, and each single-profile section needs its own flag.
		if (!accessRights.lmmoProfile)
		{
			View spinnerLayout = view.findViewById(R.id.promptSpinnerLayout);
			spinnerLayout.setVisibility(View.GONE);		
		}
		if (!accessRights.lmmoProfile && !accessRights.soProfile && !accessRights.cbeProfile)
		{
			sexSwitch.setVisibility(View.GONE);
		}
		if (!accessRights.lmmoProfile && !accessRights.ptcProfile && !accessRights.cbeProfile)
		{
			view.findViewById(R.id.profilesSection).setVisibility(View.GONE);
		}
		else
		{
			if (!accessRights.lmmoProfile && !accessRights.cbeProfile)
			{
				view.findViewById(R.id.lmmoCbeSection).setVisibility(View.GONE);
			}
			if (!accessRights.lmmoProfile)
			{
				view.findViewById(R.id.lmmoSection).setVisibility(View.GONE);				
			}
			if (!accessRights.cbeProfile && !accessRights.ptcProfile)
			{
				view.findViewById(R.id.cbePtcSection).setVisibility(View.GONE);	
			}
			if (!accessRights.cbeProfile)
			{
				view.findViewById(R.id.cbeSection).setVisibility(View.GONE);	
			}
		}
		if (accessRights.soProfile)
		{
			setupGroupSpinner();
		}
		else
		{
			view.findViewById(R.id.groupRowTableRow).setVisibility(View.GONE);
		}
		if (savedInstanceState == null)
		{
			if (arguments.containsKey("_id"))
			{
				// The arguments hold the same keys as a saved state, so the status, dates, group
				// and frequency buttons reuse the restore path.
				restoreState(arguments);
				contactButton.setContactAndThumbnail(arguments.getString("IdContact"), arguments.getString("thumbnailUri"));
				firstNameEdit.setText(arguments.getString("FirstName"));
				lastNameEdit.setText(arguments.getString("LastName"));
				sexSwitch.setChecked(arguments.getInt("SexMF", 1) == 1);
				// Called directly because setChecked only notifies the listener when the state
				// changes, and the labels and allowSelection must be set either way.
				onSexChanged(sexSwitch.isChecked());
				disabledCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Disabled")));
				bibleReadingCheckBox.setChecked(AppUtils.isOne(arguments.getInt("BibleReading")));
				assistantCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Assistant")));
				initialCallCheckBox.setChecked(AppUtils.isOne(arguments.getInt("InitialCall")));
				returnVisitsCheckBox.setChecked(AppUtils.isOne(arguments.getInt("ReturnVisits")));
				bibleStudyCheckBox.setChecked(AppUtils.isOne(arguments.getInt("BibleStudy")));
				explainingCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Explaining")));
				talkCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Talk")));
				// A missing Frequency key gives 0 here, while hasUnsavedChanges compares against a
				// default of 100.
				frequencyView.setFrequency(arguments.getInt("Frequency"));
				updateVisibility();
				loadRoleChecks();
				pioneerCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Pioneer")));
				publicWitnessingCheckBox.setChecked(AppUtils.isOne(arguments.getInt("PublicWitnessing")));
				publicMetropolitanCheckBox.setChecked(AppUtils.isOne(arguments.getInt("PublicMetropolitan")));
				transportCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Transport")));
				fieldServiceMeetingCheckBox.setChecked(AppUtils.isOne(arguments.getInt("FieldServiceMeeting")));
				phoneEdit.setText(arguments.getString("PhoneMobile"));
				emailEdit.setText(arguments.getString("Email"));
				notesEdit.setText(arguments.getString("Notes"));
				AppUtils.setKeyboardAdjust(activity);
			}
			else // new
			{
				contactButton.clearSelection();
				// New students start as male; this also triggers the listener when the switch was
				// off.
				sexSwitch.setChecked(true);
				clearFrequency();
				loadRoleChecks();
				if (arguments.containsKey("FirstName"))
				{
					firstNameEdit.setText(arguments.getString("FirstName"));
				}
				if (arguments.containsKey("Status"))
				{
					statusSpinner.setSelection(arguments.getInt("Status", 0));
				}
				if (arguments.containsKey("Pioneer"))
				{
					pioneerCheckBox.setChecked(AppUtils.isOne(arguments.getInt("Pioneer")));
				}
				groupId = arguments.getLong("idGroup");
				if (groupId == -2L)
				{
					groupId = 0; // ignore special new item
				}
			}
		}
		// a new student cannot be created as disabled
		if (hasNoItemId())
		{
			disabledCheckBox.setEnabled(false);
		}
		// When a saved state exists, onViewStateRestored rebuilds the rows from the bundle or
		// starts the loader itself.
		if (accessRights.cbeProfile && savedInstanceState == null)
		{
			startLoader();
		}
		return view;
	}

	/**
	 * Runs its query in loadInBackground on a connection opened and closed inside that call. Id 0
	 * returns the group names and id 1 returns the task participants for itemId; any other id
	 * returns null.
	 */
	public static final class ParticipantCursorLoader extends CursorLoader
	{
		private final Context context;
		private int loaderId;
		private long itemId;

		public ParticipantCursorLoader(Context context, int loaderId, long itemId)
		{
			super(context);
			this.context = context;
			this.loaderId = loaderId;
			this.itemId = itemId;
		}

		@Override
		public Cursor loadInBackground()
		{
			MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
			Cursor cursor = null;
			try
			{
				db.setDefaultOrder();
				switch (loaderId)
				{
				case 0:	
					cursor = db.getServiceGroupNames();
					break;
				case 1:		
					cursor = db.getTaskParticipants(itemId);
				}
				if (cursor != null)
				{
					// getCount makes the cursor run its query here, on the background thread,
					// before the database is closed in finally.
					cursor.getCount();
				}
			}
			finally
			{
				db.close();
			}
			return cursor;
		}
	}

	/**
	 * Routes each cursor by loader id: 0 to the group spinner and 1 to the task rows. Other ids
	 * are ignored.
	 */
	public void dispatchLoadFinished(Loader loader, Cursor cursor)
	{
		switch (loader.getId())
		{
		case 0:
			showGroupCursor(cursor);
			break;
		case 1:
			loadTasks(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Only the group adapter holds a cursor; task rows copy their values out in loadTasks.
		if (groupAdapter != null)
		{
			groupAdapter.swapCursor(null);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The loaders belong to the activity's loader manager, so the fragment removes the group
		// loader itself before it is destroyed.
		activity.getSupportLoaderManager().destroyLoader(0);
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropped so the detached fragment keeps no reference to the activity.
		activity = null;
	}
	
	@Override
	protected void onItemIdChanged()
	{
	}
	
	/**
	 * These public methods hand contact actions from the host activity to the ButtonContact
	 * widget.
	 */
	public void clearContact()
	{
		contactButton.refreshContact();
	}
	
	/**
	 * Compares every widget with the arguments. For a new student most keys are missing, so the
	 * defaults apply: empty text, unchecked boxes, male, position 0 and frequency 100. The group
	 * spinner is compared only with soProfile. Evaluation stops at the first difference.
	 */
	public boolean hasUnsavedChanges()
	{
		return isTextChanged(firstNameEdit, "FirstName" == null ? null : arguments.getString("FirstName")) ||
				isTextChanged(lastNameEdit, arguments.getString("LastName")) ||
				!StringUtils.equalsNullSafe(contactButton.getContactUri(), arguments.getString("IdContact")) ||
				!StringUtils.equalsNullSafe(contactButton.getThumbnailUri(), arguments.getString("thumbnailUri")) ||
				sexSwitch.isChecked() != (arguments.getInt("SexMF", 1) == 1) ||
				isCheckBoxChanged(disabledCheckBox, "Disabled", arguments) ||
				isCheckBoxChanged(bibleReadingCheckBox, "BibleReading", arguments) ||
				isCheckBoxChanged(assistantCheckBox, "Assistant", arguments) ||
				isCheckBoxChanged(initialCallCheckBox, "InitialCall", arguments) ||
				isCheckBoxChanged(returnVisitsCheckBox, "ReturnVisits", arguments) ||
				isCheckBoxChanged(bibleStudyCheckBox, "BibleStudy", arguments) ||
				isCheckBoxChanged(explainingCheckBox, "Explaining", arguments) ||
				isCheckBoxChanged(talkCheckBox, "Talk", arguments) ||
				frequencyView.getFrequencyValue() != arguments.getInt("Frequency", 100) ||
				isCheckBoxChanged(prayersCheckBox, "Prayers", arguments) ||
				isCheckBoxChanged(chairmanLAMMCheckBox, "ChairmanLAMM", arguments) ||
				isCheckBoxChanged(treasuresCheckBox, "Treasures", arguments) ||
				isCheckBoxChanged(gemsCheckBox, "Gems", arguments) ||
				isCheckBoxChanged(discussionCheckBox, "discussion", arguments) ||
				isCheckBoxChanged(counselorCheckBox, "Counselor", arguments) ||
				isCheckBoxChanged(livingCheckBox, "Living", arguments) ||
				isCheckBoxChanged(congregationBSCheckBox, "CongregationBS", arguments) ||
				isCheckBoxChanged(readerBSCheckBox, "ReaderBS", arguments) ||
				isCheckBoxChanged(chairmanCheckBox, "Chairman", arguments) ||
				isCheckBoxChanged(readerWCheckBox, "ReaderW", arguments) ||
				getStatusPosition() != arguments.getInt("Status", 0) ||
				isCheckBoxChanged(pioneerCheckBox, "Pioneer", arguments) ||
				isDateChanged(birthDateEdit, "Birth", arguments) ||
				isDateChanged(baptismDateEdit, "Bapt", arguments) ||
				(accessRights.soProfile &&
					AppUtils.isSpinnerChanged(groupSpinner, "idGroup", arguments)) ||
				isCheckBoxChanged(publicWitnessingCheckBox, "PublicWitnessing", arguments) ||
				isCheckBoxChanged(publicMetropolitanCheckBox, "PublicMetropolitan", arguments) ||
				isCheckBoxChanged(transportCheckBox, "Transport", arguments) ||
				isCheckBoxChanged(fieldServiceMeetingCheckBox, "FieldServiceMeeting", arguments) ||
				hasTaskChanges() ||
				isTextChanged(phoneEdit, arguments.getString("PhoneMobile")) ||
				isTextChanged(emailEdit, arguments.getString("Email")) ||
				isTextChanged(notesEdit, arguments.getString("Notes"));
	}

	/**
	 * Returns true at the first row whose CheckBox or frequency differs from its tag. Example: tag
	 * frequency 100 against a button holding 50 is a change; a row with no button tag reads as
	 * 100.
	 */
	private boolean hasTaskChanges()
	{
		if (taskRows != null)
		{
			for (Object row : taskRows)
			{
				TaskRow tag = (TaskRow)((View)row).getTag();
				CheckBox taskCheck = (CheckBox)((View)row).findViewById(R.id.taskCheck);
				if (tag.checked != taskCheck.isChecked())
				{
					return true;
				}
				Button frequencyButton = (Button)((View)row).findViewById(R.id.taskFrequencyButton);						
				if (tag.frequency != getFrequency(frequencyButton))
				{
					return true;
				}
			}						
		}
		return false;
	}
	
	public void returnResult()
	{
		// The caller receives the id, which saveStudent sets for a new student, along with the
		// joined name and the favorite flag as an int.
		Intent data = activity.createResultIntent();
		data.putExtra("_id", itemId);
		data.putExtra("FullName", getFullName());
		int favorite = AppUtils.favoriteToInt(activity.favorite);
		data.putExtra("Favorite", favorite);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

	public void reloadContact()
	{
		contactButton.applyPendingContact();
	}

	public void handleContactResult(int requestCode, Intent data)
	{
		contactButton.onActivityResult(requestCode, data);
	}

	/**
	 * Reads every widget into ContentValues and inserts a student when there is no id, or updates
	 * the existing one. Task rows are written only after the student exists, so a new student's
	 * rows use the itemId from addStudent. Any exception is reported and gives false, and the
	 * database is closed in every case.
	 */
	public boolean saveStudent()
	{
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, false);
		try
		{
			db.setDefaultOrder();
			String firstName = firstNameEdit.getText().toString();
			String lastName = lastNameEdit.getText().toString();
			String contactLookup = contactButton.getContactUri();
			String thumbnailUri = contactButton.getThumbnailUri();
			boolean male = sexSwitch.isChecked();
			Integer disabled = AppUtils.checkedToInt(disabledCheckBox);
			int bibleReading = AppUtils.checkedToInt(bibleReadingCheckBox);
			int assistant = AppUtils.checkedToInt(assistantCheckBox);
			int initialCall = AppUtils.checkedToInt(initialCallCheckBox);
			int returnVisits = AppUtils.checkedToInt(returnVisitsCheckBox);
			int bibleStudy = AppUtils.checkedToInt(bibleStudyCheckBox);
			int explaining = AppUtils.checkedToInt(explainingCheckBox);
			int talk = AppUtils.checkedToInt(talkCheckBox);
			int frequency = frequencyView.getFrequencyValue();
			int prayers = AppUtils.checkedToInt(prayersCheckBox);
			int chairmanLAMM = AppUtils.checkedToInt(chairmanLAMMCheckBox);
			int treasures = AppUtils.checkedToInt(treasuresCheckBox);
			int gems = AppUtils.checkedToInt(gemsCheckBox);
			int discussion = AppUtils.checkedToInt(discussionCheckBox);
			int counselor = AppUtils.checkedToInt(counselorCheckBox);
			int living = AppUtils.checkedToInt(livingCheckBox);
			int congregationBS = AppUtils.checkedToInt(congregationBSCheckBox);
			int readerBS = AppUtils.checkedToInt(readerBSCheckBox);
			int chairman = AppUtils.checkedToInt(chairmanCheckBox);
			int readerW = AppUtils.checkedToInt(readerWCheckBox);
			int prayersFrequency = getFrequency(prayersFrequencyButton);
			int chairmanLAMMFrequency = getFrequency(chairmanLAMMFrequencyButton);
			int treasuresFrequency = getFrequency(treasuresFrequencyButton);
			int gemsFrequency = getFrequency(gemsFrequencyButton);
			int discussionFrequency = getFrequency(discussionFrequencyButton);
			int counselorFrequency = getFrequency(counselorFrequencyButton);
			int livingFrequency = getFrequency(livingFrequencyButton);
			int congregationBSFrequency = getFrequency(congregationBSFrequencyButton);
			int readerBSFrequency = getFrequency(readerBSFrequencyButton);
			int chairmanFrequency = getFrequency(chairmanFrequencyButton);
			int readerWFrequency = getFrequency(readerWFrequencyButton);
			int status = getStatusPosition();
			SimpleDate birthDate = birthDateEdit.getDate();
			SimpleDate baptismDate = baptismDateEdit.getDate();
			int pioneer = AppUtils.checkedToInt(pioneerCheckBox);
			long idGroup = getGroupId();
			int fieldServiceMeeting = AppUtils.checkedToInt(fieldServiceMeetingCheckBox);
			int fieldServiceMeetingFrequency = getFrequency(fieldServiceMeetingFrequencyButton);
			int publicWitnessing = AppUtils.checkedToInt(publicWitnessingCheckBox);
			int publicWitnessingFrequency = getFrequency(publicWitnessingFrequencyButton);
			int publicMetropolitan = AppUtils.checkedToInt(publicMetropolitanCheckBox);
			int transport = AppUtils.checkedToInt(transportCheckBox);
			int favorite = AppUtils.favoriteToInt(activity.favorite);
			String phoneMobile = phoneEdit.getText().toString();
			String email = emailEdit.getText().toString();
			String notes = notesEdit.getText().toString();
			ContentValues values = db.buildPublisherValues(
					firstName, lastName, contactLookup, thumbnailUri, male,
					disabled, bibleReading, assistant, initialCall, returnVisits, bibleStudy, explaining, talk, frequency, prayers, chairmanLAMM,
					treasures, gems, discussion, counselor, living, congregationBS,
					readerBS, chairman, readerW, prayersFrequency, chairmanLAMMFrequency, treasuresFrequency, gemsFrequency, discussionFrequency,
					counselorFrequency, livingFrequency, congregationBSFrequency,
					readerBSFrequency, chairmanFrequency, readerWFrequency, status, birthDate, baptismDate, pioneer, idGroup, fieldServiceMeeting, 
					fieldServiceMeetingFrequency, publicWitnessing, publicWitnessingFrequency, publicMetropolitan, transport, favorite, phoneMobile, email, notes);
			if (hasNoItemId())
			{
				itemId = db.addStudent(values);
				// An insert result of -1 ends the save before any task rows are written.
				if (itemId == -1)
				{
					return false;
				}
				saveTaskChanges(db);
			}
			else
			{
				if (!db.updateStudent2(itemId, values))
				{
					return false;
				}
				// An existing student's task rows are rewritten only when at least one row differs
				// from its baseline.
				if (hasTaskChanges())
				{
					saveTaskChanges(db);
				}
			}
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
			return false;
		}
		finally
		{
			db.close();
		}		
		return true;
	}

	public boolean trySave()
	{
		// validateForm also unchecks roles the status and sex do not allow, so it must run before
		// saveStudent reads the checkboxes.
		if (validateForm())
		{
			return saveStudent();
		}
		return false;
	}

	/**
	 * A first name is required, and a woman at status position 3 or more is rejected with the
	 * error on both the switch and the selected spinner text. On success it clears the role boxes
	 * that the position does not allow, using the same limits as updateVisibility. Example: a man
	 * at position 2 keeps prayers and both readers, and the other eight roles are unchecked.
	 */
	public boolean validateForm()
	{
		boolean result = AppUtils.validateRequired(firstNameEdit, context, true);
		if (!sexSwitch.isChecked() && getStatusPosition() >= 3)
		{
			sexSwitch.setError(context.getString(R.string.male_cannot_be_so));
			TextView selectedTextView = (TextView)statusSpinner.getSelectedView();
			if (selectedTextView != null)
			{
				selectedTextView.setError(context.getString(R.string.male_cannot_be_so));
			}
			result = false;
		}
		else
		{
			// Errors from an earlier failed attempt are cleared here so they do not stay on
			// screen.
			sexSwitch.setError(null);
			TextView selectedTextView = (TextView)statusSpinner.getSelectedView();
			if (selectedTextView != null)
			{
				selectedTextView.setError(null);
			}						
		}
		if (result)
		{
			int status = getStatusPosition();
			if (sexSwitch.isChecked())
			{
				if (status < 2)
				{
					prayersCheckBox.setChecked(false);
				}
				if (status < 3)
				{
					chairmanLAMMCheckBox.setChecked(false);
				}
				if (status < 3)
				{
					treasuresCheckBox.setChecked(false);
				}
				if (status < 3)
				{
					gemsCheckBox.setChecked(false);
				}
				if (status < 3)
				{
					discussionCheckBox.setChecked(false);
				}
				if (status < 3)
				{
					counselorCheckBox.setChecked(false);
				}
				if (status < 3)
				{
					livingCheckBox.setChecked(false);
				}
				if (status < 3)
				{
					congregationBSCheckBox.setChecked(false);
				}
				if (status < 3)
				{
					chairmanCheckBox.setChecked(false);
				}
			}
			else
			{
				prayersCheckBox.setChecked(false);
				chairmanLAMMCheckBox.setChecked(false);
				treasuresCheckBox.setChecked(false);
				gemsCheckBox.setChecked(false);
				discussionCheckBox.setChecked(false);
				counselorCheckBox.setChecked(false);
				livingCheckBox.setChecked(false);
				congregationBSCheckBox.setChecked(false);
				chairmanCheckBox.setChecked(false);
			}	
			// Both readers need position 2 whatever the sex, as in updateVisibility.
			if (status < 2)
			{
				readerBSCheckBox.setChecked(false);
				readerWCheckBox.setChecked(false);
			}
		}
		return result;
	}

	/**
	 * Adapter that disables status entries by profile and sex. getDropDownView shows disabled
	 * entries as disabled, and returning false from areAllItemsEnabled makes the spinner ask
	 * isEnabled for each position. Position 0 needs lmmoProfile, position 1 needs any of three
	 * profiles, positions 3 and 4 need allowSelection, and every other position is always enabled.
	 */
	private static class StatusSpinnerAdapter extends ArrayAdapter
	{
		public boolean allowSelection = false;
		ProfilePreferences accessRights;

		public StatusSpinnerAdapter(Context context, int textViewResourceId,
				String[] objects, ProfilePreferences accessRights)
		{
			super(context, textViewResourceId, objects);
			this.accessRights = accessRights;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getDropDownView(position, convertView, parent);
			v.setEnabled(isEnabled(position));
			return v;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			switch (position)
			{
			case 0:
				return accessRights.lmmoProfile;	
			case 1:
				return accessRights.lmmoProfile || accessRights.soProfile || accessRights.cbeProfile;	
			case 3:
			case 4:
				return allowSelection;			
			default:
				return true;
			}
		}
	}
}
