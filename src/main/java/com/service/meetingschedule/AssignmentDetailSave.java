/*
 * Edits one meeting assignment: the student, assistant, date, assignment type, hall, timing and
 * notes. It stores the record through MeetingScheduleDatabase and returns the assignment id to the
 * caller with RESULT_OK. Form values come from the launching intent's extras or from saved state,
 * and radio and check-box listeners keep field visibility and enablement consistent with them. On
 * save the values go into ContentValues; for sending they go into a Bundle used by static helpers
 * that build a text letter, a single-card PDF, or four-card PDF and Excel files for a week, doing
 * file work on background threads. The static lastMenuId and lastEmail remember the last send
 * choice so it can be replayed after a permission result.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;
import com.service.pdf.DialogPreferenceBase;
import com.service.pdf.PdfFormFiller;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.db.BaseCursorAdapter;
import app.db.GroupListAdapter;
import app.db.ImageLoader;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;
import data.Workbook;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

public class AssignmentDetailSave extends AppCompatActivity {

    private Context context;
    /**
     * Intent extras, replaced by an empty Bundle when absent so that later getInt and getString
     * reads never meet null. The edit path reads every stored column from here.
     */
    private Bundle extras;
    private ImageLoader imageLoader;
    private EditTextAutoComplete studentText;
    private EditTextAutoComplete assistantText;
    private EditTextDate datePicker;
    private TextView wrongDateText;
    private CheckBox absentCheck;
    private EditText timeText;
    private EditText studyPointText;
    private EditText studyPointOtherText;
    private EditText numberText;
    private View detailsLayout;
    private RadioButton radioBibleReading;
    private RadioButton radioStarting;
    private RadioButton radioFollowing;
    private RadioButton radioExplaining;
    private RadioButton radioTalk;
    private RadioButton radioCbs;
    private RadioButton radioInitialCall;
    private RadioButton radioDiscussion;
    private RadioButton radioOther;
    private EditText otherText;
    private CheckBox videoCheck;
    private RadioButton radioHallMain;
    private RadioButton radioHallLeft;
    private RadioButton radioHallRight;
    private EditText notesText;
    private boolean isNew = false;
    /**
     * -1 marks a new record, set once in onCreate from whether the _id extra exists.
     * saveAssignment overwrites it with the id returned by addAssignment, so finishOk hands the
     * new id back.
     */
    private long idAssignment = -1;
    /**
     * Person ids filled from extras, the picker result, the autocomplete converter or the
     * validator. 0 stands for no match, which is what the validators and long-click handlers test
     * for.
     */
    private long idStudent;
    private long idAssistant;
    /**
     * Read handle opened lazily by getSearchDatabase for autocomplete queries and closed in
     * onDestroy.
     */
    private MeetingScheduleDatabase searchDb;
    /**
     * Static, so the last send choice and its address outlive this instance and are shared with
     * the static send helpers. -1 means there is nothing to repeat, and doLastAction then returns
     * false.
     */
    private static int lastMenuId = -1;
    private static String lastEmail;

    /**
     * Binds every view and attaches the listeners before any field is filled, so radios and check
     * boxes set during loading fire the same visibility and enablement updates as user taps. A new
     * record takes the optional idStudent/idAssistant extras, today's date and the main hall. An
     * existing record takes the full set of stored columns. When savedInstanceState is not null
     * nothing is loaded here, because onRestoreInstanceState refills the person fields and the
     * date.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        AppUtils.initActivity(this, R.string.assignment);
        setContentView(R.layout.assignment_detail_save);
        context = this;
        studentText = (EditTextAutoComplete) findViewById(R.id.student_text);
        assistantText = (EditTextAutoComplete) findViewById(R.id.assistant_text);
        datePicker = (EditTextDate) findViewById(R.id.date_text);
        wrongDateText = (TextView) findViewById(R.id.student_time_label);
        absentCheck = (CheckBox) findViewById(R.id.absent_check);
        timeText = (EditText) findViewById(R.id.time_text);
        studyPointText = (EditText) findViewById(R.id.study_point_text);
        studyPointOtherText = (EditText) findViewById(R.id.study_point_other_text);
        numberText = (EditText) findViewById(R.id.number_text);
        detailsLayout = findViewById(R.id.other_layout);
        StringUtils.appendSuffixToViews(this, R.id.time_suffix, R.id.study_point_suffix, R.id.number_suffix);
        radioBibleReading = (RadioButton) findViewById(R.id.bible_reading_radio);
        radioStarting = (RadioButton) findViewById(R.id.starting_radio);
        radioFollowing = (RadioButton) findViewById(R.id.following_radio);
        radioExplaining = (RadioButton) findViewById(R.id.explaining_radio);
        radioTalk = (RadioButton) findViewById(R.id.talk_radio);
        radioCbs = (RadioButton) findViewById(R.id.cbs_radio);
        radioInitialCall = (RadioButton) findViewById(R.id.initial_call_radio);
        radioDiscussion = (RadioButton) findViewById(R.id.discussion_radio);
        radioOther = (RadioButton) findViewById(R.id.other_radio);
        otherText = (EditText) findViewById(R.id.other_text);
        videoCheck = (CheckBox) findViewById(R.id.video_check);
        radioHallMain = (RadioButton) findViewById(R.id.hall_main_radio);
        radioHallLeft = (RadioButton) findViewById(R.id.hall_left_radio);
        radioHallRight = (RadioButton) findViewById(R.id.hall_right_radio);
        notesText = (EditText) findViewById(R.id.notes_text);

        setupTimerButton();

        // Choosing Other unchecks every type radio by hand and reveals the free-text field. Both
        // the checked and unchecked paths then recompute the assistant enablement and the study
        // point fields.
        radioOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    radioBibleReading.setChecked(false);
                    radioStarting.setChecked(false);
                    radioFollowing.setChecked(false);
                    radioExplaining.setChecked(false);
                    radioTalk.setChecked(false);
                    radioCbs.setChecked(false);
                    radioInitialCall.setChecked(false);
                    radioDiscussion.setChecked(false);
                    otherText.setVisibility(View.VISIBLE);
                }
                updateAssistantEnabled();
                updateStudyPointVisibility();
            }
        });

        // Shared by the eight fixed type radios. Checking one clears Other and hides its text.
        // Bible reading also pre-fills a time of 4, but only when the time field is empty, so a
        // typed value is kept.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    radioOther.setChecked(false);
                    otherText.setVisibility(View.GONE);
                    if (buttonView.getId() == radioBibleReading.getId()) {
                        if (StringUtils.isEditTextEmpty(timeText)) {
                            timeText.setText("4");
                        }
                    }
                }
                updateAssistantEnabled();
                updateStudyPointVisibility();
            }
        };

        radioBibleReading.setOnCheckedChangeListener(listener);
        radioStarting.setOnCheckedChangeListener(listener);
        radioFollowing.setOnCheckedChangeListener(listener);
        radioExplaining.setOnCheckedChangeListener(listener);
        radioCbs.setOnCheckedChangeListener(listener);
        radioTalk.setOnCheckedChangeListener(listener);
        radioInitialCall.setOnCheckedChangeListener(listener);
        radioDiscussion.setOnCheckedChangeListener(listener);

        // While video is checked, the student, absence, date, study point and number inputs are
        // disabled. The assistant field follows the combined rule in updateAssistantEnabled
        // instead of this flag alone.
        videoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                studyPointText.setEnabled(!isChecked);
                studyPointOtherText.setEnabled(!isChecked);
                numberText.setEnabled(!isChecked);
                studentText.setEnabled(!isChecked);
                absentCheck.setEnabled(!isChecked);
                datePicker.setEnabled(!isChecked);
                updateAssistantEnabled();
            }
        });

        // Each date change picks the label set for the type radios. For dates isNewSchedule
        // accepts, three radios get the newer wording and the talk and CBS radios appear.
        // Otherwise the older labels return and those two radios are hidden. The study point
        // fields and the week warning are then refreshed for the new date.
        datePicker.setOnChangedListener(new AppUtils.ViewReadyCallback() {

            @Override
            public void onViewReady(View v) {
                int v2;
                if (isCurrentDateNew()) {
                    radioStarting.setText(R.string.assignment_talk_openingrc_short);
                    radioFollowing.setText(R.string.assignment_talk_treasurescrc_short);
                    radioExplaining.setText(R.string.assignment_asm3_preparation);
                    v2 = View.VISIBLE;
                } else {
                    radioStarting.setText(R.string.assignment_asm1);
                    radioFollowing.setText(R.string.assignment_asm2);
                    radioExplaining.setText(R.string.assignment_asm3);
                    v2 = View.GONE;
                }
                radioCbs.setVisibility(v2);
                radioTalk.setVisibility(v2);

                updateStudyPointVisibility();
                updateDateWarning();
            }
        });

        // The id is stored as a long. A missing key leaves idAssignment at -1, which makes this a
        // new record.
        if (extras.containsKey("_id")) {
            idAssignment = extras.getLong("_id");
        }
        isNew = (idAssignment == -1);

        // Loads values only on a fresh start. After recreation the saved bundle wins, applied in
        // onRestoreInstanceState.
        if (savedInstanceState == null) {
            if (isNew) {
                if (extras.containsKey("idStudent")) {
                    idStudent = extras.getLong("idStudent");
                    studentText.setText(extras.getString("StudentName"));
                }
                if (extras.containsKey("idAssistant")) {
                    idAssistant = extras.getLong("idAssistant");
                    assistantText.setText(extras.getString("AssistantName"));
                }
                // A new record starts on today's date with the main hall selected, so
                // isWrongForm's hall check passes unless the user clears it.
                datePicker.setToday();
                radioHallMain.setChecked(true);
            } else {
                // checkAssignment runs before the text fields are filled, so its radio listener
                // may pre-fill a time of 4 for Bible reading. The following timeText.setText then
                // replaces that with the stored time.
                checkAssignment();
                restoreFields(extras);

                otherText.setText(extras.getString("OtherTxt"));
                timeText.setText(getIntText("Time"));
                studyPointText.setText(getIntText("StudyPoint"));
                studyPointOtherText.setText(extras.getString("StudyPointTxt"));
                numberText.setText(getIntText("Number"));
                // Absent and Video count as checked only when stored as 1. Checking video here
                // fires its listener, which disables the dependent fields at once.
                absentCheck.setChecked(extras.getInt("Absent") == 1);
                videoCheck.setChecked(extras.getInt("Video") == 1);
                checkHall();
                notesText.setText(extras.getString("Notes"));

                AppUtils.hideKeyboard(this);
            }
        }
        // Created after the fields are filled and before setupStudent and setupAssistant, whose
        // adapters receive it.
        imageLoader = new ImageLoader(context);


        setupStudent();
        setupAssistant();

        if (isNew) {
            getSupportActionBar().setTitle(R.string.assignment_add);
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.assignment_edit, ""));
        }
    }

    /**
     * Writes only the person ids and names, the date and the static last-action state; the other
     * inputs are not written by this method.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("idStudent", idStudent);
        outState.putString("StudentName", studentText.getText().toString());
        outState.putLong("idAssistant", idAssistant);
        outState.putString("AssistantName", assistantText.getText().toString());
        datePicker.saveState(outState);

        // Copies the static menu choice and address into the bundle, so a recreated activity can
        // still repeat the pending send after a permission result.
        saveLastAction(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            restoreFields(savedInstanceState);
        }

        restoreLastAction(savedInstanceState);
    }

    /**
     * Delete is hidden for a new record because nothing is stored yet. The options item is forced
     * visible and shown as an action when there is room (show-as-action flag 1).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.assignment_detail, menu);

        MenuItem itemDelete = menu.findItem(R.id.delete_item);
        if (isNew) {
            itemDelete.setVisible(false);
        } else {
            itemDelete.setTitle(getString(R.string.delete_menu, getString(R.string.assignment)));
        }

        MenuItem optionsMenu = menu.findItem(R.id.options_menu);
        optionsMenu.setVisible(true);
        MenuItemCompat.setShowAsAction(optionsMenu, 1);

        return true;
    }

    /**
     * Closes the lazily opened search database and empties the image cache before the activity is
     * torn down.
     */
    @Override
    public void onDestroy() {
        closeSearchDatabase();

        imageLoader.clearCache();

        super.onDestroy();
    }

    /**
     * Lets the base class consume the item first, then handles cancel, the send menu, save and
     * delete. The send menu works on a Bundle snapshot of the current, possibly unsaved, form
     * values.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        int idItem = item.getItemId();
        if (idItem == R.id.cancel_item) {
            cancel();
            return true;
        } else if (idItem == R.id.options_menu) {
            showSendMenu(this, buildBundle());
            return true;
        } else if (idItem == R.id.save_item) {
            onSave();
            return true;
        } else if (idItem == R.id.delete_item) {
            confirmDelete();
            return true;
        }

        return false;
    }

    /**
     * Receives the person chosen elsewhere. Request code 1 fills the student and 2 the assistant,
     * the same codes selectPerson and the long-click handlers pass. A non-OK result, a null intent
     * or missing extras change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    switch (requestCode) {
                        case 1:
                            idStudent = bundle.getLong("_id");
                            studentText.setText(bundle.getString("FullName"));
                            break;
                        case 2:
                            idAssistant = bundle.getLong("_id");
                            assistantText.setText(bundle.getString("FullName"));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Repeats the last send choice after a permission result. When granted, it runs for request
     * code 8501 or 8502; when denied, only for 8502. For example, a denied 8501 does nothing,
     * while a denied 8502 still retries.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (AppUtils.isPermissionGranted(this, requestCode, grantResults)
                ? requestCode == 8501 || requestCode == 8502 : requestCode == 8502) {
            repeatLastAction();
        }
    }

    /**
     * Replays the choice with a fresh Bundle from the form, so edits made since the menu was used
     * are included.
     */
    private boolean repeatLastAction() {
        return doLastAction(this, buildBundle());
    }

    /**
     * Leaves without writing anything; the caller sees RESULT_CANCELED.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The database step runs only after the user confirms in the dialog. On a true result the
     * activity closes with RESULT_OK and the id.
     */
    private void confirmDelete() {
        AppUtils.showDeleteDialog(this, getString(R.string.assignment),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteAssignment()) {
                            finishOk();
                        }
                    }
                });
    }

    /**
     * Returns what isAssignmentPresent reports for idAssignment. Any exception is reported and
     * yields false, so the screen stays open. closeAll runs on every path.
     */
    private boolean deleteAssignment() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.setDefaultOrder();
            return db.isAssignmentPresent(idAssignment);
        } catch (Exception e1) {
            AppMessenger.reportException(e1, this);
            return false;
        } finally {
            db.closeAll();
        }
    }

    /**
     * Hands idAssignment back in the _id extra; after a successful insert this is the new id.
     */
    private void finishOk() {
        Intent intent = new Intent();
        intent.putExtra("_id", idAssignment);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A validation failure shows the pending formatted message. A weekend date may first need
     * confirmation. Exceptions from any step are reported rather than thrown.
     */
    private void onSave() {
        try {
            if (isWrongForm()) {
                AppMessenger.showFormattedMessage(this);
            } else if (confirmWeekend()) {
                saveAndFinish();
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, this);
        }
    }

    /**
     * result starts from the student check and is passed into each later validator, then forced to
     * false by any failing check. Every check still runs after a failure, so each field gets its
     * own error marker in one pass. The return value is inverted: true means the form must not be
     * saved.
     */
    private boolean isWrongForm() {
        studentText.validateIfChanged();
        boolean result = studentText.validateSelection(true, idStudent);

        assistantText.validateIfChanged();
        if (!assistantText.validateSelection(result, idAssistant))
            result = false;

        if (!datePicker.validate(result, true))
            result = false;

        // With no type radio checked, the required-value error is attached to the Bible reading
        // radio.
        if (!radioBibleReading.isChecked() && !radioStarting.isChecked() && !radioFollowing.isChecked()
                && !radioExplaining.isChecked() && !radioTalk.isChecked() && !radioCbs.isChecked()
                && !radioInitialCall.isChecked() && !radioOther.isChecked() && !radioDiscussion.isChecked()) {
            result = false;
            radioBibleReading.setError(context.getString(R.string.error_value_required));
        }

        // With no hall checked, for example after checkHall met an unknown stored value, the error
        // goes on the main hall radio.
        if (!radioHallMain.isChecked() && !radioHallLeft.isChecked() && !radioHallRight.isChecked()) {
            result = false;
            radioHallMain.setError(context.getString(R.string.error_value_required));
        }

        return !result;
    }

    /**
     * Returns true to save at once when the date is not a weekend day, or when showMidweekWarning
     * returns false. When it returns true, saving is left to the dialog's listener, which calls
     * saveAndFinish itself.
     */
    private boolean confirmWeekend() {
        return !datePicker.getDate().isWeekend() || !ScheduleActivity.showMidweekWarning(this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndFinish();
            }
        });
    }

    /**
     * On failure the activity stays open and the pending formatted message is shown.
     */
    private void saveAndFinish() {
        if (saveAssignment()) {
            finishOk();
        } else {
            AppMessenger.showFormattedMessage(this);
        }
    }

    /**
     * Reads every input as text or as 0/1 flags and copies the ids into locals, then lets
     * buildAssignmentValues turn them into columns. A new record is inserted and its id kept in
     * idAssignment, where -1 means failure. An existing record is updated by id. Exceptions are
     * reported and give false, and the database is closed on every path.
     */
    public boolean saveAssignment() {

        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.setDefaultOrder();

            // *** Read the data ***
            long idStudent = this.idStudent;
            long idAssistant = this.idAssistant;

            DateUtils.SimpleDate datepicked = datePicker.getDate();
            String time = timeText.getText().toString();
            String studyPoint = studyPointText.getText().toString();
            String studyPointTxt = studyPointOtherText.getText().toString();
            String number = numberText.getText().toString();
            int absent = AppUtils.toInt(absentCheck);
            int iAssignment = getAssignmentType();
            String otherTxt = otherText.getText().toString();
            int video = AppUtils.toInt(videoCheck);
            int iHall = getHall();
            String notes = notesText.getText().toString();

            // *** Database ***
            ContentValues updatedValues = db.buildAssignmentValues(idStudent, idAssistant, datepicked,
                    time, studyPoint, studyPointTxt, number, absent, iAssignment,
                    otherTxt, video, iHall, notes);

            if (isNew) {
                // Storing the returned id here also turns later calls on this instance into
                // updates, because finishOk and the send helpers read idAssignment.
                idAssignment = db.addAssignment(updatedValues);
                return idAssignment != -1;
            }
            return db.updateAssignment(idAssignment, updatedValues);
        } catch (Exception e) {
            AppMessenger.reportException(e, this);
            return false;
        } finally {
            db.closeAll();
        }
    }

    /**
     * Shared by the edit path, which passes the extras, and by recreation, which passes the saved
     * state. Both use the keys that onSaveInstanceState and buildBundle write.
     */
    private void restoreFields(Bundle extras) {
        idStudent = extras.getLong("idStudent");
        studentText.setText(extras.getString("StudentName"));
        idAssistant = extras.getLong("idAssistant");
        assistantText.setText(extras.getString("AssistantName"));
        datePicker.setDate(extras);
    }

    /**
     * Maps the stored Assignment code to its radio: 0 Other, 5 discussion, 10 Bible reading, 20
     * starting, 30, 40 and 50 following, 60 explaining, 65 talk, 66 CBS, 70 initial call. Any
     * other code returns early and leaves every radio unchecked, which isWrongForm then reports.
     */
    private void checkAssignment() {
        int iAssignment = extras.getInt("Assignment");
        RadioButton radio;
        switch (iAssignment) {
            default:
                return;
            case 0:
                radio = radioOther;
                break;
            case 5:
                radio = radioDiscussion;
                break;
            case 10:
                radio = radioBibleReading;
                break;
            case 20:
                radio = radioStarting;
                break;
            case 30:
            case 40:
            case 50:
                radio = radioFollowing;
                break;
            case 60:
                radio = radioExplaining;
                break;
            case 65:
                radio = radioTalk;
                break;
            case 66:
                radio = radioCbs;
                break;
            case 70:
                radio = radioInitialCall;
                break;
        }
        radio.setChecked(true);
    }

    /**
     * The inverse of checkAssignment, except that following always yields 30, so a stored 40 or 50
     * is saved back as 30. With Other checked or nothing checked, the result is 0.
     */
    private int getAssignmentType() {
        if (radioBibleReading.isChecked()) {
            return 10;
        } else if (radioStarting.isChecked()) {
            return 20;
        } else if (radioFollowing.isChecked()) {
            return 30;
        } else if (radioExplaining.isChecked()) {
            return 60;
        } else if (radioTalk.isChecked()) {
            return 65;
        } else if (radioCbs.isChecked()) {
            return 66;
        } else if (radioInitialCall.isChecked()) {
            return 70;
        } else if (radioDiscussion.isChecked()) {
            return 5;
        }
        return 0;
    }

    /**
     * A stored 0, or a missing key, becomes null so the field shows empty instead of 0. For
     * example, Time 4 gives "4" and Time 0 gives null.
     */
    private String getIntText(String field) {
        int iValue = extras.getInt(field);
        if (iValue == 0)
            return null;
        return String.valueOf(iValue);
    }

    /**
     * 0 selects main, 1 left and 2 right. Any other value returns without checking a radio.
     */
    private void checkHall() {
        int iHall = extras.getInt("Hall");
        RadioButton radio;
        switch (iHall) {
            default:
                return;
            case 0:
                radio = radioHallMain;
                break;
            case 1:
                radio = radioHallLeft;
                break;
            case 2:
                radio = radioHallRight;
                break;
        }
        radio.setChecked(true);
    }

    /**
     * Main and the all-unchecked case both give 0, so only left (1) and right (2) need tests.
     */
    private int getHall() {
        if (radioHallLeft.isChecked()) {
            return 1;
        } else if (radioHallRight.isChecked()) {
            return 2;
        }
        return 0;
    }

    /**
     * Same wiring as setupStudent, but it writes idAssistant and uses request code 2. The
     * converter records the id of the suggestion chosen. A null filter constraint clears the id
     * and returns no cursor. The validator resolves the typed name and accepts only a nonzero id.
     */
    private void setupAssistant() {
        BaseCursorAdapter aStudentsList = ScheduleListFragment2.createStudentsAdapter(context, imageLoader);
        aStudentsList.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Converting a row to text also records its id, so picking a suggestion sets
                // idAssistant without a separate lookup.
                idAssistant = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        aStudentsList.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    idAssistant = 0;
                    return null;
                }

                // Queries go through the shared search handle, which stays open between keystrokes
                // until onDestroy.
                return getSearchDatabase().searchByFullName(constraint);
            }
        });
        assistantText.setAdapter(aStudentsList);
        assistantText.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                // Typed text is resolved by name; an unknown name yields 0 and fails validation.
                idAssistant = ScheduleNavigator.getIdByName(context, text);
                return idAssistant != 0;
            }
        });
        assistantText.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPerson(2);
            }
        });
        // A long click opens a blank student form when no assistant is resolved, or that person's
        // detail view built from their loaded bundle. Returning false leaves the long click
        // unconsumed.
        assistantText.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (idAssistant == 0) {
                    ScheduleNavigator.openStudentNew(AssignmentDetailSave.this, 2);
                } else {
                    Bundle bundle = ScheduleNavigator.loadSpecialEventBundle(idAssistant, context);
                    ScheduleNavigator.openStudentDetailView(AssignmentDetailSave.this,
                            idAssistant, AppUtils.formatFullName(AssignmentDetailSave.this, bundle),
                            bundle.getInt("Favorite"), 0);
                }
                return false;
            }
        });
    }

    /**
     * Wires the student field the same way, with request code 1, for the picker, the new-student
     * form and the detail view.
     */
    private void setupStudent() {
        BaseCursorAdapter aStudentsList = ScheduleListFragment2.createStudentsAdapter(context, imageLoader);
        aStudentsList.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Choosing a suggestion sets idStudent as a side effect of turning its row into
                // text.
                idStudent = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        aStudentsList.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    // A null constraint clears the selection so a cleared field does not keep the
                    // previous id.
                    idStudent = 0;
                    return null;
                }

                return getSearchDatabase().searchByFullName(constraint);
            }
        });
        studentText.setAdapter(aStudentsList);
        studentText.setValidator(new AutoCompleteTextView.Validator() {

            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                // Resolves free typing to an id; 0 means no known person and makes
                // validateSelection fail.
                idStudent = ScheduleNavigator.getIdByName(context, text);
                return idStudent != 0;
            }
        });
        studentText.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPerson(1);
            }
        });
        studentText.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (idStudent == 0) {
                    ScheduleNavigator.openStudentNew(AssignmentDetailSave.this, 1);
                } else {
                    // Unlike the assistant branch, the name comes straight from FullName and the
                    // last argument is 1.
                    Bundle bundle = ScheduleNavigator.loadSpecialEventBundle(idStudent, context);
                    ScheduleNavigator.openStudentDetailView(AssignmentDetailSave.this,
                            idStudent, bundle.getString("FullName"), bundle.getInt("Favorite"), 1);
                }
                return false;
            }
        });
    }

    private boolean isCurrentDateNew() {
        DateUtils.SimpleDate sd = datePicker.getDate();
        return isNewSchedule(sd);
    }

    /**
     * Reads the date from the named column of the cursor's current row, so the cursor must already
     * be positioned on a row.
     */
    public static boolean isNewScheduleCursor(Cursor cursor, String column) {
        DateUtils.SimpleDate sd = new DateUtils.SimpleDate(cursor, column);
        return isNewSchedule(sd);
    }

    /**
     * Chooses between the older and newer layouts by year alone; month and day are ignored, so
     * every date in the threshold year counts as new.
     */
    public static boolean isNewSchedule(DateUtils.SimpleDate sd) {
        return sd.year >= 2024;
    }

    /**
     * One read handle is reused for every autocomplete query of both fields and released only by
     * closeSearchDatabase.
     */
    private MeetingScheduleDatabase getSearchDatabase() {
        if (searchDb == null) {
            searchDb = new MeetingScheduleDatabase(this, true);
            searchDb.setDefaultOrder();
        }
        return searchDb;
    }

    /**
     * Nulling the field lets getSearchDatabase reopen the handle if it is needed again.
     */
    private void closeSearchDatabase() {
        if (searchDb != null) {
            searchDb.closeAll();
            searchDb = null;
        }
    }

    /**
     * The assistant field is disabled for video and for any of four types: Bible reading, initial
     * call, discussion and CBS. Every type and video listener calls this, so the rule is rechecked
     * after each change.
     */
    private void updateAssistantEnabled() {
        assistantText.setEnabled(!videoCheck.isChecked() && !radioBibleReading.isChecked() && !radioInitialCall.isChecked()
                && !radioDiscussion.isChecked() && !radioCbs.isChecked());
    }

    /**
     * For new-schedule dates the numeric study point is replaced by the free-text one and the
     * details block always shows. For older dates the numeric field shows, and the details block
     * shows only for starting or following. For example, an older date with Bible reading checked
     * hides the block.
     */
    private void updateStudyPointVisibility() {
        int visibility = View.VISIBLE;
        if (isCurrentDateNew()) {
            studyPointText.setVisibility(View.GONE);
            studyPointOtherText.setVisibility(View.VISIBLE);
        } else {
            studyPointText.setVisibility(View.VISIBLE);
            studyPointOtherText.setVisibility(View.GONE);
            if (!radioStarting.isChecked() && !radioFollowing.isChecked()) {
                visibility = View.GONE;
            }
        }
        detailsLayout.setVisibility(visibility);
    }

    private void updateDateWarning() {
        // byCD is true when no date is set, which skips the week lookup entirely.
        boolean byCD = datePicker.isEmptyDate();
        // The warning appears when a date is set and its week is a visit week (special week type 1).
        boolean wrongDate = !byCD && (ScheduleNavigator.countItems(datePicker.getDate(), this) == 1);
        // The view held in wrongDateText is toggled on every date change, and a toast repeats the
        // warning each time the date lands in such a week.
        wrongDateText.setVisibility(wrongDate ? View.VISIBLE : View.GONE);
        if (wrongDate) {
            AppMessenger.showShortToastRes(this, R.string.absence_wrongdate);
        }
    }

    /**
     * ACTION_SET_TIMER exists from API 19, so below that the button is never made visible or
     * wired. A tap opens the clock's timer screen, and a long press asks for the timer to start
     * without UI.
     */
    private void setupTimerButton() {
        if (Build.VERSION.SDK_INT >= 19) {
            ImageButton b = (ImageButton) findViewById(R.id.button_timer);
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTimer(false);
                }
            });
            b.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startTimer(true);
                    return true;
                }
            });
        }
    }

    /**
     * Builds the timer label from an optional "number. " prefix, the assignment name and, when a
     * student is entered, a second line with their name. For example, number 3 gives "3. " before
     * the name. Any failure, such as no app handling the intent, is reported rather than crashing.
     */
    private void startTimer(boolean withoutUi) {
        try {
            Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StringBuilder sb = new StringBuilder();
            int value = AppUtils.parseInt(numberText.getText().toString());
            if (value != 0) {
                sb.append(value).append(". ");
            }
            int assignmentVal = getAssignmentType();
            // For Other, the label starts from the OtherTxt value in the launch extras. For any
            // other type, or when that text is empty, the name comes from ScheduleHelper for the
            // type and date.
            String text = (assignmentVal == 0) ? extras.getString("OtherTxt") : null;
            if (StringUtils.isEmpty(text)) text = ScheduleHelper.getAssignmentName(this, assignmentVal, datePicker.getDate());
            sb.append(text);
            if (!AppUtils.isFieldEmpty(studentText)) sb.append("\n").append(studentText.getText().toString());
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, sb.toString());
            // The time field holds minutes and the intent wants seconds, so 4 becomes 240.
            intent.putExtra(AlarmClock.EXTRA_LENGTH, AppUtils.getIntValue(timeText) * 60);
            intent.putExtra(AlarmClock.EXTRA_SKIP_UI, withoutUi);
            startActivity(intent);
        } catch (Exception e) {
            AppMessenger.reportException(e, this);
        }
    }

    /**
     * Opens StudentListActivity for picking, with the request code equal to type: 1 for student, 2
     * for assistant. The nested bundle carries the date, assignment id and type, plus the other
     * person already chosen. An assistant pick sends the student's id, name and sex. A student
     * pick sends the assistant id, and the assistant's sex only while that field is enabled.
     */
    private void selectPerson(int type) {
        Intent intent = new Intent(context, StudentListActivity.class);
        intent.putExtra("ForSelection", true);
        intent.putExtra("SelectToS89", true);
        intent.putExtra("IdItem", -2000);

        int assignmentVal = getAssignmentType();
        Bundle bundle = buildSelectionBundle(datePicker.getDate(), idAssignment, assignmentVal,
                (assignmentVal != 0) || radioOther.isChecked());
        bundle.putBoolean("AssignmentAssistant", (type == 2));
        if (type == 2) {
            if (idStudent != 0) {
                bundle.putLong("idStudent", idStudent);
                bundle.putString("StudentName", studentText.getText().toString());

                putSex(bundle, idStudent);
            }
        } else if (idAssistant != 0) {
            bundle.putLong("idAssistant", idAssistant);
            if (assistantText.isEnabled()) {
                putSex(bundle, idAssistant);
            }
        }
        intent.putExtra("Assistant", bundle);
        startActivityForResult(intent, type);
    }

    /**
     * A sex of -1 from the database leaves SexMF out of the bundle. The handle is closed even if
     * the lookup throws.
     */
    private void putSex(Bundle bundle, long id) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
        try {
            db.setDefaultOrder();
            int sm = db.getStudentSex(id);
            if (sm != -1)
                bundle.putInt("SexMF", sm);
        } finally {
            db.closeAll();
        }
    }

    /**
     * Takes a snapshot of the form under the same keys the edit extras use, for the send and
     * export helpers. Time, StudyPoint and Number are omitted when they parse to 0, so readers get
     * 0 from getInt either way.
     */
    private Bundle buildBundle() {
        Bundle bundle = new Bundle();

        bundle.putLong("idStudent", idStudent);
        bundle.putString("StudentName", studentText.getText().toString());
        bundle.putLong("idAssistant", idAssistant);
        bundle.putString("AssistantName", assistantText.getText().toString());

        datePicker.getDate().saveToBundle(bundle);

        int iValue = AppUtils.parseInt(timeText.getText().toString());
        if (iValue != 0)
            bundle.putInt("Time", iValue);

        iValue = AppUtils.parseInt(studyPointText.getText().toString());
        if (iValue != 0)
            bundle.putInt("StudyPoint", iValue);

        bundle.putString("StudyPointTxt", studyPointOtherText.getText().toString());

        iValue = AppUtils.parseInt(numberText.getText().toString());
        if (iValue != 0)
            bundle.putInt("Number", iValue);

        bundle.putInt("Assignment", getAssignmentType());

        bundle.putInt("Hall", getHall());

        bundle.putString("OtherTxt", otherText.getText().toString());

        bundle.putInt("Video", AppUtils.toInt(videoCheck));

        bundle.putString("Notes", notesText.getText().toString());

        return bundle;
    }

    /**
     * Builds the selection context: _id only for a stored assignment (not -1), Assignment only
     * when withAssignment is set, and the date only when one is given.
     */
    public static Bundle buildSelectionBundle(DateUtils.SimpleDate sdMonday, long idAssignment, int iAssignment,
                                              boolean withAssignment) {

        Bundle bundle = new Bundle();

        if (idAssignment != -1) {
            bundle.putLong(BaseColumns._ID, idAssignment);
        }
        if (withAssignment) {
            bundle.putInt("Assignment", iAssignment);
        }
        if (sdMonday != null) {
            sdMonday.saveToBundle(bundle);
        }

        return bundle;
    }

    /**
     * Builds the recipient list from the given address and, when the assistant id is nonzero and
     * an Email is loaded, the assistant's address second. With only the assistant address known,
     * the array holds just that. With no assistant address, the array holds progrPreference
     * exactly as passed.
     */
    private static String[] getEmails(Activity context, Bundle bundle, String progrPreference) {
        long idStudent2 = bundle.getLong("idAssistant");
        String email2 = null;
        if (idStudent2 != 0) {
            Bundle bundle2 = ScheduleNavigator.loadSpecialEventBundle(idStudent2, context);
            if (bundle2 != null) {
                email2 = bundle2.getString("Email");
            }
        }
        if (StringUtils.isEmpty(email2)) return new String[]{progrPreference};
        if (StringUtils.isEmpty(progrPreference)) return new String[]{email2};
        return new String[]{progrPreference, email2};
    }

    /**
     * Builds the student letter. The greeting is picked by Status, where 2 or more uses the
     * general text and lower values the student text, and by SexMF, where 0 picks the feminine
     * variant. Then come the name, two fixed lines, the details when a bundle is given, a closing
     * and the responsible name if set. When the student cannot be loaded, only the details are
     * appended, or nothing when the bundle is null too.
     */
    private static HtmlMessageBuilder buildMessage(Context context, long idStudent, Bundle bundle) {
        HtmlMessageBuilder sb = new HtmlMessageBuilder(context);

        Bundle bundle2 = ScheduleNavigator.loadSpecialEventBundle(idStudent, context);
        if (bundle2 != null) {
            String introText;
            if (bundle2.getInt("Status") >= 2) {
                introText = (bundle2.getInt("SexMF") == 0) ? PredefinedTextsPreference.getPredefinedText01_feminine(context) :
                                                             PredefinedTextsPreference.getPredefinedText01(context);
            } else {
                introText = (bundle2.getInt("SexMF") == 0) ? PredefinedTextsPreference.getPredefinedText01_student_feminine(context) :
                                                             PredefinedTextsPreference.getPredefinedText01_student(context);
            }
            sb.appendRaw(introText).appendSpacer()
              .appendRaw(bundle2.getString("FullName")).appendLineBreak()
              .appendRaw(PredefinedTextsPreference.getPredefinedText15(context)).appendSpacer()
              .appendRaw(PredefinedTextsPreference.getPredefinedText16(context)).appendLineBreak();

            if (bundle != null)
                appendAssignmentDetails(context, sb, bundle);

            sb.appendLineBreak();
            sb.appendRaw(PredefinedTextsPreference.getPredefinedText14(context))
              .appendRaw(context.getString(R.string.sincerely));

            String responsible = LocalCongregationPreference.getResponsibleName(context);
            if (!StringUtils.isEmpty(responsible))
                sb.appendLineBreak().appendRaw(responsible);
        } else if (bundle != null) {
            appendAssignmentDetails(context, sb, bundle);
        }

        return sb;
    }

    /**
     * Appends a titled bullet list: video or the student name, the assistant, the date if set, the
     * assignment name with its optional number, the study point, the time, the hall and the notes.
     */
    private static void appendAssignmentDetails(Context context, HtmlMessageBuilder sb, Bundle bundle) {

        sb.appendLineBreak().appendLineBreak();

        sb.appendTitleRes(R.string.assignment);

        // A video assignment shows the video label in place of any student name.
        if (bundle.getInt("Video") == 1) {
            sb.appendBullet(context.getString(R.string.video));
        } else {
            String value = bundle.getString("StudentName");
            if (!StringUtils.isEmpty(value))
                sb.appendFormattedBullet(R.string.student_label, value);
        }

        String value = bundle.getString("AssistantName");
        if (!StringUtils.isEmpty(value))
            sb.appendFormattedBullet(R.string.assistant_label, value);

        // The date is read from the bundle's date keys; an unset date adds no date bullet.
        DateUtils.SimpleDate datepicked = new DateUtils.SimpleDate(bundle);
        if (!datepicked.isUnset()) {
            sb.appendFormattedBullet(R.string.date_label,
                    datepicked.formatDate(context));
        }

        int iAssignment = bundle.getInt("Assignment");
        // Other uses its free text. An empty text, or any other code, falls back to the name
        // ScheduleHelper gives for the code and date.
        String assignmentName = (iAssignment == 0) ? bundle.getString("OtherTxt") : null;
        if (StringUtils.isEmpty(assignmentName))
            assignmentName = ScheduleHelper.getAssignmentName(context, iAssignment, datepicked);
        // A nonzero number is appended in parentheses. For example, number 3 turns name N into N
        // followed by the assignment label and 3 in parentheses.
        int number = bundle.getInt("Number");
        if (number != 0) {
            assignmentName = StringUtils.joinWithSpace(assignmentName,
                    StringUtils.parenthesize(StringUtils.joinWithSpace(
                            context.getString(R.string.assignment), String.valueOf(number))));
        }
        sb.appendBullet(assignmentName);

        // Free-text study point wins; the numeric one is used only when the text is empty and the
        // number is nonzero.
        value = bundle.getString("StudyPointTxt");
        if (!StringUtils.isEmpty(value)) {
            sb.appendFormattedBullet(R.string.study_point_label, value);
        } else {
            int iValue = bundle.getInt("StudyPoint");
            if (iValue != 0)
                sb.appendBullet(context.getString(R.string.study_point_number, iValue));
        }

        // Only positive times are shown. For example, 5 yields "5", a space and the minutes
        // string.
        int iValue = bundle.getInt("Time");
        if (iValue > 0) {
            sb.appendFormattedBullet(R.string.time_label, String.valueOf(iValue)
                    .concat(" ").concat(context.getString(R.string.minutes)));
        }

        // getHallName may return null, and then no hall bullet is added.
        String hallName = ScheduleHelper.getHallName(context, bundle.getInt("Hall"));
        if (hallName != null) {
            sb.appendBullet(context.getString(R.string.hall_label).concat(" ").concat(hallName));
        }

        value = bundle.getString("Notes");
        if (value != null)
            sb.appendSection(value);
    }

    /**
     * Writes the static choice under Email and lastIdMenu. restoreLastAction reads them back,
     * using an empty address and -1 when a key is missing.
     */
    public static void saveLastAction(Bundle outState) {
        outState.putString("Email", lastEmail);
        outState.putInt("lastIdMenu", lastMenuId);
    }

    public static void restoreLastAction(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lastEmail = savedInstanceState.getString("Email", "");
            lastMenuId = savedInstanceState.getInt("lastIdMenu", -1);
        }
    }


    /**
     * Entry point for the weekly S89 export; value and email are passed through unchanged to the
     * export task.
     */
    public static void exportS89(Activity context, Bundle bundle, String value, String email) {
        exportMultiple(context, bundle, FileUtils.ShareAction.Export, value, email);
    }

    /**
     * When the four-per-page PDF is enabled in preferences, the PDF export runs at once. Otherwise
     * the recommended-form dialog is shown, and the Excel export starts only if the user accepts.
     */
    private static void exportMultiple(Activity context, Bundle bundle, FileUtils.ShareAction action, String value, String email) {
        if (ExportPreference.GetS89x4Enabled(context)) {
            startPdfExport(context, bundle, action, value, email);
            return;
        }

        DialogPreferenceBase.CheckDialogRecommendedForm(context,
                R.drawable.ic_file_pdf, "formS89x4",
                new DialogPreferenceBase.ConfirmCallback() {
                    @Override
                    public void accept() {
                        startExcelExport(context, bundle, action, value, email);
                    }
                });
    }

    /**
     * File and database work runs on a new thread, and the task reports its own errors.
     */
    private static void startPdfExport(Activity context, Bundle bundle, FileUtils.ShareAction action, String email, String progrPreference) {
        new Thread(createPdfExportTask(action, context, bundle, email, progrPreference)).start();
    }

    private static void startExcelExport(Activity context, Bundle bundle, FileUtils.ShareAction action, String email, String progrPreference) {
        new Thread(createExcelExportTask(action, context, bundle, email, progrPreference)).start();
    }

    /**
     * Replays the menu choice stored in lastMenuId: 7 exports, 5 sends to lastEmail, 6 shares. The
     * text and SMS choices (1 to 4) and -1 are not replayed and give false.
     */
    public static boolean doLastAction(Activity context, Bundle bundle) {

        boolean result = true;
        switch (lastMenuId) {
            case 7:
                exportSingleToFile(context, bundle);
                break;
            case 5:
                sendSingle(context, bundle);
                break;
            case 6:
                shareSingle(context, bundle);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Exports the week's cards to Excel. It checks access to the target folder, reads the week
     * date from the Week keys and the hall and checked id list from the bundle, then hands the
     * file to exportXlsx for the chosen action. Errors and exceptions are both caught and reported
     * because the task runs on its own thread.
     */
    private static Runnable createExcelExportTask(final FileUtils.ShareAction action, final Activity context,
                                                  final Bundle bundle, final String email, final String progrPreference) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    FileUtils.FileTarget fileTarget = ExportPreference.GetExportS89ExcelFolder(context);
                    // Nothing is exported when access to the folder cannot be ensured for this
                    // action.
                    if (fileTarget.ensureAccessFor(context, action)) {
                        AppMessenger.showShortToastRes(context, R.string.export_uri_please_wait);

                        DateUtils.SimpleDate sd = new DateUtils.SimpleDate(bundle, "Week");
                        int iHall = bundle.getInt("Hall");
                        String checkedList = bundle.getString("listIdsChecked");

                        Uri exportUri = exportS89Excel(context, sd, iHall, checkedList, fileTarget,
                                FileUtils.getRequestCode(action));
                        FileUtils.exportXlsx(action, exportUri, context, email, progrPreference,
                                ScheduleNavigator.computeKey100(sd, iHall),
                                R.drawable.ic_notification_small,
                                null, ScheduleNavigator.getS89Title(context));
                    }
                } catch (Error e) {
                    AppMessenger.reportError(e, context);
                } catch (Exception e) {
                    AppMessenger.reportException(e, context);
                }
            }
        };
    }

    /**
     * Follows the same flow as the Excel task, but fills the four-card PDF form, and its share key
     * also depends on the checked id list.
     */
    private static Runnable createPdfExportTask(final FileUtils.ShareAction action, final Activity context,
                                                final Bundle bundle, final String email, final String progrPreference) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    FileUtils.FileTarget fileTarget = ExportPreference.GetExportS89PdfFolder(context);
                    if (fileTarget.ensureAccessFor(context, action)) {
                        AppMessenger.showShortToastRes(context, R.string.export_uri_please_wait);

                        DateUtils.SimpleDate sd = new DateUtils.SimpleDate(bundle, "Week");
                        int iHall = bundle.getInt("Hall");
                        String checkedList = bundle.getString("listIdsChecked");

                        Uri exportUri = fillS89x4Pdf(context, sd, iHall, checkedList, fileTarget);
                        FileUtils.sharePdfNoText(action, exportUri, context, email, progrPreference,
                                ScheduleNavigator.computeAdjustedKey(sd, iHall, checkedList),
                                R.drawable.ic_notification_small,
                                null, ScheduleNavigator.getS89Title(context));
                    }
                } catch (Error e) {
                    AppMessenger.reportError(e, context);
                } catch (Exception e) {
                    AppMessenger.reportException(e, context);
                }
            }
        };
    }

    /**
     * Fills one S89 PDF from the bundle and, when a file was produced, shares it. The header is
     * the assignment label, plus the date when set; the display name is the student or the video
     * label. The body is the letter text, and recipients come from getEmails.
     */
    private static Runnable createSingleExportTask(final FileUtils.ShareAction action, final Activity context,
                                                   final Bundle bundle, final String progrPreference) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    FileUtils.FileTarget fileTarget = ExportPreference.GetExportS89PdfFolder(context);
                    if (fileTarget.ensureAccessFor(context, action)) {
                        AppMessenger.showShortToastRes(context, R.string.export_uri_please_wait);

                        long idStudent = bundle.getLong("idStudent");
                        String studentName = bundle.getString("StudentName");
                        DateUtils.SimpleDate sd = new DateUtils.SimpleDate(bundle);
                        String displayName = (bundle.getInt("Video") == 1) ?
                                context.getString(R.string.video) : studentName;
                        String headerText = context.getString(R.string.assignment);
                        // An unset date leaves the header as the bare assignment label.
                        if (!sd.isUnset()) {
                            headerText = StringUtils.joinWithSuffix(context, headerText, sd.formatDate(context));
                        }
                        String[] email = getEmails(context, bundle, progrPreference);

                        Uri exportUri = fillS89Pdf(context, bundle, fileTarget);

                        if (exportUri != null) {
                            // The null bundle makes buildMessage stop after the greeting and
                            // closing, leaving out the detail bullets.
                            String key2000 = buildMessage(context, idStudent, null).toPlainString();
                            FileUtils.sharePdf(action, exportUri, context, headerText, displayName,
                                    key2000, ScheduleNavigator.computeKey2000(idStudent, sd),
                                    R.drawable.ic_notification_small,
                                    null, ScheduleNavigator.getS89Title(context), email);
                        }
                    }
                } catch (Error e) {
                    AppMessenger.reportError(e, context);
                } catch (Exception e) {
                    AppMessenger.reportException(e, context);
                }
            }
        };
    }

    private static void exportSingleToFile(Activity context, Bundle bundle) {
        exportSingle(context, bundle, FileUtils.ShareAction.Export);
    }

    private static void sendSingle(Activity context, Bundle bundle) {
        exportSingle(context, bundle, FileUtils.ShareAction.Send);
    }

    private static void shareSingle(Activity context, Bundle bundle) {
        exportSingle(context, bundle, FileUtils.ShareAction.Share);
    }

    /**
     * A null bundle does nothing. With the single-card form disabled, a non-cancelable notice
     * joined from four strings is shown instead of exporting.
     */
    private static void exportSingle(Activity context, final Bundle bundle, FileUtils.ShareAction action) {
        if (bundle == null) return;

        if (ExportPreference.GetS89x1Enabled(context)) {
            // The task reads lastEmail at this moment, so option 5 must set it before calling
            // sendSingle.
            new Thread(createSingleExportTask(action, context, bundle, lastEmail)).start();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.send_dlg_title)
                    .setIcon(AppUtils.getAlertIcon(context))
                    .setMessage(
                            StringUtils.joinResourceLines(context,
                                    R.string.export_deprecated_page1,
                                    R.string.export_deprecated_page2,
                                    R.string.export_deprecated_page3,
                                    R.string.export_deprecated_page4))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Builds the grouped send list: a header, the student's contact items, a text share, a second
     * header, the last address for a PDF send when known, a PDF share and the file export. The
     * choice goes to onSendItemSelected, and exceptions and errors are reported.
     */
    public static void showSendMenu(final Activity context, final Bundle bundle) {
        if (bundle == null)
            return;

        try {
            List<GroupListAdapter.GroupItem> items = new ArrayList<>();

            // send
            items.add(new GroupListAdapter.GroupItem(context.getString(R.string.send_by)));
            // addContactItems also sets the static lastEmail to the student's address, or to
            // empty, so the check below sees that address and not the previous choice.
            addContactItems(context, bundle.getLong("idStudent"), items);
            items.add(new GroupListAdapter.GroupItem(4, context.getString(R.string.app_name)));
            items.add(new GroupListAdapter.GroupItem(context.getString(R.string.other)));
            if (!StringUtils.isEmpty(lastEmail))
                items.add(new GroupListAdapter.GroupItem(5, lastEmail));
            // Items 4 and 6 share the app name as title and differ only by id: 4 shares the letter
            // text, 6 the PDF.
            items.add(new GroupListAdapter.GroupItem(6, context.getString(R.string.app_name)));

            // export
            items.add(new GroupListAdapter.GroupItem(7, context.getString(R.string.export_to_file)));

            if (items.size() == 1) {
                onSendItemSelected(context, bundle, items.get(0));
            } else {
                GroupListAdapter adapter = new GroupListAdapter(context, items);

                new AlertDialog.Builder(context)
                        .setIcon(AppUtils.getTintedDrawable(context, R.drawable.ic_menu_send))
                        .setTitle(R.string.assignment)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position in items, the same list the adapter shows.
                                onSendItemSelected(context, bundle, items.get(which));
                            }
                        }).setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }

        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } catch (Error e) {
            AppMessenger.reportError(e, context);
        }
    }

    /**
     * Records the choice for doLastAction, clearing lastEmail first so that only option 5 leaves
     * an address behind. 1 mails the letter text to the listed address, 2 opens the SMS app with
     * the phone kept in the item tag, 3 sends an SMS to the phone shown as the title, 4 shares the
     * text, and 5 to 7 run the PDF send, share and export.
     */
    private static void onSendItemSelected(Activity context, Bundle bundle, GroupListAdapter.GroupItem selectedItem) {
        lastEmail = null;
        lastMenuId = selectedItem.getId();

        switch (lastMenuId) {
            case 1:
                sendAssignmentText(context,
                        bundle, FileUtils.ShareAction.Send, selectedItem.getTitle());
                break;
            case 2:
                AppUtils.sendSmsByApp(context,
                        (String) selectedItem.getTag(),
                        buildStudentMessage(context, bundle).toPlainString());
                break;
            case 3:
                AppMessenger.sendSms(context, selectedItem.getTitle(),
                        buildStudentMessage(context, bundle).toPlainString());
                break;
            case 4:
                sendAssignmentText(context, bundle, FileUtils.ShareAction.Share, null);
                break;
            case 5:
                lastEmail = selectedItem.getTitle();
                sendSingle(context, bundle);
                break;
            case 6:
                shareSingle(context, bundle);
                break;
            case 7:
                exportSingleToFile(context, bundle);
                break;
        }
    }

    /**
     * The subject is the assignment label joined with the date. Recipients combine the given
     * address with the assistant's.
     */
    private static void sendAssignmentText(Activity context, Bundle bundle, FileUtils.ShareAction action, String email) {

        DateUtils.SimpleDate sd = new DateUtils.SimpleDate(bundle);

        buildStudentMessage(context, bundle).sendText(action,
                StringUtils.joinResourceText(context, R.string.assignment, sd.formatDate(context)),
                getEmails(context, bundle, email));
    }

    private static HtmlMessageBuilder buildStudentMessage(Context context, Bundle bundle) {
        return buildMessage(context, bundle.getLong("idStudent"), bundle);
    }

    /**
     * Reads the first row for the student. An Email adds option 1. A mobile phone adds option 3
     * and, when an SMS app exists, option 2 with the phone as its tag. Exceptions are only logged,
     * keeping whatever items were already added. The cursor and database are closed on every path.
     */
    public static void addContactItems(Context context, long idStudent, List<GroupListAdapter.GroupItem> items) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            db.setDefaultOrder();
            String phone = "";
            cursor = db.getStudentsWithGroups(idStudent);
            // Reset before reading, so a student without a row or a failed query leaves no earlier
            // address behind.
            lastEmail = "";
            if (cursor != null && cursor.moveToFirst()) {
                lastEmail = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
                phone = cursor.getString(cursor.getColumnIndexOrThrow("PhoneMobile"));
            }

            if (!StringUtils.isEmpty(lastEmail))
                items.add(new GroupListAdapter.GroupItem(1, lastEmail));

            if (!StringUtils.isEmpty(phone)) {
                if (AppUtils.hasSmsApp(context)) {
                    GroupListAdapter.GroupItem item = new GroupListAdapter.GroupItem(2,
                            context.getString(R.string.sms_app_label));
                    item.setTag(phone);
                    items.add(item);
                }
                items.add(new GroupListAdapter.GroupItem(3, phone));
            }
        } catch (Exception e) {
            AppMessenger.logException(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
            db.closeAll();
        }
    }

    /**
     * Fills the Excel template with one card per row of the week's assignments, four cards per
     * sheet. Returns null when the template is not writable, no rows match or loading fails, and
     * the exported file's Uri otherwise. Errors are reported, and the cursor and database are
     * closed on every path.
     */
    public static Uri exportS89Excel(Activity context, DateUtils.SimpleDate sdMonday, int iHall,
                                     String checkedList, FileUtils.FileTarget fileTarget, int request) {
        String fileName;
        int assignmentSize;
        Cursor cursor = null;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
        try {
            FileUtils.FileTarget fileSource = ExportPreference.GetFileS89x4Excel(context, request);
            if (!fileSource.ensureWritable(context, true))
                return null;

            db.setDefaultOrder();
            cursor = db.queryAssignmentDetails(sdMonday, iHall, checkedList);
            if (cursor == null || !cursor.moveToFirst())
                return null;
            // The file is named from the week date and hall: S89_, the date's file name, an
            // underscore and the hall number.
            fileName = "S89_".concat(sdMonday.toFileName()).concat("_")
                    .concat(String.valueOf(iHall));
            Workbook wb = new Workbook();
            if (!fileSource.exportTo(context, wb))
                return null;

            Workbook.Sheet baseSheet = wb.getSheet(0);
            ExportS89ExcelPreference.SettingsCard card = ExportS89ExcelPreference.GetSettingsCard(context);
            // Column indexes are looked up once before the loop and reused for every row.
            int nameIndex = cursor.getColumnIndex("StudentName");
            int assistantIndex = cursor.getColumnIndex("AssistantName");
            int yearIndex = cursor.getColumnIndex("Year");
            int monthIndex = cursor.getColumnIndex("Month");
            int dayIndex = cursor.getColumnIndex("Day");
            int indexIndex = cursor.getColumnIndex("Number");
            int assignmentIndex = cursor.getColumnIndex("Assignment");
            int hallIndex = cursor.getColumnIndex("Hall");
            assignmentSize = 0;
            // assignmentSize counts the cards on the current sheet. Row 1 increments it to 1 and
            // falls to default, which copies the template and resets to 1 at offset (0,0). Rows 2,
            // 3 and 4 land right, below and below-right, shifted by the card's separator offsets.
            // Row 5 increments to 5, hits default again and starts a new sheet.
            do {
                assignmentSize++;
                String dateText = new DateUtils.SimpleDate(cursor, yearIndex, monthIndex, dayIndex).formatDate(context);
                int rowOffset;
                int colOffset;
                // four cards per sheet; every group of four starts on a new copy of the template sheet
                switch (assignmentSize) {
                    case 2:
                        colOffset = card.Separator.Col;
                        rowOffset = 0;
                        break;
                    case 3:
                        colOffset = 0;
                        rowOffset = card.Separator.Row;
                        break;
                    case 4:
                        colOffset = card.Separator.Col;
                        rowOffset = card.Separator.Row;
                        break;
                    default:
                        // Each new sheet is named from its first card's date with slashes turned
                        // into dashes, plus that row's hall, since Excel does not allow slashes in
                        // sheet names.
                        baseSheet = wb.copySheet(0, dateText.replace("/", "-")
                                .concat("_").concat(String.valueOf(cursor.getInt(hallIndex))));
                        assignmentSize = 1;
                        colOffset = 0;
                        rowOffset = 0;
                        break;
                }

                baseSheet.setCellStringZeroBased(colOffset + card.Student.Col,
                        rowOffset + card.Student.Row,
                        cursor.getString(nameIndex));
                baseSheet.setCellStringZeroBased(colOffset + card.Assistant.Col,
                        rowOffset + card.Assistant.Row,
                        cursor.getString(assistantIndex));
                baseSheet.setCellStringZeroBased(colOffset + card.Date.Col,
                        rowOffset + card.Date.Row,
                        dateText);
                // The assignment cell reads number, dot and name; for example, 3 and name N give
                // "3. N". The name uses the week date passed in, not the row's own date.
                baseSheet.setCellStringZeroBased(colOffset + card.Assignment.Col,
                        rowOffset + card.Assignment.Row,
                        String.valueOf(cursor.getInt(indexIndex)).concat(". ")
                                .concat(ScheduleHelper.getAssignmentName(context, cursor.getInt(assignmentIndex), sdMonday)));
                // The hall is marked with an X in one of three cells; any other hall value marks
                // none.
                switch (cursor.getInt(hallIndex)) {
                    case 0:
                        baseSheet.setCellStringZeroBased(colOffset + card.Hall0.Col,
                                rowOffset + card.Hall0.Row, "X");
                        break;
                    case 1:
                        baseSheet.setCellStringZeroBased(colOffset + card.Hall1.Col,
                                rowOffset + card.Hall1.Row, "X");
                        break;
                    case 2:
                        baseSheet.setCellStringZeroBased(colOffset + card.Hall2.Col,
                                rowOffset + card.Hall2.Row, "X");
                        break;
                }
            } while (cursor.moveToNext());

            // The template at index 0 served only as a source for copies and is dropped before
            // writing.
            wb.removeSheet(0);
            return fileTarget.exportExcel(context, wb, fileName);
        } catch (Error e) {
            AppMessenger.reportError(e, context);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
            db.closeAll();
        }
        return null;
    }

    /**
     * Opens the single-card form toward an output named after the date and student, reads field
     * names through ScheduleLabels, and fills the form by its version. Returns null when the file
     * cannot be opened or the form is not recognised. The filler is released on every path.
     */
    private static Uri fillS89Pdf(Activity context, Bundle bundle, FileUtils.FileTarget fileTarget) {
        PdfFormFiller filler = new PdfFormFiller(context);
        try {
            FileUtils.FileTarget fileSource = ExportPreference.GetS89x1File(context);
            String nameStudent = bundle.getString("StudentName");
            DateUtils.SimpleDate sd = new DateUtils.SimpleDate(bundle);
            if (!filler.openToFile(fileSource, true, fileTarget, "S89_".concat(sd.toFileName()).
                    concat("_").concat(nameStudent)))
                return null;

            ScheduleLabels labels = new ScheduleLabels(context, filler);
            if (labels.isUnrecognized())
                return null;

            SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);

            float fontReports = AppUtils.parseFloatDefault(prefManager.getString("prefExportS89ConfSizeReports",
                    context.getString(R.string.export_format_fontsize_reports_def)));
            float fontOther = AppUtils.parseFloatDefault(prefManager.getString("prefExportS89ConfSizeOther",
                    context.getString(R.string.export_format_fontsize_other_def)));
            // The number fields use 80 percent of the report font size; for example, 10 becomes 8.
            float fontTime = fontReports * 0.8f;

            // name
            filler.setFieldSized(labels.getLabelN(), nameStudent, fontReports);
            // assistant
            filler.setFieldSized(labels.getLabelA(), bundle.getString("AssistantName"),
                    fontReports);

            // assignment
            String studyText;
            String dateText = sd.formatDate(context);
            String assignmentField = labels.getLabelO();
            // v2023 forms get the date and one text of number, dot and assignment name. Older
            // forms get check boxes per type below.
            if (labels.version == ScheduleVersion.v2023) {
                filler.setFieldSized(labels.getLabelD(), dateText, fontReports);
                filler.setFieldSized(assignmentField, String.valueOf(bundle.getInt("Number"))
                        .concat(". ").concat(ScheduleHelper.getAssignmentName(context,
                                bundle.getInt("Assignment"), sd)), fontReports);
            } else {
                // Without an O field, the study point goes in parentheses after the date: point 7
                // yields the date, two spaces and the formatted item text in brackets. With an O
                // field, it goes into O as text, or as a number when only the numeric point is
                // set.
                if (StringUtils.isEmpty(assignmentField)) {
                    if (bundle.getInt("Video") == 1) {
                        filler.setFieldSized(labels.getLabelK(), context.getString(R.string.video),
                                fontReports);
                    } else {
                        studyText = bundle.getString("StudyPointTxt");
                        if (StringUtils.isEmpty(studyText)) {
                            int iStudyPoint = bundle.getInt("StudyPoint");
                            if (iStudyPoint != 0)
                                studyText = StringUtils.joinResourceText(context, R.string.study_point_item,
                                        String.valueOf(iStudyPoint));
                        }
                        if (!StringUtils.isEmpty(studyText))
                            dateText = dateText.concat("  (").concat(studyText).concat(")");

                        filler.setFieldSized(labels.getLabelK(),
                                bundle.getString("OtherTxt"), fontOther);
                    }
                } else {
                    // Video fills O with the video label in place of any study point.
                    if (bundle.getInt("Video") == 1) {
                        filler.setFieldSized(assignmentField, studyText = context.getString(R.string.video),
                                fontReports);
                    } else {
                        studyText = bundle.getString("StudyPointTxt");
                        if (StringUtils.isEmpty(studyText)) {
                            int iStudyPoint = bundle.getInt("StudyPoint");
                            if (iStudyPoint != 0) {
                                filler.setFieldInt(assignmentField, iStudyPoint,
                                        fontReports);
                            }
                        } else {
                            filler.setFieldSized(assignmentField, studyText,
                                    fontReports);
                        }
                    }

                    filler.setFieldSized(labels.getLabelK(), bundle.getString("OtherTxt"),
                            fontOther);
                }
                filler.setFieldSized(labels.getLabelD(), dateText, fontReports);

                // studyText is reused from here for the "assignment N" label written beside the
                // starting and following boxes; it stays null when Number is 0.
                studyText = null;
                int iNumber = bundle.getInt("Number");
                if (iNumber != 0)
                    studyText = StringUtils.joinWithSpace(context.getString(R.string.assignment),
                            String.valueOf(iNumber));

                // Codes match checkAssignment: 0 ticks J; 5 ticks J and writes the two-person text
                // into K; 10 ticks B; 20 ticks H with the label in I; 30 to 50 tick L with the
                // label in M; 60 ticks C; 70 ticks P.
                switch (bundle.getInt("Assignment")) {
                    case 0:
                        filler.fillField(labels.getLabelJ(), true);
                        break;
                    case 5:
                        filler.fillField(labels.getLabelJ(), true);
                        filler.setField(labels.getLabelK(),
                                context.getString(R.string.discussion_two_person));
                        break;
                    case 10:
                        filler.fillField(labels.getLabelB(), true);
                        break;
                    case 20:
                        filler.fillField(labels.getLabelH(), true);
                        filler.setFieldSized(labels.getLabelI(), studyText, fontTime);
                        break;
                    case 30:
                    case 40:
                    case 50:
                        filler.fillField(labels.getLabelL(), true);
                        filler.setFieldSized(labels.getLabelM(), studyText, fontTime);
                        break;
                    case 60:
                        filler.fillField(labels.getLabelC(), true);
                        break;
                    case 70:
                        filler.fillField(labels.getLabelP(), true);
                        break;
                }
            }
            // The hall box is ticked for every form version: E for 0, F for 1, G for 2.
            switch (bundle.getInt("Hall")) {
                case 0:
                    filler.fillField(labels.getLabelE(), true);
                    break;
                case 1:
                    filler.fillField(labels.getLabelF(), true);
                    break;
                case 2:
                    filler.fillField(labels.getLabelG(), true);
                    break;
            }

            // Flattening is requested last, after every field has been set.
            filler.setFlattening(true);
            return fileTarget.getOutputUri();
        } catch (Error e) {
            AppMessenger.reportError(e, context);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            filler.releaseResources();
        }
        return null;
    }

    /**
     * Fills four cards per PDF page from the week's rows, each page in its own buffered filler,
     * then saves a single page directly or merges several into one file named from the week and
     * hall. Field names come from ScheduleLabelArrays, built once from the first page and indexed
     * by card slot.
     */
    private static Uri fillS89x4Pdf(Activity context, DateUtils.SimpleDate sdMonday, int iHall,
                                    String checkedList, FileUtils.FileTarget fileTarget) {
        ArrayList<PdfFormFiller> fillers = new ArrayList<>();
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
        Cursor cursor = null;
        try {
            FileUtils.FileTarget fileSource = ExportPreference.GetS89x4File(context);
            if (!PdfFormFiller.validateFile(context, fileSource))
                return null;

            SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);

            float fontReports = AppUtils.parseFloatDefault(prefManager.getString("prefExportS89ConfSizeReports",
                    context.getString(R.string.export_format_fontsize_reports_def)));
            float fontOther = AppUtils.parseFloatDefault(prefManager.getString("prefExportS89ConfSizeOther",
                    context.getString(R.string.export_format_fontsize_other_def)));
            float fontTime = fontReports * 0.8f;

            db.setDefaultOrder();
            cursor = db.queryAssignmentDetails(sdMonday, iHall, checkedList);
            if (cursor != null && cursor.moveToFirst()) {
                ScheduleLabelArrays labels = null;
                PdfFormFiller filler = null;
                int idx = 0;
                int yearIndex = cursor.getColumnIndex("Year");
                int monthIndex = cursor.getColumnIndex("Month");
                int dayIndex = cursor.getColumnIndex("Day");
                int nameIndex = cursor.getColumnIndex("StudentName");
                int assistantIndex = cursor.getColumnIndex("AssistantName");
                int studyPointIndex = cursor.getColumnIndex("StudyPoint");
                int studyPointTxtIndex = cursor.getColumnIndex("StudyPointTxt");
                int tempIndex = cursor.getColumnIndex("Number");
                int assignmentIndex = cursor.getColumnIndex("Assignment");
                int otherTxtIndex = cursor.getColumnIndex("OtherTxt");
                int hallIndex = cursor.getColumnIndex("Hall");
                // idx is the card slot, 0 to 3. At 0 or 4 a fresh form is opened and idx is reset,
                // so rows 1 to 4 use slots 0 to 3 of page 1 and row 5 starts page 2 at slot 0. If
                // a form cannot be opened, the loop stops and the pages filled so far are still
                // saved.
                do {
                    String dateText = new DateUtils.SimpleDate(cursor, yearIndex, monthIndex,
                            dayIndex).formatDate(context);

                    // four cards per page; every group of four starts on a new document
                    if (idx == 4 || idx == 0) {
                        idx = 0;
                        filler = new PdfFormFiller(context);
                        if (!filler.openToBuffer(fileSource, true))
                            break;
                        fillers.add(filler);
                        if (labels == null) {
                            labels = new ScheduleLabelArrays(context, filler);
                            // labels is null only on the first page, so this filler is the only
                            // one to release before returning null.
                            if (labels.isUnrecognized()) {
                                filler.releaseResources();
                                return null;
                            }
                        }
                    }

                    // name
                    filler.setFieldSized(labels.getArrayItemN(idx), cursor.getString(nameIndex),
                            fontReports);
                    // assistant
                    filler.setFieldSized(labels.getArrayItemA(idx),
                            cursor.getString(assistantIndex), fontReports);

                    // assignment
                    String assignmentField = labels.getArrayItemO(idx);

                    // v2023 pages take the date and "number. name" per slot, with the name
                    // computed for the week date.
                    if (labels.version == ScheduleVersion.v2023) {
                        filler.setFieldSized(labels.getArrayItemD(idx), dateText, fontReports);
                        filler.setFieldSized(assignmentField, String.valueOf(cursor.getInt(tempIndex))
                                .concat(". ").concat(ScheduleHelper.getAssignmentName(context,
                                        cursor.getInt(assignmentIndex), sdMonday)), fontReports);
                    } else {
                        // On older forms the study point text or number goes after the date when
                        // the slot has no O field, and into O otherwise. The row's Number becomes
                        // the "assignment N" label for the H/I and L/M slots.
                        String studyText = cursor.getString(studyPointTxtIndex);
                        int iStudyPoint = cursor.getInt(studyPointIndex);
                        String time = null;
                        if (StringUtils.isEmpty(assignmentField)) {
                            if (!StringUtils.isEmpty(studyText)) {
                                dateText = dateText.concat("  (").concat(studyText);
                                dateText = dateText.concat(")");
                            } else if (iStudyPoint != 0) {
                                dateText = dateText.concat("  (").concat(
                                        StringUtils.joinResourceText(context, R.string.study_point_item,
                                                String.valueOf(iStudyPoint)));
                                dateText = dateText.concat(")");
                            }
                        } else {
                            if (!StringUtils.isEmpty(studyText)) {
                                filler.setFieldSized(assignmentField, studyText, fontReports);
                            } else if (iStudyPoint != 0) {
                                filler.setFieldInt(assignmentField, iStudyPoint, fontReports);
                            }
                        }

                        // iStudyPoint is reused here to hold the row's Number.
                        iStudyPoint = cursor.getInt(tempIndex);
                        if (iStudyPoint != 0)
                            time = StringUtils.joinWithSpace(context.getString(R.string.assignment),
                                    String.valueOf(iStudyPoint));

                        filler.setFieldSized(labels.getArrayItemD(idx), dateText, fontReports);

                        switch (cursor.getInt(assignmentIndex)) {
                            case 0:
                                filler.fillField(labels.getArrayItemJ(idx), true);
                                break;
                            case 10:
                                filler.fillField(labels.getArrayItemB(idx), true);
                                break;
                            case 20:
                                filler.fillField(labels.getArrayItemH(idx), true);
                                filler.setFieldSized(labels.getArrayItemI(idx), time, fontTime);
                                break;
                            case 30:
                            case 40:
                            case 50:
                                filler.fillField(labels.getArrayItemL(idx), true);
                                filler.setFieldSized(labels.getArrayItemM(idx), time, fontTime);
                                break;
                            case 60:
                                filler.fillField(labels.getArrayItemC(idx), true);
                                break;
                            case 70:
                                filler.fillField(labels.getArrayItemP(idx), true);
                                break;
                        }

                        // K gets the row's OtherTxt in the smaller font for every type.
                        filler.setFieldSized(labels.getArrayItemK(idx),
                                cursor.getString(otherTxtIndex), fontOther);
                    }

                    switch (cursor.getInt(hallIndex)) {
                        case 0:
                            filler.fillField(labels.getArrayItemE(idx), true);
                            break;
                        case 1:
                            filler.fillField(labels.getArrayItemF(idx), true);
                            break;
                        case 2:
                            filler.fillField(labels.getArrayItemG(idx), true);
                            break;
                    }

                    idx++;
                } while (cursor.moveToNext());

                // fillers is empty only when the first form failed to open.
                if (fillers.size() > 0) {
                    String fileName = "S89_".concat(sdMonday.toFileName()).concat("_").concat(
                            String.valueOf(iHall));

                    // A single page is written straight from its buffer. Several pages go through
                    // mergeDocuments, which returns null if merging fails.
                    if (fillers.size() == 1) {
                        fillers.get(0).saveBuffer(fileTarget, fileName);
                        fillers.get(0).releaseResources();
                        return fileTarget.getOutputUri();
                    }
                    if (PdfFormFiller.mergeDocuments(context, fileTarget, fileName, fillers)) {
                        return fileTarget.getOutputUri();
                    }
                    return null;
                }
            }
        } catch (Error e) {
            AppMessenger.reportError(e, context);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
            db.closeAll();
        }

        // release
        for (PdfFormFiller newFiller : fillers)
            newFiller.releaseResources();
        // Reached after errors and when no rows or pages were produced; the loop above has already
        // released any buffered forms.
        return null;
    }
}
