/*
 * Lets the user create or edit one special-week record (a week type from a spinner, a date and
 * notes), and delete, send or share it. onCreate fills the form from the launching intent's
 * extras; an "_id" extra switches it from create mode to edit mode. Saving validates the form and
 * then updates or inserts through a short-lived MeetingScheduleDatabase that is closed on every
 * path. Each successful save or delete finishes with RESULT_OK so the caller can reload. Spinner
 * position and date survive recreation through the instance-state bundle.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.share.FileUtils.ShareAction;
import app.util.AppMessenger;

import com.service.common.AppUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.EditTextDate;

public class SpecialEventsDetailSave extends AppCompatActivity {

    private Spinner weekSpinner;
    private EditTextDate dateField;
    private EditText notesField;
    private Bundle extras;
    private boolean isNew;
    /**
     * Stays -1 for a new record; an "_id" extra overwrites it in onCreate, and a successful insert
     * replaces it with the new row id.
     */
    private long eventId;

    public SpecialEventsDetailSave() {
        isNew = false;
        eventId = -1L;
    }

    /**
     * Returns true only when the update or insert succeeds; validation failures, a failed write
     * and exceptions all fall through to false, and the finally block closes the database on every
     * path, including the early return.
     */
    private boolean saveEvent() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.setDefaultOrder();
            if (!validateInput(db)) {
                return false;
            }

            ContentValues values = db.buildWeekValues(this.dateField.getDate(), this.weekSpinner.getSelectedItemPosition(), this.notesField.getText().toString());
            // For an edit the stored id is reused; for an insert the returned id is kept so the
            // save menu handler can return it in the "_id" extra, and -1 means the insert failed.
            if (!this.isNew) {
                if (!db.updateSpecialWeek(this.eventId, values)) AppMessenger.showFormattedMessage(this);
                else return true;
            } else {
                this.eventId = db.addSpecialWeek(values);
                if (this.eventId == -1L) AppMessenger.showFormattedMessage(this);
                else return true;
            }
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, this);
            AppMessenger.showFormattedMessage(this);
        } finally {
            db.closeAll();
        }

        return false;
    }

    private void restoreState(Bundle savedInstanceState) {
        this.weekSpinner.setSelection(savedInstanceState.getInt("WeekType", 0));
        this.dateField.setDate(savedInstanceState);
    }

    /**
     * Position 0 of the week spinner counts as no choice. The spinner and date checks only clear
     * the flag, so both problems are flagged together, while a failed duplicate check returns
     * false at once.
     */
    private boolean validateInput(MeetingScheduleDatabase db) {
        boolean valid = true;
        if (this.weekSpinner.getSelectedItemPosition() == 0) {
            AppMessenger.showShortToastRes(this, R.string.errorSingleChoice);
            this.weekSpinner.requestFocus();
            valid = false;
        }

        if (!this.dateField.validate(valid, true)) valid = false;


        // Passes eventId, which is -1 for a new record, together with the table, date field and
        // column name.
        if (!db.checkDuplicateDated("specialweeks", this.dateField, "Week", this.eventId)) {
            AppMessenger.showShortToastRes(this, R.string.alreadyDataentry);
            return false;
        } else {
            return valid;
        }
    }

    private String getEventLabel() {
        return this.getString(R.string.weekend);
    }

    private void setupWeekSpinner() {
        this.weekSpinner.setAdapter(AppUtils.createStringAdapter(this, R.array.week_type));
    }

    private void cancelEdit() {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Returns true only when hasSpecialWeek reports true for eventId; an exception is reported and
     * yields false, and the database is closed either way.
     */
    private boolean deleteEvent() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);

        try {
            db.setDefaultOrder();
            if (db.hasSpecialWeek(this.eventId) == true) return true;
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, this);
        } finally {
            db.closeAll();
        }

        return false;
    }

    /**
     * Nothing happens until the user confirms; after a true result the activity finishes with
     * RESULT_OK and no extras.
     */
    private void confirmDelete() {
        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (SpecialEventsDetailSave.this.deleteEvent()) {
                    SpecialEventsDetailSave.this.finishWithResult();
                }

            }
        };
        AppUtils.showPlainMessage(this, this.getEventLabel(), onYes);
    }

    /**
     * The action picks sending or sharing; the text carries the selected week type and date, then
     * the notes.
     */
    public void shareEvent(ShareAction action) {
        HtmlMessageBuilder builder = new HtmlMessageBuilder(this);
        builder.appendSectionIfNotEmpty(R.string.weekend, this.weekSpinner.getSelectedItem().toString(), this.dateField.toString());
        builder.appendSection(this.notesField.getText().toString());
        builder.sendText(action, this.getEventLabel());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. A missing extras bundle is replaced by an empty one, so the
        // later containsKey checks need no null test.
        this.extras = this.getIntent().getExtras();
        if (this.extras == null) this.extras = new Bundle();

        super.onCreate(savedInstanceState);
        AppUtils.setTitleAndLanguage(this, R.string.specialEvents);
        this.setContentView(R.layout.special_event);
        this.dateField = this.findViewById(R.id.editDate);
        this.weekSpinner = this.findViewById(R.id.spinnerWeek);
        this.setupWeekSpinner();
        this.notesField = this.findViewById(R.id.editNotes);
        if (this.extras.containsKey("_id")) {
            this.eventId = this.extras.getLong("_id");
        }

        this.isNew = this.eventId == -1L;
        // Fields are filled from extras only on first creation; after recreation
        // onRestoreInstanceState restores the spinner and date instead.
        if (savedInstanceState == null) {
            Bundle bundle = this.extras;
            // A new record may arrive with a preselected spinner position from the list screen.
            if (this.isNew) {
                if (bundle.containsKey("WeekType"))
                    this.weekSpinner.setSelection(this.extras.getInt("WeekType", 0));
            } else {
                // The edit extras use the same "WeekType" key and date layout as the saved state,
                // so restoreState can read them directly.
                this.restoreState(bundle);
                this.notesField.setText(this.extras.getString("Notes"));
                AppUtils.setKeyboardAdjust(this);
            }
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (isNew) actionBar.setTitle(R.string.createNewRecord);
        else actionBar.setTitle(this.getResources().getString(R.string.editFormat, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_event_save, menu);
        menu.findItem(R.id.action_share).setVisible(true);
        menu.findItem(R.id.action_send).setVisible(true);
        MenuItem delMenu = menu.findItem(R.id.action_delete);
        // A new record has no stored row, so delete is hidden; otherwise its title is formatted
        // with the week label.
        if (this.isNew) delMenu.setVisible(false);
        else {
            delMenu.setTitle(this.getString(R.string.deleteFormat, this.getString(R.string.weekend)));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) return true;
        switch (item.getItemId()) {
            case R.id.action_cancel:
                cancelEdit();
                return true;
            case R.id.action_delete:
                confirmDelete();
                return true;
            case R.id.action_send:
                shareEvent(ShareAction.Send);
                return true;
            case R.id.action_save:
                // On failure the activity stays open with the entered data so the user can correct
                // it.
                if (saveEvent()) {
                    Intent intent = new Intent();
                    intent.putExtra("_id", this.eventId);
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                }

                return true;
            case R.id.action_share:
                shareEvent(ShareAction.Share);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.restoreState(savedInstanceState);
        }
    }

    /**
     * Only the spinner position and the date are written here; restoreState reads the same two
     * values back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("WeekType", this.weekSpinner.getSelectedItemPosition());
        this.dateField.saveState(outState);
    }
}
