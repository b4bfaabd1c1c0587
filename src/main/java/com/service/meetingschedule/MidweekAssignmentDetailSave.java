/*
 * Runs an Android screen for creating or editing one midweek meeting assignment record. The record
 * holds a date, twelve person fields with autocomplete, hall and living-part checkboxes, part
 * titles, song numbers and notes. onCreate binds views and listeners and, when editing, fills the
 * fields from the intent extras; it then configures each person field's suggestion adapter,
 * validator and search launchers. A person is set in one of three ways: picking a suggestion, the
 * validator looking up a typed name, or onActivityResult matching the request code back to a
 * field. Saving goes through validateAll, which can stop on a confirmation dialog and re-enter
 * itself with that check switched off, then writes through a short-lived MeetingScheduleDatabase
 * and returns the row id. The meetingDay object carries songs, times, titles and week type, and is
 * shared by the song dialog, the title setters, the instance state and the save.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.db.BaseCursorAdapter;
import app.db.ImageLoader;
import androidx.core.view.MenuItemCompat;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MidweekAssignmentDetailSave extends AppCompatActivity {

    /**
     * Meeting date. Its change listener refreshes the week type, and validateAll checks it first
     * and then checks whether another record already has this date.
     */
    private EditTextDate dateField;
    /**
     * Shows the week type name for the chosen date. It is hidden when the week type is 0, and its
     * text is also built into the warning messages shown by validateAll.
     */
    private TextView weekTypeLabel;
    /**
     * Each person field holds display text and a row id side by side. saveAssignment writes the
     * row ids, while sharing and buildStateBundle read the text, so both must be kept in step when
     * a person is set.
     */
    private EditTextAutoComplete chairmanField;
    private EditTextAutoComplete prayerOField;
    private EditTextAutoComplete treasuresField;
    private EditTextAutoComplete gemsField;
    private EditTextAutoComplete counselor1Field;
    private EditTextAutoComplete counselor2Field;
    private EditTextAutoComplete living1Field;
    private EditTextAutoComplete living2Field;
    private EditTextAutoComplete living3Field;
    private EditTextAutoComplete congregationField;
    private EditTextAutoComplete readerField;
    private EditTextAutoComplete prayerCField;
    /**
     * Shared by all twelve suggestion adapters as they are created; its cache is cleared in
     * onDestroy.
     */
    private ImageLoader suggestionHelper;

    /**
     * Layout pieces whose visibility follows the hall checkboxes, the living checkboxes and the
     * week type.
     */
    private View hallSeparator;
    private View living2Row;
    private View living3Row;
    private View rowTop;
    private View rowSecond;
    private View living3Panel;
    private View livingSeparator;

    /**
     * The hall boxes yield a hall count of 0 to 2 and the living boxes a living-part count of 1 to
     * 3; see getHallCount and getLivingCount.
     */
    private CheckBox hallOneCheck;
    private CheckBox hallTwoCheck;
    private CheckBox living2Check;
    private CheckBox living3Check;

    /**
     * Clickable title labels; tapping them opens a text dialog whose result goes through the
     * matching setter.
     */
    private TextView treasuresTitle;
    private TextView bibleReadingTitle;
    private TextView living1Title;

    private EditText notesField;
    /**
     * Lazily opened by getDatabase for suggestion queries and closed by releaseDatabase. Saving
     * and deleting open their own instances instead of using this one.
     */
    private MeetingScheduleDatabase database;
    private Context context;

    /**
     * Number of halls taken from LocalCongregationPreference in onCreate. It decides which hall
     * checkboxes may be shown, for example 1 shows only the first.
     */
    private int hallCount;
    /**
     * True when the intent carried no "_id" or a negative one. It chooses insert over update and
     * hides the delete menu item.
     */
    private boolean isNew = false;
    /**
     * Stays -1 for a new record until the insert succeeds, then holds the new row id that
     * returnResult sends back. It is also passed to the duplicate-date check and the search
     * bundles.
     */
    private long id = -1L;
    /**
     * Intent extras, replaced by an empty Bundle when absent so the later getLong, getInt and
     * getString calls read defaults instead of failing on null.
     */
    private Bundle extras;
    /**
     * Songs, part times, titles, living count and week type for the record being edited; created
     * in onCreate before any setter touches it.
     */
    private ScheduleActivity.MeetingDay meetingDay;
    /**
     * Checked state of the third-living-part menu item. It is kept separately because
     * restoreFields can run before onCreateOptionsMenu has created the item.
     */
    private boolean living3MenuChecked;
    /**
     * Null until onCreateOptionsMenu runs; setLiving3Menu dereferences it, so that method may only
     * be called once the menu exists.
     */
    private MenuItem living3MenuItem = null;

    /**
     * Asks for confirmation. Only when deleteAssignment returns true does the screen close with an
     * OK result; otherwise it stays open.
     */
    private void confirmDelete() {
        AppUtils.showPlainMessage(this, this.getString(2131755714), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(MidweekAssignmentDetailSave.this.deleteAssignment()) {
                    MidweekAssignmentDetailSave.this.finishOk();
                }

            }
        });
    }

    /**
     * Shows the text from buildHelpText in a dialog that cannot be cancelled, so only its OK
     * button closes it.
     */
    private void showHelp() {
        (new AlertDialog.Builder(this)).setIcon(AppUtils.getAppIcon(this)).setTitle(2131755070).setIcon(AppUtils.getAppIcon(this)).setMessage(this.buildHelpText()).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
    }

    /**
     * Wraps the shared text-input dialog with a tinted icon and resolved title and hint strings;
     * the listener receives the text the user entered.
     */
    private void showSelectionDialog(int iconRes, String text, int titleRes, int hintRes, AppUtils.OkClickListener listener) {
        Drawable icon = AppUtils.getTintedIconDefault(this, iconRes);
        AppUtils.showTextInputDialog(icon, 1, text, this.getString(titleRes), this.getString(hintRes), this, 0, listener);
    }

    /**
     * Hands meetingDay itself, not a copy, to the song dialog, so OK or reset writes straight into
     * it. The callback only has to refresh the title views.
     */
    private void editSongNumbers() {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ScheduleActivity.MeetingDay day) {
                // Each title goes back through its setter so the label shows either the new title
                // or its default. The living labels are also re-formatted with the times the
                // dialog has just written into the same object.
                MidweekAssignmentDetailSave.this.setTreasuresTitle(day.titleTreasures);
                MidweekAssignmentDetailSave.this.setBibleReading(day.titleBibleReading);
                MidweekAssignmentDetailSave.this.setLiving1Title(day.living1Title);
                MidweekAssignmentDetailSave.this.setLiving2Title(day.living2Title);
                MidweekAssignmentDetailSave.this.setLiving3Title(day.living3Title);
            }
        };
        // livingCount is updated from the checkboxes first so the dialog hides rows past the
        // current count. For example, with the second living box checked and the third not, the
        // count is 2 and the third row is hidden.
        ScheduleActivity.MeetingDay day = this.meetingDay;
        day.livingCount = this.getLivingCount();
        showSongDialog(this, day, callback);
    }

    /**
     * Shares a text summary of what is on screen, including edits not yet saved, by reading names
     * from buildStateBundle. Section titles are added unconditionally, while names are added only
     * when non-empty.
     */
    private void shareSummary(FileUtils.ShareAction action) {
        Bundle state = this.buildStateBundle();
        // The date is rebuilt from the state bundle, where buildStateBundle stored it through
        // saveToBundle.
        SimpleDate date = new SimpleDate(state);
        HtmlMessageBuilder builder = new HtmlMessageBuilder(this.context);
        builder.appendTitleRes(2131755714);
        builder.appendFormattedBullet(2131755186, date.formatDate(this.context));
        appendNonEmpty(builder, state, "ChairmanName", 2131755601);
        appendNonEmpty(builder, state, "PrayerName_O", 2131755483);
        builder.appendTitleRes(2131755474);
        appendNonEmpty(builder, state, "TreasuresName", 2131755429);
        appendNonEmpty(builder, state, "GemsName", 2131755424);
        builder.appendTitleRes(2131755473);
        appendNonEmpty(builder, state, "Counselor1Name", 2131755663);
        appendNonEmpty(builder, state, "Counselor2Name", 2131755665);
        builder.appendTitleRes(2131755472);
        appendNonEmpty(builder, state, "Living1Name", 2131755425);
        appendNonEmpty(builder, state, "Living2Name", 2131755426);
        appendNonEmpty(builder, state, "Living3Name", 2131755427);
        appendNonEmpty(builder, state, "CongregationBSName", 2131755421);
        appendNonEmpty(builder, state, "ReaderBSName", 2131755494);
        appendNonEmpty(builder, state, "PrayerName_C", 2131755482);
        // Notes go last as a plain section after all the name bullets.
        builder.appendSection(state.getString("Notes"));
        // The subject pairs the same resource text used as the first title with the formatted
        // date.
        String subject = StringUtils.joinResourceText(this, 2131755714, date.formatDate(this));
        builder.sendText(action, subject);
    }

    /**
     * Edits day in place. OK copies every box back into day, the neutral button clears songs and
     * titles, and cancel leaves day untouched. The callback runs only after OK or the neutral
     * button, and it receives the same object that was passed in.
     */
    public static void showSongDialog(Context context, final ScheduleActivity.MeetingDay day, final ResultCallback callback) {
        // The inflated view is only attached to the dialog; none of its boxes are tied to the
        // activity's fields.
        View view = AppUtils.inflateLayout(context, 2131492964);
        StringUtils.appendSuffixToViewIds(context, view, 2131296934, 2131296957, 2131296830, 2131296932, 2131296857, 2131296860, 2131296863, 2131296930);
        final EditText songStartEdit = (EditText)view.findViewById(2131296933);
        final EditText treasuresEdit = (EditText)view.findViewById(2131296956);
        final EditText bibleReadingEdit = (EditText)view.findViewById(2131296829);
        final EditText songMiddleEdit = (EditText)view.findViewById(2131296931);
        final EditText living1Edit = (EditText)view.findViewById(2131296856);
        final EditText living2Edit = (EditText)view.findViewById(2131296859);
        final EditText living3Edit = (EditText)view.findViewById(2131296862);
        final EditText living1TimeEdit = (EditText)view.findViewById(2131296858);
        final EditText living2TimeEdit = (EditText)view.findViewById(2131296861);
        final EditText living3TimeEdit = (EditText)view.findViewById(2131296864);
        final EditText songEndEdit = (EditText)view.findViewById(2131296929);
        // A zero song number or time is left as an empty box rather than shown as "0".
        if(day.songStart != 0) {
            songStartEdit.setText(String.valueOf(day.songStart));
        }

        if(day.songMiddle != 0) {
            songMiddleEdit.setText(String.valueOf(day.songMiddle));
        }

        if(day.songEnd != 0) {
            songEndEdit.setText(String.valueOf(day.songEnd));
        }

        // Titles are copied in unconditionally; a null title leaves the box empty because
        // TextView.setText treats null as empty text.
        treasuresEdit.setText(day.titleTreasures);
        bibleReadingEdit.setText(day.titleBibleReading);
        living1Edit.setText(day.living1Title);
        living2Edit.setText(day.living2Title);
        living3Edit.setText(day.living3Title);
        if(day.living1Time != 0) {
            living1TimeEdit.setText(String.valueOf(day.living1Time));
        }

        if(day.living2Time != 0) {
            living2TimeEdit.setText(String.valueOf(day.living2Time));
        }

        if(day.living3Time != 0) {
            living3TimeEdit.setText(String.valueOf(day.living3Time));
        }

        // Rows past day.livingCount are hidden. Their boxes are still read on OK, so values already
        // there are kept.
        if(day.livingCount < 2) {
            // Visibility 8 is View.GONE. The label row and both boxes for this part are removed
            // from the layout together.
            view.findViewById(2131296860).setVisibility(8);
            living2Edit.setVisibility(8);
            living2TimeEdit.setVisibility(8);
        }

        if(day.livingCount < 3) {
            view.findViewById(2131296863).setVisibility(8);
            living3Edit.setVisibility(8);
            living3TimeEdit.setVisibility(8);
        }

        // Not cancelable, so the user must leave through one of the three buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(AppUtils.getTintedIconDefault(context, 2131230936)).setTitle(2131755818).setView(view).setCancelable(false);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All six numbers are parsed from their boxes through AppUtils.getIntText,
                // including boxes in hidden rows, and are stored before the callback sees day.
                day.songStart = AppUtils.getIntText(songStartEdit);
                day.songMiddle = AppUtils.getIntText(songMiddleEdit);
                day.songEnd = AppUtils.getIntText(songEndEdit);
                day.living1Time = AppUtils.getIntText(living1TimeEdit);
                day.living2Time = AppUtils.getIntText(living2TimeEdit);
                day.living3Time = AppUtils.getIntText(living3TimeEdit);
                day.titleTreasures = treasuresEdit.getText().toString();
                day.titleBibleReading = bibleReadingEdit.getText().toString();
                day.living1Title = living1Edit.getText().toString();
                day.living2Title = living2Edit.getText().toString();
                day.living3Title = living3Edit.getText().toString();
                callback.onResult(day);
            }
        };
        // The neutral button sits beside OK and Cancel. The reset below does not touch the three
        // living times or livingCount.
        builder.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, null).setNeutralButton(2131755173, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Songs go to 0 and titles to the empty string, the same values that the dialog
                // shows as blank and that the title setters replace with default labels.
                day.songStart = 0;
                day.songMiddle = 0;
                day.songEnd = 0;
                day.titleBibleReading = "";
                day.titleTreasures = "";
                day.living1Title = "";
                day.living2Title = "";
                day.living3Title = "";
                callback.onResult(day);
            }
        }).show();
    }

    /**
     * Opens its own database instance and gathers the twelve row ids, the hall and living counts,
     * the meetingDay songs, times and titles, and the notes into one ContentValues. A new record
     * is inserted and an existing one updated by id. Every failure path reaches the message at the
     * end and returns false.
     */
    private boolean saveAssignment() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);

        try {
            // setDefaultOrder is called on each fresh instance before use, the same as in
            // getDatabase and deleteAssignment.
            db.setDefaultOrder();
            SimpleDate date = this.dateField.getDate();
            long chairmanId = this.chairmanField.getRowId();
            long prayerOId = this.prayerOField.getRowId();
            long treasuresId = this.treasuresField.getRowId();
            long gemsId = this.gemsField.getRowId();
            long counselor1Id = this.counselor1Field.getRowId();
            long counselor2Id = this.counselor2Field.getRowId();
            long living1Id = this.living1Field.getRowId();
            long living2Id = this.living2Field.getRowId();
            long living3Id = this.living3Field.getRowId();
            long congregationId = this.congregationField.getRowId();
            long readerId = this.readerField.getRowId();
            long prayerCId = this.prayerCField.getRowId();
            // The counts come from the checkboxes at save time; validateAll has already cleared
            // the fields of any unchecked parts.
            int halls = this.getHallCount();
            int livings = this.getLivingCount();
            int songStart = this.meetingDay.songStart;
            int songMiddle = this.meetingDay.songMiddle;
            int songEnd = this.meetingDay.songEnd;
            int living1Time = this.meetingDay.living1Time;
            int living2Time = this.meetingDay.living2Time;
            int living3Time = this.meetingDay.living3Time;
            String titleBibleReading = this.meetingDay.titleBibleReading;
            String titleTreasures = this.meetingDay.titleTreasures;
            String titleLiving1 = this.meetingDay.living1Title;
            String titleLiving2 = this.meetingDay.living2Title;
            String titleLiving3 = this.meetingDay.living3Title;
            String notes = this.notesField.getText().toString();
            ContentValues values = db.meetingScheduleValues(date, chairmanId, prayerOId, treasuresId, gemsId, counselor1Id, counselor2Id, living1Id, living2Id, living3Id, congregationId, readerId, prayerCId, halls, livings, songStart, songMiddle, songEnd, living1Time, living2Time, living3Time, titleBibleReading, titleTreasures, titleLiving1, titleLiving2, titleLiving3, notes);
            if(this.isNew) {
                // A successful insert stores the new id so returnResult can send it back. A result
                // of -1 counts as failure and falls through to the message.
                this.id = db.insertMidweekAssignment(values);
                if(this.id != -1L) {
                    return true;
                }
            } else if(db.updateMidweekAssignment(this.id, values)) {
                return true;
            }
        } catch (Exception e) {
            // The exception is reported, but the finally block still closes the database and the
            // method still shows the message and returns false.
            AppMessenger.reportActivityException(e, this);
        } finally {
            db.closeAll();
        }

        // Reached after a failed insert or update or after an exception; successful paths return
        // before this point.
        AppMessenger.showFormattedMessage(this);
        return false;
    }

    /**
     * Resolves the label resource to text and delegates to addEntryText; it is static so it can be
     * called without this activity.
     */
    public static void addEntriesFromResource(Context context, List entries, EditTextAutoComplete current, EditTextAutoComplete other, int labelRes) {
        addEntryText(entries, current, other, context.getString(labelRes));
    }

    /**
     * A save request starts with all three confirmation checks on; each confirmed dialog then
     * re-enters validateAll with one of them switched off.
     */
    private void validateAndSave() {
        this.validateAll(true, true, true);
    }

    /**
     * Instance shortcut for addEntriesFromResource that uses this activity as the Context.
     */
    private void addEntries(List entries, EditTextAutoComplete current, EditTextAutoComplete other, int labelRes) {
        addEntriesFromResource(this, entries, current, other, labelRes);
    }

    // The flags let a confirmed warning run the validation again without asking the same question.
    private void validateAll(final boolean checkWeekend, final boolean checkWeekType, final boolean checkLivingConflict) {
        // The date result seeds valid. Each person field then runs validateIfChanged and
        // validateSelected with the running flag, and a false return clears the flag. All twelve
        // fields are checked even after one fails.
        boolean valid = this.dateField.validate(true, true);
        this.chairmanField.validateIfChanged();
        if(!this.chairmanField.validateSelected(valid)) {
            valid = false;
        }

        this.prayerOField.validateIfChanged();
        if(!this.prayerOField.validateSelected(valid)) {
            valid = false;
        }

        this.treasuresField.validateIfChanged();
        if(!this.treasuresField.validateSelected(valid)) {
            valid = false;
        }

        this.gemsField.validateIfChanged();
        if(!this.gemsField.validateSelected(valid)) {
            valid = false;
        }

        this.counselor1Field.validateIfChanged();
        if(!this.counselor1Field.validateSelected(valid)) {
            valid = false;
        }

        this.counselor2Field.validateIfChanged();
        if(!this.counselor2Field.validateSelected(valid)) {
            valid = false;
        }

        this.living1Field.validateIfChanged();
        if(!this.living1Field.validateSelected(valid)) {
            valid = false;
        }

        this.living2Field.validateIfChanged();
        if(!this.living2Field.validateSelected(valid)) {
            valid = false;
        }

        this.living3Field.validateIfChanged();
        if(!this.living3Field.validateSelected(valid)) {
            valid = false;
        }

        this.congregationField.validateIfChanged();
        if(!this.congregationField.validateSelected(valid)) {
            valid = false;
        }

        this.readerField.validateIfChanged();
        if(!this.readerField.validateSelected(valid)) {
            valid = false;
        }

        this.prayerCField.validateIfChanged();
        if(!this.prayerCField.validateSelected(valid)) {
            valid = false;
        }

        // Runs only when everything above passed, and passes the record's own id along with the
        // date. A hit marks the date field with an error, focuses it, shows a toast and stops the
        // save.
        if(valid && ScheduleNavigator.hasRecord(this.dateField.getDate(), this.id, this)) {
            this.dateField.setError(this.context.getString(2131755071));
            this.dateField.requestFocus();
            AppMessenger.showShortToastRes(this.context, 2131755620);
            valid = false;
        }

        // showMidweekWarning reports whether it showed a warning for a weekend date. If it did,
        // this pass stops and confirming reruns validation with the weekend check off. If it did
        // not, validation continues.
        if(checkWeekend && valid && this.dateField.getDate().isWeekend()) {
            DialogInterface.OnClickListener weekendListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MidweekAssignmentDetailSave.this.validateAll(false, checkWeekType, checkLivingConflict);
                }
            };
            boolean warningShown = ScheduleActivity.showMidweekWarning(this, weekendListener);
            if(warningShown) {
                this.dateField.focusDatePart();
                valid = false;
            }
        }

        // For a secondary week type this pass always stops with a message combining a resource
        // text and the week type label, and OK reruns with the week type check off. For example, a
        // weekend date in such a week shows the weekend dialog first; confirming reruns with
        // (false, true, true) and shows this one; confirming again reruns with (false, false,
        // true).
        if(checkWeekType && valid && MeetingScheduleDatabase.isSecondaryType(this.meetingDay.weekType)) {
            String title = this.getString(2131755148);
            String message = StringUtils.joinLines(StringUtils.joinWithSuffix(this, this.getString(2131755761), this.weekTypeLabel.getText().toString()), this.getString(2131755180));
            DialogInterface.OnClickListener weekTypeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MidweekAssignmentDetailSave.this.validateAll(checkWeekend, false, checkLivingConflict);
                }
            };
            AppUtils.showMessage(this, title, message, weekTypeListener);
            this.dateField.focusDatePart();
            valid = false;
        }

        // Before the duplicate check and the save, fields of unchecked halls or living parts are
        // emptied, so people left in hidden rows are not passed to saveAssignment.
        if(valid) {
            if(!this.hallOneCheck.isChecked()) {
                this.counselor1Field.clearRowId();
                this.counselor1Field.clearText();
            }

            if(!this.hallTwoCheck.isChecked()) {
                this.counselor2Field.clearRowId();
                this.counselor2Field.clearText();
            }

            if(!this.living2Check.isChecked()) {
                this.living2Field.clearRowId();
                this.living2Field.clearText();
            }

            if(!this.living3Check.isChecked()) {
                this.living3Field.clearRowId();
                this.living3Field.clearText();
            }

            // Week type 1 is also the case where updateWeekTypeVisibility unchecks both halls.
            // Here it clears the congregation and reader fields as well.
            if(this.meetingDay.weekType == 1) {
                this.congregationField.clearRowId();
                this.congregationField.clearText();
                this.readerField.clearRowId();
                this.readerField.clearText();
            }

            // The two hall counselors may not be the same person; checkDuplicate marks both fields
            // when they are.
            if(!this.checkDuplicate(this.counselor1Field, this.counselor2Field)) {
                valid = false;
            }
        }

        // Warns when either hall counselor is also the person in the first living part. The
        // hasRowId guards keep two empty fields from counting as a match. Confirming reruns
        // validation with this check off.
        if(valid && checkLivingConflict && (this.counselor1Field.hasRowId() && this.counselor1Field.getRowId() == this.living1Field.getRowId() || this.counselor2Field.hasRowId() && this.counselor2Field.getRowId() == this.living1Field.getRowId())) {
            String title = this.getString(2131755148);
            String message = StringUtils.joinLines(StringUtils.joinWithSuffix(this, this.getString(2131755772), this.weekTypeLabel.getText().toString()), this.getString(2131755180));
            DialogInterface.OnClickListener livingListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MidweekAssignmentDetailSave.this.validateAll(checkWeekend, checkWeekType, false);
                }
            };
            AppUtils.showMessage(this, title, message, livingListener);
            this.living1Field.requestFocus();
            valid = false;
        }

        // The activity closes only when every check passed and the write succeeded. A failed save
        // leaves it open with the message saveAssignment showed.
        if(valid && this.saveAssignment()) {
            this.returnResult();
        }

    }

    /**
     * Adds label to the entry of the person in other, skipping the field currently being searched
     * (compared by reference) and any field without a row id. One person with several parts gets
     * one entry with several lines; for example, chairman and opening prayer both set to row 7
     * give entry 7 two bullet lines.
     */
    public static void addEntryText(List entries, EditTextAutoComplete current, EditTextAutoComplete other, String label) {
        if(current != other && other.hasRowId()) {
            MidweekAssignmentDetailSave.NameEntry entry = findOrAddEntry(entries, other.getRowId());
            entry.appendName(label);
        }

    }

    /**
     * Used for both the intent extras and the saved instance state. Song numbers and times are
     * read before the titles because the living title setters format their labels with the stored
     * time.
     */
    private void restoreFields(Bundle bundle) {
        this.dateField.setDate(bundle);
        this.meetingDay.songStart = bundle.getInt("SongS");
        this.meetingDay.songMiddle = bundle.getInt("SongM");
        this.meetingDay.songEnd = bundle.getInt("SongE");
        this.meetingDay.living1Time = bundle.getInt("living1Time");
        this.meetingDay.living2Time = bundle.getInt("living2Time");
        this.meetingDay.living3Time = bundle.getInt("living3Time");
        // Titles go through the setters rather than straight into meetingDay, so the labels
        // refresh at the same time.
        this.setBibleReading(bundle.getString("titleBibleReading"));
        this.setTreasuresTitle(bundle.getString("titleTreasures"));
        this.setLiving1Title(bundle.getString("titleLiving1"));
        this.setLiving2Title(bundle.getString("titleLiving2"));
        this.setLiving3Title(bundle.getString("titleLiving3"));
        // Only the flag is restored here; onCreateOptionsMenu applies it to the menu item once
        // that item exists.
        this.living3MenuChecked = bundle.getBoolean("menuLiving3", false);
    }

    /**
     * A clash needs first to have a row id equal to second's; two empty fields pass. A clash puts
     * an error on both fields, focuses the first and returns false. Otherwise both errors are
     * cleared, which removes any earlier mark.
     */
    private boolean checkDuplicate(EditTextAutoComplete first, EditTextAutoComplete second) {
        if(first.hasRowId() && first.getRowId() == second.getRowId()) {
            first.setError(this.context.getString(2131755071));
            second.setError(this.context.getString(2131755071));
            first.requestFocus();
            AppMessenger.showLongToastRes(this.context, 2131755595);
            return false;
        } else {
            first.setError(null);
            second.setError(null);
            return true;
        }
    }

    /**
     * Copies each id and name pair from the bundle into its field, setting the row id before the
     * text. The keys here must match the ones the opening screen puts into the extras.
     */
    private void restoreIds(Bundle bundle) {
        this.chairmanField.setRowId(bundle.getLong("idChairmanLAMM"));
        this.chairmanField.setText(bundle.getString("ChairmanLAMMName"));
        this.prayerOField.setRowId(bundle.getLong("idPrayerO"));
        this.prayerOField.setText(bundle.getString("PrayerName_O"));
        this.treasuresField.setRowId(bundle.getLong("idTreasures"));
        this.treasuresField.setText(bundle.getString("TreasuresName"));
        this.gemsField.setRowId(bundle.getLong("idGems"));
        this.gemsField.setText(bundle.getString("GemsName"));
        this.counselor1Field.setRowId(bundle.getLong("idCounselor1"));
        this.counselor1Field.setText(bundle.getString("Counselor1Name"));
        this.counselor2Field.setRowId(bundle.getLong("idCounselor2"));
        this.counselor2Field.setText(bundle.getString("Counselor2Name"));
        this.living1Field.setRowId(bundle.getLong("idLiving1"));
        this.living1Field.setText(bundle.getString("Living1Name"));
        this.living2Field.setRowId(bundle.getLong("idLiving2"));
        this.living2Field.setText(bundle.getString("Living2Name"));
        this.living3Field.setRowId(bundle.getLong("idLiving3"));
        this.living3Field.setText(bundle.getString("Living3Name"));
        this.congregationField.setRowId(bundle.getLong("idCongregationBS"));
        this.congregationField.setText(bundle.getString("CongregationBSName"));
        this.readerField.setRowId(bundle.getLong("idReaderBS"));
        this.readerField.setText(bundle.getString("ReaderBSName"));
        this.prayerCField.setRowId(bundle.getLong("idPrayerC"));
        this.prayerCField.setText(bundle.getString("PrayerName_C"));
    }

    /**
     * Every setup method follows this shape. The adapter's converter records the row id of a
     * picked suggestion, and the filter queries people with an option code and a suggestion
     * bundle. The validator looks a typed name up by key, a click opens the selection screen with
     * a request code, and a long click opens the detail of the current person. The request code
     * must match the case in onActivityResult that routes the result back to this field.
     */
    private void setupChairmanField() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // The row id is stored as a side effect of turning the cursor into text, so
                // picking a suggestion sets both the id and the name.
                MidweekAssignmentDetailSave.this.chairmanField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint clears the row id and returns no cursor, so clearing the text
                // also drops the stored person.
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.chairmanField.clearRowId();
                    return null;
                } else {
                    // The option code -260 is the same one chairmanBundle gives to
                    // buildSearchBundle, which maps it to the chairman frequency and id keys.
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -260, MidweekAssignmentDetailSave.this.chairmanBundle());
                    return result;
                }
            }
        });
        this.chairmanField.setAdapter(adapter);
        this.chairmanField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                // The looked-up id replaces the stored one. The text counts as valid only when
                // that id is not 0.
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "ChairmanLAMM");
                MidweekAssignmentDetailSave.this.chairmanField.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.chairmanField.getRowId() != 0L;
            }
        });
        this.chairmanField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.chairmanBundle();
                // Request code 1 is the case that onActivityResult maps back to chairmanField.
                MidweekAssignmentDetailSave.this.openSearch(bundle, 1);
            }
        });
        this.chairmanField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.chairmanField.getRowId();
                // Opens the detail for whoever is currently stored, with key "ChairmanLAMM".
                // Returning false leaves the long press unconsumed.
                MidweekAssignmentDetailSave.this.startSearch(rowId, 4, "ChairmanLAMM", 1);
                return false;
            }
        });
    }

    /**
     * Same shape as setupChairmanField, using option -410, lookup key "CongregationBS" and request
     * code 13.
     */
    private void setupCongregationField() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.congregationField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.congregationField.clearRowId();
                    return null;
                } else {
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -410, MidweekAssignmentDetailSave.this.congregationBundle());
                    return result;
                }
            }
        });
        this.congregationField.setAdapter(adapter);
        this.congregationField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                // The lookup result replaces the stored id, and validity is whatever hasRowId
                // reports afterwards.
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "CongregationBS");
                MidweekAssignmentDetailSave.this.congregationField.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.congregationField.hasRowId();
            }
        });
        this.congregationField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.congregationBundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 13);
            }
        });
        this.congregationField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.congregationField.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 4, "CongregationBS", 13);
                return false;
            }
        });
    }

    /**
     * Same shape, with option -290 and key "Counselor", both of which are shared with the second
     * counselor field; request code 8 keeps the results apart.
     */
    private void setupCounselor1Field() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.counselor1Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.counselor1Field.clearRowId();
                    return null;
                } else {
                    // Both counselor fields query with -290, which buildSearchBundle maps to the
                    // frequency key plus both counselor id keys.
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -290, MidweekAssignmentDetailSave.this.counselor1Bundle());
                    return result;
                }
            }
        });
        this.counselor1Field.setAdapter(adapter);
        this.counselor1Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Counselor");
                MidweekAssignmentDetailSave.this.counselor1Field.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.counselor1Field.hasRowId();
            }
        });
        this.counselor1Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.counselor1Bundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 8);
            }
        });
        this.counselor1Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.counselor1Field.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 4, "Counselor", 8);
                return false;
            }
        });
    }

    /**
     * Mirror of setupCounselor1Field, differing only in the field, the bundle with its hint, and
     * request code 9.
     */
    private void setupCounselor2Field() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.counselor2Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.counselor2Field.clearRowId();
                    return null;
                } else {
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -290, MidweekAssignmentDetailSave.this.counselor2Bundle());
                    return result;
                }
            }
        });
        this.counselor2Field.setAdapter(adapter);
        this.counselor2Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Counselor");
                MidweekAssignmentDetailSave.this.counselor2Field.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.counselor2Field.hasRowId();
            }
        });
        this.counselor2Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.counselor2Bundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 9);
            }
        });
        this.counselor2Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.counselor2Field.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 4, "Counselor", 9);
                return false;
            }
        });
    }

    /**
     * Same shape, with option -280, key "Gems" and request code 4. Its long click passes detail
     * type 3 where the chairman's passes 4.
     */
    private void setupGemsField() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.gemsField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.gemsField.clearRowId();
                    return null;
                } else {
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -280, MidweekAssignmentDetailSave.this.gemsBundle());
                    return result;
                }
            }
        });
        this.gemsField.setAdapter(adapter);
        this.gemsField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Gems");
                MidweekAssignmentDetailSave.this.gemsField.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.gemsField.hasRowId();
            }
        });
        this.gemsField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.gemsBundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 4);
            }
        });
        this.gemsField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.gemsField.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 3, "Gems", 4);
                return false;
            }
        });
    }

    /**
     * Same shape, with option -400 and key "Living", both shared by the three living-part fields;
     * request code 10 routes the result here.
     */
    private void setupLiving1Field() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.living1Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.living1Field.clearRowId();
                    return null;
                } else {
                    // Option -400 maps in buildSearchBundle to the living frequency key and all
                    // three living id keys.
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -400, MidweekAssignmentDetailSave.this.living1Bundle());
                    return result;
                }
            }
        });
        this.living1Field.setAdapter(adapter);
        this.living1Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Living");
                MidweekAssignmentDetailSave.this.living1Field.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.living1Field.hasRowId();
            }
        });
        this.living1Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.living1Bundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 10);
            }
        });
        this.living1Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.living1Field.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 3, "Living", 10);
                return false;
            }
        });
    }

    /**
     * Second living part, request code 11. The field is enabled only while living2Check is
     * checked.
     */
    private void setupLiving2Field() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.living2Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.living2Field.clearRowId();
                    return null;
                } else {
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -400, MidweekAssignmentDetailSave.this.living2Bundle());
                    return result;
                }
            }
        });
        this.living2Field.setAdapter(adapter);
        this.living2Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Living");
                MidweekAssignmentDetailSave.this.living2Field.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.living2Field.hasRowId();
            }
        });
        this.living2Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.living2Bundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 11);
            }
        });
        this.living2Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.living2Field.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 3, "Living", 11);
                return false;
            }
        });
    }

    /**
     * Third living part, request code 12. The field is enabled only while living3Check is checked.
     */
    private void setupLiving3Field() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.living3Field.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.living3Field.clearRowId();
                    return null;
                } else {
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -400, MidweekAssignmentDetailSave.this.living3Bundle());
                    return result;
                }
            }
        });
        this.living3Field.setAdapter(adapter);
        this.living3Field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Living");
                MidweekAssignmentDetailSave.this.living3Field.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.living3Field.hasRowId();
            }
        });
        this.living3Field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.living3Bundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 12);
            }
        });
        this.living3Field.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.living3Field.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 3, "Living", 12);
                return false;
            }
        });
    }

    /**
     * Closing prayer, with option -250 and key "Prayers", both shared with the opening prayer
     * field; request code 15 keeps the results apart.
     */
    private void setupPrayerCField() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.prayerCField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.prayerCField.clearRowId();
                    return null;
                } else {
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -250, MidweekAssignmentDetailSave.this.prayerCBundle());
                    return result;
                }
            }
        });
        this.prayerCField.setAdapter(adapter);
        this.prayerCField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Prayers");
                MidweekAssignmentDetailSave.this.prayerCField.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.prayerCField.hasRowId();
            }
        });
        this.prayerCField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.prayerCBundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 15);
            }
        });
        this.prayerCField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.prayerCField.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 2, "Prayers", 15);
                return false;
            }
        });
    }

    /**
     * Adds a labelled bullet only when the bundle holds a non-empty string for key, so people not
     * chosen never appear in the shared text.
     */
    private static void appendNonEmpty(HtmlMessageBuilder builder, Bundle bundle, String key, int labelRes) {
        String value = bundle.getString(key);
        if(!StringUtils.isEmpty(value)) {
            builder.appendFormattedBullet(labelRes, value);
        }

    }

    /**
     * Opening prayer, with option -250, key "Prayers" and request code 2.
     */
    private void setupPrayerOField() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.prayerOField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.prayerOField.clearRowId();
                    return null;
                } else {
                    // Option -250 maps to the prayers frequency key plus both prayer id keys, so
                    // either prayer field sees both columns.
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -250, MidweekAssignmentDetailSave.this.prayerOBundle());
                    return result;
                }
            }
        });
        this.prayerOField.setAdapter(adapter);
        this.prayerOField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Prayers");
                MidweekAssignmentDetailSave.this.prayerOField.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.prayerOField.hasRowId();
            }
        });
        this.prayerOField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.prayerOBundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 2);
            }
        });
        this.prayerOField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.prayerOField.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 2, "Prayers", 2);
                return false;
            }
        });
    }

    /**
     * Result code -1 is Activity.RESULT_OK. The intent carries the saved row id under "_id", which
     * after an insert is the new id.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("_id", this.id);
        this.setResult(-1, intent);
        this.finish();
    }

    /**
     * Reader, with option -420, key "ReaderBS" and request code 14.
     */
    private void setupReaderField() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.readerField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.readerField.clearRowId();
                    return null;
                } else {
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -420, MidweekAssignmentDetailSave.this.readerBundle());
                    return result;
                }
            }
        });
        this.readerField.setAdapter(adapter);
        this.readerField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "ReaderBS");
                MidweekAssignmentDetailSave.this.readerField.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.readerField.hasRowId();
            }
        });
        this.readerField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.readerBundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 14);
            }
        });
        this.readerField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.readerField.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 2, "ReaderBS", 14);
                return false;
            }
        });
    }

    /**
     * Snapshots the date, every person field's row id and text, the hall and living counts, and
     * the notes. shareSummary reads the names from this by key.
     */
    private Bundle buildStateBundle() {
        Bundle bundle = new Bundle();
        this.dateField.getDate().saveToBundle(bundle);
        bundle.putLong("idChairman", this.chairmanField.getRowId());
        bundle.putString("ChairmanName", this.chairmanField.getText().toString());
        bundle.putLong("idPrayerO", this.prayerOField.getRowId());
        bundle.putString("PrayerName_O", this.prayerOField.getText().toString());
        bundle.putLong("idTreasures", this.treasuresField.getRowId());
        bundle.putString("TreasuresName", this.treasuresField.getText().toString());
        bundle.putLong("idGems", this.gemsField.getRowId());
        bundle.putString("GemsName", this.gemsField.getText().toString());
        bundle.putLong("idCounselor1", this.counselor1Field.getRowId());
        bundle.putString("Counselor1Name", this.counselor1Field.getText().toString());
        bundle.putLong("idCounselor2", this.counselor2Field.getRowId());
        bundle.putString("Counselor2Name", this.counselor2Field.getText().toString());
        bundle.putLong("idLiving1", this.living1Field.getRowId());
        bundle.putString("Living1Name", this.living1Field.getText().toString());
        bundle.putLong("idLiving2", this.living2Field.getRowId());
        bundle.putString("Living2Name", this.living2Field.getText().toString());
        bundle.putLong("idLiving3", this.living3Field.getRowId());
        bundle.putString("Living3Name", this.living3Field.getText().toString());
        bundle.putLong("idCongregationBS", this.congregationField.getRowId());
        bundle.putString("CongregationBSName", this.congregationField.getText().toString());
        bundle.putLong("idReaderBS", this.readerField.getRowId());
        bundle.putString("ReaderBSName", this.readerField.getText().toString());
        bundle.putLong("idPrayerC", this.prayerCField.getRowId());
        bundle.putString("PrayerName_C", this.prayerCField.getText().toString());
        // The reader is stored a second time under the "idReader" and "ReaderName" keys.
        bundle.putLong("idReader", this.readerField.getRowId());
        bundle.putString("ReaderName", this.readerField.getText().toString());
        bundle.putLong("idPrayerC", this.prayerCField.getRowId());
        bundle.putString("PrayerName_C", this.prayerCField.getText().toString());
        // The counts come from the checkboxes, for example 2 when only hallTwoCheck is checked.
        bundle.putInt("halls", this.getHallCount());
        bundle.putInt("livings", this.getLivingCount());
        bundle.putString("Notes", this.notesField.getText().toString());
        return bundle;
    }

    private void setupTreasuresField() {
        BaseCursorAdapter adapter = ScheduleListFragment2.createBrothersAdapter(this.context, this.suggestionHelper);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                MidweekAssignmentDetailSave.this.treasuresField.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if(constraint == null) {
                    MidweekAssignmentDetailSave.this.treasuresField.clearRowId();
                    return null;
                } else {
                    Cursor result = MidweekAssignmentDetailSave.this.getDatabase().searchStudentsByName(constraint, -270, MidweekAssignmentDetailSave.this.treasuresBundle());
                    return result;
                }
            }
        });
        this.treasuresField.setAdapter(adapter);
        this.treasuresField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public CharSequence fixText(CharSequence text) {
                return text;
            }

            @Override
            public boolean isValid(CharSequence text) {
                long personId = MidweekAssignmentDetailSave.this.lookupPersonId(text, "Treasures");
                MidweekAssignmentDetailSave.this.treasuresField.updateRowId(personId);
                return MidweekAssignmentDetailSave.this.treasuresField.hasRowId();
            }
        });
        this.treasuresField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = MidweekAssignmentDetailSave.this.treasuresBundle();
                MidweekAssignmentDetailSave.this.openSearch(bundle, 3);
            }
        });
        this.treasuresField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long rowId = MidweekAssignmentDetailSave.this.treasuresField.getRowId();
                MidweekAssignmentDetailSave.this.startSearch(rowId, 3, "Treasures", 3);
                return false;
            }
        });
    }

    // Adds the other parts each person already has this week, so the search list can show them.
    private Bundle buildSuggestionBundle(int option, EditTextAutoComplete current, int hintRes) {
        Bundle bundle = buildSearchBundle(this.dateField.getDate(), option, this.id);
        // The hint text is the label of the field being searched.
        bundle.putString("Hint", this.getString(hintRes));
        // A raw list of NameEntry objects. The order of the calls below sets the order of the
        // lines inside each person's entry.
        ArrayList entries = new ArrayList();
        this.addEntries(entries, current, this.chairmanField, 2131755602);
        this.addEntries(entries, current, this.prayerOField, 2131755483);
        this.addEntries(entries, current, this.treasuresField, 2131755429);
        this.addEntries(entries, current, this.gemsField, 2131755423);
        // Both counselor fields add the same label, so a person in both halls gets two identical
        // lines.
        this.addEntries(entries, current, this.counselor1Field, 2131755419);
        this.addEntries(entries, current, this.counselor2Field, 2131755419);
        this.addEntries(entries, current, this.living1Field, 2131755425);
        this.addEntries(entries, current, this.living2Field, 2131755426);
        this.addEntries(entries, current, this.living3Field, 2131755427);
        this.addEntries(entries, current, this.congregationField, 2131755421);
        this.addEntries(entries, current, this.readerField, 2131755496);
        this.addEntries(entries, current, this.prayerCField, 2131755482);
        // Each person's lines end up under that person's row id as the key.
        putEntriesToBundle(bundle, entries);
        return bundle;
    }

    /**
     * Opens the detail screen for rowId with a type number, a lookup key and the request code.
     */
    private void startSearch(long rowId, int type, String key, int requestCode) {
        ScheduleNavigator.openStudentDetail(this, rowId, type, key, requestCode);
    }

    /**
     * Maps the option code to a frequency key and one to three id column keys; any other code adds
     * only "Option". For example, -290 gives "CounselorFrequency" with "idCounselor1" and
     * "idCounselor2". The date is added only when set and the id only when positive, so a new
     * record with -1 sends no "_id".
     */
    public static Bundle buildSearchBundle(SimpleDate date, int option, long id) {
        Bundle bundle = new Bundle();
        bundle.putInt("Option", option);
        if (option == -420) {
            bundle.putString("Frequency", "ReaderBSFrequency");
            bundle.putString("IdLast", "idReaderBS");
        } else if (option == -410) {
            bundle.putString("Frequency", "CongregationBSFrequency");
            bundle.putString("IdLast", "idCongregationBS");
        } else if (option == -400) {
            bundle.putString("Frequency", "LivingFrequency");
            bundle.putString("IdLast", "idLiving1");
            bundle.putString("IdLast2", "idLiving2");
            bundle.putString("IdLast3", "idLiving3");
        } else if (option == -290) {
            bundle.putString("Frequency", "CounselorFrequency");
            bundle.putString("IdLast", "idCounselor1");
            bundle.putString("IdLast2", "idCounselor2");
        } else if (option == -280) {
            bundle.putString("Frequency", "GemsFrequency");
            bundle.putString("IdLast", "idGems");
        } else if (option == -270) {
            bundle.putString("Frequency", "TreasuresFrequency");
            bundle.putString("IdLast", "idTreasures");
        } else if (option == -260) {
            bundle.putString("Frequency", "ChairmanLAMMFrequency");
            bundle.putString("IdLast", "idChairmanLAMM");
        } else if (option == -250) {
            bundle.putString("Frequency", "PrayersFrequency");
            bundle.putString("IdLast", "idPrayerO");
            bundle.putString("IdLast2", "idPrayerC");
        }

        if(!date.isUnset()) {
            date.saveToBundle(bundle);
        }

        if(id > 0L) {
            bundle.putLong("_id", id);
        }

        // "Week" is set to 1 for every bundle built here.
        bundle.putInt("Week", 1);
        return bundle;
    }

    /**
     * Each of the twelve bundle builders pairs an option code with its field and a hint resource;
     * the builders are called again on every query and every search click, so the suggestions
     * follow the current form.
     */
    private Bundle chairmanBundle() {
        return this.buildSuggestionBundle(-260, this.chairmanField, 2131755602);
    }

    private Bundle congregationBundle() {
        return this.buildSuggestionBundle(-410, this.congregationField, 2131755422);
    }

    private Bundle counselor1Bundle() {
        return this.buildSuggestionBundle(-290, this.counselor1Field, 2131755505);
    }

    /**
     * Shares option -290 with counselor1Bundle; only the field that is skipped and the hint
     * differ.
     */
    private Bundle counselor2Bundle() {
        return this.buildSuggestionBundle(-290, this.counselor2Field, 2131755506);
    }

    private Bundle gemsBundle() {
        return this.buildSuggestionBundle(-280, this.gemsField, 2131755423);
    }

    private Bundle living1Bundle() {
        return this.buildSuggestionBundle(-400, this.living1Field, 2131755425);
    }

    private Bundle living2Bundle() {
        return this.buildSuggestionBundle(-400, this.living2Field, 2131755426);
    }

    private Bundle living3Bundle() {
        return this.buildSuggestionBundle(-400, this.living3Field, 2131755427);
    }

    private Bundle prayerCBundle() {
        return this.buildSuggestionBundle(-250, this.prayerCField, 2131755482);
    }

    private Bundle prayerOBundle() {
        return this.buildSuggestionBundle(-250, this.prayerOField, 2131755483);
    }

    private Bundle readerBundle() {
        return this.buildSuggestionBundle(-420, this.readerField, 2131755496);
    }

    private Bundle treasuresBundle() {
        return this.buildSuggestionBundle(-270, this.treasuresField, 2131755429);
    }

    /**
     * Opens and sets the default order once, then reuses the instance until releaseDatabase sets
     * it back to null.
     */
    private MeetingScheduleDatabase getDatabase() {
        if(this.database == null) {
            this.database = new MeetingScheduleDatabase(this, true);
            this.database.setDefaultOrder();
        }

        return this.database;
    }

    /**
     * The second hall box wins over the first. For example, checked second and unchecked first
     * still gives 2, and neither checked gives 0.
     */
    private int getHallCount() {
        return this.hallTwoCheck.isChecked()?2:(this.hallOneCheck.isChecked()?1:0);
    }

    /**
     * Resolves a typed name to a row id using the part key that each validator passes in.
     */
    private long lookupPersonId(CharSequence name, String key) {
        return ScheduleNavigator.findIdByName(this, name, key);
    }

    /**
     * Never below 1. The third box gives 3 whatever the second says, though the checkbox listeners
     * keep them consistent.
     */
    private int getLivingCount() {
        return this.living3Check.isChecked()?3:(this.living2Check.isChecked()?2:1);
    }

    /**
     * Builds a numbered help text from string resources, joined with newlines, spaces and a blank
     * line before the last part.
     */
    private String buildHelpText() {
        return this.getString(2131755725) + "\n 1- " + this.getString(2131755726) + "\n 2- " + this.getString(2131755602)
                + this.getString(2131755608) + " " + this.getString(2131755419) + this.getString(2131755608) + " "
                + this.getString(2131755421) + "\n 3- " + this.getString(2131755429) + "\n 4- "
                + StringUtils.joinResources(this, 2131755473, 2131755458) + "\n 5- " + StringUtils.joinResources(this, 2131755472, 2131755436) + "\n 6- "
                + this.getString(2131755423) + "\n 7- " + this.getString(2131755496) + "\n 8- " + this.getString(2131755428) + "\n\n"
                + this.getString(2131755727);
    }

    /**
     * Linear search by row id. A new entry with empty text is appended when none matches, so each
     * id appears at most once. The raw list is cast to NameEntry.
     */
    public static MidweekAssignmentDetailSave.NameEntry findOrAddEntry(List entries, long rowId) {
        for (MidweekAssignmentDetailSave.NameEntry entry : (List<MidweekAssignmentDetailSave.NameEntry>) entries) {
            if(entry.id == rowId) {
                return entry;
            }
        }

        MidweekAssignmentDetailSave.NameEntry entry = new MidweekAssignmentDetailSave.NameEntry(rowId);
        entries.add(entry);
        return entry;
    }

    /**
     * Called by the date field's change listener and only refreshes the week type display.
     */
    private void onNotesChanged(View view) {
        this.updateWeekTypeVisibility();
    }

    /**
     * Opens the selection screen with the suggestion bundle; the pick returns through
     * onActivityResult under requestCode.
     */
    private void openSearch(Bundle bundle, int requestCode) {
        ScheduleNavigator.openStudentSelectionForOther(this, bundle, requestCode);
    }

    /**
     * Starts from week type 0 and, for a set date, takes "WeekType" from the loaded bundle. The
     * type is dropped back to 0 when isWeekTypeIncluded rejects it for that bundle's date. Type 1
     * unchecks and hides the hall rows. Any other type shows them, gated by hallCount; for
     * example, a hallCount of 1 shows the first hall box and hides the second.
     */
    private void updateWeekTypeVisibility() {
        int visibility = 0;
        this.meetingDay.weekType = 0;
        if(!this.dateField.isEmptyDate()) {
            Bundle weekBundle = ScheduleNavigator.loadStudentBundle(this.dateField.getDate(), this);
            if(weekBundle != null) {
                ScheduleActivity.MeetingDay day = this.meetingDay;
                int weekType = weekBundle.getInt("WeekType");
                day.weekType = weekType;
                if(!MeetingScheduleDatabase.isWeekTypeIncluded(this.meetingDay.weekType, new SimpleDate(weekBundle))) {
                    this.meetingDay.weekType = 0;
                }
            }
        }

        if(this.meetingDay.weekType == 1) {
            // setChecked fires the hall listeners, which in turn hide the second and third living
            // rows.
            this.hallOneCheck.setChecked(false);
            this.hallTwoCheck.setChecked(false);
            this.rowTop.setVisibility(8);
            this.rowSecond.setVisibility(8);
            this.hallSeparator.setVisibility(8);
            this.livingSeparator.setVisibility(8);
            this.hallOneCheck.setVisibility(8);
            this.hallTwoCheck.setVisibility(8);
        } else {
            this.rowTop.setVisibility(0);
            this.rowSecond.setVisibility(0);
            this.hallSeparator.setVisibility(this.hallCount >= 1?0:8);
            this.livingSeparator.setVisibility(this.hallCount >= 1?0:8);
            this.hallOneCheck.setVisibility(this.hallCount >= 1?0:8);
            this.hallTwoCheck.setVisibility(this.hallCount >= 2?0:8);
        }

        this.weekTypeLabel.setText(ScheduleListFragment.getWeekTypeName(this, this.meetingDay.weekType));
        TextView label = this.weekTypeLabel;
        // The label stays VISIBLE (0) unless the type is 0, in which case it becomes GONE (8).
        if(this.meetingDay.weekType == 0) {
            visibility = 8;
        }

        label.setVisibility(visibility);
    }

    /**
     * Writes each entry's display text under its row id converted to a string. The receiving
     * screen can look a person up by that id.
     */
    public static void putEntriesToBundle(Bundle bundle, List entries) {
        for (MidweekAssignmentDetailSave.NameEntry entry : (List<MidweekAssignmentDetailSave.NameEntry>) entries) {
            bundle.putString(String.valueOf(entry.id), entry.getDisplayText());
        }

    }

    /**
     * Keeps the flag, the menu check mark and the panel in step. The panel is VISIBLE when checked
     * and GONE otherwise.
     */
    private void setLiving3Menu(boolean checked) {
        this.living3MenuChecked = checked;
        this.living3MenuItem.setChecked(checked);
        this.living3Panel.setVisibility(checked?0:8);
    }

    /**
     * Result code 0 is Activity.RESULT_CANCELED, and no data intent is set.
     */
    private void cancelAndFinish() {
        this.setResult(0);
        this.finish();
    }

    /**
     * OK result with an empty intent, used after deleting; unlike returnResult it sends no id.
     */
    private void finishOk() {
        this.setResult(-1, new Intent());
        this.finish();
    }

    /**
     * Stores the raw title and shows it joined to a resource text, so the view has no empty-title
     * default branch as the other setters do.
     */
    private void setBibleReading(String title) {
        this.meetingDay.titleBibleReading = title;
        String text = StringUtils.joinResourceText(this, 2131755423, title);
        this.bibleReadingTitle.setText(text);
    }

    /**
     * Both branches format the same way, with ScheduleHelper.formatTitleWithTime and the stored
     * living1Time; they differ only in whether the base text is the default label or the title.
     * For this reason the time must be set before this is called.
     */
    private void setLiving1Title(String title) {
        this.meetingDay.living1Title = title;
        if(StringUtils.isEmpty(title)) {
            String defaultTitle = StringUtils.appendSuffixSpacedRes(this, 2131755425);
            String text = ScheduleHelper.formatTitleWithTime(this, defaultTitle, this.meetingDay.living1Time);
            this.living1Title.setText(text);
        } else {
            String current = this.meetingDay.living1Title;
            TextView view = this.living1Title;
            String text = ScheduleHelper.formatTitleWithTime(this, current, this.meetingDay.living1Time);
            view.setText(text);
        }

    }

    /**
     * Writes the label onto the living2Check box itself, because that box doubles as the title of
     * the second living part.
     */
    private void setLiving2Title(String title) {
        this.meetingDay.living2Title = title;
        if(StringUtils.isEmpty(title)) {
            String defaultTitle = StringUtils.appendSuffixSpacedRes(this, 2131755426);
            String text = ScheduleHelper.formatTitleWithTime(this, defaultTitle, this.meetingDay.living2Time);
            this.living2Check.setText(text);
        } else {
            String current = this.meetingDay.living2Title;
            TextView view = this.living2Check;
            String text = ScheduleHelper.formatTitleWithTime(this, current, this.meetingDay.living2Time);
            view.setText(text);
        }

    }

    /**
     * Same as setLiving2Title, for the third part and living3Check.
     */
    private void setLiving3Title(String title) {
        this.meetingDay.living3Title = title;
        if(StringUtils.isEmpty(title)) {
            String defaultTitle = StringUtils.appendSuffixSpacedRes(this, 2131755427);
            String text = ScheduleHelper.formatTitleWithTime(this, defaultTitle, this.meetingDay.living3Time);
            this.living3Check.setText(text);
        } else {
            String current = this.meetingDay.living3Title;
            TextView view = this.living3Check;
            String text = ScheduleHelper.formatTitleWithTime(this, current, this.meetingDay.living3Time);
            view.setText(text);
        }

    }

    /**
     * Closes the shared instance and clears the field so a later getDatabase call would open a new
     * one.
     */
    private void releaseDatabase() {
        if(this.database != null) {
            this.database.closeAll();
            this.database = null;
        }

    }

    /**
     * The treasures label has no time; an empty title shows the default label instead.
     */
    private void setTreasuresTitle(String title) {
        this.meetingDay.titleTreasures = title;
        if(StringUtils.isEmpty(title)) {
            String defaultTitle = StringUtils.appendSuffixSpacedRes(this, 2131755429);
            this.treasuresTitle.setText(defaultTitle);
        } else {
            String current = this.meetingDay.titleTreasures;
            this.treasuresTitle.setText(current);
        }

    }

    /**
     * Opens its own instance and returns the result of hasMidweekAssignment for this id. An
     * exception is reported and gives false. The instance is closed in every case.
     */
    private boolean deleteAssignment() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);

        try {
            db.setDefaultOrder();
            return db.hasMidweekAssignment(this.id);
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, this);
            return false;
        } finally {
            db.closeAll();
        }
    }

    private void bindListeners() {
        // A change of date refreshes the week type and, with it, the hall rows.
        dateField.setOnChangedListener((view) -> {
            onNotesChanged(view);
        });

        // Checking the first hall shows it with its separators and the second living row. The
        // second hall box stays visible only when there are two halls or it is already checked.
        // The third living row needs both halls checked; for example, unchecking the first hall
        // hides both extra rows.
        this.hallOneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if(checked) {
                    MidweekAssignmentDetailSave.this.hallOneCheck.setVisibility(0);
                    MidweekAssignmentDetailSave.this.hallSeparator.setVisibility(0);
                    MidweekAssignmentDetailSave.this.livingSeparator.setVisibility(0);
                }

                MidweekAssignmentDetailSave.this.living2Row.setVisibility(checked?0:8);
                MidweekAssignmentDetailSave.this.hallTwoCheck.setVisibility(checked && (MidweekAssignmentDetailSave.this.hallCount == 2 || MidweekAssignmentDetailSave.this.hallTwoCheck.isChecked())?0:8);
                MidweekAssignmentDetailSave.this.living3Row.setVisibility(checked && MidweekAssignmentDetailSave.this.hallTwoCheck.isChecked()?0:8);
            }
        });
        // Checking the second hall shows its box. The third living row follows the checked state
        // of both halls.
        this.hallTwoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if(checked) {
                    MidweekAssignmentDetailSave.this.hallTwoCheck.setVisibility(0);
                }

                MidweekAssignmentDetailSave.this.living3Row.setVisibility(MidweekAssignmentDetailSave.this.hallOneCheck.isChecked() && checked?0:8);
            }
        });
        // Unchecking the second living part also unchecks the third, so the third is never checked
        // without the second.
        this.living2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                MidweekAssignmentDetailSave.this.living2Field.setEnabled(checked);
                if(!checked) {
                    MidweekAssignmentDetailSave.this.living3Check.setChecked(false);
                }

            }
        });
        // Checking the third living part also checks the second, which is the other half of that
        // rule.
        this.living3Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                MidweekAssignmentDetailSave.this.living3Field.setEnabled(checked);
                if(checked) {
                    MidweekAssignmentDetailSave.this.living2Check.setChecked(true);
                }

            }
        });
        // Tapping a title opens the text dialog prefilled with the current title; OK passes the
        // new text to the matching setter.
        this.treasuresTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MidweekAssignmentDetailSave.this.showSelectionDialog(2131230949, MidweekAssignmentDetailSave.this.meetingDay.titleTreasures, 2131755474, 2131755429, new AppUtils.OkClickListener() {
                    @Override
                    public void onOkClicked(int which, String text) {
                        MidweekAssignmentDetailSave.this.setTreasuresTitle(text);
                    }
                });
            }
        });
        this.bibleReadingTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MidweekAssignmentDetailSave.this.showSelectionDialog(2131230949, MidweekAssignmentDetailSave.this.meetingDay.titleBibleReading, 2131755474, 2131755423, new AppUtils.OkClickListener() {
                    @Override
                    public void onOkClicked(int which, String text) {
                        MidweekAssignmentDetailSave.this.setBibleReading(text);
                    }
                });
            }
        });
        this.living1Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MidweekAssignmentDetailSave.this.showSelectionDialog(2131230950, MidweekAssignmentDetailSave.this.meetingDay.living1Title, 2131755472, 2131755425, new AppUtils.OkClickListener() {
                    @Override
                    public void onOkClicked(int which, String text) {
                        MidweekAssignmentDetailSave.this.setLiving1Title(text);
                    }
                });
            }
        });
        // A long press on the checkbox edits the second living title, since a plain tap toggles
        // the box. Returning false leaves the long press unconsumed.
        this.living2Check.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MidweekAssignmentDetailSave.this.showSelectionDialog(2131230950, MidweekAssignmentDetailSave.this.meetingDay.living2Title, 2131755472, 2131755426, new AppUtils.OkClickListener() {
                    @Override
                    public void onOkClicked(int which, String text) {
                        MidweekAssignmentDetailSave.this.setLiving2Title(text);
                    }
                });
                return false;
            }
        });
        this.living3Check.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MidweekAssignmentDetailSave.this.showSelectionDialog(2131230950, MidweekAssignmentDetailSave.this.meetingDay.living3Title, 2131755472, 2131755427, new AppUtils.OkClickListener() {
                    @Override
                    public void onOkClicked(int which, String text) {
                        MidweekAssignmentDetailSave.this.setLiving3Title(text);
                    }
                });
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with extras is used. Any other request code returns without touching a
        // field.
        if(resultCode == -1 && data != null) {
            Bundle resultExtras = data.getExtras();
            if(resultExtras != null) {
                EditTextAutoComplete field;
                switch(requestCode) {
                case 1:
                    field = this.chairmanField;
                    break;
                case 2:
                    field = this.prayerOField;
                    break;
                case 3:
                    field = this.treasuresField;
                    break;
                case 4:
                    field = this.gemsField;
                    break;
                case 8:
                    field = this.counselor1Field;
                    break;
                case 9:
                    field = this.counselor2Field;
                    break;
                case 10:
                    field = this.living1Field;
                    break;
                case 11:
                    field = this.living2Field;
                    break;
                case 12:
                    field = this.living3Field;
                    break;
                case 13:
                    field = this.congregationField;
                    break;
                case 14:
                    field = this.readerField;
                    break;
                case 15:
                    field = this.prayerCField;
                    break;
                default:
                    return;
                }

                // The row id and the full name from the picked row replace the field's current
                // person.
                field.updateRowId(resultExtras.getLong("_id"));
                field.setText(resultExtras.getString("FullName"));
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras and meetingDay are prepared before super.onCreate.
        this.extras = this.getIntent().getExtras();
        if(this.extras == null) {
            this.extras = new Bundle();
        }

        this.meetingDay = new ScheduleActivity.MeetingDay();
        super.onCreate(savedInstanceState);
        // The title resource depends on a boolean resource.
        AppUtils.setTitleAndLanguage(this, this.getResources().getBoolean(2131034121) ? 2131755714 : 2131755476);
        this.setContentView(2131492963);
        this.context = this;
        this.dateField = (EditTextDate)this.findViewById(2131296802);
        this.weekTypeLabel = (TextView)this.findViewById(2131296937);
        this.chairmanField = (EditTextAutoComplete)this.findViewById(2131296781);
        this.prayerOField = (EditTextAutoComplete)this.findViewById(2131296905);
        this.treasuresField = (EditTextAutoComplete)this.findViewById(2131296956);
        this.gemsField = (EditTextAutoComplete)this.findViewById(2131296829);
        this.counselor1Field = (EditTextAutoComplete)this.findViewById(2131296797);
        this.counselor2Field = (EditTextAutoComplete)this.findViewById(2131296799);
        this.living1Field = (EditTextAutoComplete)this.findViewById(2131296856);
        this.living2Field = (EditTextAutoComplete)this.findViewById(2131296859);
        this.living3Field = (EditTextAutoComplete)this.findViewById(2131296862);
        this.congregationField = (EditTextAutoComplete)this.findViewById(2131296776);
        this.readerField = (EditTextAutoComplete)this.findViewById(2131296914);
        this.prayerCField = (EditTextAutoComplete)this.findViewById(2131296904);
        this.hallSeparator = this.findViewById(2131297016);
        this.livingSeparator = this.findViewById(2131297017);
        this.hallOneCheck = (CheckBox)this.findViewById(2131296430);
        this.hallTwoCheck = (CheckBox)this.findViewById(2131296431);
        this.living2Check = (CheckBox)this.findViewById(2131296436);
        this.living3Check = (CheckBox)this.findViewById(2131296438);
        this.treasuresTitle = (TextView)this.findViewById(2131296957);
        this.bibleReadingTitle = (TextView)this.findViewById(2131296830);
        this.living1Title = (TextView)this.findViewById(2131296857);
        StringUtils.appendSuffixToViews(this, 2131296807, 2131296782, 2131296902, 2131296957, 2131296830, 2131296798, 2131296800, 2131296857, 2131296436, 2131296438, 2131296777, 2131296919, 2131296901);
        this.notesField = (EditText)this.findViewById(2131296280);
        this.rowTop = this.findViewById(2131296703);
        this.rowSecond = this.findViewById(2131296717);
        this.living2Row = this.findViewById(2131296992);
        this.living3Row = this.findViewById(2131296993);
        this.living3Panel = this.findViewById(2131296712);
        // Listeners are bound before the hall and living checkboxes are restored, so the
        // setChecked calls below also set the rows' visibility.
        this.bindListeners();
        // Read before the checkboxes are restored because the first hall listener uses hallCount.
        this.hallCount = LocalCongregationPreference.getHalls(this);
        if(this.extras.containsKey("_id")) {
            this.id = this.extras.getLong("_id");
        }

        // A missing "_id" leaves id at -1, which makes the screen a new record.
        this.isNew = this.id < 0L;
        // Only on first creation. After recreation onRestoreInstanceState restores the fields and
        // meetingDay instead. A new record takes only its date from the extras.
        if(savedInstanceState == null) {
            if(this.isNew) {
                this.dateField.setDate(this.extras);
            } else {
                // IDs and names come first, then the date, songs, times and titles.
                this.restoreIds(this.extras);
                this.restoreFields(this.extras);
                // The stored counts become checkbox states; for example, halls 2 checks both boxes
                // and livings 1 leaves both living boxes unchecked.
                this.hallOneCheck.setChecked(this.extras.getInt("halls") >= 1);
                this.hallTwoCheck.setChecked(this.extras.getInt("halls") >= 2);
                this.living2Check.setChecked(this.extras.getInt("livings") >= 2);
                this.living3Check.setChecked(this.extras.getInt("livings") >= 3);
                this.notesField.setText(this.extras.getString("Notes"));
                AppUtils.setKeyboardAdjust(this);
            }
        }

        // Created before the setup calls, because each adapter receives it.
        this.suggestionHelper = new ImageLoader(this.context);
        this.setupChairmanField();
        this.setupPrayerOField();
        this.setupTreasuresField();
        this.setupGemsField();
        this.setupCounselor1Field();
        this.setupCounselor2Field();
        this.setupLiving1Field();
        this.setupLiving2Field();
        this.setupLiving3Field();
        this.setupCongregationField();
        this.setupReaderField();
        this.setupPrayerCField();
        if(this.isNew) {
            this.getSupportActionBar().setTitle(2131755285);
        } else {
            // For an existing record the title resource is formatted with an empty argument.
            this.getSupportActionBar().setTitle(this.getResources().getString(2131755258, ""));
        }

        // Shows the help text automatically under the "MidWeekHelp" key.
        AppUtils.showDialogOnce(this, 2131755070, this.buildHelpText(), "MidWeekHelp");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item is hidden for a new record. The items added with ids 4, 5 and 6 are the
        // ones onOptionsItemSelected handles by number.
        this.getMenuInflater().inflate(2131558406, menu);
        MenuItem deleteItem = menu.findItem(2131296473);
        if(this.isNew) {
            deleteItem.setVisible(false);
        } else {
            deleteItem.setTitle(this.getString(2131755256, this.getString(2131755323)));
        }

        menu.findItem(2131296481).setVisible(true);
        menu.findItem(2131296480).setVisible(true);
        MenuItem songsItem = menu.add(0, 4, 210, 2131755818);
        songsItem.setIcon(2131230936);
        MenuItemCompat.setShowAsAction(songsItem, 1);
        this.living3MenuItem = menu.add(0, 5, 220, 2131755427);
        this.living3MenuItem.setCheckable(true);
        MenuItemCompat.setShowAsAction(this.living3MenuItem, 0);
        // Restores the third-part menu state from either the checkbox or the saved flag, now that
        // living3MenuItem exists.
        if(this.living3Check.isChecked() || this.living3MenuChecked) {
            this.setLiving3Menu(true);
        }

        MenuItem helpItem = menu.add(0, 6, 230, 2131755070);
        helpItem.setIcon(2131230861);
        MenuItemCompat.setShowAsAction(helpItem, 0);
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the lazily opened database and clears the suggestion cache before the activity
        // goes away.
        this.releaseDatabase();
        this.suggestionHelper.clearCache();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance. The remaining ids go to the local handlers, and
        // unknown ones return false.
        if(super.onOptionsItemSelected(item)) {
            return true;
        } else {
            switch(item.getItemId()) {
            case 4:
                this.editSongNumbers();
                return true;
            case 5:
                // Toggles from the item's own check mark and updates the panel and the saved flag
                // together.
                this.setLiving3Menu(!this.living3MenuItem.isChecked());
                return true;
            case 6:
                this.showHelp();
                return true;
            case 2131296471:
                this.cancelAndFinish();
                return true;
            case 2131296473:
                this.confirmDelete();
                return true;
            case 2131296477:
                this.validateAndSave();
                return true;
            case 2131296480:
                this.shareSummary(FileUtils.ShareAction.Send);
                return true;
            case 2131296481:
                this.shareSummary(FileUtils.ShareAction.Share);
                return true;
            default:
                return false;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each person field restores its own state from the bundle, and restoreFields then brings
        // back meetingDay and the menu flag.
        if(savedInstanceState != null) {
            this.chairmanField.restoreState(savedInstanceState);
            this.prayerOField.restoreState(savedInstanceState);
            this.treasuresField.restoreState(savedInstanceState);
            this.gemsField.restoreState(savedInstanceState);
            this.counselor1Field.restoreState(savedInstanceState);
            this.counselor2Field.restoreState(savedInstanceState);
            this.living1Field.restoreState(savedInstanceState);
            this.living2Field.restoreState(savedInstanceState);
            this.living3Field.restoreState(savedInstanceState);
            this.congregationField.restoreState(savedInstanceState);
            this.readerField.restoreState(savedInstanceState);
            this.prayerCField.restoreState(savedInstanceState);
            this.restoreFields(savedInstanceState);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each person field and the date save their own state. The keys written here are the ones
        // restoreFields reads back.
        super.onSaveInstanceState(outState);
        this.chairmanField.saveState(outState);
        this.prayerOField.saveState(outState);
        this.treasuresField.saveState(outState);
        this.gemsField.saveState(outState);
        this.counselor1Field.saveState(outState);
        this.counselor2Field.saveState(outState);
        this.living1Field.saveState(outState);
        this.living2Field.saveState(outState);
        this.living3Field.saveState(outState);
        this.congregationField.saveState(outState);
        this.readerField.saveState(outState);
        this.prayerCField.saveState(outState);
        this.dateField.saveState(outState);
        outState.putInt("SongS", this.meetingDay.songStart);
        outState.putInt("SongM", this.meetingDay.songMiddle);
        outState.putInt("SongE", this.meetingDay.songEnd);
        outState.putInt("living1Time", this.meetingDay.living1Time);
        outState.putInt("living2Time", this.meetingDay.living2Time);
        outState.putInt("living3Time", this.meetingDay.living3Time);
        outState.putString("titleBibleReading", this.meetingDay.titleBibleReading);
        outState.putString("titleTreasures", this.meetingDay.titleTreasures);
        outState.putString("titleLiving1", this.meetingDay.living1Title);
        outState.putString("titleLiving2", this.meetingDay.living2Title);
        outState.putString("titleLiving3", this.meetingDay.living3Title);
        outState.putBoolean("menuLiving3", this.living3MenuChecked);
    }

    /**
     * Receives the edited day after the song dialog's OK or reset buttons.
     */
    public interface ResultCallback {
        void onResult(ScheduleActivity.MeetingDay day);
    }

    /**
     * One person's collected part labels, keyed by row id, built by findOrAddEntry and
     * addEntryText.
     */
    public static class NameEntry {
        private long id;
        private String text;

        private NameEntry(long id) {
            this.id = id;
            this.text = "";
        }

        /**
         * Each name is prefixed with a newline, a space and a bullet.
         */
        public void appendName(String name) {
            this.text = this.text.concat("\n \u2022 " + name);
        }

        /**
         * Drops the first character, which is the leading newline. Text of two characters or fewer
         * gives "". For example, one append of "Reader" gives "\n • Reader", shown as " • Reader".
         */
        public String getDisplayText() {
            return this.text.length() > 2?this.text.substring(1):"";
        }

    }
}
