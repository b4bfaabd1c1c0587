/*
 * Edits one service assignment in an activity where the chosen location's group type decides the
 * form: type 1 shows a conductor with a multi-choice group list, and a location of any other type
 * shows hour rows that each hold their own publishers. Existing values arrive as intent extras,
 * and the group-dependent lists come either from those extras or from an AsyncTaskLoader whose
 * SaveState onLoadFinished applies to the button, info view and row views. The rows list and the
 * child views of rowContainer are kept in the same order, so a row's index in one is its index in
 * the other. Picker screens answer through onActivityResult by request code: 1 for the location, 2
 * for the conductor and 3 for a row's publishers. Saving writes the assignment row first and its
 * mode-specific relations after it, through one database helper that is closed afterwards.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.db.BaseCursorAdapter;
import app.db.ImageLoader;
import app.share.FileUtils.ShareAction;
import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.meetingschedule.ScheduleNavigator.ListSelection;
import androidx.cursoradapter.widget.SimpleCursorAdapter.CursorToStringConverter;
import app.cursorlist.PopupMenuHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServiceAssignmentDetailSave extends AppCompatActivity implements LoaderManager.LoaderCallbacks
{
    /**
     * True while assignmentId is still -1, which is the case when the extras carried no _id. It
     * chooses insert over update, the action-bar title and whether the cancel menu item shows.
     */
    private boolean isNew = false;

    private TextView titleView;
    private EditTextAutoComplete locationInput;
    private EditTextDate dateInput;
    private TextView hintView;
    private EditTextHour startHourInput;
    private EditTextHour endHourInput;
    private Spinner publisherSpinner;
    private TextView groupLabel;
    private TableRow hourRow;
    private View spinnerRow;
    private View conductorRow;
    private View conductorExtra;
    private View groupExtra;
    private LinearLayout rowContainer;
    private Button groupButton;
    private EditText notesInput;

    private TextView locationNameView;
    private TextView startLabel;
    private TextView endLabel;
    private TextView extraLabel;
    private EditTextAutoComplete conductorInput;
    private TextView infoView;

    private Bundle args;
    private ImageLoader helper;
    private LoaderManager.LoaderCallbacks loaderCallbacks;

    /**
     * Id of the chosen location. 0 means none, which hides every mode-specific row in applyGroup
     * and fails validateId.
     */
    private long locationId;
    /**
     * Group type copied from the chosen location. isConductorMode tests for 1 and isGroupMode for
     * 2.
     */
    private long groupId;
    /**
     * Stays -1 until an _id is read from the extras or an insert returns a new id.
     */
    private long assignmentId = -1L;
    /**
     * Id of the chosen conductor, set as a side effect of the suggestion converter, the validator
     * and picker results. 0 means no match.
     */
    private long conductorId;

    /**
     * Group and conductor selections, plus loaded rows in group mode, shared by the loader, both
     * restore paths and the save path.
     */
    private SaveState state;

    /**
     * HourRow items in the same order as the ServiceAssignmentView children of rowContainer. Rows
     * and views are added and removed together to keep positions aligned.
     */
    private List rows = new ArrayList();

    /**
     * Opened lazily by getHelper for the autocomplete queries and closed by releaseHelper in
     * onDestroy.
     */
    private MeetingScheduleDatabase dbHelper;

    /**
     * Shared click handler for every row view. setupButtons creates it, and onCreate calls
     * setupButtons before any row view is added.
     */
    private View.OnClickListener rowClickListener;

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // Loader 0 is the only loader and StateLoader returns a SaveState, so the cast holds.
        applyLoadedState(loader, (SaveState)data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    @Override
    public Loader onCreateLoader(int id, Bundle params)
    {
        // Each call builds a new StateLoader from the assignment id, group type and arrangement id
        // that startGroupLoader put in params.
        return new StateLoader(this, params);
    }

    /**
     * Restores the location, publisher count, date and conductor from either the intent extras or
     * a saved-instance bundle. Both are read with the same keys, and the location step also
     * re-lays out the form through applyGroup.
     */
    private void restoreFromBundle(Bundle bundle)
    {
        applyLocationBundle(bundle);
        // The stored count is one-based, so a missing value, which defaults to 1, selects spinner
        // position 0.
        AppUtils.setSpinnerSelection(publisherSpinner, bundle.getInt("publishers", 1) - 1);

        dateInput.setDate(bundle);

        conductorId = bundle.getLong("idConductor");
        conductorInput.setText(bundle.getString("ConductorName"));
    }

    /**
     * Rebuilds the rows and their views from the keys written by saveRows. Without a Count key
     * nothing is added.
     */
    private void restoreRows(Bundle extras)
    {
        int count = extras.getInt("Count", 0);
        for (int i = 0; i < count; ++i)
        {
            HourRow row = new HourRow(extras, i);
            rows.add(row);
            addRowView(row);
        }
    }

    private void saveRows(Bundle outState)
    {
        // Each row writes keys with the suffix "_" plus its position in the list, so restoreRows
        // can read them back by position from 0 to Count-1.
        outState.putInt("Count", rows.size());
        for(int i = 0; i < rows.size(); ++i)
        {
            HourRow row = (HourRow)rows.get(i);
            // A copy is written so the key suffix matches the current position i. A row's own
            // index is fixed when it is created and no longer matches its position after earlier
            // rows are removed.
            HourRow copy = new HourRow(i, row.startHour, row.endHour);
            copy.publishers = row.publishers;
            copy.saveToBundle(outState);
        }
    }

    /**
     * Builds the extras for the conductor search screen: the assignment, the date when one is set,
     * the current conductor, the start hour and the id lists of the chosen groups and conductors.
     * _id is left out while the assignment is unsaved (-1).
     */
    public static Bundle createLoaderArgs(SimpleDate arrangementDate, long idAssignment, long idConductor, String hourStart, SaveState state)
    {
        Bundle args = new Bundle();
        args.putInt("Option", -220);
        if(idAssignment > 0L)
            args.putLong("_id", idAssignment);
        if(!arrangementDate.isUnset())
            arrangementDate.saveToBundle(args);
        args.putLong("idStudent", idConductor);
        args.putString("HourStart", hourStart);
        args.putString("GroupListIds", state.groupList.ids);
        args.putString("ConductorListIds", state.conductorList.ids);
        return args;
    }

    /**
     * Reads the publisher count that ArrangementDetailSave keeps for this form. onCreate subtracts
     * 1 to get the spinner position for a new assignment, and hasChanges compares it with
     * getPublisherIndex.
     */
    private int getShiftIndex()
    {
        return ArrangementDetailSave.readPublishers(this, isNew, args);
    }

    /**
     * Wires the conductor field. Suggestions come from searchStudents, and conductorId is updated
     * whenever a suggestion is turned into text or typed text is validated. The search button
     * opens the selection screen with request code 2, and a long press opens either a new-student
     * form or the chosen student's details.
     */
    private void setupConductorInput()
    {
        BaseCursorAdapter adapter = ScheduleListFragment2.createPublishersAdapter(this, helper);
        adapter.setCursorToStringConverter(new CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor)
            {
                // Converting the chosen suggestion to text is also the step that records the
                // selected id.
                conductorId = cursor.getLong(cursor.getColumnIndex("_id"));
                return cursor.getString(cursor.getColumnIndex("FullName"));
            }

        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint clears the chosen conductor and shows no suggestions.
                if(constraint == null)
                {
                    conductorId = 0L;
                    return null;
                } else
                {
                    return getHelper().searchStudents(constraint.toString(), buildSearchArgs());
                }
            }
        });
        conductorInput.setAdapter(adapter);
        conductorInput.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence text)
            {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text)
            {
                // Validation looks the typed name up again, so text that matches no record leaves
                // conductorId at 0 and fails.
                conductorId = lookupConductorId(text, "FieldServiceMeeting");
                return conductorId != 0L;
            }
        });
        conductorInput.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                openSearch(buildSearchArgs(), 2);
            }
        });
        conductorInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no conductor chosen, the long press opens the form for a new student.
                // Otherwise the stored student is loaded and its detail view opens only when a
                // bundle comes back.
                if(conductorId == 0L)
                {
                    ScheduleNavigator.openStudentNewWithName(ServiceAssignmentDetailSave.this, 2, "FieldServiceMeeting", 2);
                } else {
                    Bundle bundle = ScheduleNavigator.loadSpecialEventBundle(conductorId, ServiceAssignmentDetailSave.this);
                    if(bundle != null)
                        ScheduleNavigator.openStudentDetailView(ServiceAssignmentDetailSave.this, conductorId, bundle.getString("FullName"), bundle.getInt("Favorite"), 2);
                }
                // The search field consumes the long press whatever this returns.
                return false;
            }
        });
    }

    private void refreshInfo()
    {
        // Conductor names are shown as HTML under the conductor field. The view is hidden when
        // there are none.
        if(StringUtils.isEmpty(state.conductorList.names))
        {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(Html.fromHtml(state.conductorList.names));
        }
    }

    /**
     * Loader 0 carries the assignment id, group type and arrangement id. forceLoad is needed
     * because initLoader alone does not start a fresh AsyncTaskLoader.
     */
    private void startGroupLoader()
    {
        // The activity itself is the callback, so the loader's result arrives through
        // onLoadFinished.
        loaderCallbacks = this;
        Bundle params = new Bundle();
        params.putLong("_id", assignmentId);
        params.putLong("idGroup", groupId);
        params.putLong("idArrangement", args.getLong("idArrangement"));
        getSupportLoaderManager().initLoader(0, params, loaderCallbacks).forceLoad();
    }

    /**
     * One-based position of the publisher spinner. It is stored under publishers and restored with
     * 1 subtracted.
     */
    private int getPublisherIndex()
    {
        return ArrangementDetailSave.spinnerPositionOneBased(publisherSpinner);
    }

    private void refreshGroupText()
    {
        // Shows the chosen group names on the button, or the select-group prompt when no names are
        // set.
        if(StringUtils.isEmpty(state.groupList.names))
            groupButton.setText(R.string.button_picker_select_group);
        else
            groupButton.setText(state.groupList.names);
    }

    private void setupPublisherSpinner()
    {
        publisherSpinner.setAdapter(AppUtils.createStringAdapter(this, R.array.service_schedule_publisher_values));
    }

    private long lookupConductorId(CharSequence name, String prefix)
    {
        // The validator treats a result of 0 as no match.
        return ScheduleNavigator.findIdByName(this, name, prefix);
    }

    /**
     * Builds the extras for one row's publisher picker: the assignment, the date when set, the
     * row's hours, and PublisherListIds joining the ids already chosen in every row. Example: rows
     * holding 3,5 and 7 give 3,5,7. Rows without ids add nothing, and when no row has any the key
     * is left out.
     */
    public static Bundle createArgs(SimpleDate arrangementDate, long idAssignment, String hourStart, String hourEnd, List publishers)
    {
        Bundle args = new Bundle();
        args.putInt("Option", -200);
        if(idAssignment > 0L)
            args.putLong("_id", idAssignment);
        if(!arrangementDate.isUnset())
            arrangementDate.saveToBundle(args);
        if(publishers != null)
        {
            StringBuilder allIds = new StringBuilder();
            for(Iterator iterator = publishers.iterator(); iterator.hasNext();)
            {
                HourRow row = (HourRow)iterator.next();
                ListSelection group = row.publishers;
                if(group != null && group.hasIds())
                {
                    // Each id list gets a leading comma, and the first comma is cut off after the
                    // loop.
                    allIds.append(",");
                    allIds.append(row.publishers.ids);
                }
            }
            if(allIds.length() > 0)
                args.putString("PublisherListIds", allIds.substring(1));
        }
        args.putString("HourStart", hourStart);
        args.putString("HourEnd", hourEnd);
        return args;
    }

    /**
     * Reads _id and Name from each cursor line into a ListSelection, then closes the cursor.
     * Example: lines (4, North) and (9, South) give ids 4,9 and names North; South. A null or
     * empty cursor gives empty strings.
     */
    public static ListSelection groupFromCursor(Cursor c)
    {
        StringBuilder ids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        if(c != null)
        {
            if(c.moveToFirst())
            {
                int colId = c.getColumnIndexOrThrow("_id");
                int colName = c.getColumnIndexOrThrow("Name");
                do
                {
                    ids.append(",");
                    ids.append(c.getLong(colId));
                    names.append(";");
                    names.append(" ");
                    names.append(c.getString(colName));
                } while(c.moveToNext());
            }
            c.close();
        }
        return buildGroup(ids, names);
    }

    private static boolean isGroupType(long groupType)
    {
        // Group type 2 selects the mode with hour rows and per-row publishers.
        return groupType == 2L;
    }

    private boolean isGroupMode()
    {
        return isGroupType(groupId);
    }

    private static boolean isConductorType(long groupType)
    {
        // Group type 1 selects the mode with a conductor and group and conductor lists.
        return groupType == 1L;
    }

    private boolean isConductorMode()
    {
        return isConductorType(groupId);
    }

    /**
     * Wires the location field the same way as the conductor field. The converter and the
     * validator both set locationId and the group type through applyLocationCursor, so picking or
     * typing a known name also switches the form layout.
     */
    private void setupLocationInput()
    {
        BaseCursorAdapter adapter = LocationListFragment.createDefaultAdapter(this);
        adapter.setCursorToStringConverter(new CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                applyLocationCursor(cursor);
                return cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence filterName) {
                if(filterName == null)
                {
                    // A null filter resets the location and group type, without re-laying out the
                    // form.
                    clearSelection();
                    return null;
                } else
                {
                    return getHelper().searchByName(filterName);
                }
            }
        });
        locationInput.setAdapter(adapter);
        locationInput.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence text)
            {
                // The platform validator calls fixText for text isValid rejected. Here it clears
                // the location and group type and returns null instead of corrected text.
                clearSelection();
                return null;
            }

            @Override
            public boolean isValid(CharSequence name)
            {
                // Opens its own read helper for the lookup, closed in finally together with the
                // cursor.
                MeetingScheduleDatabase db = new MeetingScheduleDatabase(ServiceAssignmentDetailSave.this, true);
                Cursor cursor = null;
                try
                {
                    db.setDefaultOrder();
                    cursor = db.findLocationByName(name.toString());
                    if(cursor != null && cursor.isFirst())
                        applyLocationCursor(cursor);
                } finally {
                    if(cursor != null)
                        cursor.close();
                    db.closeAll();
                }
                // The result is whatever locationId holds after the lookup, since a miss does not
                // change it here.
                return locationId != 0L;
            }
        });
        locationInput.setOnClickSearchListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The list screen's result comes back to onActivityResult under request code 1.
                openLocationPicker(1);
            }
        });
        locationInput.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view)
            {
                // With no location chosen, the long press opens the new-location form with the
                // current group type. Otherwise it opens the chosen location's detail screen.
                if(locationId == 0L)
                {
                    ScheduleNavigator.openLocationNew(ServiceAssignmentDetailSave.this, groupId, 1);
                } else
                {
                    Bundle bundle = ScheduleNavigator.loadSpeakerBundle(locationId, ServiceAssignmentDetailSave.this);
                    ScheduleNavigator.openLocationDetail(ServiceAssignmentDetailSave.this, locationId, bundle.getString("Name"), 1);
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.setTitleAndLanguage(this, R.string.label_schedule_shift_assignment_new);
        setContentView(R.layout.service_schedule_shift_assignment_new);
        // The extras also serve as the original values: hasChanges and saveRelations compare the
        // current fields against them, so args is kept for the whole life of the activity.
        args = getIntent().getExtras();
        if(args == null)
            args = new Bundle();
        titleView = (TextView)findViewById(R.id.label_info);
        locationInput = (EditTextAutoComplete)findViewById(R.id.schedule_assignment_location_name);
        StringUtils.appendSuffixToViews(this, R.id.layout_meeting_custom_group_new, R.id.label_details_start, R.id.label_details_end_time,
            R.id.label_shift_count, R.id.label_assignment_group, R.id.extra_details_start, R.id.label_assignment_location_name, R.id.label_details_end, R.id.extra_details_end);
        dateInput = (EditTextDate)findViewById(R.id.lesson_details_date);
        hintView = (TextView)findViewById(R.id.date_extra_hint);
        startHourInput = (EditTextHour)findViewById(R.id.input_details_start);
        endHourInput = (EditTextHour)findViewById(R.id.input_details_end);
        spinnerRow = findViewById(R.id.details_assignment_copies);
        publisherSpinner = (Spinner)spinnerRow.findViewById(R.id.spinner_details_shift);
        setupPublisherSpinner();
        groupLabel = (TextView)findViewById(R.id.label_details_start);
        hourRow = (TableRow)findViewById(R.id.details_start_time);
        conductorRow = findViewById(R.id.assignment_conductor_row);
        conductorExtra = findViewById(R.id.layout_assignment_group_new);
        groupExtra = findViewById(R.id.layout_assignment_details_new);
        rowContainer = (LinearLayout)findViewById(R.id.layout_assignment_visit_dates);
        locationNameView = (TextView)findViewById(R.id.extra_details_start);
        startLabel = (TextView)findViewById(R.id.label_assignment_location_name);
        endLabel = (TextView)findViewById(R.id.label_details_end);
        extraLabel = (TextView)findViewById(R.id.extra_details_end);
        conductorInput = (EditTextAutoComplete)findViewById(R.id.assignment_conductor_name);
        infoView = (TextView)findViewById(R.id.group_info_details);
        groupButton = (Button)findViewById(R.id.button_group);
        notesInput = (EditText)findViewById(R.id.date_information_details);
        ((TextView)findViewById(R.id.date_limit)).setText("  / ".concat(getString(R.string.date_limit)));
        if(args.containsKey("_id"))
            assignmentId = args.getLong("_id");
        // Each date change rewrites the hint with the weekday in parentheses. A boolean resource
        // picks the long or short weekday name.
        dateInput.setOnChangedListener(new AppUtils.ViewReadyCallback()
        {
            @Override
            public void onViewReady(View v)
            {
                TextView target;
                String text;
                if(getResources().getBoolean(R.bool.show_long_weekday))
                {
                    target = hintView;
                    text = dateInput.getDate().getLongWeekdayName(ServiceAssignmentDetailSave.this);
                } else {
                    target = hintView;
                    text = dateInput.getDate().getShortWeekdayName(ServiceAssignmentDetailSave.this);
                }
                target.setText("(".concat(text).concat(")"));
            }
        });
        // An empty state must exist before setupGroupButton and refreshInfo read it, and before
        // any restore replaces it.
        state = new SaveState();
        setupGroupButton();
        refreshInfo();
        setupButtons();
        // Derived only after the _id check above has had a chance to set assignmentId.
        isNew = (assignmentId == -1L);
        // On first start the form is filled from the extras. After recreation only the state lists
        // are restored here; the fields and rows come back in onRestoreInstanceState.
        if(savedInstanceState == null)
        {
            // An existing assignment fills every field from the extras. It then either splits the
            // hours into the stored number of shifts or, in group mode without a shift count,
            // loads its rows in the background.
            if(!isNew || args.containsKey("_id"))
            {
                restoreFromBundle(args);
                startHourInput.setText(args.getString("HourStart"));
                endHourInput.setText(args.getString("HourEnd"));
                loadRowsForShifts(args.getInt("shifts"));
                notesInput.setText(args.getString("Notes"));
                AppUtils.setKeyboardAdjust(this);
            } else
            {
                // A new assignment starts with group type 0, and since locationId is still 0 this
                // hides every mode-specific row. The spinner starts from the stored publisher
                // count.
                applyGroup(0L);
                AppUtils.setSpinnerSelection(publisherSpinner, getShiftIndex() - 1);
                locationInput.findFocus();
            }
            // When the caller already supplied the group and conductor lists, they are used as
            // given and marked unchanged by copying ids to previousIds. Otherwise conductor mode
            // loads them in the background.
            if(args.containsKey("GroupListIds"))
            {
                restoreState(args);
                state.groupList.previousIds = state.groupList.ids;
                state.conductorList.previousIds = state.conductorList.ids;
            } else
            if(isConductorMode())
                startGroupLoader();
        } else
        {
            restoreState(savedInstanceState);
        }
        // The conductor adapter created below takes this image loader, so the loader must exist
        // first. It is cleared in onDestroy.
        helper = new ImageLoader(this);
        setupLocationInput();
        setupConductorInput();
        // The action bar title is set for a new assignment, and the change subtitle for an
        // existing one.
        if(isNew)
            getSupportActionBar().setTitle(R.string.label_menu_new);
        else
            getSupportActionBar().setSubtitle(getResources().getString(R.string.label_menu_change, ""));
    }

    private void loadRowsForShifts(int shifts)
    {
        // With a positive count, the form's hour span is divided into that many equal rows, and
        // each row gets a view. With zero or less, group mode loads its rows from the database
        // instead.
        if(shifts > 0)
        {
            splitHours(shifts, startHourInput.getText().toString(), endHourInput.getText().toString(), rows);
            HourRow row;
            for(Iterator iterator = rows.iterator(); iterator.hasNext(); addRowView(row))
                row = (HourRow)iterator.next();
        } else
        if(isGroupMode())
            startGroupLoader();
    }

    private void restoreState(Bundle savedInstanceState)
    {
        // Replaces the state with selections read from the bundle and refreshes the two views that
        // show them.
        state = new SaveState(savedInstanceState);
        refreshGroupText();
        refreshInfo();
    }

    private Bundle buildSearchArgs()
    {
        // The conductor field's hint is added under Hint to the same args the loader uses.
        Bundle args = createLoaderArgs(dateInput.getDate(), assignmentId, conductorId, startHourInput.getText().toString(), state);
        args.putString("Hint", (String)conductorInput.getHint());
        return args;
    }

    /**
     * Wires the add button to open the hour editor with no row, which creates new rows. Clicking a
     * row opens the publisher picker when the row has no publishers yet. Otherwise it shows a
     * popup with edit, add and delete items plus one remove item per publisher.
     */
    private void setupButtons()
    {
        ((android.widget.Button)findViewById(R.id.button_row_add)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                clearHourInputs();
                showEditRowDialog(null);
            }

        });
        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View clickedRow) {
                clearHourInputs();
                // The listener takes the row from the clicked view's parent, so the click must
                // come from a direct child of a ServiceAssignmentView.
                ServiceAssignmentView row = (ServiceAssignmentView)clickedRow.getParent();
                if(row.getAssignment().publishers == null)
                {
                    openStudentPicker(row);
                } else {
                    PopupMenuHelper popup = new PopupMenuHelper(ServiceAssignmentDetailSave.this, row, R.menu.details_visit_menu, Gravity.START);
                    // The edit and delete items are titled with the arrow label used for time
                    // ranges.
                    String timeArrow = getString(R.string.label_time_arrow);
                    popup.getMenu().findItem(R.id.menu_edit).setTitle(getString(R.string.label_menu_change, timeArrow));
                    popup.getMenu().findItem(R.id.menu_delete).setTitle(getString(R.string.label_menu_delete, timeArrow));
                    Menu menu = popup.getMenu();
                    // Publisher entries go into the same menu with negated ids. Any item other
                    // than edit, add or delete is passed to handleRowMenu.
                    populateMenu(menu, row.getAssignment().publishers.ids);
                    popup.setMenuItemClickListener(new PopupMenuHelper.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch(item.getItemId())
                            {
                                case R.id.menu_edit:
                                    showEditRowDialog(row);
                                    return true;
                                case R.id.menu_add:
                                    openStudentPicker(row);
                                    return true;
                                case R.id.menu_delete:
                                    removeRow(row);
                                    return true;
                                default:
                                    handleRowMenu(row, item);
                                    return true;
                            }
                        }
                    });
                    popup.show();
                }
            }
        };
    }

    private void setupGroupButton()
    {
        // The group button opens a multi-choice dialog preset with the currently chosen group ids.
        refreshGroupText();
        groupButton.setEnabled(true);
        groupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                pickGroup(state.groupList.ids);
            }

        });
    }

    /**
     * Stores the group type and lays out the form for it. With no location every mode-specific row
     * is hidden. Conductor mode shows the conductor rows, and any other type with a location set
     * shows the hour row, the spinner and the shift rows.
     */
    private void applyGroup(long value)
    {
        int groupLabelRes;
        TextView targetLabel;
        groupId = value;
        if(isConductorMode())
        {
            groupLabelRes = R.string.label_hour;
            targetLabel = groupLabel;
        } else
        {
            groupLabelRes = R.string.title_schedule_service_group;
            targetLabel = groupLabel;
        }
        targetLabel.setText(StringUtils.appendSuffixSpacedRes(this, groupLabelRes));
        // The location name view mirrors the label text just set.
        locationNameView.setText(groupLabel.getText());
        if(locationId == 0L)
        {
            titleView.setText(R.string.title_schedule_shift_assignment_new);
            hourRow.setVisibility(View.GONE);
            spinnerRow.setVisibility(View.GONE);
            conductorRow.setVisibility(View.GONE);
            conductorExtra.setVisibility(View.GONE);
            groupExtra.setVisibility(View.GONE);
            startLabel.setVisibility(View.GONE);
            endLabel.setVisibility(View.GONE);
        } else
        if(isConductorMode())
        {
            titleView.setText(R.string.title_schedule_group_conductor);
            hourRow.setVisibility(View.GONE);
            spinnerRow.setVisibility(View.GONE);
            conductorRow.setVisibility(View.VISIBLE);
            conductorExtra.setVisibility(View.VISIBLE);
            groupExtra.setVisibility(View.GONE);
            startLabel.setVisibility(View.GONE);
            endLabel.setVisibility(View.GONE);
            extraLabel.setVisibility(View.INVISIBLE);
            // Returns early so extraLabel stays INVISIBLE instead of getting the GONE set below
            // for the other two cases.
            return;
        } else
        {
            titleView.setText(R.string.title_schedule_group_details);
            hourRow.setVisibility(View.VISIBLE);
            spinnerRow.setVisibility(View.VISIBLE);
            conductorRow.setVisibility(View.GONE);
            conductorExtra.setVisibility(View.GONE);
            groupExtra.setVisibility(View.VISIBLE);
            startLabel.setVisibility(View.INVISIBLE);
            endLabel.setVisibility(View.INVISIBLE);
        }
        extraLabel.setVisibility(View.GONE);
    }

    private void applyLocationCursor(Cursor cursor)
    {
        // Takes the location id and its group type from a location line. Both the suggestion
        // converter and the validator use this.
        locationId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        applyGroup(cursor.getLong(cursor.getColumnIndexOrThrow("idGroup")));
    }

    private void applyLocationBundle(Bundle bundle)
    {
        // Restores the location from the idLocation, idGroup and LocationName keys written by
        // onSaveInstanceState.
        locationId = bundle.getLong("idLocation");
        applyGroup(bundle.getLong("idGroup"));
        locationInput.setText(bundle.getString("LocationName"));
    }

    /**
     * Strips the leading separator the callers write: one comma from ids, and the two characters
     * semicolon and space from names. Example: ,4,9 and ; North; South become 4,9 and North;
     * South. previousIds is set equal, so the new selection counts as unchanged.
     */
    private static ListSelection buildGroup(StringBuilder ids, StringBuilder names)
    {
        ListSelection group = new ListSelection();
        if(ids.length() == 0)
            group.ids = "";
        else
            group.ids = ids.substring(1);
        group.previousIds = group.ids;
        if(names.length() == 0)
            group.names = "";
        else
            group.names = names.substring(2);
        return group;
    }

    /**
     * Divides the span from start to end into shifts equal rows in whole minutes, so any remainder
     * is dropped at the end. Example: 09:00 to 12:00 in 2 shifts gives 90 minutes, so rows
     * 09:00-10:30 and 10:30-12:00. 09:00 to 10:00 in 7 shifts gives 8 minutes, so the last row
     * ends at 09:56. A shift count of 0 would divide by zero.
     */
    public static void splitHours(int shifts, String start, String end, List rows)
    {
        TimeOfDay startClock = new TimeOfDay(start);
        int interval = (new TimeOfDay(end).toMinutes() - startClock.toMinutes()) / shifts;
        for(int i = 0; i < shifts; ++i)
        {
            String hourStart = startClock.toHourMinuteString();
            startClock.addMinutes(0, interval);
            String hourEnd = startClock.toHourMinuteString();
            rows.add(new HourRow(i, hourStart, hourEnd));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without extras are ignored.
        if(resultCode != RESULT_OK || data == null)
            return;
        Bundle bundle = data.getExtras();
        if(bundle == null)
            return;
        switch(requestCode)
        {
            // Location picked: its group type also re-lays out the form through applyGroup.
            case 1:
                locationId = bundle.getLong("_id");
                applyGroup(bundle.getLong("idGroup"));
                locationInput.setText(bundle.getString("Name"));
                break;

            case 2:
                conductorId = bundle.getLong("_id");
                conductorInput.setText(bundle.getString("FullName"));
                break;

            // Publishers picked for one row, which IdParent identifies.
            case 3:
                applyPickedPublishers(bundle);
                break;
        }
    }

    /**
     * Replaces the whole state with the loader's result and refreshes the group button and info
     * view. In group mode the loaded rows also become the rows list.
     */
    public void applyLoadedState(Loader loader, SaveState newState)
    {
        state = newState;
        refreshGroupText();
        refreshInfo();
        if(isGroupMode())
            loadRowsFromGroup();
    }

    private void loadRowsFromGroup()
    {
        HourRow row;
        // The loaded list becomes rows itself, and each entry gets a new row view appended to
        // rowContainer.
        for(Iterator iterator = (rows = state.rows).iterator(); iterator.hasNext(); addRowView(row))
            row = (HourRow)iterator.next();
    }

    /**
     * IdParent carries the row's position in rows sent by openStudentPicker. A position outside the
     * list is ignored.
     */
    private void applyPickedPublishers(Bundle bundle)
    {
        String ids = bundle.getString("ListIds");
        // IdParent was sent as a long, so it is read as a long and narrowed to a position.
        int rowIndex = (int)bundle.getLong("IdParent");
        if(rowIndex < 0 || rowIndex >= rows.size())
        {
            return;
        } else
        {
            HourRow row = (HourRow)rows.get(rowIndex);
            // The picked ids are resolved to a selection and appended to any publishers the row
            // already has.
            row.addPublishers(ScheduleNavigator.loadListFromIds(this, ids));
            // The position in rows is also the view's position: rows and views are added and removed
            // together.
            ServiceAssignmentView assignmentView = (ServiceAssignmentView)rowContainer.getChildAt(rowIndex);
            assignmentView.refreshLabels();
            return;
        }
    }

    /**
     * Shows a dialog for one hour range, prefilled by getSuggestedRange. With a row it edits that
     * row's hours and offers delete. With null, OK creates rows through createRows. The dialog
     * cannot be dismissed by touching outside it.
     */
    private void showEditRowDialog(final ServiceAssignmentView row)
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.service_schedule_shift_assignment_editor, null);
        final EditTextHour startInput = (EditTextHour)layout.findViewById(R.id.input_details_start);
        final EditTextHour endInput = (EditTextHour)layout.findViewById(R.id.input_details_end);
        StringUtils.appendSuffixToViewIds(this, layout, R.id.label_details_start, R.id.label_details_end_time);
        final HourRange suggested = getSuggestedRange(row);
        startInput.setText(suggested.startHour);
        endInput.setText(suggested.endHour);
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setView(layout).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
        {
            // Left empty. The real handler is attached to the button after show.
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }

        }).setNegativeButton(android.R.string.cancel, null).setCancelable(false);
        if(row != null)
            builder.setNeutralButton(getString(R.string.label_menu_delete, ""), new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    removeRow(row);
                }
            });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show, and -1 is BUTTON_POSITIVE.
        final Button buttonPositive = dialog.getButton(-1);
        // Replaces the default handler so the dialog stays open on invalid input
        buttonPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                boolean allOk = startInput.validate(true, true);
                if(!endInput.validate(allOk, true))
                    allOk = false;
                // After both fields pass, the end hour must compare greater than the start, or the
                // end field shows an error and takes focus.
                if(allOk && !StringUtils.isGreater(endInput.getText().toString(), startInput.getText().toString()))
                {
                    endInput.setError(getString(R.string.message_hours_should_increase));
                    endInput.requestFocus();
                    allOk = false;
                }
                if(allOk)
                {
                    if(row != null)
                    {
                        row.getAssignment().startHour = startInput.getText().toString();
                        row.getAssignment().endHour = endInput.getText().toString();
                        row.refreshLabels();
                    } else
                    {
                        createRows(startInput.getText().toString(), endInput.getText().toString());
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Chooses the hours that prefill the editor and the picker hint. For an existing row these are
     * its own hours. With no rows they start from the form's hours. Otherwise the suggestion is
     * the range after the last row, with the same length.
     */
    private HourRange getSuggestedRange(ServiceAssignmentView row)
    {
        HourRange suggested = new HourRange();
        String hourEnd;
        if(row != null)
        {
            suggested.startHour = row.getAssignment().startHour;
            hourEnd = row.getAssignment().endHour;
        } else
        if(rows.size() == 0)
        {
            suggested.startHour = startHourInput.getText().toString();
            suggested.endHour = endHourInput.getText().toString();
            TimeOfDay start = new TimeOfDay(suggested.startHour);
            TimeOfDay end = new TimeOfDay(suggested.endHour);
            // The end is moved forward by the span. If start to the moved end is still at most 120
            // minutes, the form's hours are kept; otherwise the end becomes start plus 120.
            // Example: 09:00-09:45 moves to 10:30, 90 minutes, so it is kept; 09:00-10:30 moves to
            // 12:00, so 09:00-11:00 is suggested.
            end.addMinutes(0, end.toMinutes() - start.toMinutes());
            if(end.toMinutes() - start.toMinutes() <= 120)
                return suggested;
            start.addMinutes(0, 120);
            hourEnd = start.toHourMinuteString();
        } else
        {
            HourRow lastRow = (HourRow)rows.get(rows.size() - 1);
            suggested.startHour = lastRow.endHour;
            TimeOfDay start = new TimeOfDay(lastRow.startHour);
            TimeOfDay end = new TimeOfDay(lastRow.endHour);
            // Example: a last row of 10:00-11:00 moves its end to 12:00, giving 11:00-12:00. If
            // the moved end compares greater than 23:59, the end is left empty.
            end.addMinutes(0, end.toMinutes() - start.toMinutes());
            suggested.endHour = end.toHourMinuteString();
            if(StringUtils.isGreater(suggested.endHour, "23:59"))
                hourEnd = "";
            else
                return suggested;
        }
        suggested.endHour = hourEnd;
        return suggested;
    }

    private void removeRow(final ServiceAssignmentView row)
    {
        // Removing from both rows and rowContainer keeps positions aligned for
        // applyPickedPublishers and openStudentPicker.
        rows.remove(row.getAssignment());
        rowContainer.removeView(row);
    }

    /**
     * Matches the menu item's negated id against the row's publisher ids and removes the publisher
     * at that position. Example: item id -42 gives 42, found at index 1 of 17,42, so
     * removeItemAt(1) runs. A selection with no ids is ignored.
     */
    private void handleRowMenu(final ServiceAssignmentView row, MenuItem item)
    {
        ListSelection publishers = row.getAssignment().publishers;
        if(publishers != null && publishers.hasIds())
        {
            // Publisher menu items carry the negated publisher id
            String itemId = String.valueOf(-item.getItemId());
            String ids[] = publishers.ids.split(",");
            for(int j = 0; j < ids.length; j++)
            {
                if(itemId.equals(ids[j]))
                {
                    publishers.removeItemAt(j);
                    row.refreshLabels();
                    return;
                }
            }
        }
    }

    /**
     * Adds one delete item per publisher in ids, named by FullName in menu group 1, with order
     * values from 5 upward. Query errors are reported and leave only the items already added.
     */
    private void populateMenu(Menu menu, String ids)
    {
        if(StringUtils.isEmpty(ids))
            return;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, true);
        Cursor cursor = null;
        try
        {
            db.setDefaultOrder();
            cursor = db.queryStudentContacts(ids);
            if(cursor != null && cursor.moveToFirst())
            {
                int colId = cursor.getColumnIndex("_id");
                int colName = cursor.getColumnIndex("FullName");
                int pos = 5;
                do
                {
                    // Negated publisher id, resolved again in handleRowMenu
                    int id = (int)-cursor.getLong(colId);
                    MenuItem item = menu.add(1, id, pos++, getString(R.string.label_who_confirm, new Object[] {
                        cursor.getString(colName)
                    }));
                    item.setIcon(R.drawable.ic_action_delete);
                } while(cursor.moveToNext());
            }
        }
        catch(Exception exception)
        {
            AppMessenger.reportActivityException(exception, this);
        }
        finally
        {
            if(cursor != null)
                cursor.close();
            db.closeAll();
        }
    }

    /**
     * Opens the student list in multi-selection mode for one row, sending the row's position in
     * rows as IdParent under request code 3. A null row does nothing.
     */
    private void openStudentPicker(ServiceAssignmentView row)
    {
        if(row == null)
            return;
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("SelectToPublisher", true);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("ForSelection", true);
        intent.putExtra("IdItem", -2000);
        intent.putExtra("Assistant", createPickerArgs(row));
        intent.putExtra("IdParent", (long)rows.indexOf(row.getAssignment()));
        startActivityForResult(intent, 3);
    }

    private Bundle createPickerArgs(ServiceAssignmentView row)
    {
        // The hint shows the row's suggested range with an arrow. PublisherListIds from createArgs
        // lists the publishers already used in every row.
        HourRange range = getSuggestedRange(row);
        Bundle bundle = createArgs(dateInput.getDate(), assignmentId, range.startHour, range.endHour, rows);
        StringBuilder hour = new StringBuilder();
        ScheduleNavigator.appendArrow(this, hour, range.startHour, range.endHour);
        bundle.putString("Hint", hour.toString());
        return bundle;
    }

    private void openSearch(Bundle searchArgs, int requestCode)
    {
        // Selections made there return under the given request code, which is 2 for the conductor.
        ScheduleNavigator.openPublisherStudentSelection(this, searchArgs, requestCode);
    }

    private void openLocationPicker(int requestCode)
    {
        Intent intent = new Intent(this, LocationListActivity.class);
        intent.putExtra("ForSelection", true);
        startActivityForResult(intent, requestCode);
    }

    private MeetingScheduleDatabase getHelper()
    {
        // The helper is opened and ordered on first use. releaseHelper closes it and resets the
        // field so a later call reopens it.
        if(dbHelper == null)
        {
            dbHelper = new MeetingScheduleDatabase(this, true);
            dbHelper.setDefaultOrder();
        }
        return dbHelper;
    }

    /**
     * Resets the location and group type without touching the layout.
     */
    private void clearSelection()
    {
        locationId = 0L;
        groupId = 0L;
    }

    /**
     * Writes the mode-specific data once the assignment row exists. When the group type differs
     * from the one in the extras, the other mode's stored relations are deleted first. Conductor
     * mode saves hours and groups, and group mode rewrites the rows with their publishers.
     */
    private void saveRelations(MeetingScheduleDatabase db)
    {
        // The extras hold no idGroup for a new assignment, so getLong gives 0 there.
        boolean groupChanged = groupId != args.getLong("idGroup");
        if(isConductorMode())
        {
            if(groupChanged)
                db.deleteServiceAssignmentPublishers(assignmentId);
            // The last argument is true for a new assignment or when the group ids differ from
            // previousIds.
            db.saveAssignmentHours(assignmentId, state, isNew || state.groupList.idsChanged());
        } else
        if(isGroupMode())
        {
            if(groupChanged)
                db.deleteServiceAssignmentGroups(assignmentId);
            db.saveServiceAssignmentDetails(assignmentId, rows, true);
        }
    }

    /**
     * Validates, builds the column values from every field, then inserts or updates and writes the
     * relations. It returns true only when the row write succeeded and the relations finished
     * without exception. Any other outcome, including failed validation, shows the message from
     * AppMessenger and returns false.
     */
    private boolean save()
    {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try
        {
            if(validateInputs())
            {
                db.setDefaultOrder();
                ContentValues values = db.buildMeetingPartValues(locationId, groupId, dateInput.getDate(), startHourInput.getText().toString(), endHourInput.getText().toString(), getPublisherIndex(), conductorId, notesInput.getText().toString());
                if(isNew)
                {
                    // A new group-mode assignment also stores the spinner choice as the default
                    // count for later forms.
                    if(isGroupMode())
                        initPublisherSpinner();
                    assignmentId = db.insertServiceAssignment(values);
                    // -1 means the insert failed, which falls through to the failure message.
                    if(assignmentId != -1L)
                    {
                        saveRelations(db);
                        return true;
                    }
                } else
                if(db.updateServiceAssignment(assignmentId, values))
                {
                    saveRelations(db);
                    return true;
                }
            }
        } catch(Exception exception)
        {
            AppMessenger.reportActivityException(exception, this);
        } finally
        {
            db.closeAll();
        }
        AppMessenger.showFormattedMessage(this);
        return false;
    }

    private void initPublisherSpinner()
    {
        ArrangementDetailSave.savePublishersPreference(this, publisherSpinner);
    }

    /**
     * The chosen ids and names replace the group list while previousIds stays as it was, so
     * idsChanged reports the edit to hasChanges and saveRelations.
     */
    private void pickGroup(String selectedIds)
    {
        ArrangementDetailSave.showMultiChoiceDialog(this, selectedIds, new ArrangementDetailSave.ResultCallback() {

            @Override
            public void onSelected(ListSelection selection)
            {
                state.groupList.ids = selection.ids;
                state.groupList.names = selection.names;
                refreshGroupText();
            }
        });
    }

    /**
     * Checks the location, then the date, then the fields of the current mode. Each check is told
     * whether the earlier ones passed, and the start hour is always checked last.
     */
    private boolean validateInputs()
    {
        locationInput.validateIfChanged();
        boolean valid = locationInput.validateId(true, locationId);
        if(!dateInput.validate(valid, true))
            valid = false;
        if(isGroupMode())
        {
            // Empty form hours are taken from the first row's start and the last row's end before
            // the end hour is validated.
            if(startHourInput.isEmpty() && rows.size() > 0)
                startHourInput.setText(((HourRow)rows.get(0)).startHour);
            if(endHourInput.isEmpty() && rows.size() > 0)
                endHourInput.setText(((HourRow)rows.get(rows.size() - 1)).endHour);
            if(!endHourInput.validate(valid, true))
                valid = false;
            if(valid)
                if(endHourInput.getText().toString().compareTo(startHourInput.getText().toString()) > 0)
                {
                    // Clears an error left from an earlier attempt.
                    endHourInput.setError(null);
                } else
                {
                    endHourInput.setError(getString(R.string.message_hours_should_increase));
                    endHourInput.requestFocus();
                    valid = false;
                }
        } else
        {
            // Any mode other than group mode needs a chosen conductor.
            conductorInput.validateIfChanged();
            if(!conductorInput.validateSelection(valid, conductorId))
                valid = false;
        }
        return startHourInput.validate(valid, true) ? valid : false;
    }

    /**
     * Shows a message titled with the form summary. Confirming finishes with RESULT_OK only if the
     * assignment still exists in the database.
     */
    private void confirmDiscard()
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(hasStoredAssignment())
                    finishOk();
            }
        };
        AppUtils.showPlainMessage(this, getDialogTitle(), listener);
    }

    private void releaseHelper()
    {
        if(dbHelper != null)
        {
            dbHelper.closeAll();
            dbHelper = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // The image cache, the shared helper and loader 0 are released before the activity is torn
        // down.
        helper.clearCache();
        releaseHelper();
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    /**
     * Database errors are reported and count as not found.
     */
    private boolean hasStoredAssignment()
    {
        boolean exists = false;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try
        {
            db.setDefaultOrder();
            exists = db.hasServiceAssignment(assignmentId);
        }
        catch(Exception e)
        {
            AppMessenger.reportActivityException(e, this);
        }
        finally
        {
            db.closeAll();
        }
        return exists;
    }

    private void finishOk()
    {
        Intent result = new Intent();
        // -1 is RESULT_OK. The intent carries no extras.
        setResult(-1, result);
        finish();
    }

    private void saveAndFinish()
    {
        // Finishes only after a successful save and returns the assignment id. On failure the form
        // stays open.
        if(save())
        {
            Intent result = new Intent();
            result.putExtra("_id", assignmentId);
            setResult(-1, result);
            finish();
        }
    }

    private void finishActivity()
    {
        cancelResult();
    }

    private void cancelResult()
    {
        // 0 is RESULT_CANCELED.
        setResult(0);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share and send are always shown. Cancel is hidden for a new assignment and titled as
        // delete otherwise.
        getMenuInflater().inflate(R.menu.details_save_menu, menu);
        menu.findItem(R.id.menu_share).setVisible(true);
        menu.findItem(R.id.menu_send).setVisible(true);
        MenuItem cancel = menu.findItem(R.id.menu_cancel);
        if(isNew)
            cancel.setVisible(false);
        else
            cancel.setTitle(getString(R.string.label_menu_delete, getString(R.string.label_schedule_shift_assignment_new)));
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            default:
                return super.onKeyDown(keyCode, event);
                
            // Key code 4 is KEYCODE_BACK, routed through confirmExit.
            case 4:
                return confirmExit();
        }
    }

    /**
     * Finishes at once with a cancelled result when nothing changed. Otherwise it asks whether to
     * save and returns false while the dialog is up.
     */
    private boolean confirmExit()
    {
        if(!hasChanges())
        {
            finishActivity();
            return true;
        } else
        {
            (new android.app.AlertDialog.Builder(this)).setTitle(getTitle()).setIcon(AppUtils.getSecondaryIcon(this)).setMessage(R.string.message_confirm_save).setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    saveAndFinish();
                }

            }).setNegativeButton(R.string.button_no_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finishActivity();
                }

            }).show();
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items the superclass handles are not processed here.
        if(super.onOptionsItemSelected(item))
            return true;
        ShareAction action;
        switch(item.getItemId())
        {
            default:
                return false;
                
            case R.id.menu_accept: 
                saveAndFinish();
                return true;

            case R.id.menu_share: 
                action = ShareAction.Share;
                break;

            case R.id.menu_send: 
                action = ShareAction.Send;
                break;

            case R.id.menu_cancel: 
                confirmDiscard();
                return true;

            case R.id.menu_back: 
                confirmExit();
                return true;
        }
        // Only share and send break out of the switch. Every other handled item returns inside it.
        shareSummary(action);
        return true;
    }

    /**
     * Builds an HTML summary from what the form shows now: title and location, then in group mode
     * the date and one bullet per row with its hour range and publisher names. Other modes get the
     * date, hour, conductor and any chosen groups. Notes go last, and getDialogTitle names the
     * message.
     */
    public void shareSummary(ShareAction action)
    {
        HtmlMessageBuilder builder = new HtmlMessageBuilder(this);
        builder.appendBoldTitle(titleView.getText().toString(), true);
        builder.appendBullet(locationInput.getText().toString());
        if(isGroupMode())
        {
            builder.appendSectionIfNotEmpty(R.string.label_date_shifts, dateInput.toString());
            builder.appendTitleRes(R.string.title_shift_publishers);
            HourRow row;
            for(Iterator iterator = rows.iterator(); iterator.hasNext(); builder.appendBullet(StringUtils.joinWithLabel(this, row.publisherNames(this), row.publisherText())))
                row = (HourRow)iterator.next();

        } else
        {
            builder.appendSectionIfNotEmpty(R.string.label_time_arrow, dateInput.toString());
            builder.appendFormattedBullet(R.string.label_hour, startHourInput.getText().toString());
            builder.appendFormattedBullet(R.string.label_publisher, conductorInput.getText().toString());
            if(state.groupList.hasIds())
            {
                builder.appendTitleRes(R.string.title_schedule_meeting_value_list, true);
                builder.appendBullet(state.groupList.names);
            }
        }
        builder.appendSection(notesInput.getText().toString());
        builder.sendText(action, getDialogTitle());
    }

    /**
     * Summarises the form as a title. While the date or start hour is empty it is just the
     * location name. Otherwise it is the date with the hour range in group mode, or with the start
     * hour in conductor mode.
     */
    private String getDialogTitle()
    {
        if(dateInput.isEmptyDate() || StringUtils.isEditTextEmpty(startHourInput))
            return locationInput.getText().toString();
        if(isGroupMode())
            return StringUtils.joinWithBullet(dateInput.toString(), StringUtils.joinNonEmpty(startHourInput.getText().toString(), " - ", endHourInput.getText().toString()));
        if(isConductorMode())
            return StringUtils.joinWithBullet(dateInput.toString(), startHourInput.getText().toString());
        else
            return getString(R.string.label_schedule_shift_assignment_new);
    }

    /**
     * Runs after onCreate, which has already restored the state lists. Here the location, spinner,
     * date, conductor and rows come back from the keys onSaveInstanceState wrote.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null)
        {
            restoreFromBundle(savedInstanceState);
            restoreRows(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the keys restoreFromBundle reads, then adds the state lists and the rows under
        // their own keys.
        outState.putLong("idLocation", locationId);
        outState.putLong("idGroup", groupId);
        outState.putString("LocationName", locationInput.getText().toString());
        dateInput.saveState(outState);
        outState.putInt("publishers", getPublisherIndex());
        outState.putLong("idConductor", conductorId);
        outState.putString("ConductorName", conductorInput.getText().toString());
        state.saveTo(outState);
        saveRows(outState);
    }

    /**
     * Compares the fields with the extras the activity started with. Location, group type, start
     * hour and notes count in every mode, end hour and spinner only in group mode, conductor and
     * group ids only in conductor mode. The spinner is compared with getShiftIndex, not with a
     * value from the extras.
     */
    private boolean hasChanges()
    {
        return locationId != args.getLong("idLocation", 0L) || groupId != args.getLong("idGroup") || AppUtils.textChanged(startHourInput, "HourStart", args) || isGroupMode() && (AppUtils.textChanged(endHourInput, "HourEnd", args) || getPublisherIndex() != getShiftIndex()) || isConductorMode() && (conductorId != args.getLong("idConductor", 0L) || state.groupList.idsChanged()) || AppUtils.textChanged(notesInput, "Notes", args);
    }

    private void clearHourInputs()
    {
        // Normalises the text of both form hour fields before a row dialog or picker reads them.
        startHourInput.normalizeText();
        endHourInput.normalizeText();
    }

    private void createRows(String hourStart, String hourEnd)
    {
        // When this is the first row, the form's empty start and end hours are taken from it, and
        // the rest of the span up to the end hour is filled with rows of the same length.
        // Example: a first row of 09:00-10:00 with an end hour of 12:00 gives a 60-minute step,
        // and the extra rows are 10:00-11:00 and 11:00-12:00, as long as each ends by the end hour.
        boolean empty = (rows.size() == 0);
        // The new row's index is the current child count, which is also its position, since rows
        // and views grow together.
        HourRow row = new HourRow(rowContainer.getChildCount(), hourStart, hourEnd);
        rows.add(row);
        ServiceAssignmentView view = addRowView(row);
        // Only the row entered in the dialog opens the publisher picker at once. Filler rows get
        // one when clicked.
        openStudentPicker(view);
        if(empty)
        {
            if(StringUtils.isEditTextEmpty(startHourInput))
                startHourInput.setText(hourStart);
            if(StringUtils.isEditTextEmpty(endHourInput))
                endHourInput.setText(hourEnd);
            // Fill the remaining time with rows of the same length
            TimeOfDay hourLimit = new TimeOfDay(endHourInput.getText().toString());
            TimeOfDay startClock = new TimeOfDay(hourStart);
            TimeOfDay endClock = new TimeOfDay(hourEnd);
            int delta = endClock.toMinutes() - startClock.toMinutes();
            startClock.addMinutes(0, delta);
            endClock.addMinutes(0, delta);
            // The loop advances by delta and stops once a row would end after the limit. The
            // dialog calls this only after the end compared greater than the start.
            while(hourLimit.isAtOrAfter(endClock))
            {
                HourRow extraRow = new HourRow(rowContainer.getChildCount(), startClock.toHourMinuteString(), endClock.toHourMinuteString());
                rows.add(extraRow);
                addRowView(extraRow);
                startClock.addMinutes(0, delta);
                endClock.addMinutes(0, delta);
            }

        }
    }

    /**
     * Creates a view bound to the row, appends it to rowContainer and gives it the shared
     * listener. Callers add the row to rows in the same order.
     */
    private ServiceAssignmentView addRowView(HourRow row)
    {
        ServiceAssignmentView view = new ServiceAssignmentView(this);
        view.setData(row);
        rowContainer.addView(view);
        view.setOnClickListener(rowClickListener);
        return view;
    }

    /**
     * One hour range with an optional publisher selection. index fixes the key suffix used in
     * bundles, while other code finds a row's position with indexOf.
     */
    static class HourRow
    {
        final int index;
        String startHour;
        String endHour;
        ListSelection publishers;

        private String suffixFor(int value)
        {
            // Example: row 2 writes HourStart_2 and HourEnd_2.
            return "_".concat(String.valueOf(value));
        }

        public void saveToBundle(Bundle outState)
        {
            String suffix = suffixFor(index);
            outState.putString("HourStart".concat(suffix), startHour);
            outState.putString("HourEnd".concat(suffix), endHour);
            if(publishers != null)
                publishers.saveToBundle(outState, suffix);
        }

        /**
         * Merges another selection into the row. The first one is kept as given; later ones have
         * their ids joined with a comma and their names with a semicolon and space through
         * joinNonEmpty. A null list changes nothing.
         */
        public void addPublishers(ListSelection list)
        {
            if(list == null)
                return;
            if(publishers == null)
            {
                publishers = list;
            } else
            {
                publishers.ids = StringUtils.joinNonEmpty(publishers.ids, ",", list.ids);
                publishers.names = StringUtils.joinNonEmpty(publishers.names, ";".concat(" "), list.names);
            }
        }

        public String publisherNames(Context context)
        {
            // Returns the row's hour range formatted with an arrow. shareSummary uses it as the
            // label beside publisherText.
            return ScheduleNavigator.appendArrow(context, new StringBuilder(), startHour, endHour).toString();
        }

        public String publisherText()
        {
            // An empty string is returned when no publishers are chosen.
            if(publishers != null)
                return publishers.names;
            else
                return "";
        }

        public HourRow(int num, String start, String end)
        {
            index = num;
            startHour = start;
            endHour = end;
        }

        /**
         * Reads the keys saveToBundle wrote for position num. The publisher selection is restored
         * only when the suffix-plus-Ids key exists, such as _2Ids; otherwise it stays null.
         */
        protected HourRow(Bundle b, int num)
        {
            index = num;
            String suffix = suffixFor(num);
            startHour = b.getString("HourStart".concat(suffix));
            endHour = b.getString("HourEnd".concat(suffix));
            if(b.containsKey((new StringBuilder(String.valueOf(suffix))).append("Ids").toString()))
                publishers = new ListSelection(b, suffix);
        }
    }
    
    /**
     * Loads the group-dependent data off the main thread with its own read helper. In conductor
     * mode it loads the assignment's groups and the arrangement's conductors; in group mode, the
     * hour rows with their publishers. Other types return empty selections.
     */
    private static final class StateLoader extends AsyncTaskLoader {

        private final Context context;
        private final long assignmentId;
        private final long groupType;
        private final long arrangementId;

        @Override
        public SaveState loadInBackground()
        {
            // Selections start empty and rows stays null unless group mode fills it. An exception
            // is reported and returns whatever was filled so far.
            SaveState state = new SaveState();
            MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
            try {
                helper.setDefaultOrder();
                if(isConductorType(groupType))
                {
                    state.groupList = groupFromCursor(helper.getServiceGroupsByArrangement(assignmentId));
                    state.conductorList = groupFromCursor(helper.getArrangementConductors(arrangementId));
                } else
                if(isGroupType(groupType))
                    state.rows = rowsFromCursor(helper.getServiceAssignmentPublishers(assignmentId));
            } catch(Exception exception) {
                AppMessenger.reportException(exception, context);
            } finally {
                helper.closeAll();
            }
            return state;
        }

        /**
         * Reads the three values startGroupLoader put in params. Missing keys give 0.
         */
        public StateLoader(Context c, Bundle params)
        {
            super(c);
            context = c;
            assignmentId = params.getLong("_id");
            groupType = params.getLong("idGroup");
            arrangementId = params.getLong("idArrangement");
        }


    }

    /**
     * Start and end hours returned by getSuggestedRange.
     */
    private static class HourRange
    {
        String startHour;
        String endHour;
    }

    /**
     * Groups cursor lines into rows by HourStart, relying on lines with the same start hour being
     * adjacent. Each new start hour opens a row, and each non-null idPublisher joins that row's
     * selection. Example: lines (09:00, 3), (09:00, 5), (10:00, null) give a 09:00 row with ids
     * 3,5 and a 10:00 row with none.
     */
    public static List rowsFromCursor(Cursor cursor)
    {
        List publishers = new ArrayList();
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                int colHourStart = cursor.getColumnIndexOrThrow("HourStart");
                int colHourEnd = cursor.getColumnIndexOrThrow("HourEnd");
                int colIdStudent = cursor.getColumnIndexOrThrow("idPublisher");
                int colStudentName = cursor.getColumnIndexOrThrow("PublisherName");
                StringBuilder ids = new StringBuilder();
                StringBuilder names = new StringBuilder();
                String currentHourStart = null;
                HourRow currentRow = null;
                do
                {
                    if(!StringUtils.equalsNullSafe(currentHourStart, cursor.getString(colHourStart)))
                    {
                        if(currentRow != null)
                        {
                            // Closes the previous row before the next one opens and resets the
                            // builders for it.
                            currentRow.publishers = buildGroup(ids, names);
                            ids.setLength(0);
                            names.setLength(0);
                        }
                        currentHourStart = cursor.getString(colHourStart);
                        currentRow = new HourRow(publishers.size(), currentHourStart, cursor.getString(colHourEnd));
                        publishers.add(currentRow);
                    }
                    if(!cursor.isNull(colIdStudent))
                    {
                        ids.append(",");
                        ids.append(cursor.getLong(colIdStudent));
                        names.append(";");
                        names.append(" ");
                        names.append(cursor.getString(colStudentName));
                    }
                } while(cursor.moveToNext());
                // The last row is closed after the loop, since no later start hour triggers it.
                currentRow.publishers = buildGroup(ids, names);
            }
            cursor.close();
        }
        return publishers;
    }

    /**
     * Carries the group and conductor selections between the loader, the extras and the
     * saved-instance bundle. rows is filled only by the loader in group mode.
     */
    protected static class SaveState
    {
        protected List rows;
        protected ListSelection groupList;
        protected ListSelection conductorList;

        /**
         * Stores both selections under the GroupList and ConductorList prefixes that the bundle
         * constructor reads back. Rows are saved separately by saveRows.
         */
        protected void saveTo(Bundle bundle)
        {
            groupList.saveToBundle(bundle, "GroupList");
            conductorList.saveToBundle(bundle, "ConductorList");
        }

        public SaveState(Bundle bundle)
        {
            groupList = new ListSelection(bundle, "GroupList");
            conductorList = new ListSelection(bundle, "ConductorList");
        }

        /**
         * Empty selections, used before any load or restore.
         */
        public SaveState()
        {
            groupList = new ListSelection();
            conductorList = new ListSelection();
        }
    }


}
