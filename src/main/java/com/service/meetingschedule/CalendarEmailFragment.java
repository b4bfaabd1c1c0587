/*
 * Builds a per-person schedule summary and a calendar file, then emails both from a background
 * thread. showEmailDialog collects and checks the sender and copy addresses, saves them to shared
 * preferences and starts a thread running createSendTask. That task splits the comma-separated ids
 * and calls sendToRecipient for each one. sendToRecipient loads that person's bundle and calls
 * buildCalendar, which runs the database queries for each enabled profile. Those queries fill a
 * sorted list of CalendarEntry lines for the HTML body and an ICalExporter whose events are
 * written to an .ics file in the cache directory. Progress goes to the hosting activity through
 * ProgressListener, and the static cancelled flag ties the dialog, the send loop and the
 * authorization handling together.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.HtmlMessageBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Retained fragment that holds the pending selection and drives both the address dialog and the
 * send thread. The hosting activity must implement ProgressListener, because onAttach casts the
 * activity to that interface.
 */
public class CalendarEmailFragment extends Fragment {
    /**
     * Selection set by the two-argument constructor or by updateSelection. onCreate opens the
     * dialog only when this is non-null, so an instance made with the empty constructor shows
     * nothing on creation.
     */
    private Bundle arguments;
    private String idList;
    /**
     * Set in onAttach and cleared in onDetach. reportProgress and notifyFinished read it into a
     * local first, so the worker thread checks and calls the same reference even if onDetach
     * clears the field in between.
     */
    private ProgressListener listener;
    /**
     * Static, so every instance shares it. showEmailDialog resets it to false, sendToRecipient
     * sets it to true when authorization needs the user, and the send loop checks it after each
     * recipient.
     */
    public static boolean cancelled = false;

    /**
     * Empty constructor, as fragments need for recreation by the framework. It leaves arguments
     * null, so onCreate opens no dialog.
     */
    public CalendarEmailFragment() {
    }

    public CalendarEmailFragment(Bundle arguments, String idList) {
        this.arguments = arguments;
        this.idList = idList;
    }

    /**
     * Called again when the fragment already exists: takes the new selection and shows the dialog
     * for it.
     */
    public void updateSelection(Bundle arguments, String idList) {
        this.arguments = arguments;
        this.idList = idList;
        showEmailDialog(arguments, idList);
    }

    /**
     * Callbacks to the hosting activity. onAppFileStart is called on the UI thread once OK passes
     * validation and before the thread starts. onProgress and onFinish are called from the worker
     * thread, so implementations must not touch views directly.
     */
    interface ProgressListener {
        void onAppFileStart();
        void onProgress(int percent, int total);
        void onFinish();
    }

