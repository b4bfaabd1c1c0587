/*
 * Edits one weekend public-talk assignment in one of two modes, fixed at start by whether the
 * launching extras carry a nonzero idCongregation: congregation mode (speaker, congregation, talk)
 * or meeting mode (chairman, speaker, talk, symposium, reader, prayer, song). onCreate fills the
 * fields, either from individual extras for a new record or from the full record bundle for an
 * edit, and then wires each auto-complete field with a suggestion adapter, a validator and picker
 * launchers whose results come back through onActivityResult by request code. Saving goes
 * validateFields → checkDuplicateAssignment → saveRecord (or the swap in updateRecord) →
 * finishWithResult. Sharing, sending and reminders snapshot the form with buildBundle and pass it
 * to static message builders. A lazily opened database from getDatabase serves the suggestion
 * queries and is closed in onDestroy.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.db.BaseCursorAdapter;
import app.db.GroupListAdapter;
import app.db.ImageLoader;
import app.share.FileUtils;
import androidx.core.view.MenuItemCompat;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;

import java.util.ArrayList;
import java.util.List;

public class WeekendAssignmentDetailSave extends AppCompatActivity
{
  private EditTextAutoComplete congregationField;
  private TextView congregationNumberLabel;
  private View chairmanRow;
  private EditTextAutoComplete chairmanField;
  private EditText notesField;
  private EditText songField;
  private TextView weekTypeLabel;
  private CheckBox confirmedBox;
  private CheckBox prayerBox;
  private EditTextAutoComplete readerField;
  private EditTextAutoComplete prayerField;
  private TextView readerLabel;
  private TextView numberLabel;
  private TextView prayerLabel;
  private EditTextDate dateField;
  private View readerRow;
  private View songRow;
  private EditTextAutoComplete studentField;
  private EditTextAutoComplete talkField;
  private EditTextAutoComplete symposiumField;
  private Context context;
  private ImageLoader listLoader;
  /**
   * Static, so it is shared by every instance; each send path clears it, and it is carried across
   * recreation under the "Email" key of the saved state.
   */
  private static String pendingEmail;
  /**
   * Set once in onCreate from the extras and never changed; it picks the layout, so the fields
   * that belong only to the other mode stay null and must not be touched in this mode.
   */
  private boolean isCongregation;
  /**
   * Congregation of the currently chosen speaker in meeting mode, kept by applyCongregationState;
   * zero means the speaker has none or no speaker is chosen, and the zero/nonzero switch drives
   * the prayer checkbox.
   */
  private long congregationId;
  private boolean isNew;
  /**
   * -1 until onCreate finds "_id" in the extras; a negative value makes the form a new record, and
   * after a successful insert it holds the new row id that finishWithResult returns.
   */
  private long recordId;
  /**
   * Week type of the record found for the chosen date; updateFormLayout resets it to 0 when there
   * is no date, no record, or the type is not allowed for that date, and validateFields reads it
   * to clear fields.
   */
  private int weekType;
  /**
   * Talk number kept apart from talkField, whose text shows the title; 0 means no number, which
   * blanks the number label and disables the export menu action.
   */
  private int talkNumber;
  private ScheduleNavigator.ProfilePreferences options;
  private Bundle extras;
  /**
   * Opened on first use by getDatabase and shared by all filter queries and the congregation
   * picker; released in onDestroy.
   */
  private MeetingScheduleDatabase database;

  public WeekendAssignmentDetailSave()
  {
    // recordId starts at -1 so a form opened without "_id" counts as new.
    this.isCongregation = false;
    this.isNew = false;
    this.recordId = -1L;
    this.weekType = 0;
  }

  /**
   * Nulls the field after closing so a later getDatabase call opens a fresh connection instead of
   * reusing a closed one.
   */
  private void releaseDatabase() {
    if (this.database != null) {
      this.database.closeDatabase();
      this.database = null;
    }
  }

  /**
   * From API 26 the icon is tinted through a colour state list on the item; older versions get a
   * pre-tinted drawable from AppUtils. Show-as-action value 1 is the platform's "if room" flag.
   */
  private void setMenuIcon(MenuItem item, int resId) {
    if (Build.VERSION.SDK_INT >= 26) {
      item.setIcon(resId);
      item.setIconTintList(ContextCompat.getColorStateList(this, 2131099716));
    }
    else {
      item.setIcon(AppUtils.getTintedIcon(this, resId, 2131099716));
    }

    MenuItemCompat.setShowAsAction(item, 1);
  }

  /**
   * Despite the name, this deletes the current record through deletePublicTalkAssignment and
   * returns that call's result; any exception is reported and yields false. It opens its own
   * database instance and always closes it in finally, apart from the shared one.
   */
  private boolean canDelete()
  {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
    try {
      db.setDefaultOrder();
      return db.deletePublicTalkAssignment(this.recordId);
    }
    catch (Exception e) {
      AppMessenger.reportActivityException(e, this);
    }
    finally {
      db.closeDatabase();
    }
    return false;
  }

  /**
   * Chooses the talk field text: the title when it is non-empty, otherwise the number, or empty
   * text when the number is also 0. Example: title null and talkNumber 42 gives "42"; title "Hope"
   * gives "Hope" whatever the number.
   */
  private void setTalkTitle(String title)
  {
    if (!StringUtils.isEmpty(title)) {
      this.talkField.setText(title);
    }
    else if (this.talkNumber == 0)
      this.talkField.setText("");
    else
      this.talkField.setText(String.valueOf(this.talkNumber));
  }

  private void confirmDelete()
  {
    // The deletion runs only from the dialog's confirm callback; on success the screen finishes
    // with an OK result whose intent carries no "_id".
    AppUtils.showPlainMessage(this, getTitle().toString(), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        if (WeekendAssignmentDetailSave.this.canDelete())
          WeekendAssignmentDetailSave.this.finishOk();
      }
    });
  }

  private void createCongregation(String name)
  {
    // Builds the congregation editor view and pre-checks its favourite box; the listener saves the
    // new row with its own database instance, points congregationField at the new id and name, and
    // returns the field's row id as the created group's id.
    View dialogView = GeneralPreference.ViewCongregation(this);

    CheckBox favoriteView = (CheckBox)dialogView.findViewById(2131296427);
    favoriteView.setChecked(true);

    AppUtils.showGroupDialogWithView(name, -2L, this, getString(2131755613), dialogView, new AppUtils.GroupCreateListener()
    {
      @Override
      public long onNewGroup(String name, View view) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(WeekendAssignmentDetailSave.this, false);
        try {
          db.setDefaultOrder();

          // saveNewItemFromView writes the row, so the field is updated only after the insert
          // returns; the finally block closes the database even if the save throws.
          long groupId = ScheduleNavigator.saveNewItemFromView(name, view, db);
          WeekendAssignmentDetailSave.this.congregationField.updateRowId(groupId);
          WeekendAssignmentDetailSave.this.congregationField.setText(name);
          return WeekendAssignmentDetailSave.this.congregationField.getRowId();
        }
        finally
        {
          db.closeDatabase();
        }
      }
    });
  }

  /**
   * Sends the talk-invitation message built from the bundle; the subject joins a fixed label with
   * the talk heading text, and the recipients may be empty, as with the plain share action.
   */
  private static void sendTalkAssignment(Activity context, Bundle bundle, FileUtils.ShareAction shareAction, String... recipients)
  {
    HtmlMessageBuilder message = buildTalkMessage(context, bundle);
    String subject = StringUtils.joinResourceText(context, 2131755612, context
      .getString(2131755757));
    message.sendText(shareAction, subject, recipients);
  }

  /**
   * Same as sendTalkAssignment but with the visit message from buildVisitMessage and its own
   * subject label.
   */
  private static void sendVisitAssignment(Activity context, Bundle bundle, FileUtils.ShareAction shareAction, String... recipients)
  {
    HtmlMessageBuilder message = buildVisitMessage(context, bundle);
    String subject = StringUtils.joinResourceText(context, 2131755769, context
      .getString(2131755757));
    message.sendText(shareAction, subject, recipients);
  }

  /**
   * Unlike the other two senders, the subject carries the assignment date, formatted from the date
   * stored in the bundle.
   */
  private static void sendSymposiumAssignment(Activity context, Bundle bundle, FileUtils.ShareAction shareAction, String... recipients)
  {
    DateUtils.SimpleDate date = new DateUtils.SimpleDate(bundle);
    HtmlMessageBuilder message = buildSymposiumMessage(context, bundle);
    String subject = StringUtils.joinResourceText(context, 2131755757, date.formatDate(context));
    message.sendText(shareAction, subject, recipients);
  }

  /**
   * Builds a full meeting summary from the current, unsaved form contents (via buildBundle) and
   * sends or shares it. The chairman, talk title, number and song bullets are added only when set,
   * and the speaker and reader/prayer sections only when at least one of their names is present.
   */
  private void sendAssignment(FileUtils.ShareAction shareAction)
  {
    Bundle bundle = buildBundle();
    DateUtils.SimpleDate date = new DateUtils.SimpleDate(bundle);

    HtmlMessageBuilder message = new HtmlMessageBuilder(this.context);
    message.appendTitleRes(2131755715);

    message.appendFormattedBullet(2131755186, date.formatDate(this.context));

    String chairmanName = bundle.getString("ChairmanName");
    if (!StringUtils.isEmpty(chairmanName))
      message.appendFormattedBullet(2131755601, chairmanName);
    message.appendTitleRes(2131755757);

    String talkTitle = bundle.getString("Title");
    if (!StringUtils.isEmpty(talkTitle))
      message.appendBullet(talkTitle);
    // This local shadows the field of the same name; the bundle's "Number" was written from the
    // field, so both hold the same value here.
    int talkNumber = bundle.getInt("Number");
    if (talkNumber != 0)
      message.appendPairBullet(getString(2131755294), String.valueOf(bundle.getInt("Number")));
    int song = bundle.getInt("Song");
    if (song != 0) {
      message.appendFormattedBullet(2131755790, String.valueOf(song));
    }

    String student = bundle.getString("StudentName");
    String symposium = bundle.getString("SymposiumName");

    if (message.hasAnyText(student, symposium)) {
      message.appendTitleRes(2131755556);
      if (!StringUtils.isEmpty(student)) {
        message.appendBullet(student);
        String congregation = bundle.getString("Congregation");
        if (!StringUtils.isEmpty(congregation))
          message.appendFormattedBullet(2131755613, congregation);
        // Bundle "Prayer" 0 selects the first text resource and any other value the second, so a
        // checked prayer box gives the second.
        message.appendFormattedBullet(2131755484, getString(bundle
          .getInt("Prayer") == 0 ? 2131755287 : 2131755360));
      }

      if (!StringUtils.isEmpty(symposium)) {
        message.appendFormattedBullet(2131755571, symposium);
      }

    }

    String reader = bundle.getString("ReaderName");
    String prayer = bundle.getString("PrayerName_C");

    if (message.hasAnyText(reader, prayer)) {
      message.appendTitleRes(2131755579);
      if (!StringUtils.isEmpty(reader))
        message.appendFormattedBullet(2131755494, reader);
      if (!StringUtils.isEmpty(prayer)) {
        message.appendFormattedBullet(2131755482, prayer);
      }
    }

    // Notes are always passed through; whether an empty section is added is up to
    // HtmlMessageBuilder.appendSection.
    String notes = bundle.getString("Notes");
    message.appendSection(notes);

    message.sendText(shareAction, StringUtils.joinResourceText(this, 2131755715, date.formatDate(this)));
  }

  /**
   * Meeting mode only, since prayerBox is null in congregation mode: the box is checked when the
   * speaker has no congregation and unchecked otherwise.
   */
  private void updatePrayerCheck()
  {
    if (!this.isCongregation)
      this.prayerBox.setChecked(isZeroId(this.congregationId));
  }

  private void reloadStudentContext()
  {
    // Loads the speaker's congregation with notify on, so a change in whether the speaker has a
    // congregation also resets the prayer checkbox.
    loadStudentContext(true);
  }

  private void applyCongregation(int symposiumOption, long idCongregation)
  {
    // Passes notify as true; used when a speaker is picked from suggestions or validated by name.
    applyCongregationState(true, symposiumOption, idCongregation);
  }

  private boolean saveRecord()
  {
    // Builds congregation-mode values (congregation, date, confirmed, speaker, talk, notes) or the
    // full meeting values, then inserts for a new record or updates by recordId; insert success is
    // judged by a returned id other than -1.
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
    boolean ok = false;
    try {
      db.setDefaultOrder();

      ContentValues values = this.isCongregation ? 
        db.buildAssignmentValues(
        this.congregationField.getRowId(), 
        this.dateField.getDate(), 
        AppUtils.checkedToInt(this.confirmedBox), 
        this.studentField.getRowId(), 
        this.talkField.getRowId(), 
        this.notesField.getText().toString()) : 
        db.buildMeetingValues(
        this.dateField.getDate(), 
        this.chairmanField.getRowId(), 
        AppUtils.getIntText(this.songField), 
        this.talkField.getRowId(), 
        this.talkField.getText().toString(), 
        this.studentField.getRowId(), 
        this.studentField.getText().toString(), 
        this.symposiumField.getRowId(), 
        AppUtils.checkedToInt(this.prayerBox), 
        AppUtils.checkedToInt(this.confirmedBox), 
        this.readerField.getRowId(), 
        this.prayerField.getRowId(), 
        this.notesField.getText().toString());
      if (this.isNew) {
        // recordId is overwritten with the insert result, so finishWithResult returns the new
        // row's id.
        this.recordId = db.addPublicTalkAssignment(values);
        ok = this.recordId != -1L;
      } else {
        ok = db.updatePublicTalkAssignment(this.recordId, values);
      }
    }
    catch (Exception e)
    {
      AppMessenger.reportActivityException(e, this);
    }
    finally {
      db.closeDatabase(); } 
    // Any failure, including a caught exception already reported above, also shows the generic
    // message before returning false.
    if (!ok) {
      AppMessenger.showFormattedMessage(this);
    }
    return ok;
  }

  // Swaps the data of this form with the assignment already scheduled on the chosen date.
  private boolean updateRecord(Bundle existingRecord)
  {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
    boolean ok = false;
    try {
      db.setDefaultOrder();

      // The values for the other record come from this form's talk, speaker, symposium, confirmed
      // flag, prayer flag, prayer person and song; the chairman, reader and notes stay with each
      // record.
      ContentValues existingValues = db.buildTalkValues(
        this.talkField.getRowId(), 
        this.talkField.getText().toString(), 
        this.studentField.getRowId(), 
        this.studentField.getText().toString(), 
        this.symposiumField.getRowId(), 
        AppUtils.checkedToInt(this.confirmedBox), 
        AppUtils.checkedToInt(this.prayerBox), 
        this.prayerField.getRowId(), 
        AppUtils.getIntText(this.songField));
      // This record is rewritten only if the other record's update succeeded; it keeps the date it
      // was opened with (read from extras, not the date field) and takes the talk, speaker,
      // symposium, song, prayer and confirmed values loaded from the other record.
      if (db.updatePublicTalkAssignment(existingRecord.getLong("_id"), existingValues)) {
        DateUtils.SimpleDate newDate = new DateUtils.SimpleDate(this.extras);
        ContentValues values = db.buildMeetingValues(
          newDate, 
          this.chairmanField.getRowId(), 
          existingRecord.getInt("Song"), 
          existingRecord.getLong("idTalk"), 
          existingRecord.getString("Title"), 
          existingRecord.getLong("idStudent"), 
          existingRecord.getString("StudentName"), 
          existingRecord.getLong("idSymposium"), 
          existingRecord.getInt("Prayer"), 
          existingRecord.getInt("Confirmed"), 
          this.readerField.getRowId(), 
          this.prayerField.getRowId(), 
          this.notesField.getText().toString());
        ok = db.updatePublicTalkAssignment(this.recordId, values);
      }
    }
    catch (Exception e)
    {
      AppMessenger.reportActivityException(e, this);
    }
    finally {
      db.closeDatabase(); } 
    if (!ok) {
      AppMessenger.showFormattedMessage(this);
    }
    return ok;
  }

  private void saveWithChecks()
  {
    // Runs every check: the midweek-date prompt, the unknown-speaker prompt, and the week-type
    // warning in congregation mode.
    validateFields(true, true, true);
  }

  /**
   * Each confirmation dialog re-enters this method with the flag of the check just accepted set to
   * false, so the next pass skips that prompt; ok accumulates every field result and is what each
   * validation call receives.
   */
  private void validateFields(final boolean checkSave, final boolean checkDuplicate, final boolean checkExtra)
  {
    boolean ok = this.dateField.validate(true, true);
    boolean canSave = false;

    // Congregation mode requires a stored speaker id and a congregation id; the talk needs a
    // stored id only when the confirmed box is checked, otherwise it only has to pass
    // validateSelected.
    if (this.isCongregation) {
      this.studentField.validateIfChanged();
      if (!this.studentField.validateIdRequired(ok))
        ok = false;
      this.congregationField.validateIfChanged();
      if (!this.congregationField.validateIdRequired(ok))
        ok = false;
      this.talkField.validateIfChanged();
      if (this.confirmedBox.isChecked() ? !this.talkField.validateIdRequired(ok) : !this.talkField.validateSelected(ok))
        ok = false;
    } else {
      this.studentField.validateIfChanged();
      this.talkField.validateIfChanged();

      // In meeting mode a confirmed assignment requires a speaker and a talk; unconfirmed ones
      // skip these two required checks.
      if (this.confirmedBox.isChecked()) {
        if (this.studentField.validateRequired(ok))
        {
          // A speaker name typed without a matching row (id 0) stops the save and asks for
          // confirmation; accepting re-runs with checkDuplicate false so the prompt is not shown
          // again. The date-clash check at the end is not governed by this flag.
          if ((ok) && (this.studentField.getRowId() == 0L) && (checkDuplicate)) {
            AppUtils.showMessage(this, getString(2131755148), 
              StringUtils.joinWithSpace(getString(2131755728), getString(2131755180)), 
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  WeekendAssignmentDetailSave.this.validateFields(checkSave, false, checkExtra);
                }
              });

            this.studentField.requestFocus();
            ok = false;
          }
        }
        else ok = false;
        if (!this.talkField.validateRequired(ok))
          ok = false;
      }

      this.chairmanField.validateIfChanged();
      // The chairman must resolve to a known person when set, and may not be the same person as
      // the speaker; the clash is tested only when everything so far is valid and a speaker id
      // exists.
      if (this.chairmanField.validateSelected(ok)) {
        if ((!ok) || (this.studentField.getRowId() == 0L) || 
          (this.studentField.getRowId() != this.chairmanField.getRowId())) {
          this.chairmanField.setError(null);
        } else {
          AppMessenger.showLongToastRes(this.context, 2131755771);
          this.chairmanField.setError(this.context.getString(2131755071));
          this.chairmanField.requestFocus();
          ok = false;
        }
      } else {
        ok = false;
      }

      this.symposiumField.validateIfChanged();
      if (!this.symposiumField.validateSelected(ok))
        ok = false;

      this.readerField.validateIfChanged();
      if (!this.readerField.validateSelected(ok))
        ok = false;

      this.prayerField.validateIfChanged();
      if (!this.prayerField.validateSelected(ok))
        ok = false;

      // These clears run on every pass, even when validation fails: week type 1 drops the reader,
      // and week type 5 drops the chairman, talk, speaker and reader before the values are built.
      switch (this.weekType) {
      case 1:
        this.readerField.clearRowId();
        this.readerField.clearText();
        break;
      case 5:
        this.chairmanField.clearRowId();
        this.chairmanField.clearText();
        this.talkField.clearRowId();
        this.talkField.clearText();
        this.studentField.clearRowId();
        this.studentField.clearText();
        this.readerField.clearRowId();
        this.readerField.clearText();
        break;
      }
    }

    // A date that is not on a weekend stops this pass; if the user accepts the midweek prompt,
    // validation re-runs with checkSave false so the date is accepted.
    if ((checkSave) && (ok) && (!this.dateField.getDate().isWeekend())) {
      if (ScheduleActivity.showMidweekPrompt(this, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          WeekendAssignmentDetailSave.this
            .validateFields(false, checkDuplicate, checkExtra);
        }
      })) {
        this.dateField.focusDatePart();
      }
      this.dateField.focusDatePart();
      ok = false;
    }

    // In congregation mode, when the chosen date has a special week type (label visible, value 0
    // being VISIBLE), the user must confirm first; the callback re-runs with checkExtra false, and
    // canSave stays false on this pass.
    if ((checkExtra) && (ok) && (this.isCongregation) && 
      (this.weekTypeLabel.getVisibility() == 0)) {
      String title = StringUtils.joinWithSuffix(this, getString(2131755761), this.weekTypeLabel
        .getText()
        .toString());

      AppUtils.showMessage(this, getString(2131755148), 
        StringUtils.joinLines(title, getString(2131755180)), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          WeekendAssignmentDetailSave.this.validateFields(checkSave, checkDuplicate, false);
        }
      });
      this.dateField.focusDatePart();
    } else {
      canSave = ok;
    }

    // Congregation mode skips the same-date clash check; saveRecord runs only when the check
    // passes, and the screen closes only when the save succeeds.
    if ((canSave) && ((this.isCongregation) || (checkDuplicateAssignment())) && (saveRecord())) {
      finishWithResult();
    }
  }

  /**
   * Returns true when no other assignment exists on the chosen date, or when the lookup throws, in
   * which case the exception is reported. On a clash it returns false so the caller does not save:
   * a new record gets an error on the date field, while an existing one is offered a swap through
   * updateRecord.
   */
  private boolean checkDuplicateAssignment()
  {
    try {
      final Bundle record = ScheduleNavigator.loadPublisherBundle(this.dateField.getDate(), this.recordId, this);
      if (record != null) {
        if (this.isNew) {
          this.dateField.setError(this.context.getString(2131755071));
          this.dateField.requestFocus();

          AppMessenger.showShortToastRes(this.context, 2131755620);
        } else {
          // The prompt lists the other record's speaker and title, the title followed by its
          // number in parentheses when nonzero, e.g. " • Hope (12)".
          StringBuilder message = new StringBuilder();
          message.append(getString(2131755620));

          String studentName = record.getString("StudentName");
          if (!StringUtils.isEmpty(studentName))
            message.append("\n").append(" • ").append(studentName);
          String title = record.getString("Title");
          if (!StringUtils.isEmpty(title)) {
            message.append("\n").append(" • ").append(title);
            int number = record.getInt("Number");
            if (number != 0)
              message.append(" (").append(number).append(")");
          }
          message.append("\n").append(getString(2131755621));

          new AlertDialog.Builder(this)
            .setIcon(AppUtils.getSecondaryIcon(this.context))
            .setTitle(2131755557)
            .setMessage(message.toString())
            .setCancelable(false)
            .setPositiveButton(2131755360, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
              // The swap saves outside validateFields' own save path, so on success it finishes
              // here with the same result intent.
              if (WeekendAssignmentDetailSave.this.updateRecord(record)) {
                WeekendAssignmentDetailSave.this.finishWithResult();
              }
            } }).setNegativeButton(2131755287, null)
            .show();
        }
        return false;
      }
    } catch (Exception e) {
      AppMessenger.reportActivityException(e, this);
    }

    return true;
  }

  /**
   * Shared by the edit path in onCreate and by onRestoreInstanceState: it restores the talk number
   * and title, refreshes the number label, reloads the speaker's congregation without touching the
   * prayer box, and sets the date.
   */
  private void restoreFromBundle(Bundle instance) {
    this.talkNumber = instance.getInt("Number");
    setTalkTitle(instance.getString("Title"));

    updateTalkNumber();

    if (!this.isCongregation) {
      loadStudentContext(false);
    }

    // The date is set last; EditTextDate's change listener, if it fires here, refreshes the layout
    // through onDateChanged.
    this.dateField.setDate(instance);
  }

  private void finishWithResult()
  {
    // Result code -1 is RESULT_OK; the caller receives the saved or swapped record's id under
    // "_id".
    Intent output = new Intent();
    output.putExtra("_id", this.recordId);
    setResult(-1, output);
    finish();
  }

  /**
   * Restores only the ids and names of the linked people, congregation and talk; the talk title
   * and number are handled separately by restoreFromBundle.
   */
  private void restoreFromBundleRefs(Bundle bundle) {
    this.studentField.setRowId(bundle.getLong("idStudent"));
    this.studentField.setText(bundle.getString("StudentName"));

    this.talkField.setRowId(bundle.getLong("idTalk"));

    if (this.isCongregation) {
      this.congregationField.setRowId(bundle.getLong("idCongregation"));
      this.congregationField.setText(bundle.getString("Congregation"));
    }
    else {
      this.symposiumField.setRowId(bundle.getLong("idSymposium"));
      this.symposiumField.setText(bundle.getString("SymposiumName"));

      this.chairmanField.setRowId(bundle.getLong("idChairman"));
      this.chairmanField.setText(bundle.getString("ChairmanName"));

      this.readerField.setRowId(bundle.getLong("idReader"));
      this.readerField.setText(bundle.getString("ReaderName"));

      this.prayerField.setRowId(bundle.getLong("idPrayerC"));
      this.prayerField.setText(bundle.getString("PrayerName_C"));
    }
  }

  /**
   * Snapshots the form under the same keys that onCreate, restoreFromBundleRefs and the message
   * builders read. "Song" is written only when nonzero, and readers using getInt see 0 either way;
   * in congregation mode only the speaker, talk, congregation, date, confirmed flag and notes are
   * written.
   */
  private Bundle buildBundle() {
    Bundle bundle = new Bundle();
    bundle.putLong("idStudent", this.studentField.getRowId());
    bundle.putString("StudentName", this.studentField.getText().toString());

    bundle.putLong("idTalk", this.talkField.getRowId());
    bundle.putInt("Number", this.talkNumber);
    bundle.putString("Title", this.talkField.getText().toString());

    if (this.isCongregation) {
      bundle.putLong("idCongregation", this.congregationField.getRowId());
      bundle.putString("Congregation", this.congregationField.getText().toString());

    } else {
      bundle.putLong("idSymposium", this.symposiumField.getRowId());
      bundle.putString("SymposiumName", this.symposiumField.getText().toString());

      bundle.putLong("idChairman", this.chairmanField.getRowId());
      bundle.putString("ChairmanName", this.chairmanField.getText().toString());

      bundle.putLong("idReader", this.readerField.getRowId());
      bundle.putString("ReaderName", this.readerField.getText().toString());

      bundle.putLong("idPrayerC", this.prayerField.getRowId());
      bundle.putString("PrayerName_C", this.prayerField.getText().toString());

      int song = AppUtils.getIntText(this.songField);
      if (song != 0)
        bundle.putInt("Song", song);
      bundle.putInt("Prayer", AppUtils.checkedToInt(this.prayerBox));
    }

    this.dateField.getDate().saveToBundle(bundle);
    bundle.putInt("Confirmed", AppUtils.checkedToInt(this.confirmedBox));
    bundle.putString("Notes", this.notesField.getText().toString());

    return bundle;
  }

  /**
   * Wires the chairman field; the reader and prayer fields follow the same pattern. Picking a
   * suggestion stores its row id, a null filter constraint clears the id, typed text is checked by
   * name with the "Chairman" frequency key, a click opens the selection screen with request code
   * 4, and a long click opens the person's detail screen.
   */
  private void setupChairmanField() {
    BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.listLoader);
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    {
      public CharSequence convertToString(Cursor cursor)
      {
        WeekendAssignmentDetailSave.this.chairmanField.updateRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        return cursor.getString(cursor.getColumnIndex("FullName"));
      }
    });
    adapter.setFilterQueryProvider(new FilterQueryProvider()
    {
      public Cursor runQuery(CharSequence constraint)
      {
        if (constraint == null) {
          WeekendAssignmentDetailSave.this.chairmanField.clearRowId();
          return null;
        }

        // Suggestions are limited by option -430, with a bundle carrying the date, this record and
        // the current speaker, built by chairmanSearchBundle.
        return WeekendAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -430, 
          WeekendAssignmentDetailSave.this.chairmanSearchBundle());
      }
    });
    this.chairmanField.setAdapter(adapter);
    this.chairmanField.setValidator(new AutoCompleteTextView.Validator()
    {
      public boolean isValid(CharSequence text) {
        WeekendAssignmentDetailSave.this.chairmanField.updateRowId(WeekendAssignmentDetailSave.this
          .lookupPersonId(text, "Chairman"));
        // Valid only when the typed name resolved to a nonzero id; fixText leaves the text as
        // typed, so an unresolved name stays visible with id 0.
        return !isZeroId(WeekendAssignmentDetailSave.this.chairmanField
          .getRowId());
      }

      public CharSequence fixText(CharSequence invalidText) {
        return invalidText;
      }
    });
    this.chairmanField.setOnClickSearchListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        WeekendAssignmentDetailSave.this.openSearchPicker(WeekendAssignmentDetailSave.this.chairmanSearchBundle(), 4);
      }
    });
    this.chairmanField.setOnLongClickSearchListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v) {
        WeekendAssignmentDetailSave.this.openPersonDetail(WeekendAssignmentDetailSave.this.chairmanField
          .getRowId(), 3, "Chairman", 4);

        return false;
      }
    });
  }

  /**
   * Builds the frequency bundle for the given option and adds the field's hint and the speaker's
   * displayed name for the selection screen.
   */
  private Bundle buildSearchBundle(int ownerId, EditTextAutoComplete excludeNameField) {
    Bundle bundle = buildFrequencyBundle(this.dateField
      .getDate(), ownerId, this.recordId, this.studentField.getRowId());
    bundle.putString("Hint", (String)excludeNameField.getHint());
    bundle.putString("StudentName", this.studentField.getText().toString());
    return bundle;
  }

  /**
   * Wires the congregation field (congregation mode only): suggestions come from
   * searchCongregations, a click opens the picker dialog, and a long click opens the editor for
   * the stored congregation.
   */
  private void setupCongregationField() {
    SimpleCursorAdapter adapter = GeneralPreference.GetAdapterCongregation(null, this);
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    {
      public CharSequence convertToString(Cursor cursor)
      {
        WeekendAssignmentDetailSave.this.congregationField.updateRowId(cursor.getLong(cursor
          .getColumnIndex("_id")));

        return cursor.getString(cursor.getColumnIndex("Name"));
      }
    });
    adapter.setFilterQueryProvider(new FilterQueryProvider()
    {
      public Cursor runQuery(CharSequence constraint)
      {
        if (constraint == null) {
          WeekendAssignmentDetailSave.this.congregationField.clearRowId();
          return null;
        }

        return WeekendAssignmentDetailSave.this.getDatabase()
          .searchCongregations(constraint.toString());
      }
    });
    this.congregationField.setAdapter(adapter);
    this.congregationField.setValidator(new AutoCompleteTextView.Validator()
    {
      public boolean isValid(CharSequence text) {
        // Each validation opens and closes its own database instance rather than the shared one,
        // and resolves the typed name to a congregation id.
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(WeekendAssignmentDetailSave.this.context, true);
        try {
          db.setDefaultOrder();

          WeekendAssignmentDetailSave.this.congregationField.updateRowId(db.getIdByName("congregation", text
            .toString()));

          // An unknown name of at least 3 characters triggers an offer to create the congregation;
          // the dialog is non-cancelable, and the creation runs only from its OK button.
          if ((WeekendAssignmentDetailSave.this.congregationField.getRowId() == 0L) && 
            (!StringUtils.isCharSequenceEmpty(text) & text.length() >= 3))
          {
            final String groupName = WeekendAssignmentDetailSave.this.congregationField
              .getText()
              .toString();
            new AlertDialog.Builder(WeekendAssignmentDetailSave.this.context)
              .setTitle(text)
              .setIcon(AppUtils.getAppIcon(WeekendAssignmentDetailSave.this.context))
              .setMessage(2131755615)
              .setCancelable(false)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  WeekendAssignmentDetailSave.this.createCongregation(groupName);
                }
              })
              .setNegativeButton(android.R.string.cancel, null)
              .show();
          }
        }
        finally
        {
          db.closeDatabase();
        }
        // Validity depends on the id stored before the dialog is shown, so a newly created
        // congregation is picked up only on a later validation.
        return !WeekendAssignmentDetailSave.this.isZeroId(WeekendAssignmentDetailSave.this.congregationField
          .getRowId());
      }

      public CharSequence fixText(CharSequence invalidText) {
        // Returning null clears the field text along with its id.
        WeekendAssignmentDetailSave.this.congregationField.clearRowId();

        return null;
      }
    });
    this.congregationField.setOnClickSearchListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        WeekendAssignmentDetailSave.this.showCongregationPicker();
      }
    });
    this.congregationField.setOnLongClickSearchListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v) {
        // Does nothing without a stored id; with one, it loads the row and opens the editor with
        // its name, favourite flag, coordinator and contact.
        if (!WeekendAssignmentDetailSave.this.isZeroId(WeekendAssignmentDetailSave.this
          .congregationField.getRowId()))
        {
          Bundle bundle = ScheduleNavigator.loadServiceBundle(
            WeekendAssignmentDetailSave.this.congregationField.getRowId(), WeekendAssignmentDetailSave.this);
          if (bundle != null) {
            GeneralPreference.InputCongregation(WeekendAssignmentDetailSave.this, 
              WeekendAssignmentDetailSave.this.congregationField.getRowId(), 
              bundle.getString("Name"), 
              bundle.getInt("Favorite"), 
              bundle.getString("Coordinator"), 
              bundle.getString("Contact"), 
              false);
          }
        }

        return false;
      }
    });
  }

  /**
   * Maps the option to the frequency column and the last-assigned id key: -440 gives
   * ReaderWFrequency/idReader, -250 PrayersFrequency/idPrayerC, -430 ChairmanFrequency/idChairman,
   * and any other value stores only "Option". The date is added only when set, and "_id" only for
   * a saved record (id > 0), so a new form's -1 is left out.
   */
  public static Bundle buildFrequencyBundle(DateUtils.SimpleDate date, int ownerId, long recordId, long studentId) {
    Bundle bundle = new Bundle();
    bundle.putInt("Option", ownerId);
    switch (ownerId) {
    case -440:
      bundle.putString("Frequency", "ReaderWFrequency");
      bundle.putString("IdLast", "idReader");
      break;
    case -250:
      bundle.putString("Frequency", "PrayersFrequency");
      bundle.putString("IdLast", "idPrayerC");
      break;
    case -430:
      bundle.putString("Frequency", "ChairmanFrequency");
      bundle.putString("IdLast", "idChairman");
    }

    if (!date.isUnset()) {
      date.saveToBundle(bundle);
    }
    if (recordId > 0L) {
      bundle.putLong("_id", recordId);
    }
    bundle.putLong("idStudent", studentId);
    return bundle;
  }

  /**
   * Same wiring as the chairman field with option -250, frequency key "Prayers" and request code
   * 6.
   */
  private void setupPrayerField() {
    BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.listLoader);
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    {
      public CharSequence convertToString(Cursor cursor)
      {
        WeekendAssignmentDetailSave.this.prayerField.updateRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        return cursor.getString(cursor.getColumnIndex("FullName"));
      }
    });
    adapter.setFilterQueryProvider(new FilterQueryProvider()
    {
      public Cursor runQuery(CharSequence constraint)
      {
        if (constraint == null) {
          WeekendAssignmentDetailSave.this.prayerField.clearRowId();
          return null;
        }

        return WeekendAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -250, 
          WeekendAssignmentDetailSave.this.prayerSearchBundle());
      }
    });
    this.prayerField.setAdapter(adapter);
    this.prayerField.setValidator(new AutoCompleteTextView.Validator()
    {
      public boolean isValid(CharSequence text) {
        WeekendAssignmentDetailSave.this.prayerField.updateRowId(WeekendAssignmentDetailSave.this
          .lookupPersonId(text, "Prayers"));
        return !isZeroId(WeekendAssignmentDetailSave.this.prayerField
          .getRowId());
      }

      public CharSequence fixText(CharSequence invalidText) {
        return invalidText;
      }
    });
    this.prayerField.setOnClickSearchListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        WeekendAssignmentDetailSave.this.openSearchPicker(WeekendAssignmentDetailSave.this.prayerSearchBundle(), 6);
      }
    });
    this.prayerField.setOnLongClickSearchListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v) {
        WeekendAssignmentDetailSave.this.openPersonDetail(WeekendAssignmentDetailSave.this.prayerField
          .getRowId(), 3, "Prayers", 6);

        return false;
      }
    });
  }

  /**
   * Search bundle for the chairman list (option -430), with the chairman field's hint.
   */
  private Bundle chairmanSearchBundle() {
    return buildSearchBundle(-430, this.chairmanField);
  }

  /**
   * Same wiring as the chairman field with option -440 and frequency key "ReaderW"; the click
   * opens the selection screen with request code 5 through openReaderPicker.
   */
  private void setupReaderField() {
    BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.listLoader);
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    {
      public CharSequence convertToString(Cursor cursor)
      {
        WeekendAssignmentDetailSave.this.readerField.updateRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        return cursor.getString(cursor.getColumnIndex("FullName"));
      }
    });
    adapter.setFilterQueryProvider(new FilterQueryProvider()
    {
      public Cursor runQuery(CharSequence constraint)
      {
        if (constraint == null) {
          WeekendAssignmentDetailSave.this.readerField.clearRowId();
          return null;
        }

        return WeekendAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -440, 
          WeekendAssignmentDetailSave.this.readerSearchBundle());
      }
    });
    this.readerField.setAdapter(adapter);
    this.readerField.setValidator(new AutoCompleteTextView.Validator()
    {
      public boolean isValid(CharSequence text) {
        WeekendAssignmentDetailSave.this.readerField.updateRowId(WeekendAssignmentDetailSave.this
          .lookupPersonId(text, "ReaderW"));
        return !isZeroId(WeekendAssignmentDetailSave.this.readerField
          .getRowId());
      }

      public CharSequence fixText(CharSequence invalidText) {
        return invalidText;
      }
    });
    this.readerField.setOnClickSearchListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        WeekendAssignmentDetailSave.this.openReaderPicker(5);
      }
    });
    this.readerField.setOnLongClickSearchListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v) {
        WeekendAssignmentDetailSave.this.openPersonDetail(WeekendAssignmentDetailSave.this.readerField
          .getRowId(), 3, "ReaderW", 5);

        return false;
      }
    });
  }

  /**
   * Search bundle for the prayer list (option -250), with the prayer field's hint.
   */
  private Bundle prayerSearchBundle() {
    return buildSearchBundle(-250, this.prayerField);
  }

  /**
   * The adapter lists visiting speakers in congregation mode and local speakers otherwise. In
   * meeting mode, choosing or validating a speaker also updates congregationId, the prayer
   * checkbox and symposium visibility from the speaker's row.
   */
  private void setupStudentField() {
    BaseCursorAdapter adapter = buildSpeakerAdapter(this.isCongregation ? SpeakerListActivity.SpeakerListType.visiting : SpeakerListActivity.SpeakerListType.speaker);
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    {
      public CharSequence convertToString(Cursor cursor)
      {
        WeekendAssignmentDetailSave.this.studentField.updateRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        if (!WeekendAssignmentDetailSave.this.isCongregation) {
          WeekendAssignmentDetailSave.this.applyCongregation(cursor.getInt(cursor
            .getColumnIndex("Symposium")), cursor
            .getLong(cursor.getColumnIndex("idCongregation")));
        }
        return cursor.getString(cursor.getColumnIndex("FullName"));
      }
    });
    adapter.setFilterQueryProvider(new FilterQueryProvider()
    {
      public Cursor runQuery(CharSequence constraint)
      {
        // Clearing the text drops the speaker id and reloads the speaker's congregation state,
        // which with id 0 resets congregationId to 0.
        if (constraint == null) {
          WeekendAssignmentDetailSave.this.studentField.clearRowId();
          WeekendAssignmentDetailSave.this.reloadStudentContext();
          return null;
        }

        if (WeekendAssignmentDetailSave.this.isCongregation) {
          // Congregation-mode suggestions are filtered by the chosen date and talk id as well as
          // by the typed name.
          return WeekendAssignmentDetailSave.this.getDatabase().queryStudentsForCongregation("FullName", 
            constraint.toString(), WeekendAssignmentDetailSave.this.dateField
            .getDate(), WeekendAssignmentDetailSave.this
            .talkField.getRowId());
        }

        return WeekendAssignmentDetailSave.this.getDatabase().queryTalkRows("FullName", 
          constraint.toString(), -2L, 0, 2, false, false);
      }
    });
    this.studentField.setAdapter(adapter);
    this.studentField.setValidator(new AutoCompleteTextView.Validator()
    {
      public boolean isValid(CharSequence text) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(WeekendAssignmentDetailSave.this.context, true);
        Cursor cursor = null;
        try {
          db.setDefaultOrder();
          // The name is matched together with the current congregationId; a missing row clears the
          // id and reloads the speaker's congregation state, and an exception is reported and also
          // clears the id.
          cursor = db.getStudentWithCongregation(text.toString(), WeekendAssignmentDetailSave.this.congregationId);

          Bundle bundle = AppUtils.cursorRowToBundle(cursor);
          if (bundle == null) {
            WeekendAssignmentDetailSave.this.studentField.clearRowId();
            WeekendAssignmentDetailSave.this.reloadStudentContext();
          } else {
            WeekendAssignmentDetailSave.this.studentField.updateRowId(bundle.getLong("_id"));
            if (!WeekendAssignmentDetailSave.this.isCongregation)
              WeekendAssignmentDetailSave.this.applyCongregation(
                bundle.getInt("Symposium"), bundle
                .getLong("idCongregation"));
          }
        }
        catch (Exception e) {
          AppMessenger.reportException(e, WeekendAssignmentDetailSave.this.context);
          WeekendAssignmentDetailSave.this.studentField.clearRowId();
        }
        finally
        {
          // The cursor and this validation-only database instance are closed whatever the outcome.
          if (cursor != null) cursor.close();
          db.closeDatabase();
        }

        return !WeekendAssignmentDetailSave.this.isZeroId(WeekendAssignmentDetailSave.this
          .studentField.getRowId());
      }

      public CharSequence fixText(CharSequence invalidText) {
        // A rejected speaker name keeps its text but loses its id, and the speaker's congregation
        // state is recomputed.
        WeekendAssignmentDetailSave.this.studentField.clearRowId();
        WeekendAssignmentDetailSave.this.reloadStudentContext();

        return invalidText;
      }
    });
    this.studentField.setOnClickSearchListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        WeekendAssignmentDetailSave.this.openStudentSearch(1);
      }
    });
    this.studentField.setOnLongClickSearchListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v) {
        // A long click opens the stored speaker through the local speaker list type in both modes.
        WeekendAssignmentDetailSave.this.openSpeakerPicker(WeekendAssignmentDetailSave.this.studentField
          .getRowId(), SpeakerListActivity.SpeakerListType.speaker, 1);

        return false;
      }
    });
  }

  /**
   * Search bundle for the reader list (option -440), with the reader field's hint.
   */
  private Bundle readerSearchBundle() {
    return buildSearchBundle(-440, this.readerField);
  }

  /**
   * Wires the symposium field (meeting mode only) with the symposium speaker list; the click
   * picker uses request code 2, and a long click opens the stored entry.
   */
  private void setupSymposiumField() {
    BaseCursorAdapter adapter = buildSpeakerAdapter(SpeakerListActivity.SpeakerListType.symposium);
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    {
      public CharSequence convertToString(Cursor cursor)
      {
        WeekendAssignmentDetailSave.this.symposiumField.updateRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        return cursor.getString(cursor.getColumnIndex("FullName"));
      }
    });
    adapter.setFilterQueryProvider(new FilterQueryProvider()
    {
      public Cursor runQuery(CharSequence constraint)
      {
        if (constraint == null) {
          WeekendAssignmentDetailSave.this.symposiumField.clearRowId();
          return null;
        }

        return WeekendAssignmentDetailSave.this.getDatabase().queryTalkRows("FullName", 
          constraint.toString(), -2L, 0, 2, false, false);
      }
    });
    this.symposiumField.setAdapter(adapter);
    this.symposiumField.setValidator(new AutoCompleteTextView.Validator()
    {
      public boolean isValid(CharSequence text) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(WeekendAssignmentDetailSave.this.context, true);
        try {
          db.setDefaultOrder();

          // The value returned by countStudentsByName for the typed name is stored as the row id;
          // validity requires it to be nonzero.
          WeekendAssignmentDetailSave.this.symposiumField.updateRowId(db.countStudentsByName(
            text.toString(), true));
        }
        finally {
          db.closeDatabase();
        }
        return !WeekendAssignmentDetailSave.this.isZeroId(WeekendAssignmentDetailSave.this.symposiumField
          .getRowId());
      }

      public CharSequence fixText(CharSequence invalidText) {
        return invalidText;
      }
    });
    this.symposiumField.setOnClickSearchListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        WeekendAssignmentDetailSave.this.openSymposiumPicker(2);
      }
    });
    this.symposiumField.setOnLongClickSearchListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v) {
        WeekendAssignmentDetailSave.this.openSpeakerPicker(WeekendAssignmentDetailSave.this.symposiumField
          .getRowId(), SpeakerListActivity.SpeakerListType.symposium, 2);

        return false;
      }
    });
  }

  /**
   * Opens the shared instance on first use and applies the default order once; callers must not
   * close it, since onDestroy releases it.
   */
  private MeetingScheduleDatabase getDatabase()
  {
    if (this.database == null) {
      this.database = new MeetingScheduleDatabase(this, true);
      this.database.setDefaultOrder();
    }

    return this.database;
  }

  /**
   * Wires the talk field. Picking a suggestion sets both the id and talkNumber and refreshes the
   * number label, while clearing or rejecting the text resets the number to 0. Typed titles are
   * resolved by getPublicTalkIdByTitle in a separate database instance.
   */
  private void setupTalkField()
  {
    BaseCursorAdapter adapter = PublicTalkListFragment.createDefaultAdapter(this.context);
    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    {
      public CharSequence convertToString(Cursor cursor)
      {
        WeekendAssignmentDetailSave.this.talkField.updateRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        WeekendAssignmentDetailSave.this.talkNumber = cursor.getInt(cursor.getColumnIndex("Number"));

        WeekendAssignmentDetailSave.this.updateTalkNumber();

        String title = cursor.getString(cursor.getColumnIndex("Title"));
        // A talk with no title shows its number, e.g. number 12 with an empty title displays "12",
        // matching setTalkTitle.
        if (StringUtils.isEmpty(title)) {
          title = String.valueOf(WeekendAssignmentDetailSave.this.talkNumber);
        }
        return title;
      }
    });
    adapter.setFilterQueryProvider(new FilterQueryProvider()
    {
      public Cursor runQuery(CharSequence constraint)
      {
        if (constraint == null) {
          WeekendAssignmentDetailSave.this.talkField.clearRowId();
          WeekendAssignmentDetailSave.this.talkNumber = 0;

          WeekendAssignmentDetailSave.this.updateTalkNumber();
          return null;
        }

        return WeekendAssignmentDetailSave.this.getDatabase().queryAssignmentsSimple("Number", 
          constraint.toString(), -2L, 5, true);
      }
    });
    this.talkField.setAdapter(adapter);
    this.talkField.setValidator(new AutoCompleteTextView.Validator()
    {
      public boolean isValid(CharSequence text) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(WeekendAssignmentDetailSave.this.context, true);
        try {
          db.setDefaultOrder();

          WeekendAssignmentDetailSave.this.talkField.updateRowId(db
            .getPublicTalkIdByTitle(text.toString()));
        }
        finally {
          db.closeDatabase();
        }
        return !WeekendAssignmentDetailSave.this.isZeroId(WeekendAssignmentDetailSave
          .this.talkField.getRowId());
      }

      public CharSequence fixText(CharSequence invalidText) {
        WeekendAssignmentDetailSave.this.talkField.clearRowId();
        WeekendAssignmentDetailSave.this.talkNumber = 0;

        WeekendAssignmentDetailSave.this.updateTalkNumber();
        return invalidText;
      }
    });
    this.talkField.setOnClickSearchListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        WeekendAssignmentDetailSave.this.openTalkPicker(3);
      }
    });
    this.talkField.setOnLongClickSearchListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v)
      {
        // With no stored talk id, the typed text is handed to the public-talk group screen;
        // otherwise the talk's number and title are loaded and its detail screen is opened, unless
        // the load returns null.
        if (WeekendAssignmentDetailSave.this.isZeroId(WeekendAssignmentDetailSave
          .this.talkField.getRowId()))
        {
          ScheduleNavigator.openPublicTalkForGroup(WeekendAssignmentDetailSave.this, WeekendAssignmentDetailSave.this
            .talkField.getText().toString(), 0L, 3);
        }
        else {
          Bundle item = ScheduleNavigator.loadTaskBundle(
            WeekendAssignmentDetailSave.this.talkField.getRowId(), WeekendAssignmentDetailSave.this.context);

          if (item != null) {
            ScheduleNavigator.openPublicTalkDetail(WeekendAssignmentDetailSave.this, 
              WeekendAssignmentDetailSave.this.talkField
              .getRowId(), item.getInt("Number"), 
              item
              .getString("Title"), 3);
          }
        }

        return false;
      }
    });
  }

  /**
   * Builds the talk invitation: a greeting with the speaker's name, then for a congregation
   * assignment the date, congregation and talk bullets, or else the talk bullet before the date,
   * followed by closing text and, when a responsible name is configured, a signature block.
   */
  private static HtmlMessageBuilder buildTalkMessage(Context context, Bundle bundle)
  {
    DateUtils.SimpleDate date = new DateUtils.SimpleDate(bundle);
    HtmlMessageBuilder builder = new HtmlMessageBuilder(context);
    builder
      .appendRaw(PredefinedTextsPreference.getPredefinedText01(context))
      .appendRaw(" ")
      .appendRaw(bundle.getString("StudentName"))
      .appendRaw(context.getString(2131755608))
      .appendLineBreak()
      .appendLineBreak();
    if (isCongregationAssignment(bundle)) {
      builder
        .appendRaw(PredefinedTextsPreference.getPredefinedText17(context))
        .appendLineBreak();
      builder.appendFormattedBullet(2131755186, date.formatDate(context));
      builder.appendFormattedBullet(2131755618, bundle
        .getString("Congregation"));

      // talkTitleWithNumber returns null or empty when there is no title, so the talk bullet is
      // left out and the number alone is never shown.
      if (!StringUtils.isEmpty(talkTitleWithNumber(bundle))) {
        builder.appendPairBullet(
          context.getString(2131755814), talkTitleWithNumber(bundle));
      }
    }
    else {
      builder
        .appendRaw(PredefinedTextsPreference.getPredefinedText18(context))
        .appendLineBreak();
      if (!StringUtils.isEmpty(talkTitleWithNumber(bundle))) {
        builder.appendPairBullet(
          context.getString(2131755814), talkTitleWithNumber(bundle));
      }

      builder.appendFormattedBullet(2131755186, date.formatDate(context));
    }

    builder.appendLineBreak();
    builder.appendRaw(PredefinedTextsPreference.getPredefinedText13(context));

    String name = LocalCongregationPreference.getResponsibleName(context);

    if (!StringUtils.isEmpty(name)) {
      builder.appendLineBreak();
      builder
        .appendRaw(PredefinedTextsPreference.getPredefinedText14(context))
        .appendRaw(context.getString(2131755608));

      builder.appendLineBreak();

      builder.appendRaw(name);
    }

    return builder;
  }

  /**
   * Row id 0 means "nothing selected"; ids of new rows are nonzero, so this test stands for "has a
   * stored row".
   */
  private boolean isZeroId(long id) {
    return id == 0L;
  }

  /**
   * Meeting mode only: loads the selected speaker's symposium option and congregation id, or uses
   * 0/0 when no speaker is selected or the lookup returns null, and applies them.
   */
  private void loadStudentContext(boolean notify) {
    if (this.isCongregation) return;

    long idStudent = this.studentField.getRowId();

    long idCongregation = 0L;
    int symposium = 0;

    if (!isZeroId(idStudent)) {
      Bundle bundle = ScheduleNavigator.loadPublicTalkBundle(this.studentField.getRowId(), this.context);

      if (bundle != null) {
        symposium = bundle.getInt("Symposium");
        idCongregation = bundle.getLong("idCongregation");
      }
    }

    applyCongregationState(notify, symposium, idCongregation);
  }

  /**
   * Builds the visit message: a greeting, the talk and the date, then either the congregation
   * (congregation assignments) or, for local meetings, the chairman plus meeting details when
   * getCountForId for the speaker is nonzero.
   */
  private static HtmlMessageBuilder buildVisitMessage(Context context, Bundle bundle) {
    DateUtils.SimpleDate date = new DateUtils.SimpleDate(bundle);
    HtmlMessageBuilder builder = new HtmlMessageBuilder(context);
    builder
      .appendRaw(PredefinedTextsPreference.getPredefinedText01(context))
      .appendRaw(" ")
      .appendRaw(bundle.getString("StudentName"))
      .appendRaw(context.getString(2131755608))
      .appendLineBreak()
      .appendLineBreak();

    builder
      .appendRaw(PredefinedTextsPreference.getPredefinedText19(context))
      .appendLineBreak();

    if (!StringUtils.isEmpty(talkTitleWithNumber(bundle))) {
      builder.appendPairBullet(
        context.getString(2131755814), talkTitleWithNumber(bundle));
    }

    builder.appendFormattedBullet(2131755186, date.formatDate(context));

    if (isCongregationAssignment(bundle)) {
      builder.appendFormattedBullet(2131755618, bundle
        .getString("Congregation"));
    } else {
      // Meeting details are the invitation text for the date when present, then the online-meeting
      // text from getZoomId when set, else the congregation address when set.
      if (ScheduleNavigator.getCountForId(
        bundle.getLong("idStudent"), context) != 0L)
      {
        String invite = InvitationListActivity.getInvitationText(context, date);
        if (!StringUtils.isEmpty(invite)) {
          builder.appendFormattedBullet(
            2131755716, invite);
        }
        String zoomMeeting = LocalCongregationPreference.getZoomId(context);
        if (!StringUtils.isEmpty(zoomMeeting)) {
          builder.appendBullet(context
            .getString(2131755825));

          // Newlines in the online-meeting text become HTML breaks so the lines survive the HTML
          // message.
          builder.appendRaw(zoomMeeting.replace("\n", "<br></br>"));
          builder.appendLineBreak();
        } else {
          String address = LocalCongregationPreference.getCongregationAddress(context);
          if (!StringUtils.isEmpty(address)) {
            builder.appendFormattedBullet(
              2131755166, address);
          }
        }
      }

      String chairmanName = bundle.getString("ChairmanName");
      if (!StringUtils.isEmpty(chairmanName)) {
        builder.appendFormattedBullet(2131755601, chairmanName);
      }
    }

    builder.appendLineBreak();
    builder.appendRaw(PredefinedTextsPreference.getPredefinedText20(context));
    builder.appendLineBreak();

    builder.appendLineBreak();
    builder.appendRaw(PredefinedTextsPreference.getPredefinedText13(context));

    String name = LocalCongregationPreference.getResponsibleName(context);

    if (!StringUtils.isEmpty(name)) {
      builder.appendLineBreak();
      builder
        .appendRaw(PredefinedTextsPreference.getPredefinedText14(context))
        .appendRaw(context.getString(2131755608));

      builder.appendLineBreak();

      builder.appendRaw(name);
    }

    return builder;
  }

  /**
   * Stores a changed congregation id and, when notify is set and the id moves between zero and
   * nonzero (e.g. 0 → 12), rechecks the prayer box; a change between two nonzero ids leaves it
   * alone. The symposium field is then shown when it already holds an id, or when a speaker is
   * selected and symposiumOption is 1.
   */
  private void applyCongregationState(boolean notify, int symposiumOption, long idCongregation)
  {
    if (this.congregationId != idCongregation) {
      boolean idChanged = isZeroId(this.congregationId) != isZeroId(idCongregation);
      this.congregationId = idCongregation;

      if (idChanged) {
        if (notify) updatePrayerCheck();
      }

    }

    boolean showSymposium = false;
    if (!isZeroId(this.symposiumField.getRowId()))
      showSymposium = true;
    else if ((isZeroId(this.studentField.getRowId())) || (symposiumOption != 1))
      showSymposium = false;
    else {
      showSymposium = true;
    }

    // Visibility 0 is VISIBLE and 8 is GONE.
    this.symposiumField.setVisibility(showSymposium ? 0 : 8);
  }

  /**
   * Builds the shared summary. For a congregation assignment it gives the congregation, date,
   * speaker and talk; otherwise it follows the same layout as sendAssignment minus the reader and
   * prayer section. Notes end both variants.
   */
  private static HtmlMessageBuilder buildSymposiumMessage(Context context, Bundle bundle) {
    DateUtils.SimpleDate date = new DateUtils.SimpleDate(bundle);

    String studentName = bundle.getString("StudentName");

    HtmlMessageBuilder builder = new HtmlMessageBuilder(context);

    if (isCongregationAssignment(bundle)) {
      builder.appendTitleRes(2131755557);
      builder.appendFormattedBullet(2131755618, bundle
        .getString("Congregation"));
      builder.appendFormattedBullet(2131755186, date.formatDate(context));
      builder.appendTitleRes(2131755556);
      builder.appendBullet(studentName);
      String title = talkTitleWithNumber(bundle);
      if (!StringUtils.isEmpty(title))
        builder.appendPairBullet(context
          .getString(2131755757), title);
    } else {
      builder.appendTitleRes(2131755715);
      builder.appendFormattedBullet(2131755186, date.formatDate(context));

      String chairmanName = bundle.getString("ChairmanName");
      if (!StringUtils.isEmpty(chairmanName))
        builder.appendFormattedBullet(2131755601, chairmanName);
      builder.appendTitleRes(2131755757);
      String title = bundle.getString("Title");
      if (!StringUtils.isEmpty(title))
        builder.appendBullet(title);
      int talkNumber = bundle.getInt("Number");
      if (talkNumber != 0)
        builder.appendPairBullet(context
          .getString(2131755294), String.valueOf(talkNumber));
      int song = bundle.getInt("Song");
      if (song != 0) {
        builder.appendFormattedBullet(2131755790, String.valueOf(song));
      }
      if (!StringUtils.isEmpty(studentName)) {
        builder.appendTitleRes(2131755556);
        builder.appendBullet(studentName);
        String congregation = bundle.getString("Congregation");
        if (!StringUtils.isEmpty(congregation)) {
          builder.appendFormattedBullet(2131755613, congregation);
        }
        builder.appendFormattedBullet(2131755484, context.getString(bundle
          .getInt("Prayer") == 0 ? 2131755287 : 2131755360));
      }

      String symposiumName = bundle.getString("SymposiumName");
      if (!StringUtils.isEmpty(symposiumName)) {
        builder.appendFormattedBullet(2131755571, symposiumName);
      }
    }

    String notes = bundle.getString("Notes");
    builder.appendSection(notes);

    return builder;
  }

  /**
   * In congregation mode the separate number label is blanked at 0; in meeting mode the number
   * label falls back to the plain heading text. Example: talkNumber 12 shows the heading text
   * joined with "12".
   */
  private void updateTalkNumber() {
    if (this.isCongregation) {
      if (this.talkNumber == 0)
        this.congregationNumberLabel.setText("");
      else
        this.congregationNumberLabel.setText(StringUtils.joinResourceText(this, 2131755757, 
          String.valueOf(this.talkNumber)));
    }
    else if (this.talkNumber == 0)
      this.numberLabel.setText(2131755757);
    else
      this.numberLabel.setText(StringUtils.joinResourceText(this, 2131755757, String.valueOf(this.talkNumber)));
  }

  /**
   * Resolves a typed person name to an id through ScheduleNavigator, using the given frequency
   * key; the validators treat 0 as not found.
   */
  private long lookupPersonId(CharSequence text, String frequency)
  {
    return ScheduleNavigator.findIdByName(this, text, frequency);
  }

  private void openSpeakerPicker(long studentId, SpeakerListActivity.SpeakerListType listType, int inputListener)
  {
    ScheduleNavigator.openSpeakerDetailOrSave(this, studentId, listType, inputListener);
  }

  /**
   * Builds the contact list for the send dialogs: a header item, then email (id 1) and phone (id
   * 2) when stored, a chat item (id 3, tagged with the phone) when the phone is set and the chat
   * app is installed, and always share (id 4). As a side effect it writes the speaker's
   * congregation name into the caller's bundle when the bundle has no congregation id.
   */
  private static List<GroupListAdapter.GroupItem> buildContactOptions(Activity context, Bundle bundle, int titleRes) {
    List items = new ArrayList();
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
    Cursor cursor = null;
    try {
      db.setDefaultOrder();
      cursor = db.getStudentById(bundle.getLong("idStudent"));

      String email = "";
      String phone = "";

      if ((cursor != null) && (cursor.moveToFirst())) {
        email = cursor.getString(cursor.getColumnIndex("Email"));
        phone = cursor.getString(cursor.getColumnIndex("PhoneMobile"));
        if (bundle.getLong("idCongregation") == 0L) {
          bundle.putString("Congregation", cursor
            .getString(cursor.getColumnIndex("Congregation")));
        }
      }
      items.add(new GroupListAdapter.GroupItem(context.getString(titleRes)));
      if (!StringUtils.isEmpty(email))
        items.add(new GroupListAdapter.GroupItem(1, email));
      if (!StringUtils.isEmpty(phone)) {
        items.add(new GroupListAdapter.GroupItem(2, phone));
        if (AppUtils.isWhatsAppInstalled(context)) {
          GroupListAdapter.GroupItem item = new GroupListAdapter.GroupItem(3, StringUtils.getResourceText(context, 2131755013));
          item.setTag(phone);
          items.add(item);
        }
      }

      // Share is always added last, so a list of size 2 means only the header and share; the
      // dialogs use that to skip the chooser.
      items.add(new GroupListAdapter.GroupItem(4, context.getString(2131755268)));
    }
    catch (Exception e) {
      // On an exception or Error the list built so far is returned, so callers may receive only
      // the header.
      AppMessenger.reportActivityException(e, context);
    }
    catch (Error e) {
      AppMessenger.reportError(e, context);
    }
    finally {
      if (cursor != null) cursor.close();
      db.closeDatabase();
    }
    return items;
  }

  private void openPersonDetail(long idStudent, int relGroupId, String frequency, int inputListener)
  {
    ScheduleNavigator.openStudentDetail(this, idStudent, relGroupId, frequency, inputListener);
  }

  /**
   * Appends the number in parentheses only when both a title and a nonzero number exist: "Hope"
   * with 12 gives "Hope (12)", "Hope" with 0 gives "Hope", and a null title stays null.
   */
  private static String talkTitleWithNumber(Bundle bundle)
  {
    String text = bundle.getString("Title");
    if ((!StringUtils.isEmpty(text)) && (bundle.getInt("Number") != 0))
    {
      text = text + " (" + String.valueOf(bundle.getInt("Number")) + ")";
    }
    return text;
  }

  /**
   * The same test decides the mode in onCreate and the congregation branches of every message
   * builder.
   */
  private static boolean isCongregationAssignment(Bundle bundle) {
    return bundle.getLong("idCongregation") != 0L;
  }

  /**
   * A checked prayer box disables the prayer person field and its label; the stored prayer person
   * is kept.
   */
  private void onPrayerToggled(CompoundButton button, boolean isChecked)
  {
    this.prayerField.setEnabled(!isChecked);
    this.prayerLabel.setEnabled(!isChecked);
  }

  private void onDateChanged(View v)
  {
    // Any date change recomputes the week type and the visible rows.
    updateFormLayout();
  }

  private static void onContactChosen(Activity activity, Bundle bundle, List<GroupListAdapter.GroupItem> l, DialogInterface dialog, int which)
  {
    shareToContact(activity, bundle, l.get(which));
  }

  private void showSendOptions()
  {
    showSendDialog(this, buildBundle());
  }

  /**
   * With only the header and share items there is nothing to choose from, so item 1 (share) runs
   * at once; otherwise a non-cancelable chooser opens and the chosen row is dispatched, the header
   * being at index 0.
   */
  private static void showSendDialog(final Activity activity, final Bundle bundle)
  {
    final List items = buildContactOptions(activity, bundle, 2131755609);
    if (items.size() == 2)
      sendToContact(activity, bundle, (GroupListAdapter.GroupItem)
        items.get(1));
    else {
      GroupListAdapter adapter = new GroupListAdapter(activity, items);
      new AlertDialog.Builder(activity)
        .setIcon(AppUtils.getTintedIconDefault(activity, 2131230927))
        .setTitle(2131755757)
        .setAdapter(adapter, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which) {
            WeekendAssignmentDetailSave.sendToContact(activity, bundle, (GroupListAdapter.GroupItem)items
              .get(which));
          }
        })
        .setCancelable(false)
        .setNegativeButton(android.R.string.cancel, null).show();
    }
  }

  /**
   * Dispatches by item id: 1 emails the talk message to the address, 2 sends it as SMS text, 3
   * opens a chat with the tagged phone number, and 4 opens the general share action. Ids outside
   * 1–4, such as the header's, do nothing.
   */
  private static void sendToContact(Activity activity, Bundle bundle, GroupListAdapter.GroupItem selected) {
    pendingEmail = null;
    switch (selected.getId()) {
    case 1:
      sendTalkAssignment(activity, bundle, FileUtils.ShareAction.Send, selected.getTitle());
      break;
    case 2:
      AppMessenger.sendSms(activity, selected.getTitle(), buildTalkMessage(activity, bundle).toPlainString());
      break;
    case 3:
      AppUtils.openWhatsAppChat(activity, (String)selected.getTag(), buildTalkMessage(activity, bundle).toPlainText());
      break;
    case 4:
      sendTalkAssignment(activity, bundle, FileUtils.ShareAction.Share);
    }
  }

  /**
   * Lists congregations in a dialog; choosing one moves the cursor to that row, copies its id and
   * name into the field and closes the cursor, and the neutral button starts creating a
   * congregation with an empty name.
   */
  private void showCongregationPicker()
  {
    MeetingScheduleDatabase db = getDatabase();
    final Cursor cursor = db.queryCongregationsForSelection();
    if (cursor == null) return;
    new AlertDialog.Builder(this)
      .setTitle(2131755745)
      .setIcon(AppUtils.getAppIcon(this))
      .setAdapter(GeneralPreference.GetAdapterCongregation(cursor, this), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          cursor.moveToPosition(which);

          WeekendAssignmentDetailSave.this.congregationField.updateRowId(cursor.getLong(cursor
            .getColumnIndex("_id")));

          WeekendAssignmentDetailSave.this.congregationField.setText(cursor.getString(cursor
            .getColumnIndex("Name")));

          cursor.close();
        }
      }).setNegativeButton(2131755255, null)
      .setNeutralButton(2131755226, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          WeekendAssignmentDetailSave.this.createCongregation("");
        }
      }).show();
  }

  private void openSearchPicker(Bundle args, int inputListener)
  {
    ScheduleNavigator.openStudentSelectionForOther(this, args, inputListener);
  }

  /**
   * Opens the talk list for selection with request code 3; the speaker is passed as a filter only
   * when one is selected and either it has a congregation or the form is in congregation mode.
   */
  private void openTalkPicker(int inputListener) {
    Intent intent = new Intent(this.context, PublicTalkListActivity.class);
    intent.putExtra("ForSelection", true);
    intent.putExtra("SelectToAssign", true);
    if ((!isZeroId(this.studentField.getRowId())) && (
      (!isZeroId(this.congregationId)) || (this.isCongregation)))
    {
      intent.putExtra("idStudent", this.studentField.getRowId());
      intent.putExtra("StudentName", this.studentField.getText().toString());
    }
    startActivityForResult(intent, inputListener);
  }

  private void openReaderPicker(int inputListener) {
    ScheduleNavigator.openStudentSelectionForOther(this, readerSearchBundle(), inputListener);
  }

  /**
   * Same dispatch as sendToContact, but with the visit message from buildVisitMessage.
   */
  private static void sendReminder(Activity activity, Bundle bundle, GroupListAdapter.GroupItem selected) {
    pendingEmail = null;
    switch (selected.getId()) {
    case 1:
      sendVisitAssignment(activity, bundle, FileUtils.ShareAction.Send, selected.getTitle());
      break;
    case 2:
      AppMessenger.sendSms(activity, selected.getTitle(), buildVisitMessage(activity, bundle).toPlainString());
      break;
    case 3:
      AppUtils.openWhatsAppChat(activity, (String)selected.getTag(), buildVisitMessage(activity, bundle).toPlainText());
      break;
    case 4:
      sendVisitAssignment(activity, bundle, FileUtils.ShareAction.Share);
    }
  }

  private void showReminderOptions()
  {
    // Snapshots the form and offers the visit-reminder channels; also called from onCreate when
    // launched with isReminder and a speaker name is present.
    showReminderDialog(this, buildBundle());
  }

  /**
   * Same chooser logic as showSendDialog, dispatching to sendReminder.
   */
  private static void showReminderDialog(final Activity activity, final Bundle bundle)
  {
    final List items = buildContactOptions(activity, bundle, 2131755768);
    if (items.size() == 2)
      sendReminder(activity, bundle, (GroupListAdapter.GroupItem)
        items.get(1));
    else {
      GroupListAdapter adapter = new GroupListAdapter(activity, items);
      new AlertDialog.Builder(activity)
        .setIcon(AppUtils.getTintedIconDefault(activity, 2131230956))
        .setTitle(2131755757)
        .setAdapter(adapter, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which) {
            WeekendAssignmentDetailSave.sendReminder(activity, bundle, (GroupListAdapter.GroupItem)items
              .get(which));
          }
        })
        .setCancelable(false)
        .setNegativeButton(android.R.string.cancel, null).show();
    }
  }

  /**
   * Static and public, so it needs only an activity and a record bundle. Unlike the other two
   * choosers this dialog is cancelable, and it dispatches to shareToContact with the summary
   * message.
   */
  public static void showShareDialog(Activity activity, Bundle bundle)
  {
    final List items = buildContactOptions(activity, bundle, 2131755268);
    if (items.size() == 2)
      shareToContact(activity, bundle, (GroupListAdapter.GroupItem)
        items.get(1));
    else {
      GroupListAdapter adapter = new GroupListAdapter(activity, items);
      new AlertDialog.Builder(activity)
        .setIcon(AppUtils.getTintedIconDefault(activity, 2131230871))
        .setTitle(2131755757)
        .setAdapter(adapter, (dialog, which) -> onContactChosen(activity, bundle, items, dialog, which))

        .setCancelable(true)
        .setNegativeButton(android.R.string.cancel, null).show();
    }
  }

  /**
   * Same id dispatch as sendToContact, using the summary from buildSymposiumMessage.
   */
  private static void shareToContact(Activity activity, Bundle bundle, GroupListAdapter.GroupItem selected)
  {
    pendingEmail = null;
    switch (selected.getId()) {
    case 1:
      sendSymposiumAssignment(activity, bundle, FileUtils.ShareAction.Send, selected.getTitle());

      break;
    case 2:
      AppMessenger.sendSms(activity, selected.getTitle(), buildSymposiumMessage(activity, bundle).toPlainString());
      break;
    case 3:
      AppUtils.openWhatsAppChat(activity, (String)selected.getTag(), buildSymposiumMessage(activity, bundle).toPlainText());
      break;
    case 4:
      sendSymposiumAssignment(activity, bundle, FileUtils.ShareAction.Share);
    }
  }

  /**
   * Opens the speaker list for selection with request code 1, passing the chosen talk and its
   * number when a talk id is stored. Congregation mode passes item 2 with the date when set;
   * meeting mode passes item 0.
   */
  private void openStudentSearch(int inputListener)
  {
    Intent intent = new Intent(this.context, SpeakerListActivity.class);
    intent.putExtra("ForSelection", true);
    if (this.talkField.hasRowId()) {
      intent.putExtra("idTalk", this.talkField.getRowId());
      intent.putExtra("Number", this.talkNumber);
    }

    if (this.isCongregation) {
      intent.putExtra("IdItem", 2);
      if (!this.dateField.isEmptyDate())
        this.dateField.getDate().putIntoIntent(intent);
    } else {
      intent.putExtra("IdItem", 0);
    }
    startActivityForResult(intent, inputListener);
  }

  /**
   * Opens the speaker list with item 30 for the symposium, passing congregation 0, the current
   * speaker's id and name, and the date when one is set.
   */
  private void openSymposiumPicker(int inputListener) {
    Intent intent = new Intent(this.context, SpeakerListActivity.class);
    intent.putExtra("ForSelection", true);
    intent.putExtra("IdItem", 30);
    intent.putExtra("idCongregation", 0);
    intent.putExtra("idStudent", this.studentField.getRowId());
    intent.putExtra("StudentName", this.studentField.getText().toString());
    if (!this.dateField.isEmptyDate())
      this.dateField.getDate().putIntoIntent(intent);
    startActivityForResult(intent, inputListener);
  }

  /**
   * Reads the week type of the chosen date and, in meeting mode, adjusts the rows: type 1 checks
   * the prayer box; types 3, 4 and 6 uncheck it and hide almost every row; type 5 unchecks it and
   * hides part of them. The reader field is enabled only for type 0, and the week-type label is
   * shown for any nonzero type in both modes.
   */
  private void updateFormLayout() {
    this.weekType = 0;
    Bundle bundle;
    if (!this.dateField.isEmptyDate()) {
      bundle = ScheduleNavigator.loadStudentBundle(this.dateField.getDate(), this);
      if (bundle != null) {
        this.weekType = bundle.getInt("WeekType");
        if (!MeetingScheduleDatabase.isWeekTypeAllowed(this.weekType, new DateUtils.SimpleDate(bundle))) {
          this.weekType = 0;
        }
      }
    }
    if (!this.isCongregation) {
      boolean showStudent = true;
      boolean showPrayer = true;
      boolean showReaderW = true;
      boolean showSong = true;

      switch (this.weekType) {
      case 1:
        this.prayerBox.setChecked(true);
        // The prayer flag is also written into the launch extras so that values later read from
        // extras reflect the week type.
        this.extras.putInt("Prayer", 1);
        break;
      case 3:
      case 4:
      case 6:
        showSong = false;
        showStudent = false;
        this.prayerBox.setChecked(false);
        this.extras.putInt("Prayer", 0);
        showPrayer = false;
        showReaderW = false;
        break;
      case 5:
        this.prayerBox.setChecked(false);
        this.extras.putInt("Prayer", 0);
        showPrayer = false;
        showReaderW = false;
        break;
      default:
        break;
      }

      // Each row's visibility follows a different flag as written here; changing which flag drives
      // which row changes what every week type shows.
      this.chairmanRow.setVisibility(showPrayer ? 0 : 8);

      this.readerRow.setVisibility(showSong ? 0 : 8);
      this.studentField.setVisibility(showReaderW ? 0 : 8);
      this.prayerBox.setVisibility(showReaderW ? 0 : 8);
      this.confirmedBox.setVisibility(showReaderW ? 0 : 8);
      this.readerLabel.setEnabled(this.weekType == 0);
      this.readerField.setEnabled(this.weekType == 0);

      this.songRow.setVisibility(showStudent ? 0 : 8);
    }

    this.weekTypeLabel.setText(ScheduleListFragment.getWeekTypeName(this, this.weekType));
    this.weekTypeLabel.setVisibility(this.weekType == 0 ? 8 : 0);
  }

  private void cancelAndFinish() {
    // Result code 0 is RESULT_CANCELED; nothing is written.
    setResult(0);
    finish();
  }

  private void finishOk() {
    setResult(-1, new Intent());
    finish();
  }

  public BaseCursorAdapter buildSpeakerAdapter(SpeakerListActivity.SpeakerListType type)
  {
    return SpeakerListFragment.createNameAdapter(this.context, this.listLoader, this.dateField.getDate(), type);
  }

  /**
   * Request codes match the pickers: 1 speaker, 2 symposium, 3 talk, 4 chairman, 5 reader, 6
   * prayer. Only an OK result (-1) with extras is applied, and a picked speaker also reloads the
   * congregation state.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
  {
    super.onActivityResult(requestCode, resultCode, returnedIntent);

    if ((resultCode == -1) && (returnedIntent != null)) {
      Bundle bundle = returnedIntent.getExtras();
      if (bundle != null)
        switch (requestCode)
        {
        case 1:
          this.studentField.updateRowId(bundle.getLong("_id"));
          this.studentField.setText(bundle.getString("FullName"));

          reloadStudentContext();
          break;
        case 3:
          this.talkField.updateRowId(bundle.getLong("_id"));
          this.talkNumber = bundle.getInt("Number");
          setTalkTitle(bundle.getString("Title"));

          updateTalkNumber();
          break;
        case 2:
          this.symposiumField.updateRowId(bundle.getLong("_id"));
          this.symposiumField.setText(bundle.getString("FullName"));
          break;
        case 4:
          this.chairmanField.updateRowId(bundle.getLong("_id"));
          this.chairmanField.setText(bundle.getString("FullName"));
          break;
        case 6:
          this.prayerField.updateRowId(bundle.getLong("_id"));
          this.prayerField.setText(bundle.getString("FullName"));
          break;
        case 5:
          this.readerField.updateRowId(bundle.getLong("_id"));
          this.readerField.setText(bundle.getString("FullName"));
        }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A launch without extras uses an empty bundle, so the form opens in meeting mode as a new
    // record.
    this.extras = getIntent().getExtras();
    if (this.extras == null) this.extras = new Bundle();

    this.isCongregation = isCongregationAssignment(this.extras);

    // Congregation mode uses its own title; meeting mode picks between two titles by a boolean
    // resource.
    AppUtils.setTitleAndLanguage(this, this.isCongregation ? 2131755557 : 
      getResources()
      .getBoolean(2131034121) ? 2131755718 : 
      2131755581);

    setContentView(this.isCongregation ? 2131493003 : 2131493053);

    this.context = this;
    this.options = new ScheduleNavigator.ProfilePreferences(this);

    this.talkField = ((EditTextAutoComplete)findViewById(2131296948));
    this.studentField = ((EditTextAutoComplete)findViewById(2131296940));
    this.confirmedBox = ((CheckBox)findViewById(2131296418));
    this.dateField = ((EditTextDate)findViewById(2131296802));
    this.weekTypeLabel = ((TextView)findViewById(2131296937));

    if (this.isCongregation) {
      this.congregationField = ((EditTextAutoComplete)findViewById(2131296792));
      this.congregationNumberLabel = ((TextView)findViewById(2131296949));
    } else {
      this.chairmanRow = findViewById(2131296704);
      this.chairmanField = ((EditTextAutoComplete)findViewById(2131296781));
      this.readerRow = findViewById(2131296719);
      this.songField = ((EditText)findViewById(2131296927));
      this.numberLabel = ((TextView)findViewById(2131297040));
      this.symposiumField = ((EditTextAutoComplete)findViewById(2131296947));
      this.readerField = ((EditTextAutoComplete)findViewById(2131296914));
      this.readerLabel = ((TextView)findViewById(2131296919));
      this.prayerField = ((EditTextAutoComplete)findViewById(2131296904));
      this.prayerLabel = ((TextView)findViewById(2131296900));
      this.prayerBox = ((CheckBox)findViewById(2131296443));
      this.songRow = findViewById(2131296715);

      StringUtils.appendSuffixToViews(this, 2131296807, 2131296928, 2131296782);
      StringUtils.appendSuffixToView(this, this.prayerLabel);
      StringUtils.appendSuffixToView(this, this.readerLabel);

      this.prayerBox.setOnCheckedChangeListener((button, checked) -> {
       onPrayerToggled(button, checked);
      });


      // Without the cbeProfile option, two views of the meeting layout are hidden.
      if (!this.options.cbeProfile) {
        findViewById(2131297050).setVisibility(8);
        findViewById(2131297051).setVisibility(8);
      }
    }
    this.notesField = ((EditText)findViewById(2131296280));

    this.dateField.setOnChangedListener(view -> {
      onDateChanged(view);
    });

    if (this.extras.containsKey("_id"))
      this.recordId = this.extras.getLong("_id");
    // Only a negative id counts as new, so "_id" 0 in the extras is treated as an existing record.
    this.isNew = (this.recordId < 0L);

    // Fields are filled only on a fresh start; after recreation onRestoreInstanceState restores
    // them instead.
    if (savedInstanceState == null) {
      if (this.isNew) {
        if (this.extras.containsKey("idTalk")) {
          this.talkField.updateRowId(this.extras.getLong("idTalk"));
          this.talkNumber = this.extras.getInt("Number");
          setTalkTitle(this.extras.getString("Title"));
          updateTalkNumber();
        }

        if (this.extras.containsKey("idStudent")) {
          this.studentField.updateRowId(this.extras.getLong("idStudent"));
          this.studentField.setText(this.extras.getString("StudentName"));
        }

        if (!this.isCongregation) {
          if (this.extras.containsKey("idChairman")) {
            this.chairmanField.updateRowId(this.extras.getLong("idChairman"));
            this.chairmanField.setText(this.extras.getString("ChairmanName"));
          }
          if (this.extras.containsKey("idReader")) {
            this.readerField.updateRowId(this.extras.getLong("idReader"));
            this.readerField.setText(this.extras.getString("ReaderName"));
          }
          if (this.extras.containsKey("idPrayerC")) {
            this.prayerField.updateRowId(this.extras.getLong("idPrayerC"));
            this.prayerField.setText(this.extras.getString("PrayerName_C"));
          }

        } else {
          long idCongregation = this.extras.getLong("idCongregation", 0L);
          if (idCongregation > 0L) {
            this.congregationField.updateRowId(idCongregation);
            this.congregationField.setText(this.extras.getString("Congregation"));
          }
        }

        // Run after the speaker id is set, so congregationId and symposium visibility match the
        // preset speaker; notify is false, so the prayer box is not changed.
        loadStudentContext(false);

        this.dateField.setDate(this.extras);
      } else {
        // Editing an existing record: the extras hold the whole record, so ids and names are
        // restored first, then the talk, the date and the checkboxes, song and notes.
        restoreFromBundleRefs(this.extras);

        restoreFromBundle(this.extras);
        this.confirmedBox.setChecked(this.extras.getInt("Confirmed") == 1);
        if (!this.isCongregation) {
          this.prayerBox.setChecked(this.extras.getInt("Prayer") == 1);
          int song = this.extras.getInt("Song");
          if (song != 0)
            this.songField.setText(String.valueOf(song));
        }
        this.notesField.setText(this.extras.getString("Notes"));

        AppUtils.setKeyboardAdjust(this);
      }
    }

    // The image loader must exist before the setup methods build their adapters, which receive it.
    this.listLoader = new ImageLoader(this.context);

    setupStudentField();
    setupTalkField();

    if (this.isCongregation) {
      setupCongregationField();
    } else {
      setupSymposiumField();
      setupChairmanField();
      setupReaderField();
      setupPrayerField();
    }

    if (this.isNew)
      getSupportActionBar().setTitle(2131755285);
    else {
      getSupportActionBar().setTitle(getResources().getString(2131755258, ""));
    }

    // A reminder launch opens the reminder chooser right away, but only when a speaker name has
    // been filled in.
    if ((this.extras.getBoolean("isReminder", false)) && 
      (!StringUtils.isCharSequenceEmpty(this.studentField.getText())))
      showReminderOptions();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The delete item is hidden for new records; existing ones get a delete title built from a
    // text resource.
    getMenuInflater().inflate(2131558406, menu);

    MenuItem deleteItem = menu.findItem(2131296473);
    if (this.isNew) {
      deleteItem.setVisible(false);
    } else {
      deleteItem.setTitle(getString(2131755256, 
        getString(2131755323)));
    }

    // With the cbeProfile option the share and send items are shown, and the items added next go
    // into a new submenu instead of the top-level menu.
    if (this.options.cbeProfile) {
      menu.findItem(2131296481).setVisible(true);
      MenuItemCompat.setShowAsAction(menu
        .findItem(2131296481), 1);
      menu.findItem(2131296480).setVisible(true);
      SubMenu subMenu = menu.addSubMenu(0, 3, 200, 
        2131755757);
      menu = subMenu;
      subMenu.setIcon(2131230936);
      MenuItemCompat.setShowAsAction(subMenu
        .getItem(), 1);
    }

    // Item ids 4–7 are the ones onOptionsItemSelected handles below; with the option set they sit
    // inside the submenu.
    MenuItem item = menu.add(0, 4, 200, 2131755268);
    setMenuIcon(item, 2131230871);

    item = menu.add(0, 6, 201, 2131755609);
    setMenuIcon(item, 2131230927);

    item = menu.add(0, 5, 202, 2131755768);
    setMenuIcon(item, 2131230956);

    item = menu.add(0, 7, 203, 2131755732);
    setMenuIcon(item, 2131230957);

    return true;
  }

  @Override
  public void onDestroy()
  {
    // The shared database must be closed here, since getDatabase keeps it open for the lifetime of
    // the screen.
    releaseDatabase();

    this.listLoader.clearCache();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // A press already handled by the superclass ends here.
    if (super.onOptionsItemSelected(item)) {
      return true;
    }
    switch (item.getItemId())
    {
    case 2131296473:
      confirmDelete();
      break;
    case 2131296480:
      sendAssignment(FileUtils.ShareAction.Send);
      break;
    case 2131296481:
      sendAssignment(FileUtils.ShareAction.Share);
      break;
    case 2131296477:
      saveWithChecks();
      break;
    case 2131296471:
      cancelAndFinish();
      break;
    case 6:
      showSendOptions();
      break;
    case 5:
      showReminderOptions();
      break;
    case 4:
      showShareDialog(this, buildBundle());
      break;
    // Exports the files for the current talk number; with no number (0) a short message is shown
    // instead.
    case 7:
      if (this.talkNumber > 0) {
        PublicTalkDetailActivity.TabsController.exportMatchingFiles(this, this.talkNumber);
      } else {
        AppMessenger.showShortToastRes(this, 2131755066);
      }
      break;
    default:
      return false;
    }
    return true;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // The field states are restored first, because restoreFromBundle reloads the speaker's
    // congregation and date from the restored values; the same-mode rule as onCreate decides which
    // fields exist.
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      this.studentField.restoreState(savedInstanceState);
      this.talkField.restoreState(savedInstanceState);

      if (this.isCongregation) {
        this.congregationField.restoreState(savedInstanceState);
      }
      else {
        this.symposiumField.restoreState(savedInstanceState);
        this.chairmanField.restoreState(savedInstanceState);
        this.readerField.restoreState(savedInstanceState);
        this.prayerField.restoreState(savedInstanceState);
      }

      restoreFromBundle(savedInstanceState);

      pendingEmail = savedInstanceState.getString("Email");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Saves the speaker and talk field state plus the talk number and title, then the
    // mode-specific fields and the date, matching what onRestoreInstanceState reads back.
    super.onSaveInstanceState(outState);
    this.studentField.saveState(outState);
    this.talkField.saveState(outState);
    outState.putInt("Number", this.talkNumber);
    outState.putString("Title", this.talkField.getText().toString());

    if (this.isCongregation) {
      this.congregationField.saveState(outState);
    } else {
      this.symposiumField.saveState(outState);
      this.chairmanField.saveState(outState);
      this.readerField.saveState(outState);
      this.prayerField.saveState(outState);
    }
    this.dateField.saveState(outState);

    outState.putString("Email", pendingEmail);
  }
}
