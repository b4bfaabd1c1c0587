/*
 * Shows and exports the assignments of one student, optionally in assistant mode, filtered by
 * group and a sort keyword. The setters change studentId, groupId, sortOrder or assistantMode and
 * restart the loader only when a value differs. MeetingCursorLoader then reads those values from
 * the state bundle and queries MeetingScheduleDatabase off the main thread. The adapter's
 * ViewBinder shows or hides row views depending on whether AssignmentAssistant is null, which
 * separates assistant rows from student rows. buildLoaderTask runs the same query on a plain
 * thread and exports it as a table through FileUtils.exportCursorFile.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.cursorlist.CursorListFragment;
import app.cursorlist.LockScreenBase;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.DateUtils;

import data.CellVisitor;
import data.CursorTable;
import data.Workbook;

import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;

public class AssignmentListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks
{

    /**
     * Loader that turns the state bundle into a database query; the bundle keys must match what
     * saveExtraState writes.
     */
    public static final class MeetingCursorLoader extends LockScreenBase {

        private Context context;
        private long studentId;
        private long groupId;
        private boolean assistantMode;
        private String keyword;

        public MeetingCursorLoader(Context context, Bundle restoreState) {
            super(context);
            this.context = context;
            this.studentId = restoreState.getLong("idStudent");
            this.groupId = restoreState.getLong("idGroup");
            // The sort keyword is stored under CursorListFragment.sortKey and is passed to the
            // query as its keyword.
            this.keyword = restoreState.getString(CursorListFragment.sortKey);
            this.assistantMode = restoreState.getBoolean("AssignmentAssistant");
        }

        /**
         * Opens its own database instance per load and closes it in finally, whatever the query
         * outcome. getCount is called while the database is still open.
         */
        @Override
        public Cursor loadInBackground() {
            Cursor result = null;
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
            try {
                db.setDefaultOrder();
                result = db.queryAssignmentsForStudent(studentId, groupId, keyword, assistantMode);
                if (result != null) result.getCount(); // for loading
            } finally {
                db.closeDatabase();
            }
            return result;
        }
    }


    private long studentId;
    private boolean assistantMode;

    public AssignmentListFragment() {
    }

    /**
     * Shared binding for Time, WeekType and Hall. It returns true when it set the view itself and
     * false to let the adapter bind as usual. Time is shown only when it is non-zero and
     * requiredColumn is null or holds a null value. WeekType 1 hides the Hall name and makes the
     * header visible.
     */
    public static boolean bindCellView(Context context, View view, Cursor cursor, int columnIndex, String requiredColumn) {
        if (columnIndex == cursor.getColumnIndex("Time")) {
            if (cursor.getInt(columnIndex) != 0 && (requiredColumn == null || cursor.isNull(cursor.getColumnIndexOrThrow(requiredColumn)))) {
                ((TextView)view).setText(context.getString(R.string.mmef_Duration, String.valueOf(cursor.getInt(columnIndex))));
                view.setVisibility(View.VISIBLE);
            }
            else
                view.setVisibility(View.GONE);
            return true;
        }
        if (columnIndex == cursor.getColumnIndex("WeekType")) {
            // INVISIBLE rather than GONE keeps the header's space in the row layout.
            view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.INVISIBLE);
            return true;
        }
        if (columnIndex == cursor.getColumnIndex("Hall")) {
            int weekType = cursor.getInt(cursor.getColumnIndexOrThrow("WeekType"));
            ((TextView)view).setText(weekType == 1 ? "" : ScheduleHelper.getHallName(context, cursor.getInt(columnIndex)));
            return true;
        }
        return false;
    }

    /**
     * The from and to arrays are parallel, with 11 entries each, and must stay the same length and
     * order. AssistantName feeds fmms_ASSISTANT and AssignmentAssistant feeds fmms_ASSISTANT_NAME.
     */
    private SimpleCursorAdapter createAdapter() {
        final String[] from = new String[] {
                "Year", "Hall",
                "WeekType",
                "Assignment",
                "Time", "StudyPointTxt",
                "StudentName",
                "AssistantName", "AssignmentAssistant",
                "Notes", "AssignmentNotes"
        };
        final int[] to = new int[] {
                R.id.fmsl_DATE, R.id.fmsl_LOCATION, R.id.fmsl_HEADER,
                R.id.fmsl_CAPTION0, R.id.fmms_TIME, R.id.fmsl_CAPTION1, R.id.fmms_STUDENT,
                R.id.fmms_ASSISTANT, R.id.fmms_ASSISTANT_NAME, R.id.fmms_NOTES, R.id.fmms_ASSIGNMENT_NOTES
        };

        // The cursor starts as null and is supplied later by the loader.
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.service_meeting_schedule_member_list_row, null, from, to, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                int otherIdx = cursor.getColumnIndex("Assignment");
                // The assignment text appears only on rows where AssignmentAssistant is null. On
                // assistant rows it is blanked and hidden, and the AssignmentAssistant view
                // carries the text instead.
                if (columnIndex == otherIdx) {
                    if (cursor.isNull(cursor.getColumnIndexOrThrow("AssignmentAssistant"))) {
                        ((TextView)view).setText(ScheduleHelper.getAssignmentText(context, cursor, columnIndex));
                        view.setVisibility(View.VISIBLE);
                    }
                    else {
                        ((TextView) view).setText("");
                        view.setVisibility(View.GONE);
                    }
                    return true;
                }
                otherIdx = cursor.getColumnIndex("AssignmentAssistant");
                if (columnIndex == otherIdx) {
                    if (!cursor.isNull(columnIndex)) {
                        ((TextView) view).setText(ScheduleHelper.getAssignmentText(context, cursor, columnIndex));
                    }
                    else {
                        ((TextView) view).setText("");
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Year")) {
                    ((TextView)view).setText(new DateUtils.SimpleDate(cursor).formatDate(context));
                    return true;
                }
                // On student rows it only sets visibility and returns false, so the adapter writes
                // the name itself. On assistant rows it shows the role caption instead.
                if (columnIndex == cursor.getColumnIndex("AssistantName")) {
                    if (cursor.isNull(cursor.getColumnIndexOrThrow("AssignmentAssistant"))) {
                        view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                        return false;
                    }
                    else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(context.getString(R.string.general_text_role_mode));
                    }
                    return true;
                }
                // Returning false after setting visibility leaves the text to the adapter's
                // default binding.
                if (columnIndex == cursor.getColumnIndex("StudentName") ||
                    columnIndex == cursor.getColumnIndex("Notes") ||
                    columnIndex == cursor.getColumnIndex("AssignmentNotes")) {
                    view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    return false;
                }
                // On student rows it prefers StudyPointTxt; if that is null it falls back to the
                // numeric StudyPoint with a caption prefix, and hides the view if both are null.
                // On assistant rows it is always hidden.
                if (columnIndex == cursor.getColumnIndex("StudyPointTxt")) {
                    if (cursor.isNull(cursor.getColumnIndexOrThrow("AssignmentAssistant"))) {
                        if (!cursor.isNull(columnIndex)) {
                            ((TextView) view).setText(cursor.getString(columnIndex));
                            view.setVisibility(View.VISIBLE);
                        } else {
                            columnIndex = cursor.getColumnIndexOrThrow("StudyPoint");
                            if (!cursor.isNull(columnIndex)) {
                                ((TextView) view).setText(context.getString(R.string.general_text_student_townService) + " " + String.valueOf(cursor.getInt(columnIndex)));
                                view.setVisibility(View.VISIBLE);
                            }
                            else
                                view.setVisibility(View.GONE);
                        }
                    }
                    else
                        view.setVisibility(View.GONE);
                    return true;
                }
                // Passing "AssignmentAssistant" means Time is shown only on student rows.
                boolean result = AssignmentListFragment.bindCellView(context, view, cursor, columnIndex, "AssignmentAssistant");
                return result;
            }
        });
        return adapter;
    }

    /**
     * Boolean is compared after unboxing; an equal value does not trigger a reload.
     */
    public void setAssistantMode(Boolean mode) {
        if (assistantMode != mode) {
            assistantMode = mode;
            restartLoader();
        }
    }

    /**
     * The new student id is read from the bundle's BaseColumns._ID entry.
     */
    public void setStudentId(Bundle studentBundle) {
        if (studentId != studentBundle.getLong(BaseColumns._ID)) {
            studentId = studentBundle.getLong(BaseColumns._ID);
            restartLoader();
        }
    }

    /**
     * Assigns all four parameters without restarting the loader, so they apply at the next load.
     */
    public void initParams(long studentId, long groupId, String keyword, boolean assistantMode) {
        this.studentId = studentId;
        this.groupId = groupId;
        this.sortOrder = keyword;
        this.assistantMode = assistantMode;
    }

    /**
     * Only the student id and assistant mode are persisted here, under the same keys
     * MeetingCursorLoader reads.
     */
    @Override
    public void saveExtraState(Bundle outState) {
        outState.putLong("idStudent", studentId);
        outState.putBoolean("AssignmentAssistant", assistantMode);
    }

    @Override
    public void restoreExtraState(Bundle savedState) {
        studentId = savedState.getLong("idStudent");
        assistantMode = savedState.getBoolean("AssignmentAssistant");
    }

    public void setGroupId(long groupId) {
        if (this.groupId != groupId) {
            this.groupId = groupId;
            restartLoader();
        }
    }

    public void setSortOrder(String sortOrder, long groupId) {
        if (!StringUtils.areEqual(this.sortOrder, sortOrder) || this.groupId != groupId) {
            this.groupId = groupId;
            this.sortOrder = sortOrder;
            restartLoader();
        }
    }

    /**
     * The adapter must be set before the loader starts so delivered cursors have a target.
     */
    @Override
    public void onListCreated() {
        SimpleCursorAdapter adapter = createAdapter();
        setAdapter(adapter);
        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        initLoader(createStateBundle());
    }

    public void restartLoader() {
        startLoad(false, createStateBundle());
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new MeetingCursorLoader(context, args);
    }

    /**
     * Builds a task that repeats the list query with the current fields and writes the result
     * through FileUtils.exportCursorFile. It uses its own database, reports any exception to the
     * activity, and closes the database in finally. The fields are read when the task runs, not
     * when it is built.
     */
    private Runnable buildLoaderTask(final FileUtils.ShareAction shareAction, final Activity activity, final String cloudTitle) {
        return new Runnable() {
            public void run() {
                Context context = activity;
                MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
                try {
                    db.setDefaultOrder();
                    Cursor cursor = db.queryAssignmentsForStudent(studentId, groupId, sortOrder, assistantMode);
                    String title = "";
                    // Group 1 selects the midweek title, 2 the weekend title, and any other value
                    // the general assignments title.
                    switch ((int)groupId) {
                        case 1:
                            title = activity.getString(R.string.Midweek_Title_CAption);
                            break;
                        case 2:
                            title = activity.getString(R.string.Weekend_Title_CAption);
                            break;
                        default:
                            title = activity.getString(R.string.Assignments_Title_Caption);
                    }

                    // accept returns true when it wrote the cell itself and false to leave the
                    // default output. handle builds the red and bold styles when it sees the Hall
                    // column, and accept reads them from there.
                    CellVisitor visitor = new CellVisitor() {

                        Workbook.CellFormat redStyle;
                        Workbook.CellFormat boldStyle;

                        @Override
                        public void finish(Workbook.Sheet sheet, Cursor cursor, int columnIndex, int style, Workbook.Sheet.Row row) {
                        }

                        @Override
                        public boolean accept(Workbook.Sheet sheet, Cursor cursor, int columnIndex, int style, Workbook.Sheet.Row row) {
                            if (columnIndex == cursor.getColumnIndex("Assignment")) {
                                row.setString(style, ScheduleHelper.getAssignmentText(context, cursor, columnIndex));
                            }
                            else
                            if (columnIndex == cursor.getColumnIndex("Hall")) {
                                int weekType = cursor.getInt(cursor.getColumnIndexOrThrow("WeekType"));
                                // WeekType 1 writes the video conference caption in red instead of
                                // a hall name.
                                if (weekType != 1)
                                    row.setString(style, ScheduleHelper.getHallName(context, cursor.getInt(columnIndex)));
                                else
                                    row.setString(style, context.getString(R.string.VideoConf_Title_Caption)).setStyle(redStyle);
                            }
                            else
                            if (columnIndex == cursor.getColumnIndex("StudyPointTxt")) {
                                // On student rows, a null StudyPointTxt is replaced by the
                                // StudyPoint number, and a StudyPoint of 0 falls back to default
                                // output. A non-null text also uses default output. Assistant rows
                                // get the bold role caption.
                                if (cursor.isNull(cursor.getColumnIndexOrThrow("AssignmentAssistant"))) {
                                    if (cursor.isNull(columnIndex)) {
                                        columnIndex = cursor.getColumnIndexOrThrow("StudyPoint");
                                        if (cursor.getInt(columnIndex) != 0)
                                            row.setInt(style, cursor.getInt(columnIndex));
                                        else
                                            return false;
                                    }
                                    else
                                        return false;
                                }
                                else
                                row.setString(style, context.getString(R.string.general_text_role_mode)).setStyle(boldStyle);
                            }
                            else
                            if (columnIndex == cursor.getColumnIndex("StudentName")) {
                                row.setString(style, cursor.getString(columnIndex)).setStyle(boldStyle);
                            }
                            else
                            return false;
                            return true;
                        }

                        @Override
                        public void handle(Workbook.Sheet sheet, Cursor cursor, int columnIndex, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {
                            if (columnIndex == cursor.getColumnIndex("Hall")) {
                                redStyle = sheet.newDefaultStyle();
                                redStyle.font = sheet.workbook.copyDefaultFont();
                                redStyle.font.color = new Workbook.Color("C0392B");

                                boldStyle = sheet.newDefaultStyle();
                                boldStyle.font = sheet.workbook.copyDefaultFont();
                                boldStyle.font.bold = true;
                            }
                        }

                    };

                    // Column widths are relative weights. StudyPointTxt is twice as wide in
                    // assistant mode (1.4 against 0.7), and StudentName is added only in that
                    // mode.
                    CursorTable table = new CursorTable(activity, cursor);
                    table.addColumnWithName("Year", activity.getString(R.string.general_text_date), 1.5f);
                    table.addColumnWithName("Assignment", activity.getString(R.string.general_text_assignment), 3.0f);
                    if (assistantMode)
                        table.addColumnWithName("StudyPointTxt", activity.getString(R.string.general_text_student_townService), 1.4f);
                    else
                        table.addColumnWithName("StudyPointTxt", activity.getString(R.string.general_text_student_townService), 0.7f);
                    table.addColumnWithName("AssistantName", activity.getString(R.string.general_text_role_mode), 2.5f);
                    if (assistantMode) {
                        table.addColumnWithName("StudentName", activity.getString(R.string.general_text_role_first), 2.5f);
                    }
                    table.addColumnWithName("Hall", activity.getString(R.string.general_title_location), 2.5f);
                    table.addColumnWithName("Notes", activity.getString(R.string.general_text_remarks), 3.0f);
                    FileUtils.exportCursorFile(shareAction, cursor, table, context.getString(R.string.app_module_therapy), visitor, activity, title, cloudTitle, ScheduleNavigator.computeKey1000(studentId, (int)groupId), R.drawable.blue_therapy_120, null, ScheduleNavigator.getPublishersTitle(activity));
                } catch (Exception e) {
                    AppMessenger.reportActivityException(e, activity);
                } finally {
                    db.closeDatabase();
                }
            }
        };
    }

    /**
     * Each call starts a new background thread, so two calls export twice in parallel.
     */
    public void startLoading(FileUtils.ShareAction shareAction, String cloudTitle) {
        Runnable loaderTask = buildLoaderTask(shareAction, getActivity(), cloudTitle);
        new Thread(loaderTask).start();
    }
}
