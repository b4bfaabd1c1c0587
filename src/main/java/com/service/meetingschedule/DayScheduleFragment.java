/*
 * Shows one page of the schedule, picked by weekIndex: a dated header with the week type,
 * study-point checkboxes, a class-count input and a list of assignment rows that open an add or
 * edit dialog. The day's data lives in the hosting ScheduleActivity. It is read through
 * getDay(weekIndex) and written back through addAssignment, removeAssignment, setLivingCount and
 * setClassCount. onCreate restores the date and index, and onCreateView builds the rows and sets
 * initial values before attaching listeners. The isResumed flag holds back checkbox write-backs
 * until the fragment resumes.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.cursorlist.TabbedFragment;
import app.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;

import java.util.List;

public class DayScheduleFragment extends TabbedFragment {

    /**
     * Host set in onAttach and cleared in onDetach; several methods check it for null, but
     * onCreateView and the dialog code use it directly.
     */
    private ScheduleActivity activity;
    /**
     * Holds the assignment rows; code that walks it checks each child for AssignmentRowView before
     * treating it as one.
     */
    private LinearLayout assignmentList;

    /**
     * Date this page shows: the week given to setWeek, shifted by weekIndex, or the one restored
     * from the bundle.
     */
    private DateUtils.SimpleDate weekCalendar;
    /**
     * Position of this page, used as the key for every read and write on the activity.
     */
    private int weekIndex;
    /**
     * Last enabled state applied to the add controls; it starts true, so refreshHeader calls
     * setAddEnabled only when a day reports no assignments or the state later flips.
     */
    private boolean weekHasAssignments = true;

    private CheckBox studyPointOneBox, studyPointTwoBox, studyPointThreeBox;
    private TextView headerText = null, noteLabel, studyPointText;
    private EditText noteInput;
    private Button addAssignmentButton;
    /**
     * One listener shared by every row; created in onCreate so rows added later reuse it.
     */
    private View.OnClickListener itemClickListener;

    // Dialog fields
    private EditText minutesInput, studyPointInput, studyPointTextInput, numberInput, otherTextInput;
    /**
     * Rebound to the newest dialog's views each time showAssignmentDialog runs, so the listeners
     * and OK handler read whichever dialog was opened last.
     */
    private RadioButton typeTenRadio, typeTwentyOneRadio, typeTwentyRadio, typeSixtyRadio,
            typeSixtyFiveRadio, typeSixtySixRadio, typeSeventyRadio, typeFiveRadio, noneRadio;
    private CheckBox disableInputsCheck;
    private View optionsPanel;

    /**
     * False from creation until onActivityCreated or onResume, and reset by onSaveInstanceState;
     * checkbox listeners write to the activity only while it is true.
     */
    private boolean isResumed = false;

    /**
     * Copies the week and moves it forward by whole weeks, one per index above 1: index 3 adds 14
     * days and index 1 keeps the same date; the given date is not changed.
     */
    public static DateUtils.SimpleDate shiftWeekToDay(DateUtils.SimpleDate week, int dayIndex) {
        DateUtils.SimpleDate day = week.copy();
        day.addDays((dayIndex - 1) * 7);
        return day;
    }

    /**
     * Uses Context.getDrawable on API 21 and later, and the deprecated Resources.getDrawable
     * before that.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private Drawable getDrawableCompat(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return activity.getDrawable(id);
        }
        return activity.getResources().getDrawable(id);

    }

    /**
     * Reads the number of the last row so a new assignment can continue the sequence; a missing or
     * empty list, or one ending in a non-row view, gives 2, so the next number is 3.
     */
    private int getLastAssignmentNumber() {
        if (assignmentList != null) {
            int childCount = assignmentList.getChildCount();
            if (childCount > 0) {
                View last = assignmentList.getChildAt(childCount - 1);
                if (last instanceof AssignmentRowView) {
                    return ((AssignmentRowView) last).getAssignment().number;
                }
            }
        }
        return 2;
    }

    /**
     * Builds an HTML string from the title, or from the default string when the title is empty,
     * adds a colored class tag when imageClass is positive, then parses it with Html.fromHtml so
     * the tag's markup renders; the title is parsed as HTML too.
     */
    private Spanned buildStudyPointLabel(String text, int imageClass, int defaultTextId) {
        StringBuilder label = new StringBuilder();
        if (!StringUtils.isEmpty(text)) {
            label.append(text);
        } else {
            label.append(getString(defaultTextId));
        }
        if (imageClass > 0) {
            label.append(" ");
            String tagString = activity.getString(R.string.activity_ClassTag, String.valueOf(imageClass));
            label.append(AppUtils.colorizeText(activity, tagString, R.color.HourInactive));
        }
        return Html.fromHtml(label.toString());
    }

    /**
     * Decides between the free-text and the numeric study-point field from weekCalendar, so
     * weekCalendar must be set before this is called.
     */
    private boolean usesCustomNumbering() {
        return AssignmentDetailSave.isNewSchedule(weekCalendar);
    }

    // Updates the header date, the week type and the controls for the given day.
    private void refreshHeader(ScheduleActivity.MeetingDay day) {
        // Skips until onCreateView has bound the views and a date has come from setWeek or the
        // restored bundle.
        if (headerText == null || weekCalendar == null || day == null) {
            return;
        }

        headerText.setText(weekCalendar.formatDate(getContext()));

        boolean hasAssignments = day.hasAssignments;
        int study = day.weekType;
        // Week type 0 hides the type label; any other value shows the name that
        // ScheduleListFragment gives it.
        if (study == 0) {
            studyPointText.setText("");
            studyPointText.setVisibility(View.GONE);
        } else {
            studyPointText.setText(ScheduleListFragment.getWeekTypeName(activity, study));
            studyPointText.setVisibility(View.VISIBLE);
        }

        // Enable or disable adding assignments only
        // when the day's state has changed.
        if (weekHasAssignments != hasAssignments) {
            weekHasAssignments = hasAssignments;
            setAddEnabled(hasAssignments);
        }

        // Hide the class count input and its label for week type 1.
        if (day.weekType == 1) {
            noteInput.setVisibility(View.GONE);
            noteLabel.setVisibility(View.GONE);
        } else {
            noteInput.setVisibility(View.VISIBLE);
            noteLabel.setVisibility(View.VISIBLE);
        }
    }

    /** Show or hide the options panel based on current radio selection. */
    private void updateOptionsVisibility() {
        // Hidden when type sixty is chosen, or when the schedule is not new and neither type
        // twenty-one nor type twenty is chosen; for example, type ten shows the panel in a new
        // schedule and hides it in an older one.
        optionsPanel.setVisibility((typeSixtyRadio.isChecked() || (!(AssignmentDetailSave.isNewSchedule(weekCalendar) ||
                typeTwentyOneRadio.isChecked() || typeTwentyRadio.isChecked()))) ? View.GONE : View.VISIBLE);
    }

    /**
     * Row is null when adding; data is then a fresh object that reaches the activity only when OK
     * passes validation. When editing, data is the row's own object and is changed in place.
     */
    private void showAssignmentDialog(final AssignmentRowView row, final AssignmentData data) {

        // Use a custom view for the dialog's contents.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_assignment, null);

        StringUtils.appendSuffixToViewIds(activity, view,
                R.id.dialog_StudyPointArea,
                R.id.dialog_StudyPointCaption,
                R.id.dialog_AssignmentNumberCaption);

        minutesInput = view.findViewById(R.id.dialog_Minutes);
        studyPointInput = view.findViewById(R.id.dialog_StudyPoint);
        studyPointTextInput = view.findViewById(R.id.dialog_StudyPointText);
        numberInput = view.findViewById(R.id.dialog_AssignmentNumber);
        optionsPanel = view.findViewById(R.id.dialog_OptionsPanel);

        typeTenRadio = view.findViewById(R.id.radio_TypeTen);
        typeTwentyOneRadio = view.findViewById(R.id.radio_TypeTwentyOne);
        typeTwentyRadio = view.findViewById(R.id.radio_TypeTwenty);
        typeSixtyRadio = view.findViewById(R.id.radio_TypeSixty);
        typeSixtyFiveRadio = view.findViewById(R.id.radio_TypeSixtyFive);
        typeSixtySixRadio = view.findViewById(R.id.radio_TypeSixtySix);
        typeSeventyRadio = view.findViewById(R.id.radio_TypeSeventy);
        typeFiveRadio = view.findViewById(R.id.radio_TypeFive);
        noneRadio = view.findViewById(R.id.radio_None);

        otherTextInput = view.findViewById(R.id.dialog_OtherText);
        disableInputsCheck = view.findViewById(R.id.dialog_DisableInputs);
        TextView dialogDate = view.findViewById(R.id.dialog_Date);

        dialogDate.setText(weekCalendar.formatDate(activity));

        // New-schedule weeks take a free-text study point; other weeks take a number.
        if (usesCustomNumbering()) {
            studyPointInput.setVisibility(View.GONE);
            studyPointTextInput.setVisibility(View.VISIBLE);
        } else {
            studyPointInput.setVisibility(View.VISIBLE);
            studyPointTextInput.setVisibility(View.GONE);
        }

        // Set up the radio buttons for the assignment type. Selecting "none" unchecks
        // all other types and shows the text input; selecting any other type unchecks
        // "none" and hides the text input.
        noneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    typeTenRadio.setChecked(false);
                    typeTwentyOneRadio.setChecked(false);
                    typeTwentyRadio.setChecked(false);
                    typeSixtyRadio.setChecked(false);
                    typeSixtyFiveRadio.setChecked(false);
                    typeSixtySixRadio.setChecked(false);
                    typeSeventyRadio.setChecked(false);
                    typeFiveRadio.setChecked(false);
                    otherTextInput.setVisibility(View.VISIBLE);
                    updateOptionsVisibility();
                }
            }
        });

        // Used by every type button except none; it clears only none and does not touch the other
        // type buttons.
        CompoundButton.OnCheckedChangeListener radioButtons = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    noneRadio.setChecked(false);
                    otherTextInput.setVisibility(View.GONE);
                    updateOptionsVisibility();
                }
            }
        };

        typeTenRadio.setOnCheckedChangeListener(radioButtons);
        typeTwentyOneRadio.setOnCheckedChangeListener(radioButtons);
        typeTwentyRadio.setOnCheckedChangeListener(radioButtons);
        typeSixtyRadio.setOnCheckedChangeListener(radioButtons);
        typeSixtyFiveRadio.setOnCheckedChangeListener(radioButtons);
        typeSixtySixRadio.setOnCheckedChangeListener(radioButtons);
        typeSeventyRadio.setOnCheckedChangeListener(radioButtons);
        typeFiveRadio.setOnCheckedChangeListener(radioButtons);

        // Checking the video box disables the study-point and number inputs, and the OK handler
        // then skips the numeric study-point requirement.
        disableInputsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                studyPointInput.setEnabled(!b);
                studyPointTextInput.setEnabled(!b);
                numberInput.setEnabled(!b);
            }
        });

        // If editing an assignment, load the data from the assignment. If adding,
        // use the defaults already in AssignmentData.
        if (row != null) {
            // The listeners are attached before these calls, so restoring the type also sets the
            // other-text and options-panel visibility, and restoring video disables the inputs.
            // Codes 30, 40 and 50 all select type twenty, which saves back as 30; an unknown code
            // leaves no type checked.
            switch (data.assignmentType) {
                case 0:
                    noneRadio.setChecked(true);
                    break;
                case 5:
                    typeFiveRadio.setChecked(true);
                    break;
                case 10:
                    typeTenRadio.setChecked(true);
                    break;
                case 20:
                    typeTwentyOneRadio.setChecked(true);
                    break;
                case 30:
                case 40:
                case 50:
                    typeTwentyRadio.setChecked(true);
                    break;
                case 60:
                    typeSixtyRadio.setChecked(true);
                    break;
                case 65:
                    typeSixtyFiveRadio.setChecked(true);
                    break;
                case 66:
                    typeSixtySixRadio.setChecked(true);
                    break;
                case 70:
                    typeSeventyRadio.setChecked(true);
                    break;
            }
            otherTextInput.setText(data.otherText);
            disableInputsCheck.setChecked(data.video);
            // Zero minutes shows an empty field rather than 0.
            if (data.minutes == 0)
                minutesInput.setText("");
            else
                minutesInput.setText(String.valueOf(data.minutes));
            studyPointInput.setText("");
            studyPointTextInput.setText("");
            // Both fields are cleared first, then only one is filled; the text study point takes
            // precedence over the number.
            if (!StringUtils.isEmpty(data.studyPointText)) {
                studyPointTextInput.setText(data.studyPointText);
            } else if (data.studyPoint != 0) {
                studyPointInput.setText(String.valueOf(data.studyPoint));
            }
        }

        // Runs for adds too, so a number preset by the add button shows; zero shows an empty
        // field.
        if (data.number == 0)
            numberInput.setText("");
        else
            numberInput.setText(String.valueOf(data.number));

        // Create and show a dialog. The positive button gets an empty
        // listener here; its real handler is set after the dialog is shown.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false);

        // Delete is offered only when editing; a neutral AlertDialog button closes the dialog by
        // itself.
        if (row != null) {
            String deleteMessage = activity.getString(R.string.menu_Delete, "");
            dialogBuilder.setNeutralButton(deleteMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Removes the data from the activity first, then the row view.
                    activity.removeAssignment(data, weekIndex);
                    assignmentList.removeView(row);
                }
            });
        }

        // getButton returns the button only after show, so the OK handler is replaced after this
        // call.
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Set the onClick for the positive button here so it
        // doesn't make the dialog disappear when error messages
        // are displayed.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean valid = true;
                // No type chosen, which is the case when adding without touching the buttons: the
                // error appears on the first type button.
                if (!typeTenRadio.isChecked() && !typeTwentyOneRadio.isChecked() &&
                        !typeTwentyRadio.isChecked() && !typeSixtyRadio.isChecked() &&
                        !typeSixtyFiveRadio.isChecked() && !typeSixtySixRadio.isChecked() &&
                        !typeSeventyRadio.isChecked() && !typeFiveRadio.isChecked() && !noneRadio.isChecked()) {
                    typeTenRadio.setError(activity.getString(R.string.dialog_AssignmentTypeError));
                    valid = false;
                }

                if (usesCustomNumbering()) {
                    // default the number to 3 when it is empty and the first type is selected
                    if (StringUtils.isEditTextEmpty(numberInput) && typeTenRadio.isChecked()) {
                        numberInput.setText("3");
                    }
                    if (!AppUtils.validateRequired(numberInput, activity, valid))
                        valid = false;
                } else if (!disableInputsCheck.isChecked() && !AppUtils.validateRequired(studyPointInput, activity, valid)) {
                    // Older schedules require a study-point number unless the video box is
                    // checked.
                    valid = false;
                }

                // Only a valid form writes to data, so cancelling or failing validation leaves the
                // row's object unchanged.
                if (valid) {
                    // Maps the checked button back to its code; otherText is updated only when
                    // none is chosen, and other types keep whatever text data already held.
                    if (typeTenRadio.isChecked())
                        data.assignmentType = 10;
                    else if (typeTwentyOneRadio.isChecked())
                        data.assignmentType = 20;
                    else if (typeTwentyRadio.isChecked())
                        data.assignmentType = 30;
                    else if (typeSixtyRadio.isChecked())
                        data.assignmentType = 60;
                    else if (typeSixtyFiveRadio.isChecked())
                        data.assignmentType = 65;
                    else if (typeSixtySixRadio.isChecked())
                        data.assignmentType = 66;
                    else if (typeSeventyRadio.isChecked())
                        data.assignmentType = 70;
                    else if (typeFiveRadio.isChecked())
                        data.assignmentType = 5;
                    else {
                        data.assignmentType = 0;
                        data.otherText = otherTextInput.getText().toString();
                    }

                    data.video = disableInputsCheck.isChecked();
                    // Only the study-point field for the current numbering mode is written; the
                    // other one keeps its old value.
                    data.minutes = AppUtils.getIntText(minutesInput);
                    data.number = AppUtils.getIntText(numberInput);
                    if (usesCustomNumbering()) {
                        data.studyPointText = studyPointTextInput.getText().toString();
                    } else {
                        data.studyPoint = AppUtils.getIntText(studyPointInput);
                    }

                    // A new assignment goes to the activity first, then gets its row; an edited
                    // one already shares its object with the row, so only the row's text is
                    // refreshed.
                    if (row == null) {
                        activity.addAssignment(data, weekIndex);
                        addAssignmentView(data);
                    } else {
                        // just update the view
                        row.updateViews(weekCalendar);
                    }

                    // Closed by hand here, since the button's default close was replaced by this
                    // handler.
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Adds one row per assignment of the day, in list order, then syncs the checkboxes; a null day
     * adds nothing. day.assignments is cast to a list of AssignmentData without a type check.
     */
    private void addAssignments(ScheduleActivity.MeetingDay day) {
        if (day != null) {
            for (AssignmentData assignment : (List<AssignmentData>) day.assignments) {
                addAssignmentView(assignment);
            }
            updateStudyPointChecks(day);
        }
    }

    /**
     * Binds a new row to data and the current date, appends it at the end of the list and gives it
     * the shared click listener; null data is ignored.
     */
    private void addAssignmentView(AssignmentData data) {
        if (data == null) {
            return;
        }
        AssignmentRowView assignmentRow = new AssignmentRowView(activity);
        assignmentRow.bindAssignment(data, weekCalendar);
        assignmentList.addView(assignmentRow);
        assignmentRow.setOnClickListener(itemClickListener);
    }

    /**
     * Switches the add button and the class-count input between the active and the greyed style;
     * the disabled style uses a tinted copy of the add icon.
     */
    private void setAddEnabled(boolean enable) {
        int visibility = View.GONE;
        if (enable) {
            addAssignmentButton.setEnabled(true);
            addAssignmentButton.setTextColor(AppUtils.getColorCompat(activity, R.color.BlueText));
            addAssignmentButton.setCompoundDrawablesWithIntrinsicBounds(getDrawableCompat(R.drawable.ic_add_24dp), null, null, null);
            noteInput.setEnabled(true);
            noteInput.setTextColor(AppUtils.getColorCompat(activity, R.color.EditTitle));
            visibility = View.VISIBLE;
        } else {
            addAssignmentButton.setEnabled(false);
            addAssignmentButton.setTextColor(AppUtils.getColorCompat(activity, R.color.HourInactive));
            addAssignmentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedIcon(activity, R.drawable.ic_add_24dp, R.color.HourInactive), null, null, null);
            noteInput.setEnabled(false);
            noteInput.setTextColor(AppUtils.getColorCompat(activity, R.color.HourInactive));
        }

        // Applies the visibility to every child of the list, rows or not.
        for (int i = 0; i < this.assignmentList.getChildCount(); i++) {
            this.assignmentList.getChildAt(i).setVisibility(visibility);
        }
    }

    // Sets the checked state and the labels of the study point checkboxes.
    public void updateStudyPointChecks(ScheduleActivity.MeetingDay day) {
        // Does nothing before onCreateView binds the boxes.
        if (day != null && studyPointTwoBox != null) {
            int livingCount = day.livingCount; // read once: box two's listener writes the count back into the day
            // Box one is never checked here. With a count of 3 and both boxes unchecked, checking
            // box two first makes its listener write 2 while resumed, and checking box three then
            // writes 3.
            studyPointTwoBox.setChecked(livingCount >= 2);
            studyPointThreeBox.setChecked(livingCount >= 3);

            // Each box's time value is passed as the class tag number; an empty title falls back
            // to the given default string.
            studyPointOneBox.setText(buildStudyPointLabel(day.living1Title, day.living1Time, R.string.app_Information));
            studyPointTwoBox.setText(buildStudyPointLabel(day.living2Title, day.living2Time, R.string.app_Treasures));
            studyPointThreeBox.setText(buildStudyPointLabel(day.living3Title, day.living3Time, R.string.app_Apply));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stop forwarding checkbox changes to the activity until
        // the fragment resumes again.
        super.onSaveInstanceState(outState);
        isResumed = false;
        // These keys must match the ones onCreate reads back; weekCalendar is written through its
        // own bundle method.
        weekCalendar.saveToBundle(outState);
        outState.putInt("Index", weekIndex);
        outState.putBoolean("weekHasAssignments", weekHasAssignments);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only update the checkboxes when there is no saved state
        if (savedInstanceState == null && activity != null) {
            updateStudyPointChecks(activity.getDay(weekIndex));
        }

        // Set after the sync above, so while the flag is still false from creation or a save, that
        // sync's checkbox changes are not written back.
        isResumed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Rebuilds the rows from the activity's current data for this index; does nothing unless both
     * the host and the views exist.
     */
    public void refreshAssignments() {
        if (activity != null && assignmentList != null) {
            ScheduleActivity.MeetingDay d = activity.getDay(weekIndex);
            // Walks backwards so removing a child does not shift the ones still to visit; children
            // that are not rows are kept.
            for (int i = assignmentList.getChildCount() - 1; i >= 0; i--) {
                View child = assignmentList.getChildAt(i);
                if (child instanceof AssignmentRowView) {
                    assignmentList.removeView(child);
                }
            }
            // addAssignments also re-syncs the checkboxes, and the setText below fires the text
            // watcher, so the class count is written back to the activity.
            addAssignments(d);
            // the class count of the week now shown, as onCreateView sets it
            noteInput.setText(d != null && (d.classCount == 1 || d.classCount == 2) ? String.valueOf(d.classCount) : "");
        }
    }

    /**
     * Shifts the week by this page's index and returns early when the result equals the current
     * date, so repeated calls do not refresh the header or the rows.
     */
    public void setWeek(DateUtils.SimpleDate week) {
        week = shiftWeekToDay(week, weekIndex);

        if (weekCalendar != null && weekCalendar.isSameDate(week)) {
            return;
        }

        weekCalendar = week;

        if (activity != null) {
            // The header and rows refresh only while attached; otherwise only the date is stored,
            // and onCreateView uses it later.
            refreshHeader(activity.getDay(weekIndex));

            if (assignmentList != null) {
                for (int i = 0; i < assignmentList.getChildCount(); i++) {
                    View ch = assignmentList.getChildAt(i);

                    if (ch instanceof AssignmentRowView) {
                        ((AssignmentRowView) ch).updateViews(weekCalendar);
                    }
                }
            }
        }
    }

    public void setWeekAndIndex(DateUtils.SimpleDate week, int weekIndex) {
        // The index is set first because setWeek shifts by it and may return early on an unchanged
        // date.
        this.weekIndex = weekIndex;
        setWeek(week);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails if the host is not a ScheduleActivity.
        this.activity = (ScheduleActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view's parent is taken as the row, so the listener must sit on a
                // direct child of an AssignmentRowView; any other parent throws
                // ClassCastException.
                final AssignmentRowView row = (AssignmentRowView) view.getParent();
                showAssignmentDialog(row, row.getAssignment());
            }
        };

        // Restores the values onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            weekCalendar = new DateUtils.SimpleDate(savedInstanceState);
            weekIndex = savedInstanceState.getInt("Index");
            weekHasAssignments = savedInstanceState.getBoolean("weekHasAssignments");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_day_schedule, container, false);

        studyPointOneBox = view.findViewById(R.id.schedule_StudyPointOne);
        studyPointTwoBox = view.findViewById(R.id.schedule_StudyPointTwo);
        studyPointThreeBox = view.findViewById(R.id.schedule_StudyPointThree);

        headerText = view.findViewById(R.id.schedule_HeaderDate);
        studyPointText = view.findViewById(R.id.schedule_HeaderType);

        assignmentList = view.findViewById(R.id.schedule_AssignmentList);
        noteInput = view.findViewById(R.id.schedule_NotesInput);
        noteLabel = view.findViewById(R.id.schedule_NotesLabel);
        StringUtils.appendSuffixToView(activity, noteLabel);

        addAssignmentButton = view.findViewById(R.id.schedule_AddAssignment);

        // The host must be attached here; the initial checkbox states are set before the listeners
        // below exist, so they are not written back.
        ScheduleActivity.MeetingDay day = activity.getDay(weekIndex);
        addAssignments(day);
        // refreshHeader only applies changes, so a weekHasAssignments value restored as false is
        // applied here directly.
        if (!weekHasAssignments) {
            setAddEnabled(false);
        }

        refreshHeader(day);

        // Only 1 or 2 is shown; a missing day, 0 or any other count leaves the field empty. The
        // text watcher is added later, so this does not write back.
        int classCount = day != null ? day.classCount : 0;
        switch (classCount) {
            case 1:
            case 2:
                noteInput.setText(String.valueOf(classCount));
                break;

            default:
                noteInput.setText("");
                break;
        }

        // If checkbox two is checked, also show checkbox three.
        if (studyPointTwoBox.isChecked()) {
            studyPointThreeBox.setVisibility(View.VISIBLE);
        }

        // Unchecking box two reports 1 and hides box three without clearing it; checking box two
        // reports 3 if box three is still checked, otherwise 2.
        studyPointTwoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int livingCount;
                if (b) {
                    livingCount = studyPointThreeBox.isChecked() ? 3 : 2;
                } else {
                    livingCount = 1;
                }
                if (isResumed) {
                    activity.setLivingCount(weekIndex, livingCount);
                }

                studyPointThreeBox.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        // Checking box three reports 3; unchecking it falls back to 2 or 1, following box two.
        // Reports are sent only while resumed.
        studyPointThreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int livingCount;

                if (b) {
                    livingCount = 3;
                } else {
                    livingCount = studyPointTwoBox.isChecked() ? 2 : 1;
                }

                if (isResumed) {
                    activity.setLivingCount(weekIndex, livingCount);
                }
            }
        });

        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit forwards the raw text for this index, including an empty one.
                activity.setClassCount(weekIndex, editable.toString());
            }
        });

        addAssignmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current child count becomes the new data's slot index, which names its keys
                // in saved bundles.
                AssignmentData assignment = new AssignmentData(assignmentList.getChildCount());
                if (usesCustomNumbering()) {
                    // Continues from the last row: a last number of 4 gives 5, and an empty list
                    // gives 3.
                    assignment.number = getLastAssignmentNumber() + 1;
                }
                showAssignmentDialog(null, assignment);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared when the fragment leaves the activity, as onAttach sets it: a page the pager
        // detaches builds its view again without onAttach.
        activity = null;
    }

    /**
     * Holds one assignment's editable values plus a slot index that names its bundle keys; it can
     * be built empty, from a bundle or from parsed schedule parts.
     */
    public static class AssignmentData {

        int minutes, studyPoint, number, assignmentType;
        String otherText;
        String studyPointText;
        boolean video;
        private int slotIndex;

        public AssignmentData(int slotIndex) {
            this.slotIndex = slotIndex;
        }

        /**
         * Joins the week and item indices, so week 2, item 0 gives "_2_0" and the type key becomes
         * "Assignment_2_0".
         */
        private String buildKeySuffix(int weekIndex, int itemIndex) {
            return "_".concat(String.valueOf(weekIndex)).concat("_").concat(String.valueOf(itemIndex));
        }

        /**
         * Writes every field under keys suffixed with weekIndex and slotIndex, the same keys the
         * bundle constructor reads.
         */
        public void saveToBundle(Bundle outState, int weekIndex) {
            String iText = buildKeySuffix(weekIndex, slotIndex);
            outState.putInt("Assignment".concat(iText), assignmentType);
            outState.putString("OtherTxt".concat(iText), otherText);
            outState.putInt("Minutes".concat(iText), minutes);
            outState.putInt("StudyPoint".concat(iText), studyPoint);
            outState.putString("StudyPointTxt".concat(iText), studyPointText);
            outState.putInt("Number".concat(iText), number);
            outState.putBoolean("Video".concat(iText), video);
        }

        /**
         * Keys that are absent read back as 0, null or false, which are Bundle's defaults.
         */
        protected AssignmentData(Bundle inState, int weekIndex, int itemIndex) {
            this.slotIndex = itemIndex;
            String iText = buildKeySuffix(weekIndex, itemIndex);
            assignmentType = inState.getInt("Assignment".concat(iText));
            otherText = inState.getString("OtherTxt".concat(iText));
            minutes = inState.getInt("Minutes".concat(iText));
            studyPoint = inState.getInt("StudyPoint".concat(iText));
            studyPointText = inState.getString("StudyPointTxt".concat(iText));
            number = inState.getInt("Number".concat(iText));
            video = inState.getBoolean("Video".concat(iText));
        }

        /**
         * Builds an assignment from part codes. A studyPart of "V" marks video; otherwise
         * studyPart becomes text or a parsed number, depending on useSchedulesParts. partId picks
         * the type code and must not be null, because a switch on a null string throws; an unknown
         * id leaves the type at 0.
         */
        public AssignmentData(int itemIndex, String partId, String partTime, String studyPart, boolean useSchedulesParts) {
            slotIndex = itemIndex;
            if (StringUtils.equalsNullSafe(studyPart, "V")) {
                video = true;
            } else if (useSchedulesParts) {
                studyPointText = studyPart;
            } else {
                studyPoint = AppUtils.parseIntSafe(studyPart);
            }
            switch (partId) {
                case "C":
                case "R":
                    assignmentType = 30;
                    break;

                case "D":
                    // "D" with "V" becomes type 5 and drops the video flag set above; any other
                    // "D" becomes type 70.
                    if (StringUtils.equalsNullSafe(studyPart, "V")) {
                        assignmentType = 5;
                        video = false;
                    } else {
                        assignmentType = 70;
                    }
                    break;

                case "DP":
                    assignmentType = 5;
                    break;

                case "E1":
                    assignmentType = 65;
                    break;

                case "E2":
                    assignmentType = 66;
                    break;

                case "E":
                case "F":
                    assignmentType = 60;
                    break;

                case "L":
                    assignmentType = 10;
                    break;

                case "I":
                    assignmentType = 20;
                    break;
            }
            minutes = AppUtils.parseIntSafe(partTime);
        }
    }
}