    /**
     * Wraps one send run. It sends to each id in turn, counts successes and failures, and then
     * reports a summary. It runs on a plain Thread, not the UI thread.
     */
    private Runnable createSendTask(final EmailRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // This return comes before the try block, so a run that finds the activity already
                // gone never calls onFinish.
                if (AppMessenger.isActivityGone(activity)) {
                    return;
                }

                try {
                    // Build recipient list
                    String[] recipients = request.ids.split(",");

                    // ids is comma separated, so "4,9,12" gives three recipients. An id that
                    // Long.parseLong cannot read throws NumberFormatException, which
                    // sendToRecipient does not catch. That exception ends the loop and lands in
                    // the outer catch.
                    int total = recipients.length;
                    int index = 0;
                    int success = 0;
                    int fail = 0;

                    // Reports zero progress out of the total before the first send.
                    reportProgress(index, total);

                    // Recipients are handled one at a time in list order. A false result from
                    // sendToRecipient counts as a failure, whatever the cause was.
                    for (String idString : recipients) {
                        if (sendToRecipient(activity, request, idString)) {
                            success++;
                        } else {
                            fail++;
                        }

                        // The flag is checked after the current recipient has been counted. A
                        // recipient whose send set the flag therefore counts as a failure, gets no
                        // progress report, and all later ids are skipped.
                        if (cancelled) {
                            break;
                        }

                        reportProgress(index++, total);
                    }

                    // Nothing is shown only when the run was cancelled and nothing succeeded. For
                    // example, if the first recipient triggers the authorization prompt, success
                    // is 0 and cancelled is true, so no message appears.
                    if (success > 0 || !cancelled) {
                        // A quantity string resource picked by the success count. The same count
                        // is also passed as its format argument, so plural wording and number
                        // agree.
                        String msg = activity.getResources().getQuantityString(2131689476, success, success);
                        StringBuilder sb = new StringBuilder(msg);

                        // Failures are listed in a dialog only for runs that were not cancelled. A
                        // cancelled run that had successes falls to the toast, which shows only
                        // the success line.
                        if (fail > 0 && !cancelled) {
                            sb.append("\n").append(activity.getResources().getQuantityString(2131689475, fail, fail));

                            // Final local copy, so the anonymous Runnable below can capture the
                            // builder.
                            final StringBuilder message = sb;

                            if (!AppMessenger.isActivityGone(activity)) {
                                // The dialog has to be built and shown on the UI thread, because
                                // this code runs on the worker thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            new AlertDialog.Builder(activity)
                                                    .setIcon(AppUtils.getSecondaryIcon(activity))
                                                    .setTitle(2131755656)
                                                    .setMessage(message.toString())
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .show();
                                        } catch (Exception ex) {
                                            // A failure while showing the dialog is reported here
                                            // rather than escaping the UI-thread Runnable.
                                            AppMessenger.reportActivityException(ex, activity);
                                        }
                                    }
                                });
                            }
                        } else {
                            AppMessenger.showShortToast(activity, sb.toString());
                        }
                    }
                } catch (Exception ex) {
                    // Catches anything the loop throws, including an unreadable id, so the summary
                    // step is skipped but the thread does not die with an uncaught exception.
                    AppMessenger.reportActivityException(ex, activity);
                } finally {
                    // Runs after normal completion, a cancel break or an exception, so the
                    // activity is told the run ended in each of those cases.
                    notifyFinished();
                }
            }
        };
    }

    private static boolean validateEmailField(EditText textField, Context context) {
        String value = textField.getText().toString();

        if (value.length() == 0) {
            textField.setError(null);
            return true;
        } else if (value.endsWith("@gmail.com")) {
            textField.setError(null);
            return true;
        } else {
            textField.setError(context.getString(2131755071));
            textField.requestFocus();
            return false;
        }
    }

    /**
     * One line of the HTML summary. Entries sort by day first and then by sortKey. It uses the raw
     * Comparable type, so compareTo casts its argument, and Collections.sort over a List of
     * CalendarEntry works through that cast.
     */
    private static class CalendarEntry
            implements Comparable {

        private SimpleDate date;
        /**
         * Null for entries made with the two-argument constructor, as task rows are. When set, it
         * holds a start hour or meeting label, and those compare as plain strings, character by
         * character, not as numbers.
         */
        private String sortKey;
        private String text;

        public CalendarEntry(SimpleDate date0, String text0) {
            date = date0;
            text = text0;
        }

        public CalendarEntry(SimpleDate date0, String sortKey0, String text0) {
            this(date0, text0);
            sortKey = sortKey0;
        }

        @Override
        public int compareTo(Object another) {
            return compareEntries((CalendarEntry)another);
        }

        /**
         * Different days are ordered by compareDate. On the same day, two keyed entries compare
         * their keys, a keyed entry comes before an unkeyed one, and two unkeyed entries return 0.
         * Collections.sort is stable, so unkeyed entries on one day keep the order in which they
         * were added.
         */
        public int compareEntries(CalendarEntry another) {
            if (!date.isSameDay(another.getDate())) {
                return date.compareDate(another.getDate());
            }

            if (sortKey != null && another.getSortKey() != null) {
                return sortKey.compareTo(another.getSortKey());
            }

            if (sortKey != null) {
                return -1;
            }

            if (another.getSortKey() != null) {
                return 1;
            }

            return 0;
        }

        public SimpleDate getDate() {
            return date;
        }

        public String getSortKey() {
            return sortKey;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Resolves the label from a string resource id, then delegates to addRecordsFromQuery. The
     * counselor rows call that method directly because their label joins two resources.
     */
    private static void addSimpleRecords(Context context, MeetingScheduleDatabase database, long idSchedule,
                                         SimpleDate date, int option, List<CalendarEntry> list,
                                         DateUtils.ICalExporter exporter, String idField, int textId) {
        String text = context.getString(textId);

        addRecordsFromQuery(context, database, idSchedule, date, option, list, exporter, idField, text);
    }

    /**
     * For each row that queryMidweekAssignmentIds returns for the given column name, it builds the
     * week date from Year, Month and Day, then asks loadMeetingTime for that week's meeting. The
     * meeting's date and label, not the row's week date, become the entry date, the sort key and
     * the event time. Each row also adds a midweek event keyed by its _id and titled with the
     * given text.
     */
    private static void addRecordsFromQuery(Context context, MeetingScheduleDatabase database, long idSchedule,
                                            SimpleDate date, int option, List<CalendarEntry> list,
                                            DateUtils.ICalExporter exporter, String idField, String text) {
        Cursor cursor = null;

        try {
            cursor = database.queryMidweekAssignmentIds(idSchedule, date, option, idField);

            // A null cursor and an empty cursor both add nothing. The finally block still closes a
            // non-null cursor, even if the loop throws.
            if (cursor != null && cursor.moveToFirst()) {
                int _id = cursor.getColumnIndex("_id");
                int colYear = cursor.getColumnIndex("Year");
                int colMonth = cursor.getColumnIndex("Month");
                int colDay = cursor.getColumnIndex("Day");

                do {
                    SimpleDate weekDate = new SimpleDate(cursor, colYear, colMonth, colDay);
                    MeetingScheduleDatabase.Assignment assignment
                            = database.loadMeetingTime(weekDate, false);

                    CalendarEntry entry
                            = new CalendarEntry(assignment.assignment, assignment.label, text);
                    list.add(entry);

                    DateUtils.ICalExporter.CalendarEvent event
                            = exporter.addEvent(cursor.getLong(_id), EventType.midweek.ordinal(),
                                                assignment.assignment, assignment.label);
                    event.setSummary(text);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists each service-assignment row as its hour range, two label resources, the other people
     * in the same slot, and the location in brackets. Each row also adds an event that runs from
     * the start hour to the end hour on that day. The event id is the negated idAssignment, with
     * the publicWitnessing type.
     */
    private static void addMeetingRows(Context context, MeetingScheduleDatabase database, long idSchedule,
                                       SimpleDate date, int option, List<CalendarEntry> list,
                                       DateUtils.ICalExporter exporter) {
        Cursor cursor = null;

        try {
            cursor = database.getServiceAssignments(idSchedule, date, option);

            if (cursor != null && cursor.moveToFirst()) {
                int colYear = cursor.getColumnIndex("Year");
                int colMonth = cursor.getColumnIndex("Month");
                int colDay = cursor.getColumnIndex("Day");
                int idAssignment = cursor.getColumnIndex("idAssignment");
                int hourStart = cursor.getColumnIndex("HourStart");
                int hourEnd = cursor.getColumnIndex("HourEnd");
                int location = cursor.getColumnIndex("LocationName");

                do {
                    SimpleDate weekDate = new SimpleDate(cursor, colYear, colMonth, colDay);

                    String startHour = cursor.getString(hourStart);
                    String endHour = cursor.getString(hourEnd);
                    StringBuilder text = new StringBuilder();
                    // appendWithArrow returns a builder, and that builder receives the end hour
                    // directly.
                    ScheduleNavigator.appendWithArrow(text, startHour).append(endHour);
                    text.append(context.getString(2131755337)).append(" ")
                            .append(context.getString(2131755485));

                    // joinNames puts ", " before every name. substring(2) drops the leading pair,
                    // so ", X, Y" becomes "X, Y".
                    StringBuilder names = joinNames(database, cursor.getLong(idAssignment), cursor.getString(hourStart),
                            cursor.getString(hourEnd), idSchedule);

                    // Stays empty when nobody else shares the slot. In that case the text line has
                    // only the location in brackets, and the event description is an empty string.
                    String volunteers = "";
                    if (names.length() > 0) {
                        volunteers = context.getString(2131755824).concat(" ").concat(names.substring(2)).concat(" ");
                    }

                    text.append(lineBreak()).append(volunteers)
                            .append("(").append(cursor.getString(location)).append(")");

                    CalendarEntry entry = new CalendarEntry(weekDate, startHour, text.toString());
                    list.add(entry);

                    DateUtils.ICalExporter.CalendarEvent event
                            = exporter.addEvent(-cursor.getLong(idAssignment), EventType.publicWitnessing.ordinal(),
                                                weekDate, startHour);
                    event.setEnd(weekDate, endHour)
                            .setSummary(context.getString(2131755485))
                            .setDescription(volunteers)
                            .setLocation(cursor.getString(location));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists each conductor-assignment row as its start hour joined to the label resource. The
     * location line, and the event location, are added only when that column is not SQL NULL. The
     * start hour is both the entry sort key and the event time.
     */
    private static void addFieldServiceRows(Context context, MeetingScheduleDatabase database, long idSchedule,
                                            SimpleDate date, int option, List<CalendarEntry> list,
                                            DateUtils.ICalExporter exporter) {
        Cursor cursor = null;

        try {
            cursor = database.queryConductorAssignments(idSchedule, date, option);

            if (cursor != null && cursor.moveToFirst()) {
                int _id = cursor.getColumnIndex("_id");
                int colYear = cursor.getColumnIndex("Year");
                int colMonth = cursor.getColumnIndex("Month");
                int colDay = cursor.getColumnIndex("Day");
                int hourStart = cursor.getColumnIndex("HourStart");
                int location = cursor.getColumnIndex("LocationName");

                do {
                    SimpleDate weekDate = new SimpleDate(cursor, colYear, colMonth, colDay);

                    String start = cursor.getString(hourStart);
                    StringBuilder text = new StringBuilder();
                    text.append(
                            StringUtils.joinWithSuffix(
                                    context,
                                    cursor.getString(hourStart),
                                    context.getString(2131755468)
                            )
                    );

                    DateUtils.ICalExporter.CalendarEvent event
                            = exporter.addEvent(cursor.getLong(_id), EventType.fieldService.ordinal(),
                                    weekDate, start);
                    event.setSummary(context.getString(2131755468));

                    if (!cursor.isNull(location)) {
                        text.append(lineBreak()).append("(").append(cursor.getString(location)).append(")");

                        event.setLocation(cursor.getString(location));
                    }

                    CalendarEntry entry = new CalendarEntry(weekDate, start, text.toString());
                    list.add(entry);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the student-assignment lines. The text holds an optional "N. " number, the assignment
     * name, the minutes, and then either an assistant line or a study-point and name line,
     * followed by an optional hall line. For example, Number 3, Assignment 0 and OtherTxt
     * "Reading" give text starting "3. Reading", and that same string is the event summary.
     */
    private static void addStudentRows(Context context, MeetingScheduleDatabase database, long idSchedule,
                                       SimpleDate date, int option, List<CalendarEntry> list,
                                       DateUtils.ICalExporter exporter) {
        Cursor cursor = null;

        try {
            cursor = database.queryStudentAssignments(idSchedule, date, option);

            if (cursor != null && cursor.moveToFirst()) {
                int _id = cursor.getColumnIndex("_id");
                int colYear = cursor.getColumnIndex("Year");
                int colMonth = cursor.getColumnIndex("Month");
                int colDay = cursor.getColumnIndex("Day");
                int assignment = cursor.getColumnIndex("Assignment");
                int otherTxt = cursor.getColumnIndex("OtherTxt");
                int number = cursor.getColumnIndex("Number");
                int studyPoint = cursor.getColumnIndex("StudyPoint");
                int studyPointTxt = cursor.getColumnIndex("StudyPointTxt");
                int time = cursor.getColumnIndex("Time");
                int hall = cursor.getColumnIndex("Hall");
                int assistant = cursor.getColumnIndex("Assistant");
                int fullName = cursor.getColumnIndex("FullName");

                do {
                    SimpleDate simpleDate = new SimpleDate(cursor, colYear, colMonth, colDay);

                    // The week's hour from the database is the sort key and the event time for
                    // every row in that week, whatever the row's own number is.
                    String startHour = database.getHourForWeek(simpleDate, false);

                    StringBuilder text = new StringBuilder();
                    StringBuilder sortKey = new StringBuilder();
                    StringBuilder description = new StringBuilder();

                    String lineBreak = lineBreak();
                    StringBuilder assignmentName;

                    /* Number */
                    if (cursor.getInt(number) > 0) {
                        text.append(cursor.getInt(number)).append(". ");
                        sortKey.append(cursor.getInt(number)).append(". ");
                    }

                    String assignmentNameString;

                    // Only assignment code 0 reads OtherTxt. Any other code, or an empty OtherTxt,
                    // falls back to ScheduleHelper's name for that code and date.
                    if (cursor.getInt(assignment) == 0) {
                        assignmentNameString = cursor.getString(otherTxt);
                    } else {
                        assignmentNameString = null;
                    }

                    if (StringUtils.isEmpty(assignmentNameString)) {
                        assignmentNameString = ScheduleHelper.getAssignmentName(context, cursor.getInt(assignment), simpleDate);
                    }

                    text.append(assignmentNameString);
                    // append returns the same builder, so assignmentName and sortKey are one
                    // object. It ends up as the event summary, while the entry itself sorts on
                    // startHour.
                    assignmentName = sortKey.append(assignmentNameString);

                    // The minutes go on the visible line only when positive. The non-assistant
                    // branch also puts them on their own line in the description.
                    if (cursor.getInt(time) > 0) {
                        text.append(" ").append(context.getString(2131755507, String.valueOf(cursor.getInt(time))));
                    }

                    long eventId;

                    // Assistant rows, where Assistant is 1, show the assistant line built from
                    // FullName. Their description holds only the assignment name, and their event
                    // id is the negated _id. Other rows use _id as it is.
                    if (cursor.getInt(assistant) == 1) {
                        String assistantTxt = context.getString(2131755441, String.valueOf(cursor.getString(fullName)));
                        text.append(lineBreak).append(assistantTxt);

                        description.append(assignmentNameString);
                        eventId = -cursor.getLong(_id);
                    } else {
                        eventId = cursor.getLong(_id);

                        /* Study point */
                        String studyPointName = cursor.getString(studyPointTxt);
                        // When StudyPointTxt is empty, a non-zero StudyPoint number is formatted
                        // through a resource. A zero number leaves the study point null.
                        if (StringUtils.isEmpty(studyPointName)) {
                            int studyPointVal = cursor.getInt(studyPoint);
                            if (studyPointVal != 0) {
                                studyPointName = context.getString(2131755793, studyPointVal);
                            }
                        }
                        // A non-empty FullName is joined to the study-point text, so the line can
                        // carry both, or just the name.
                        if (!StringUtils.isEmpty(cursor.getString(fullName))) {
                            studyPointName = StringUtils.joinWithBullet(studyPointName, StringUtils.joinResourceText(context, 2131755440, cursor.getString(fullName)));
                        }

                        if (!StringUtils.isEmpty(studyPointName)) {
                            text.append(lineBreak).append(studyPointName);
                            description.append(studyPointName);
                        }

                        /* Minutes */
                        if (cursor.getInt(time) > 0) {
                            description.append("\n").append(context.getString(2131755507, String.valueOf(cursor.getInt(time))));
                        }
                    }

                    /* Hall */
                    String hallName = ScheduleHelper.getHallName(context, cursor.getInt(hall));
                    // The hall line is added to both the text and the description only when
                    // getHallName returns non-null for the hall code.
                    if (hallName != null) {
                        text.append(lineBreak).append(context.getString(2131755577)).append(" ").append(hallName);
                        description.append("\n").append(context.getString(2131755577)).append(" ").append(hallName);
                    }

                    CalendarEntry entry = new CalendarEntry(simpleDate, startHour, text.toString());
                    list.add(entry);

                    DateUtils.ICalExporter.CalendarEvent event
                            = exporter.addEvent(eventId, EventType.student.ordinal(), simpleDate, startHour);
                    event.setSummary(assignmentName.toString());
                    // The description is set only when something was collected. addWeekendRows
                    // always sets it, even when it is empty.
                    if (description.length() > 0) {
                        event.setDescription(description.toString());
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The field argument chooses both the column for the query and the formatting branch.
     * "idChairman", "idStudent" and "idSymposium" add detail lines, and any other field, such as
     * "idPrayerC", gets only the label. The date and time come from loadMeetingTime, as in
     * addRecordsFromQuery.
     */
    private static void addWeekendRows(Context context, MeetingScheduleDatabase database, long idSchedule,
                                       SimpleDate date, int option, List<CalendarEntry> list,
                                       DateUtils.ICalExporter exporter,
                                       String field, int textId) {
        Cursor cursor = null;

        try {
            cursor = database.queryPublicTalkAssignments(idSchedule, date, option, field);

            if (cursor != null && cursor.moveToFirst()) {
                int _id = cursor.getColumnIndex("_id");
                int colYear = cursor.getColumnIndex("Year");
                int colMonth = cursor.getColumnIndex("Month");
                int colDay = cursor.getColumnIndex("Day");
                int fullName = cursor.getColumnIndex("FullName");
                int congregation = cursor.getColumnIndex("Congregation");
                int symposiumName = cursor.getColumnIndex("SymposiumName");
                int number = cursor.getColumnIndex("Number");
                int title = cursor.getColumnIndex("Title");
                int song = cursor.getColumnIndex("Song");

                do {
                    SimpleDate simpleDate = new SimpleDate(cursor, colYear, colMonth, colDay);
                    MeetingScheduleDatabase.Assignment assignment = database.loadMeetingTime(simpleDate, false);

                    StringBuilder text = new StringBuilder();
                    text.append(context.getString(textId));

                    DateUtils.ICalExporter.CalendarEvent event
                            = exporter.addEvent(cursor.getLong(_id), EventType.weekend.ordinal(),
                                                assignment.assignment, assignment.label);

                    event.setSummary(context.getString(textId));
                    StringBuilder description = new StringBuilder();

                    // Chairman rows add the song, the speaker with their congregation in brackets,
                    // the symposium name and the talk title. Each is included only when its column
                    // has a value.
                    if (StringUtils.equalsNullSafe(field, "idChairman")) {
                        if (!cursor.isNull(song)) {
                            text.append(lineBreak())
                                    .append(StringUtils.joinResourceText(context, 2131755790, String.valueOf(cursor.getInt(song))));

                            description.append("\n")
                                    .append(StringUtils.joinResourceText(context, 2131755790, String.valueOf(cursor.getInt(song))))
                            ;
                        }

                        if (!StringUtils.isEmpty(cursor.getString(fullName))) {
                            text.append(lineBreak())
                                    .append(StringUtils.joinResourceText(context, 2131755556, cursor.getString(fullName)));

                            description
                                    .append(StringUtils.joinResourceText(context, 2131755556, cursor.getString(fullName)));

                            if (!StringUtils.isEmpty(cursor.getString(congregation))) {
                                text.append(" (").append(cursor.getString(congregation)).append(")");
                                description.append(" (").append(cursor.getString(congregation)).append(")");
                            }
                        }

                        if (!StringUtils.isEmpty(cursor.getString(symposiumName))) {
                            text.append(lineBreak())
                                    .append(StringUtils.joinResourceText(context, 2131755571, cursor.getString(symposiumName)));

                            description.append("\n")
                                    .append(StringUtils.joinResourceText(context, 2131755571, cursor.getString(symposiumName)));
                        }

                        if (!StringUtils.isEmpty(cursor.getString(title))) {
                            text.append(lineBreak())
                                    .append(StringUtils.joinResourceText(context, 2131755814, cursor.getString(title)));


                            description.append("\n")
                                    .append(StringUtils.joinResourceText(context, 2131755814, cursor.getString(title)));
                        }
                    } else if (StringUtils.equalsNullSafe(field, "idStudent")) {
                        // Student rows put the title on the same line after a separator resource,
                        // followed by the number in brackets when that column is not NULL.
                        if (!StringUtils.isEmpty(cursor.getString(title))) {
                            text.append(context.getString(2131755337)).append(" ")
                                    .append(cursor.getString(title));

                            description.append("\n")
                                    .append(cursor.getString(title));

                            if (!cursor.isNull(number)) {
                                text.append(" (").append(cursor.getInt(number)).append(")");

                                description.append(" (").append(cursor.getInt(number)).append(")");
                            }
                        }

                        if (!StringUtils.isEmpty(cursor.getString(symposiumName))) {
                            text.append(lineBreak())
                                    .append(StringUtils.joinResourceText(context, 2131755571, cursor.getString(symposiumName)));

                            description.append(" (")
                                    .append(StringUtils.joinResourceText(context, 2131755571, cursor.getString(symposiumName)));
                        }
                    } else if (StringUtils.equalsNullSafe(field, "idSymposium")) {
                        // Symposium rows add the title and number, then FullName formatted through
                        // a resource.
                        if (!StringUtils.isEmpty(cursor.getString(title))) {
                            text.append(lineBreak())
                                    .append(cursor.getString(title));

                            description.append("\n")
                                    .append(cursor.getString(title));

                            if (!cursor.isNull(number)) {
                                text.append(" (").append(cursor.getInt(number)).append(")");
                                description.append(" (").append(cursor.getInt(number)).append(")");
                            }
                        }

                        if (!StringUtils.isEmpty(cursor.getString(fullName))) {
                            text.append(lineBreak())
                                    .append(StringUtils.joinResourceText(context, 2131755571, cursor.getString(fullName)));

                            description.append("\n")
                                    .append(StringUtils.joinResourceText(context, 2131755571, cursor.getString(fullName)));
                        }
                    }

                    // Always set, so the event carries an empty description when no detail column
                    // had a value.
                    event.setDescription(description.toString());

                    CalendarEntry entry = new CalendarEntry(assignment.assignment, assignment.label, text.toString());
                    list.add(entry);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one entry per task row, using the Task text and the week date. No calendar event is
     * created. These entries have no sort key, so they follow the keyed entries of the same day.
     */
    private static void addTaskRows(MeetingScheduleDatabase database, long idSchedule,
                                    SimpleDate date, int option, List<CalendarEntry> list,
                                    DateUtils.ICalExporter exporter) {
        Cursor cursor = null;

        try {
            cursor = database.queryTaskAssignmentsForBrother(idSchedule, date, option);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int colYear = cursor.getColumnIndex("Year");
                    int colMonth = cursor.getColumnIndex("Month");
                    int colDay = cursor.getColumnIndex("Day");
                    int task = cursor.getColumnIndex("Task");

                    do {
                        SimpleDate simpleDate = new SimpleDate(cursor, colYear, colMonth, colDay);

                        CalendarEntry entry = new CalendarEntry(simpleDate, cursor.getString(task));
                        list.add(entry);

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the field once, so a concurrent onDetach that nulls it between the check and the call
     * cannot cause a NullPointerException.
     */
    private void notifyFinished() {
        ProgressListener current = listener;
        if (current != null) {
            current.onFinish();
        }
    }

    /**
     * The HTML body built by buildCalendar, plus the .ics file and the Uri the exporter returns
     * for it. Both stay null until the export step at the end of buildCalendar.
     */
    static class CalendarResult
            extends HtmlMessageBuilder {

        public Uri uri = null;
        public File file = null;

        public CalendarResult(Context context) {
            super(context);
        }
    };

    /**
     * Opens the database, reads idSchedule from the bundle's "_id", and runs the query helpers
     * each enabled profile needs. All of them fill one entry list and one exporter. It sorts the
     * entries, renders them grouped by day, writes the .ics file and returns the result. Any
     * exception is reported and gives null, which sendToRecipient counts as a failure. The
     * database is closed in every case.
     */
    public static CalendarResult buildCalendar(
            Context context0,
            SimpleDate simpleDate,
            int option,
            Bundle weekend) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context0, true);
        CalendarResult result;

        try {
            db.setDefaultOrder();

            long idSchedule = weekend.getLong("_id");

            ScheduleNavigator.ProfilePreferences preferences = new ScheduleNavigator.ProfilePreferences(context0);

            List<CalendarEntry> entryList = new ArrayList<CalendarEntry>();

            DateUtils.ICalExporter exporter = new DateUtils.ICalExporter();

            // Midweek sections run in this order: student rows first, then one column per helper
            // call. Each call adds to the same list and exporter.
            if (preferences.lmmoProfile) {
                addStudentRows(context0, db, idSchedule, simpleDate, option, entryList, exporter);
                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idChairmanLAMM", 2131755603);
                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idPrayerO", 2131755483);

                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idTreasures", 2131755429);
                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idGems", 2131755423);
                // The counselor labels join two resources, so they bypass addSimpleRecords, which
                // takes only a single resource id.
                addRecordsFromQuery(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idCounselor1",
                        StringUtils.joinResources(context0, 2131755663, 2131755420));
                addRecordsFromQuery(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idCounselor2",
                        StringUtils.joinResources(context0, 2131755665, 2131755420));

                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idLiving1", 2131755425);
                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idLiving2", 2131755426);
                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idLiving3", 2131755427);

                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idCongregationBS", 2131755421);
                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idReaderBS", 2131755496);
                addSimpleRecords(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idPrayerC", 2131755482);
            }

            // Either of these two profiles adds the four weekend queries. The last field,
            // "idPrayerC", matches no formatting branch in addWeekendRows, so its lines show only
            // the label.
            if (preferences.cbeProfile || preferences.ptcProfile) {
                addWeekendRows(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idChairman", 2131755602);
                addWeekendRows(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idStudent", 2131755757);
                addWeekendRows(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idSymposium", 2131755570);
                addWeekendRows(context0, db, idSchedule, simpleDate, option, entryList, exporter,
                        "idPrayerC", 2131755482);
            }

            if (preferences.cbeProfile) {
                addTaskRows(db, idSchedule, simpleDate, option, entryList, exporter);
            }

            if (preferences.soProfile) {
                addFieldServiceRows(context0, db, idSchedule, simpleDate, option, entryList, exporter);
                addMeetingRows(context0, db, idSchedule, simpleDate, option, entryList, exporter);
            }

            // Orders entries through compareEntries: by day, then by sort key. The stable sort
            // keeps the query order for entries that compare equal.
            Collections.sort(entryList);

            result = new CalendarResult(context0);
            SimpleDate date = new SimpleDate();

            int count = 0;
            for (CalendarEntry entry : entryList) {
                // A bold bullet header with the date and long weekday is written whenever an
                // entry's day differs from the previous entry's day. Entries of one day therefore
                // fall under a single header.
                if (!date.isSameDay(entry.getDate())) {
                    date = entry.getDate().copy();

                    // count counts entries already written. A blank gap goes before every header
                    // except the first.
                    if (count > 0) {
                        result.appendLineBreak().appendLineBreak();
                    }

                    result.appendBoldLine("\u2022 ".concat(date.formatDate(context0)).concat(" (")
                            .concat(date.getLongWeekdayName(context0)).concat(")"));
                }

                // Four spacers indent each entry under its header. lineBreak indents the entry's
                // own continuation lines with four no-break spaces.
                result.appendSpacer().appendSpacer().appendSpacer().appendSpacer()
                        .appendRaw(entry.getText())
                        .appendLineBreak();

                count++;
            }

            // The name is "calendar_", the compact date, "_", idSchedule and ".ics", so schedule
            // 42 gives a name ending "_42.ics". A later build for the same date and schedule
            // reuses that path in the cache directory.
            result.file = new File(context0.getCacheDir(), "calendar_".concat(simpleDate.toCompactDate()).concat("_")
                    .concat(String.valueOf(idSchedule)).concat(".ics"));

            result.uri = exporter.exportToFile(context0, result.file);
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context0);

            return null;
        } finally {
            db.closeAll();
        }

        return result;
    }

    /**
     * An HTML line break followed by four no-break spaces, so an entry's detail lines start
     * indented like its first line.
     */
    private static String lineBreak() {
        return "<br></br>\u00a0\u00a0\u00a0\u00a0";
    }

    /**
     * Reads column 0 of each row returned by queryOtherPublishersInSlot and puts ", " before every
     * value. It returns an empty builder when there are no rows or no cursor, so callers must
     * check the length before stripping the first two characters.
     */
    private static StringBuilder joinNames(MeetingScheduleDatabase database, long idAssignment, String hourStart,
                                           String hourEnd, long idSchedule) {
        Cursor cursor = null;
        StringBuilder names = new StringBuilder();

        try {
            cursor = database.queryOtherPublishersInSlot(idAssignment, hourStart, hourEnd, idSchedule);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        names.append(", ").append(cursor.getString(0));
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return names;
    }

    /**
     * Snapshot of the dialog values handed to the worker thread: the sender and copy addresses,
     * the comma-separated ids, and the day and option taken from the bundle.
     */
    static class EmailRequest {
        String fromAddress;
        String ccAddress;
        String ids;
        SimpleDate day;
        int option;
    }

    /**
     * Returns true only after sendMail returns normally. A null bundle, a null calendar, or any
     * caught exception gives false. The subject is a resource formatted with the person's
     * FullName. The body is the plain-text form of the HTML, and the .ics file is attached under
     * the name "Calendar.ics", sent to the bundle's Email value.
     */
    private boolean sendToRecipient(Activity activity, EmailRequest request, String id) {
        try {
            Bundle weekend = ScheduleNavigator.loadSpecialEventBundle(Long.parseLong(id), activity);
            if (weekend != null) {
                CalendarResult message = CalendarEmailFragment.buildCalendar(activity, request.day, request.option, weekend);
                if (message != null) {
                    String name = weekend.getString("FullName");
                    String recipient = weekend.getString("Email");

                    GmailSender.sendMail(
                            activity,
                            request.fromAddress,
                            recipient,
                            request.ccAddress,
                            StringUtils.joinResourceText(activity, 2131755436, name),
                            message.toPlainString(),
                            new GmailSender.Attachment(
                                    message.file,
                                    "Calendar.ics"
                            )
                    );

                    return true;
                }
            }
        } catch (javax.mail.internet.AddressException ex) {
            AppMessenger.reportActivityException(ex, activity);
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException ex) {
            // The flag is set before the authorization activity starts, so the loop stops after
            // this recipient instead of prompting once per remaining id.
            cancelled = true;

            activity.startActivityForResult(ex.getIntent(), 2842);
        } catch (ExceptionInInitializerError err) {
            AppMessenger.reportError(err, activity);
        } catch (Error err) {
            AppMessenger.reportError(err, activity);
        } catch (javax.mail.MessagingException ex) {
            AppMessenger.reportActivityException(ex, activity);
        } catch (IOException ex) {
            AppMessenger.reportActivityException(ex, activity);
        }

        return false;
    }

    private void reportProgress(int percent, int total) {
        ProgressListener current = listener;
        if (current != null) {
            current.onProgress(percent, total);
        }
    }

    /**
     * Resets the shared cancel flag and prefills both fields from the saved "EmailFrom" and
     * "EmailCC" preferences, which default to empty. It then shows a dialog that cannot be
     * cancelled by tapping outside or pressing back. Validation, saving and starting the send
     * thread all happen in the OK handler installed after show.
     */
    public void showEmailDialog(final Bundle weekend, final String idStrings) {
        cancelled = false;

        final Context context = getContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String sFromAddress = preferences.getString("EmailFrom", "");
        String sCCAddress = preferences.getString("EmailCC", "");

        View contentView = AppUtils.inflateLayout(context, 2131492955);
        StringUtils.appendSuffixToViewIds(context, contentView, R.id.emailTR, R.id.emailTV);

        final EditText fromField = (EditText)contentView.findViewById(R.id.emailFrom);
        final EditText ccField = (EditText)contentView.findViewById(R.id.emailCc);

        fromField.setText(sFromAddress);
        ccField.setText(sCCAddress);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(AppUtils.getTintedIconDefault(context, 2131230938))
                .setTitle(2131755656)
                .setView(contentView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Placeholder listener. The real handler is attached after show, because
                    // getButton returns the button only once the dialog is shown. That handler
                    // replaces the default one, so the dialog stays open on invalid input.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sender address must be non-empty and pass the suffix check. The copy field
                // may stay empty, since validateEmailField accepts empty text.
                if (!AppUtils.validateNotEmpty(fromField, context)) {
                    return;
                }

                if (!validateEmailField(fromField, context)) {
                    return;
                }

                if (!validateEmailField(ccField, context)) {
                    return;
                }

                EmailRequest request = new EmailRequest();
                request.fromAddress = fromField.getText().toString();
                request.ccAddress = ccField.getText().toString();
                request.ids = idStrings;
                // Day and option are taken from the bundle when OK is pressed, so the worker
                // thread never reads the bundle.
                request.day = new SimpleDate(weekend);
                request.option = weekend.getInt("Option");

                // Saved before sending, so the next dialog opens with these addresses even if the
                // send fails.
                preferences.edit()
                        .putString("EmailFrom", request.fromAddress)
                        .putString("EmailCC", request.ccAddress)
                        .apply();

                // The dialog is dismissed explicitly, because the replacement click handler
                // bypasses the automatic dismiss.
                dialog.dismiss();

                if (listener != null) {
                    listener.onAppFileStart();
                }

                // The task runs on a new background thread, so database and network work stay off
                // the UI thread. The task checks for the activity only when it starts running.
                new Thread(createSendTask(request)).start();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance, with its fields and listener handling, survives activity recreation. A
        // retained fragment is not created again, so this dialog opens only on first creation.
        setRetainInstance(true);

        // Show the e-mail dialog as soon as the fragment is created
        if (arguments != null) {
            showEmailDialog(arguments, idList);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // keep the instance of the activity we're currently in at any one time
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement ProgressListener.
        listener = (ProgressListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so a send thread still running after detach stops calling into the old activity.
        listener = null;
    }

    /**
     * Each constant's ordinal is passed to addEvent as the event type, so reordering or inserting
     * constants changes those numbers.
     */
    private enum EventType {
        student,
        midweek,
        weekend,
        attendant,
        fieldService,
        publicWitnessing
    }
}
