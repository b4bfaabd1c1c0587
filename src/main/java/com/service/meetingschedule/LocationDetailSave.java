/*
 * Edits or creates a meeting location through a form of name, group radio pair, disabled flag,
 * place picker and notes. The intent extras decide the mode: a "_id" other than -1 means edit,
 * anything else a new location, and the same extras are the baseline for spotting unsaved changes.
 * Saving validates, writes through MeetingScheduleDatabase and returns "_id" and "Name" with
 * RESULT_OK; back and cancel ask before discarding changes.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppMessenger;
import com.service.common.AppUtils;
import com.service.placepicker.EditTextPlace;

public class LocationDetailSave extends  AppCompatActivity {
    private EditText nameEdit;
    private EditText notesEdit;
    private RadioButton groupOneRadio;
    private RadioButton groupTwoRadio;
    private CheckBox disabledBox;
    private EditTextPlace placePicker;
    private boolean isNewLocation = false;
    /**
     * -1 marks a new location; after a failed insert it holds -1 again.
     */
    private long locationId = -1L;

    private Bundle extras;
    private Context context;

    /**
     * Nothing is written unless validation passes, and the connection is closed in finally whether
     * or not open ran. Any failure, whether failed validation, a -1 insert id, a false update or
     * an exception, ends in showFormattedMessage and a false return.
     */
    private boolean saveLocation() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        boolean result = false;
        try {
            if (validateInput()) {
                db.open();
                String name = nameEdit.getText().toString();
                long groupId = selectedGroupId();
                String notes = notesEdit.getText().toString();
                ContentValues values = db.groupValuesWithPlace(name, groupId, placePicker, AppUtils.checkedToInt(disabledBox), notes);
                if (isNewLocation) {
                    // The new id is kept so onOptionsItemSelected can return it to the caller.
                    locationId = db.insertLocation(values);
                    if (locationId != -1) result = true;
                }
                else {
                    if (db.updateLocation(locationId, values)) result = true;
                }
            }
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, this);
        } finally {
            db.close();
        }
        if (!result) AppMessenger.showFormattedMessage(this);
        return result;
    }

    private void restoreFormFields(Bundle extras) { }

    private boolean validateInput() {
        boolean result = AppUtils.validateRequired(nameEdit, this, true);
        // validateRadioGroup is evaluated before the && so both checks run and both fields can
        // flag errors even when the name is already missing; it also receives the name check's
        // result.
        result = AppUtils.validateRadioGroup(this, result, groupOneRadio, groupTwoRadio) && result;
        return result;
    }

    private long selectedGroupId() {
        // With neither radio checked this yields 1, the same default hasUnsavedChanges uses.
        return groupTwoRadio.isChecked() ? 2L : 1L;
    }

    private void restoreGroup(Bundle extras) {
        // A missing "idGroup" reads as 0 and leaves both radios unchecked; 2 checks only the
        // second.
        long idGroup = extras.getLong("idGroup");
        groupOneRadio.setChecked(idGroup == 1);
        groupTwoRadio.setChecked(idGroup == 2);
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void cancel() { cancelAndFinish(); }

    public boolean hasUnsavedChanges() {
        // Compares each field with the launching extras and stops at the first difference. A new
        // location opened without "idGroup" has no radio checked, so selectedGroupId gives 1,
        // equal to the default 1, and the group alone never counts as changed.
        return AppUtils.textChanged(nameEdit, "Name", extras) ||
                AppUtils.checkboxChanged(disabledBox, "Disabled", extras) ||
                selectedGroupId() != extras.getLong("idGroup", 1) ||
                placePicker.isChanged(extras) ||
                AppUtils.textChanged(notesEdit, "Notes", extras);
    }

    private boolean confirmDiscard() {
        // Without changes it cancels at once and returns true; with changes it shows a yes/no
        // dialog and returns false, where only "yes" cancels and "no" just closes the dialog.
        if (hasUnsavedChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getTitle())
                    .setIcon(AppUtils.getSecondaryIcon(this))
                    .setMessage(R.string.line_save)
                    .setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { cancel(); }
                    })
                    .setNegativeButton(R.string.noButton, null)
                    .show();
            return false;
        } else {
            cancel();
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 627 is the request code whose result belongs to the place picker.
        if (requestCode == 627) {
            placePicker.onActivityResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        extras = getIntent().getExtras();
        // Replaced by an empty bundle before any use, so later reads of extras need no null check.
        if (extras == null) extras = new Bundle();
        super.onCreate(savedInstanceState);
        AppUtils.setTitleAndLanguage(this, R.string.meeting_location);
        setContentView(R.layout.fragment_meeting_location);

        context = this;

        nameEdit = (EditText)findViewById(R.id.location_name);
        groupOneRadio = (RadioButton)findViewById(R.id.category_sister_group);
        groupTwoRadio = (RadioButton)findViewById(R.id.category_congregation_group);
        disabledBox = (CheckBox)findViewById(R.id.location_disabled);
        placePicker = (EditTextPlace)findViewById(R.id.work_place);
        notesEdit = (EditText)findViewById(R.id.more_details);
        if (extras.containsKey("_id")) locationId = extras.getLong("_id");
        // A missing "_id" leaves -1, so the form opens as a new location.
        isNewLocation = locationId == -1;
        // The fields are filled from extras only on first creation; on recreation they are not
        // refilled, and the place bounds come back through onRestoreInstanceState.
        if (savedInstanceState == null) {
            if (isNewLocation) {
                nameEdit.setText(extras.getString("Name"));
                restoreGroup(extras);
            }
            else {
                restoreFormFields(extras);
                nameEdit.setText(extras.getString("Name"));
                disabledBox.setChecked(AppUtils.isOne(extras.getInt("Disabled")));
                placePicker.setText(extras);
                notesEdit.setText(extras.getString("Notes"));
                restoreGroup(extras);
                AppUtils.setKeyboardAdjust(this);
            }
        }
        // A new location can't be marked disabled yet, and an existing one keeps its group.
        if (isNewLocation) disabledBox.setEnabled(false);
        else {
            groupOneRadio.setEnabled(false);
            groupTwoRadio.setEnabled(false);
        }
        if (isNewLocation) getSupportActionBar().setTitle(R.string.contact);
        else
            getSupportActionBar().setTitle(getResources().getString(R.string.newsubItem, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.actions_contact, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key's result is whatever confirmDiscard returns.
                return confirmDiscard();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) return true;
        int actionId = item.getItemId();
        switch (actionId) {
            case R.id.action_cancel: confirmDiscard(); break;
            case R.id.action_save:
                // On success the result carries the id, new or existing, and the current name
                // text.
                if (saveLocation()) {
                    Intent data = new Intent();
                    data.putExtra("_id", locationId);
                    data.putExtra("Name", nameEdit.getText().toString());
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            default: return false;
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            restoreFormFields(savedInstanceState);
            // The place is restored from the saved bundle passed in here.
            placePicker.restoreBounds(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the place bounds so onRestoreInstanceState can hand them back to the picker.
        placePicker.saveBounds(outState);
    }
}
