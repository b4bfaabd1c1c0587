/*
 * An activity that edits one absence record: a student chosen by name, a start date, an optional
 * end date and notes. onCreate reads the intent extras, where an "_id" extra selects an existing
 * record and its absence means a new one, fills the inputs and wires the name field to a student
 * autocomplete whose callbacks keep studentId in step with the typed name. The Ok item validates,
 * then inserts or updates, and returns the record id to the caller; the Save item, shown only for
 * existing records, confirms and then runs deleteAbsencesFor on the record; Discard asks first
 * when the inputs differ from the original extras. Across recreation the student and dates travel
 * in the instance bundle under the same keys the intent uses.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;

import androidx.appcompat.app.AppCompatActivity;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.db.BaseCursorAdapter;
import app.db.ImageLoader;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

public class AbsenceDetailSave extends AppCompatActivity {

    /**
     * Never null after onCreate; it is the baseline that hasChanges compares the inputs against.
     */
    private Bundle intentExtras;
    private Context context;
    private EditTextAutoComplete nameInput;
    private EditTextDate startDateInput;
    private EditTextDate endDateInput;
    private EditText notesInput;
    /**
     * Opened lazily by getDatabase for autocomplete queries and closed in onDestroy; saves and
     * deletes open their own short-lived instance instead.
     */
    private MeetingScheduleDatabase dbHelper;
    /**
     * Indicate whether is a new record or existing.
     */
    private boolean isNew = false;

    /**
     * -1 marks a new record; after a successful insert it holds the new row id that the Ok item
     * returns.
     */
    private long recordId = -1;

    /**
     * 0 means no valid student is chosen; it is set by the autocomplete callbacks, the picker
     * result and restored state.
     */
    private long studentId;
    private ImageLoader dataHelper;

    /**
     * Only OK on the message runs existsRecord, and the activity finishes with RESULT_OK only when
     * that returns true; otherwise it stays open.
     */
    private void confirmSave() {
        AppUtils.showPlainMessage(this, getStudentLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (existsRecord()) {
                    finishOk();
                }
            }
        });
    }

    /**
     * Ask whether discard all changes.
     * If ok finish activity.
     * @return true if there aren't changes and the activity finished at once.
     */
    private boolean confirmDiscard() {
        // Returns false while the dialog is open; the activity then finishes later, only if the
        // discard button is pressed.
        if (hasChanges()) {
            new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(AppUtils.getSecondaryIcon(this)).setMessage(R.string.warnDiscardChanges)
                    .setPositiveButton(R.string.discard,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishCancel();
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
            return false;
        }
        finishCancel();
        return true;
    }

    /**
     * Opens its own database and closes it in finally, even if the write throws. Invalid input, a
     * failed write or an exception all leave result false, which shows the message and keeps the
     * activity open; for example, an insert returning -1 gives false.
     */
    private boolean saveRecord() {
        boolean result = false;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        ContentValues values;
        try {
            if (validateInput()) {
                // Each database instance here gets setDefaultOrder before its first query or
                // write.
                db.setDefaultOrder();
                values = db.buildAbsenceValues(studentId, startDateInput.getDate(), endDateInput.getDate(),
                        notesInput.getText().toString());
                if (isNew) {
                    recordId = db.insertAbsence(values);
                    // A -1 from insertAbsence counts as failure, and recordId keeps -1, so the
                    // record still counts as new.
                    result = recordId != -1;
                } else {
                    result = db.updateAbsence(recordId, values);
                }
            }
        } catch (Exception ex) {
            AppMessenger.reportActivityException(ex, this);
        } finally {
            db.closeAll();
        }
        if (!result) {
            AppMessenger.showFormattedMessage(this);
        }
        return result;
    }

    /**
     * Restores the student and the dates.
     */
    private void restoreFields(Bundle extras) {
        // The keys "idPublisher", "FullName", "Ini" and "End" are the ones onSaveInstanceState
        // writes and, for an existing record, the intent carries.
        this.studentId = extras.getLong("idPublisher");
        nameInput.setText(extras.getString("FullName"));
        startDateInput.restoreState(extras, "Ini");
        endDateInput.restoreState(extras, "End");
    }

    private void setupAutoComplete() {
        dataHelper = new ImageLoader(context);
        // This replaces the ImageLoader that onCreate assigns just before, so dataHelper refers to
        // the one handed to the adapter.
        BaseCursorAdapter adapter = ScheduleListFragment2.createGroupAdapter(context, dataHelper);

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Choosing a suggestion also records that row's id in studentId, so the text and
                // the id change together.
                studentId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    studentId = 0;
                    // With no constraint there is no query, and the student is reset to none.
                    return null;
                } else {
                    // The returned cursor is handed to the adapter, so the query uses the shared
                    // helper that stays open until onDestroy.
                    MeetingScheduleDatabase db = getDatabase();
                    return db.queryStudentsForPicker(constraint.toString());
                }
            }
        });
        nameInput.setAdapter(adapter);
        // Typed text is looked up by name; 0 means no match, so an unmatched name makes the input
        // invalid, and fixText also resets studentId to 0.
        nameInput.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                studentId = ScheduleNavigator.getIdByName(context, text);
                return studentId != 0;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                studentId = 0;
                return null;
            }
        });
        nameInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StudentListActivity.class);
                intent.putExtra("ForSelection", true);
                // Request code 3 is matched in onActivityResult, where the picked student's id and
                // name are taken.
                startActivityForResult(intent, 3);
            }
        });
        nameInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no student chosen, a long press opens the new-student screen; otherwise it
                // opens that student's details. Both use request code 3, so a student they return
                // is taken as well.
                if (studentId == 0) {
                    ScheduleNavigator.openStudentNew(AbsenceDetailSave.this, 3);
                } else {
                    Bundle dataStudent = ScheduleNavigator.loadSpecialEventBundle(studentId, context);
                    if (dataStudent != null) {
                        ScheduleNavigator.openStudentDetailView(AbsenceDetailSave.this, studentId, dataStudent
                                .getString("FullName"), dataStudent.getInt("Favorite"), 3);
                    }
                }
                // Returning true consumes the long-click event.
                return true;
            }
        });
    }

    /**
     * Indicate whether the input is valid.
     */
    private boolean validateInput() {
        //check validator
        nameInput.validateIfChanged();
        // validateIfChanged runs first so that studentId reflects the current text before
        // validateId checks it.
        boolean result = nameInput.validateId(true, studentId);

        // Each date check still runs after an earlier failure and receives the running result.
        if (!startDateInput.validate(result, true)) {
            result = false;
        }
        //compares dates only if both are correct
        endDateInput.setError(null);
        // The end date's old error is cleared first, so a stale date-order error does not survive
        // a correction.
        if (!endDateInput.validate(result, false)) {
            result = false;
        }
        // The order check runs only when all fields passed and an end date is present; equal dates
        // pass. Example: start 10 March and end 9 March makes isAfter true, so the end date gets
        // the error and focus.
        if (result && !endDateInput.isEmptyDate() && startDateInput.getDate().isAfter(endDateInput.getDate())) {
            endDateInput.setError(context.getString(R.string.dateIncompatible));
            endDateInput.requestFocus();
            result = false;
        }

        return result;
    }

    private MeetingScheduleDatabase getDatabase() {
        // The shared helper is created on first use and stays open until closeDatabase.
        if (dbHelper == null) {
            dbHelper = new MeetingScheduleDatabase(this, true);
            dbHelper.setDefaultOrder();
        }
        return dbHelper;
    }

    private String getStudentLabel() {
        return getString(R.string.student);
    }

    /**
     * The caller receives RESULT_OK with an intent that carries no extras.
     */
    private void finishOk() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void closeDatabase() {
        if (dbHelper != null) {
            dbHelper.closeAll();
            dbHelper = null;
        }
    }

    /**
     * Delete and confirm existence.
     *
     * @return true if the record was deleted.
     */
    private boolean existsRecord() {
        // Uses its own database instance, closed in finally; an exception is reported and gives
        // false.
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        boolean result = false;
        try {
            db.setDefaultOrder();
            result = db.deleteAbsencesFor(recordId);
        } catch (Exception ex) {
            AppMessenger.reportActivityException(ex, this);
        } finally {
            db.closeAll();
        }
        return result;
    }

    public boolean hasChanges() {
        // For a new record with no "idPublisher" extra the baseline id is 0, so choosing any
        // student counts as a change.
        boolean result = this.studentId != intentExtras.getLong("idPublisher");
        result = result || AppUtils.dateChangedByKey(startDateInput, "Ini", intentExtras);
        result = result || AppUtils.dateChangedByKey(endDateInput, "End", intentExtras);

        return result || AppUtils.textChanged(notesInput, "Notes", intentExtras);
    }

    /**
     * Shares or sends the record by email.
     */
    public void shareOrSend(FileUtils.ShareAction action) {
        // Builds an HTML text with the student name, a date heading with from and to bullets and
        // the notes section, then shares or mails it under the student label.
        HtmlMessageBuilder email = new HtmlMessageBuilder(this);
        email.appendTitleRes(R.string.student, true);
        email.appendBullet(nameInput.getText().toString());
        email.appendTitleRes(R.string.date, true);
        email.appendFormattedBullet(R.string.fromDate, startDateInput.toString());
        email.appendFormattedBullet(R.string.toDate, endDateInput.toString());

       email.appendSection(notesInput.getText().toString());

        //send notice
        email.sendText(action, getStudentLabel());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry extras are used; request code 3 brings back a
        // student's id and full name.
        if (resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                if (requestCode == 3) {
                    this.studentId = extras.getLong("_id");
                    nameInput.setText(extras.getString("FullName"));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate and replaced by an empty Bundle when missing,
        // so later lookups and hasChanges never see null.
        intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            intentExtras = new Bundle();
        }
        super.onCreate(savedInstanceState);
        AppUtils.setTitleAndLanguage(this, R.string.student);

        setContentView(R.layout.absence_detail_save);
        context = this;
        //points to controls
        nameInput = (EditTextAutoComplete) findViewById(R.id.nameValue);
        startDateInput = (EditTextDate) findViewById(R.id.startDateValue);
        endDateInput = (EditTextDate) findViewById(R.id.endDateValue);
        notesInput = (EditText) findViewById(R.id.notesValue);

        StringUtils.appendSuffixToViews(this, R.id.bottom_start_wrapper, R.id.bottom_end_wrapper);

        // An "_id" extra marks an existing record; without it recordId stays -1 and the record is
        // new.
        if (intentExtras.containsKey("_id")) {
            recordId = intentExtras.getLong("_id");
        }
        isNew = recordId == -1;
        // Fields are filled from the extras only on first creation; after recreation
        // onRestoreInstanceState restores the student and dates.
        if (savedInstanceState == null) {
            //select data
            if (!isNew) {
                restoreFields(intentExtras);
                notesInput.setText(intentExtras.getString("Notes"));
                //adjust keyboard
                AppUtils.setKeyboardAdjust(this);
            } else {
                // A new record may arrive with a preselected student, whose name uses the
                // "StudentName" key rather than "FullName".
                if (intentExtras.containsKey("idPublisher")) {
                    this.studentId = intentExtras.getLong("idPublisher");
                    nameInput.setText(intentExtras.getString("StudentName"));
                }
                //focus the student name
                if (AppUtils.isEmptyText(nameInput)) {
                    nameInput.requestFocus();
                }
            }
        }
        dataHelper = new ImageLoader(this);
        setupAutoComplete();
        if (isNew) {
            // A new record gets the "new" title, an existing one the record-key title with an
            // empty argument.
            getSupportActionBar().setTitle(R.string.newLabel);
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.recordKey, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fragment_menu, menu);

        // Share and mail are always offered, for new and existing records alike.
        menu.findItem(R.id.menuShare).setVisible(true);
        menu.findItem(R.id.menuMail).setVisible(true);

        MenuItem menuSave = menu.findItem(R.id.menuSave);
        if (isNew) {
            // Save acts on recordId, so it is hidden while the record is new.
            menuSave.setVisible(false);
        } else {
            menuSave.setTitle(getString(R.string.saveData, getString(R.string.student)));
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the image cache and closes the shared database opened for autocomplete queries.
        dataHelper.clearCache();
        closeDatabase();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the superclass handles end here.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        FileUtils.ShareAction action;
        switch (item.getItemId()) {
            case R.id.menuSave:
                confirmSave();
                return true;
            case R.id.menuDiscard:
                confirmDiscard();
                return true;
            case R.id.menuOk:
                // The activity finishes with the record id under "_id" only when the save
                // succeeds; otherwise it stays open with the message saveRecord showed.
                if (saveRecord()) {
                    Intent intent = new Intent();
                    intent.putExtra("_id", recordId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                return true;

            case R.id.menuShare:
                // Share and mail only choose the action and leave the switch to the shared call
                // below; unknown items return false.
                action = FileUtils.ShareAction.Share;
                break;
            case R.id.menuMail:
                action = FileUtils.ShareAction.Send;
                break;
            default:
                return false;

        }
        shareOrSend(action);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {

            restoreFields(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match restoreFields, which reads them back in onRestoreInstanceState.
        outState.putLong("idPublisher", studentId);
        outState.putString("FullName", nameInput.getText().toString());
        //dates
        startDateInput.saveState(outState, "Ini");
        endDateInput.saveState(outState, "End");
    }
}
