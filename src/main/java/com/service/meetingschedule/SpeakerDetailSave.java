/*
 * Android screen for adding or editing one speaker record: the launching intent's extras seed the
 * form and also serve as the baseline that hasUnsavedChanges compares against. Saving validates
 * the input, writes the fields through MeetingScheduleDatabase and returns the row id, full name
 * and favorite flag with RESULT_OK, while discarding returns RESULT_CANCELED. One loader class
 * serves two loader ids: id 0, with no arguments, fills the congregation spinner, and id 1 queries
 * the talks picked in a separate list screen and appends their numbers to the talks field.
 * Check-box listeners keep some options mutually exclusive and show or hide the visiting and
 * symposium boxes depending on the chosen congregation and status.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.widgets.ButtonContact;
import com.service.meetingschedule.preferences.GeneralPreference;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class SpeakerDetailSave
        extends androidx.appcompat.app.AppCompatActivity
        implements LoaderManager.LoaderCallbacks {

    /**
     * Request code for the talk list screen, matched in onActivityResult.
     */
    private static final int TALK_PICK_REQUEST = 1055;
    /**
     * Used both as the activity request code for the contact result and as a permission request
     * code in onRequestPermissionsResult.
     */
    private static final int CONTACT_PICK_REQUEST = 78;

    /**
     * Status codes read from the "Status" int in restoreSelections; hasUnsavedChanges uses
     * STATUS_AUXILIARY as the default when the extras carry no status.
     */
    private static final int STATUS_REGULAR = 3;
    private static final int STATUS_AUXILIARY = 4;

    /**
     * Set in onCreate: true when the extras hold no "_id" or hold -1; saveSpeaker then inserts
     * instead of updating and stores the new id in rowId.
     */
    private boolean isNew = false;
    private long rowId = -1;
    /**
     * Congregation id to select once loader 0 delivers its cursor; -1 makes handleLoadFinished
     * clear the spinner selection.
     */
    private long congregationId = -1;

    /**
     * Intent extras, or an empty Bundle when there are none, so every later read can skip a null
     * check.
     */
    private Bundle extras;
    private CheckBox statusRegular;
    private CheckBox statusAuxiliary;
    private TextView ratingText;
    private EditText talks;
    private CheckBox visiting;
    private CheckBox symposium;
    /**
     * Ids returned by the talk picker; buildTalkBundle hands them to loader 1 and then resets the
     * field to an empty string.
     */
    private String selectedIds;
    private ButtonContact contactButton;
    private EditText firstName;
    private EditText lastName;
    private EditText mobilePhone;
    private EditText email;
    private EditText notes;
    private Spinner congregationSpinner;
    private CheckBox approved;
    private CheckBox disabled;
    private CheckBox pioneer;
    private SeekBar ratingSeekBar;
    private RatingBar ratingBar;
    private SimpleCursorAdapter adapter;
    /**
     * Filled from the "ListTalks" key by restoreSelections and written back by
     * onSaveInstanceState; saveSpeaker passes it separately from the text of the talks field.
     */
    private String talkList;
    /**
     * Assigned to this in setupCongregationSpinner; startLoader passes this field, so a loader can
     * only be restarted after that setup has run.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    private MenuItem favoriteItem;

    /**
     * Toggled by menu item 2 and stored as 0 or 1 through AppUtils.booleanToInt.
     */
    public boolean favorite;

    /**
     * One loader type for both loader ids: null arguments query congregations, while a Bundle
     * queries public talks using its "ListIds" and "ListNumbers" strings.
     */
    private static final class SpeakerCursorLoader extends CursorLoader {

        private final Bundle arguments;
        private final Context context;

        public SpeakerCursorLoader(Context context, Bundle arguments) {
            super(context);
            this.arguments = arguments;
            this.context = context;
        }

        @Override
        public Cursor loadInBackground() {
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
            Cursor result = null;
            try {
                db.setDefaultOrder();
                if (arguments == null) {
                    result = db.queryCongregationsWithNames();
                } else {
                    result = db.queryPublicTalksExcluding(
                            arguments.getString("ListIds"),
                            arguments.getString("ListNumbers"));
                }
                if (result != null) {
                    // Calling getCount makes the cursor run its query here on the background
                    // thread, before the finally block closes the database.
                    result.getCount();
                }
            } finally {
                db.close();
            }
            return result;
        }
    }

    private String getFullName() {
        return AppUtils.joinTexts(this, firstName, lastName);
    }

    /**
     * Compares the box with the int under the key in extras; a missing key reads as 0.
     */
    private boolean isCheckBoxChanged(CheckBox checkBox, String key) {
        boolean currentValue = checkBox.isChecked();
        boolean originalValue = AppUtils.isOne(extras.getInt(key));
        return currentValue != originalValue;
    }

    /**
     * A missing extra counts as an empty string, so an empty field with no extra is not a change.
     */
    private boolean isTextChanged(EditText editText, String key) {
        String currentText = editText.getText().toString();
        String originalText = StringUtils.nullToEmpty(extras.getString(key));
        return !StringUtils.equalsNullSafe(currentText, originalText);
    }

    /**
     * After the user names the new congregation, the listener saves it, remembers its id in
     * congregationId and restarts loader 0, so the reloaded spinner selects the new entry in
     * handleLoadFinished.
     */
    private void showAddGroupDialog() {
        View groupView = GeneralPreference.ViewCongregation(this);
        CheckBox showInToday = (CheckBox) groupView.findViewById(R.id.checkboxShowInToday);
        showInToday.setChecked(true);

        AppUtils.showGroupDialogWithView(null, -2L, this,
                getString(R.string.title_congregation), groupView,
                new AppUtils.GroupCreateListener() {
                    @Override
                    public long onNewGroup(String groupName, View dialogView) {
                        long newId;
                        MeetingScheduleDatabase db = new MeetingScheduleDatabase(SpeakerDetailSave.this, false);
                        try {
                            db.setDefaultOrder();
                            newId = ScheduleNavigator.saveNewItemFromView(groupName, dialogView, db);
                            congregationId = newId;
                            startLoader(0, null);
                        } finally {
                            db.close();
                        }
                        return newId;
                    }
                });
        // Clears the spinner selection right after the dialog opens, so it does not stay on the
        // entry that opened the dialog.
        congregationSpinner.setSelection(-1);
    }

    /**
     * With unsaved changes this shows a confirm dialog and returns false, and only the OK button
     * finishes the screen; without changes it finishes at once and returns true.
     */
    private boolean confirmDiscard() {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getTitle())
                    .setIcon(AppUtils.getSecondaryIcon(this))
                    .setMessage(R.string.cancel_changes)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelAndFinish();
                        }
                    })
                    .setNegativeButton(R.string.cancel_button, null)
                    .show();
            return false;
        }
        cancelAndFinish();
        return true;
    }

    private void startLoader(int loaderId, Bundle args) {
        AppUtils.initLoaderWithStart(this, loaderId, args, loaderCallbacks, false);
    }

    /**
     * Returns false when validation fails, when an insert yields -1 or when an exception is
     * reported; otherwise it returns the insert or update outcome.
     */
    private boolean saveSpeaker() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            if (!validateInput()) {
                return false;
            }
            db.setDefaultOrder();
            String first = firstName.getText().toString();
            String last = lastName.getText().toString();
            String contactUri = contactButton.getContactUri();
            String thumbnailUri = contactButton.getThumbnailUri();
            int approvedVal = AppUtils.checkedToInt(approved);
            int symposiumVal = AppUtils.checkedToInt(symposium);
            int visitingVal = AppUtils.checkedToInt(visiting);
            int disabledVal = AppUtils.checkedToInt(disabled);
            int rating = getRating();
            String talkNumbers = talks.getText().toString();
            String talkListStr = talkList;
            // The congregation stored is the id of the current spinner item.
            long congId = AppUtils.getSelectedItemIdSafe(congregationSpinner);
            int statusRegularVal = AppUtils.checkedToInt(statusRegular);
            int statusAuxVal = AppUtils.checkedToInt(statusAuxiliary);
            int pioneerVal = AppUtils.checkedToInt(pioneer);
            int favoriteVal = AppUtils.booleanToInt(favorite);
            String phone = mobilePhone.getText().toString();
            String emailStr = email.getText().toString();
            String notesStr = notes.getText().toString();

            ContentValues values = db.buildPersonValues(
                    first, last, contactUri, thumbnailUri,
                    approvedVal, symposiumVal, visitingVal, disabledVal,
                    rating, talkNumbers, talkListStr, congId,
                    statusRegularVal, statusAuxVal, pioneerVal, favoriteVal,
                    phone, emailStr, notesStr);

            // A successful insert replaces rowId, so the save handler can return the new id to the
            // caller.
            if (isNew) {
                rowId = db.addBrother(values);
                return rowId != -1;
            }
            return db.updateStudent(rowId, values);
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, this);
        } finally {
            db.close();
        }
        return false;
    }

    /**
     * Used both with the launching extras and with saved state. Status 3 checks the regular box
     * and 4 the auxiliary box, each clearing the other through its listener; any other value
     * leaves both boxes untouched.
     */
    private void restoreSelections(Bundle inState) {
        favorite = AppUtils.isOne(inState.getInt("Favorite"));
        talkList = inState.getString("ListTalks");
        congregationId = inState.getLong("idCongregation");

        switch (inState.getInt("Status", 0)) {
            case STATUS_REGULAR:
                statusRegular.setChecked(true);
                break;
            case STATUS_AUXILIARY:
                statusAuxiliary.setChecked(true);
                break;
        }
    }

    /**
     * An empty field passes without a database check. A non-empty field that the database rejects
     * gets an error and takes focus, and the method returns false.
     */
    private boolean validateTalks() {
        if (!StringUtils.isEditTextEmpty(talks)) {
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, true);
            try {
                db.setDefaultOrder();
                String talkNumbers = talks.getText().toString();
                if (!db.isTalkNumberValid(talkNumbers)) {
                    talks.setError(getString(R.string.valid_talk_numbers));
                    talks.requestFocus();
                    return false;
                }
            } catch (Exception e) {
                // a failed check is reported but does not block the input
                AppMessenger.reportActivityException(e, this);
            } finally {
                db.close();
            }
        }
        talks.setError(null);
        return true;
    }

    /**
     * Arguments for loader 1: the numbers already typed and the ids just picked. selectedIds is
     * reset after it is copied, so it holds ids only between a pick result and this call.
     */
    private Bundle buildTalkBundle() {
        Bundle batch = new Bundle();
        batch.putString("ListNumbers", talks.getText().toString());
        batch.putString("ListIds", selectedIds);
        selectedIds = "";
        return batch;
    }

    /**
     * Maps a rating of 1 to 10 onto five letters, two steps each: odd values give the plain letter
     * and even values the plus form, so 7 gives "B" and 8 gives "B+". Zero or any value outside 1
     * to 10 returns null.
     */
    public static String ratingToLetter(int rating) {
        switch (rating) {
            case 1:
                return "E";
            case 2:
                return "E+";
            case 3:
                return "D";
            case 4:
                return "D+";
            case 5:
                return "C";
            case 6:
                return "C+";
            case 7:
                return "B";
            case 8:
                return "B+";
            case 9:
                return "A";
            case 10:
                return "A+";
            default:
                return null;
        }
    }

    /**
     * Reads the RatingBar only; the SeekBar moves the label but not the stored value.
     */
    private int getRating() {
        return ratingBar.getProgress();
    }

    public static String formatRating(Context context, int rating) {
        return StringUtils.joinResourceText(context, R.string.rating_is, ratingToLetter(rating));
    }

    /**
     * Needs favoriteItem, so it can only run after onCreateOptionsMenu has added that item.
     */
    private void updateFavoriteIcon() {
        int icon = favorite ? R.drawable.ic_favorite_active : R.drawable.ic_favorite_notactive;
        favoriteItem.setIcon(icon);
    }

    /**
     * Updates the label directly as well as through the bar's listener, so the text is correct
     * even when the progress does not change.
     */
    private void setRating(int rating) {
        ratingBar.setProgress(rating);
        updateRatingLabel(rating);
    }

    private void updateSymposiumForCongregation(long congregationSelectedId) {
        updateSymposiumVisibility(congregationSelectedId, statusRegular.isChecked());
    }

    /**
     * The symposium box shows only when the congregation id is 0 and regular status is checked: id
     * 0 with regular checked shows it, while id 5, or auxiliary status, hides it.
     */
    private void updateSymposiumVisibility(long congregationSelectedId, boolean statusRegularChecked) {
        boolean show = congregationSelectedId == 0L && statusRegularChecked;
        symposium.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateSymposiumForStatus(boolean statusRegularChecked) {
        updateSymposiumVisibility(AppUtils.getSelectedItemIdSafe(congregationSpinner), statusRegularChecked);
    }

    private void updateRatingLabel(int progress) {
        ratingText.setText(formatRating(this, progress));
    }

    /**
     * The visiting box shows only for congregation id 0.
     */
    private void updateVisitingVisibility(long congregationSelectedId) {
        visiting.setVisibility(congregationSelectedId == 0L ? View.VISIBLE : View.GONE);
    }

    private void cancelAndFinish() {
        finishWithResult();
        finish();
    }

    /**
     * Compares each form value with its extra. Missing keys fall back to defaults: Rating 0,
     * idCongregation 0, Status STATUS_AUXILIARY, other ints 0 and strings empty. The chain stops
     * at the first difference it finds.
     */
    public boolean hasUnsavedChanges() {
        if (isTextChanged(firstName, "FirstName")
                || isTextChanged(lastName, "LastName")
                || !StringUtils.equalsNullSafe(contactButton.getContactUri(), extras.getString("IdContact"))
                || !StringUtils.equalsNullSafe(contactButton.getThumbnailUri(), extras.getString("thumbnailUri"))
                || isCheckBoxChanged(disabled, "Disabled")
                || isCheckBoxChanged(approved, "Approved")
                || isCheckBoxChanged(symposium, "Symposium")
                || isCheckBoxChanged(visiting, "Visiting")
                || isTextChanged(talks, "ListTalks")
                || getRating() != extras.getInt("Rating", 0)
                || AppUtils.getSelectedItemIdSafe(congregationSpinner) != extras.getLong("idCongregation", 0L)
                || MeetingScheduleDatabase.statusFromFlags(
                AppUtils.checkedToInt(statusRegular),
                AppUtils.checkedToInt(statusAuxiliary)) != extras.getInt("Status", STATUS_AUXILIARY)
                || isCheckBoxChanged(pioneer, "Pioneer")
                || AppUtils.booleanToInt(favorite) != extras.getInt("Favorite")
                || isTextChanged(mobilePhone, "PhoneMobile")
                || isTextChanged(email, "Email")
                || isTextChanged(notes, "Notes")) {
            return true;
        }
        return false;
    }

    /**
     * Called once the contact permission is granted.
     */
    public void pickContact() {
        contactButton.applyPendingContact();
    }

    public void handleContactResult(int resultCode, Intent data) {
        contactButton.onActivityResult(resultCode, data);
    }

    /**
     * Runs both checks without stopping at the first failure, so the name and talk fields can show
     * their errors together.
     */
    public boolean validateInput() {
        boolean result = true;
        if (!AppUtils.validateRequired(firstName, this, true)) {
            result = false;
        }
        if (!validateTalks()) {
            result = false;
        }
        return result;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when a loader is reset.
        adapter.swapCursor(null);
    }

    public Intent newResultIntent() {
        return new Intent();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new SpeakerCursorLoader(this, args);
    }

    /**
     * For loader 0 the adapter takes the congregation cursor, and the rows are scanned for
     * congregationId; when nothing matches, the selection is left as it is. For loader 1 the talk
     * numbers are joined: with numbers 12 and 30, an empty field becomes "12, 30" and a field
     * holding "5" becomes "5, 12, 30".
     */
    public void handleLoadFinished(Loader loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                adapter.swapCursor(cursor);
                if (congregationId == -1 || cursor == null || !cursor.moveToFirst()) {
                    congregationSpinner.setSelection(-1);
                    return;
                }
                int idIndex = cursor.getColumnIndex("_id");
                do {
                    if (congregationId == cursor.getLong(idIndex)) {
                        congregationSpinner.setSelection(cursor.getPosition());
                        return;
                    }
                } while (cursor.moveToNext());
                return;

            case 1:
                StringBuilder num = new StringBuilder();
                if (cursor != null && cursor.moveToFirst()) {
                    int colIndex = cursor.getColumnIndex("Number");
                    do {
                        // Every number is preceded by ", ", so appending to existing text needs no
                        // extra separator.
                        num.append(", ").append(cursor.getInt(colIndex));
                    } while (cursor.moveToNext());
                }
                if (num.length() > 0) {
                    if (StringUtils.isEditTextEmpty(talks)) {
                        // substring(2) drops the leading ", " when the field starts out empty.
                        talks.setText(num.toString().substring(2));
                    } else {
                        talks.getText().append(num);
                    }
                }
        }
    }

    public void finishWithResult() {
        setResult(RESULT_CANCELED, newResultIntent());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    public void readContacts() {
        contactButton.refreshContact();
    }

    /**
     * The adapter starts with no cursor; loader 0, started with null arguments, supplies the
     * congregation list later.
     */
    public void setupCongregationSpinner() {
        try {
            adapter = AppUtils.createNamedCursorAdapter(this, null);
            congregationSpinner.setAdapter(adapter);
            congregationSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // -2 is the entry for adding a new congregation
                            if (id == -2L) {
                                showAddGroupDialog();
                            }
                            // Every selection, including the add entry, updates both visibilities.
                            updateSymposiumForCongregation(id);
                            updateVisitingVisibility(id);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // No selection is treated as congregation id 0, which shows the
                            // visiting box.
                            updateSymposiumForCongregation(0L);
                            updateVisitingVisibility(0L);
                        }
                    });
            loaderCallbacks = this;
            getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only a RESULT_OK pick starts loader 1. The ids are stored first because
            // buildTalkBundle reads them.
            case TALK_PICK_REQUEST:
                if (resultCode == RESULT_OK) {
                    selectedIds = data.getExtras().getString("ListIds");
                    startLoader(1, buildTalkBundle());
                }
                break;
            case CONTACT_PICK_REQUEST:
                handleContactResult(resultCode, data);
                break;
        }
    }

    /**
     * Extras are read before super.onCreate and replaced with an empty Bundle when absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        super.onCreate(savedInstanceState);
        AppUtils.setTitleAndLanguage(this, R.string.title_activity_speaker_manager);
        setContentView(R.layout.speaker_detail_layout);

        firstName = (EditText) findViewById(R.id.brotherFirstNameEditText);
        lastName = (EditText) findViewById(R.id.family_name);
        contactButton = (ButtonContact) findViewById(R.id.button_contact);
        approved = (CheckBox) findViewById(R.id.approvedCheckBox);
        symposium = (CheckBox) findViewById(R.id.symposiumCheckBox);
        visiting = (CheckBox) findViewById(R.id.visitingCheckBox);
        disabled = (CheckBox) findViewById(R.id.disabledCheckBox);
        talks = (EditText) findViewById(R.id.listTalks);
        ratingText = (TextView) findViewById(R.id.ratingTextView1);
        ratingSeekBar = (SeekBar) findViewById(R.id.ratingSeekBar);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        congregationSpinner = (Spinner) findViewById(R.id.congregationSpinner);
        statusRegular = (CheckBox) findViewById(R.id.statusRegularCheckBox);
        statusAuxiliary = (CheckBox) findViewById(R.id.ParticipantAuxiliaryCheckBox);
        pioneer = (CheckBox) findViewById(R.id.pioneerCheckBox);
        mobilePhone = (EditText) findViewById(R.id.MobilePhoneEditText);
        email = (EditText) findViewById(R.id.EmailEditText);
        notes = (EditText) findViewById(R.id.NotesEditText);

        // Fills the name fields from the loaded contact. For phone and email, a value from the
        // contact overwrites the field; when the contact has none but the field has text, that
        // text is copied into contactData.
        contactButton.attach(this, new ButtonContact.ContactLoadListener() {
            @Override
            public void onContactLoaded(ButtonContact.ContactData result, ButtonContact.ContactData contactData) {
                ButtonContact.syncNameFields(result, contactData, firstName, lastName, true);
                if (result.mobilePhone != null) {
                    mobilePhone.setText(result.mobilePhone);
                } else if (!StringUtils.isEditTextEmpty(mobilePhone)) {
                    contactData.mobilePhone = mobilePhone.getText().toString();
                }
                if (result.email != null) {
                    email.setText(result.email);
                } else if (!StringUtils.isEditTextEmpty(email)) {
                    contactData.email = email.getText().toString();
                }
            }
        });

        // The picker opens for multi-selection only when the typed numbers pass validateTalks.
        ImageButton talkPickButton = (ImageButton) findViewById(R.id.editListTalksImageButton);
        talkPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateTalks()) {
                    Intent intent = new Intent(SpeakerDetailSave.this, PublicTalkListActivity.class);
                    intent.putExtra("ForMultiSelection", true);
                    startActivityForResult(intent, TALK_PICK_REQUEST);
                }
            }
        });

        // The SeekBar and the RatingBar both refresh the label from their own progress.
        ratingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateRatingLabel(progress);
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                updateRatingLabel(ratingBar.getProgress());
            }
        });

        // Regular and auxiliary status exclude each other; regular status also controls whether
        // the symposium box shows.
        statusRegular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    statusAuxiliary.setChecked(false);
                }
                updateSymposiumForStatus(isChecked);
            }
        });

        statusAuxiliary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    statusRegular.setChecked(false);
                }
            }
        });

        // Visiting and symposium exclude each other: checking either one clears the other.
        visiting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    symposium.setChecked(false);
                }
            }
        });

        symposium.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    visiting.setChecked(false);
                }
            }
        });

        // rowId stays -1 when the extras carry no "_id", which marks the record as new.
        if (extras.containsKey("_id")) {
            rowId = extras.getLong("_id");
        }
        isNew = rowId == -1L;

        // Runs only on first creation; after recreation the views keep their own state and
        // onRestoreInstanceState restores the rest.
        if (savedInstanceState == null) {
            // New records start with rating 0, approved and auxiliary status checked, and take
            // visiting and the congregation from the extras.
            if (isNew) {
                contactButton.clearSelection();
                setRating(0);
                approved.setChecked(true);
                statusAuxiliary.setChecked(true);
                visiting.setChecked(AppUtils.isOne(extras.getInt("Visiting", 0)));
                congregationId = extras.getLong("idCongregation");
            } else {
                // Sets favorite, talkList, congregationId and status from the extras before the
                // remaining fields are filled.
                restoreSelections(extras);
                contactButton.setContactAndThumbnail(
                        extras.getString("IdContact"), extras.getString("thumbnailUri"));
                firstName.setText(extras.getString("FirstName"));
                lastName.setText(extras.getString("LastName"));
                approved.setChecked(AppUtils.isOne(extras.getInt("Approved", 1)));
                symposium.setChecked(AppUtils.isOne(extras.getInt("Symposium")));
                visiting.setChecked(AppUtils.isOne(extras.getInt("Visiting")));
                disabled.setChecked(AppUtils.isOne(extras.getInt("Disabled")));
                talks.setText(extras.getString("ListTalks"));
                setRating(extras.getInt("Rating"));
                pioneer.setChecked(AppUtils.isOne(extras.getInt("Pioneer")));
                mobilePhone.setText(extras.getString("PhoneMobile"));
                email.setText(extras.getString("Email"));
                notes.setText(extras.getString("Notes"));
                AppUtils.setKeyboardAdjust(this);
                // A "SelectTalk" extra opens the talk picker straight away.
                if (extras.getBoolean("SelectTalk", false)) {
                    talkPickButton.performClick();
                }
            }
        }

        // Runs after congregationId is set, so the first load of loader 0 can select that
        // congregation.
        setupCongregationSpinner();

        if (isNew) {
            // The disabled box cannot be changed while adding a record.
            disabled.setEnabled(false);
        }

        if (isNew) {
            getSupportActionBar().setTitle(R.string.add_cart);
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.edit_cart, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_student_detail, menu);
        // item id 2 is the favorite toggle
        favoriteItem = menu.add(0, 2, 0, R.string.favorite_name);
        // Passes 2 to MenuItemCompat.setShowAsAction together with the favorite item.
        androidx.core.view.MenuItemCompat.setShowAsAction(favoriteItem, 2);
        // The icon reflects the favorite value already set in onCreate or restored from state.
        updateFavoriteIcon();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the Back key; its result comes from confirmDiscard and the default Back
        // handling is skipped.
        if (keyCode == 4) {
            return confirmDiscard();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance to handle the item.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_save:
                // On success the caller gets the row id, the joined full name and the favorite
                // flag.
                if (saveSpeaker()) {
                    Intent intent = new Intent();
                    intent.putExtra("_id", rowId);
                    intent.putExtra("FullName", getFullName());
                    intent.putExtra("Favorite", AppUtils.booleanToInt(favorite));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Any save failure ends here, and the screen stays open.
                    AppMessenger.showFormattedMessage(this);
                }
                return true;

            case 2:
                // The toggle changes only the field and icon; it reaches the database only through
                // saveSpeaker.
                favorite = !favorite;
                updateFavoriteIcon();
                return true;

            case R.id.action_cancel:
                confirmDiscard();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The two handled request codes lead to picking a contact or reloading the attached
        // contact once permission is granted.
        if (AppUtils.handlePermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {
                case CONTACT_PICK_REQUEST:
                    pickContact();
                    break;
                case 780:
                    readContacts();
                    break;
            }
        }
    }

    /**
     * onSaveInstanceState writes no "Status" key, so restoreSelections reads 0 here and leaves
     * both status boxes as they are.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        if (inState != null) {
            contactButton.restoreState(inState);
            restoreSelections(inState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        contactButton.saveState(outState);
        outState.putInt("Favorite", AppUtils.booleanToInt(favorite));
        // The spinner's current id is saved as idCongregation, so after recreation
        // restoreSelections and loader 0 can select the same congregation again.
        outState.putLong("idCongregation", AppUtils.getSelectedItemIdSafe(congregationSpinner));
        outState.putString("ListTalks", talkList);
    }
}
