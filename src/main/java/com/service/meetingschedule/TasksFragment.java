/*
 * Shows the task assignments of one schedule as a grouped list and writes the same assignments
 * into spreadsheet workbooks for export and import. The fragment keeps the selected schedule,
 * date, option type and allWeeks flag in fields, writes them to a Bundle in saveExtraState, and
 * TasksCursorLoader reads the same keys back to run queryAssignments2 in the background.
 * createAdapter maps cursor columns to views according to weeklyMode, and bindRow formats each
 * bound column. startExport and startImport each run a Runnable on a new thread that fills a
 * Workbook and hands it to FileUtils or ImportPreference. applyOption rebuilds the adapter only
 * for certain option changes and otherwise just reloads.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.cursorlist.CursorListFragment;
import app.db.GroupListAdapter;
import app.db.HeaderCursorAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.ImportPreference;
import data.CellVisitor;
import data.CursorTable;
import data.Workbook;

import java.util.ArrayList;
import java.util.List;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class TasksFragment extends CursorListFragment {

    /**
     * Selected schedule; its id is passed to queryAssignments2 and the item is saved to and
     * restored from the state Bundle.
     */
    private GroupListAdapter.GroupItem scheduleState;
    /**
     * Passed to both queries and stored in the Bundle under the ScheduleNavigator.sortAscending
     * key.
     */
    public boolean allWeeks;
    /**
     * Set through setOptionAndDate from date.copy(), or restored from the Bundle.
     */
    private DateUtils.SimpleDate currentDate;
    /**
     * Monday of the current week, recomputed each time createAdapter runs; bindRow passes it to
     * applyHighlight.
     */
    private DateUtils.SimpleDate pickedDate;
    /**
     * applyOption compares the old and new values against -1 and -10 to decide whether the adapter
     * must be rebuilt.
     */
    private int optionType;
    /**
     * Starts true and is replaced by the preference in onListCreated; it decides which date
     * columns createAdapter maps.
     */
    private boolean weeklyMode = true;

    /**
     * Returns false when any Error or Exception is reported and true otherwise; the database is
     * closed in finally on every path, including the early returns.
     */
    public static boolean writeTasksTable(final Workbook workbook, final Activity activity, DateUtils.SimpleDate date, int optionType, boolean allWeeks) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
        try {

            db.setDefaultOrder();
            final Cursor cursor = db.queryTaskAssignments(new DateUtils.DateChange(date, optionType), allWeeks);
			// The formatter rewrites only the Year column as a date formatted from the current
			// cursor row; returning false for any other column leaves that column to fillTable.
			CellVisitor formatter = new CellVisitor() {

				@Override
				public boolean accept(Workbook.Sheet sheet, Cursor cursor, int col,
						int row, Workbook.Sheet.Row exportRow) {
					// getColumnIndex returns -1 when the cursor has no Year column, so no column
					// matches in that case.
					if(col ==cursor.getColumnIndex("Year"))
					{
						exportRow.setString(row, new DateUtils.SimpleDate(cursor).formatDate(activity));
						return true;
					}
					return false;
				}

				@Override
				public void handle(Workbook.Sheet exportSheet, Cursor cursor,
						int col, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {

				}

				@Override
				public void finish(Workbook.Sheet exportSheet, Cursor cursor,
						int col, int row, Workbook.Sheet.Row exportRow) {

				}
			};
			
			CursorTable table = new CursorTable(activity,cursor);
			table.hidden=true;
            table.addColumnWithName("Year", activity.getString(R.string.date), 1.4f);
            table.addColumnWithName("Task", activity.getString(R.string.assignment), 1f);
            table.addColumnWithName("AssignedName", activity.getString(R.string.assigned), 2.8f);
            table.addColumnWithName("Notes", activity.getString(R.string.notes_tip), 3.5f);
            Workbook.Sheet sheet = workbook.addSheetNamed("IMPORT_TASKS_MS");
            // Steps the sheet's currentRow back by one before fillTable starts writing.
            sheet.currentRow--;
			// Fills the sheet from the cursor using the four named columns of the table and the
			// formatter above.
			FileUtils.fillTable(activity,sheet,cursor,  table,  formatter );
			
		}catch (Error e)
		{
            // Errors and Exceptions go to different reporters, but both make the method return
            // false.
            AppMessenger.reportError(e, activity);
            return false;
		}
		catch (Exception e) {
            AppMessenger.reportActivityException(e, activity);
            return false;
        } finally {
            db.closeAll();
        }
        return true;
	}

	/**
	 * colNo is the cursor column index. Returning true means the view is fully handled; returning
	 * false lets SimpleCursorAdapter also set the text. Columns 5 and 8 and the fallback branch
	 * change only highlight or visibility, then return false.
	 */
	@SuppressWarnings("ResourceType")
    private boolean bindRow (Context context, View view, Cursor cursor, int colNo){
        if(colNo == 4 || colNo == 7){
            // Builds a month from two adjacent columns with the day fixed at 1: for column 4 it
            // reads the year from column 3 and the month from column 4.
            DateUtils.SimpleDate date = new DateUtils.SimpleDate(cursor.getInt(colNo-1),cursor.getInt(colNo),1);
            ((TextView) view).setText(date.getMonthYearText(context));
            return true;
        }
        else if (colNo == 0){

            // The _id view is visible only when the id is 0 or less and column 1's week type is
            // not a midweek day.
            int visibility = (cursor.getLong(0) > 0 || MeetingScheduleDatabase.isMidweekDay(cursor.getInt(1))) ? View.GONE : View.VISIBLE;
            view.setVisibility(visibility);
            return true;
        }
        else if (colNo == 5 || colNo == 8){
            // Column 5 and column 8 both highlight from the date in columns 3, 4 and 5, compared
            // with pickedDate.
            MeetingScheduleFragment2.applyHighlight(context,view,new DateUtils.SimpleDate(cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)), pickedDate);
        }
        else if (colNo == 1){
            // A positive week type shows its name; zero or a negative value hides the footer.
            int res = cursor.getInt(1);
            if(res>0){
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(ScheduleListFragment.getWeekTypeName(context, res));
            }
            else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        else if (colNo == 11){
            // Column 11 holds HTML; a null value becomes empty text.
            CharSequence text = cursor.isNull(colNo) ? "" : Html.fromHtml(cursor.getString(colNo));
            ((TextView) view).setText(text);
            return true;
        }
        else if (colNo == 6){
            TextView tv = ((TextView) view);
            // The weekday name is computed from columns 6, 7 and 8.
            tv.setText(new DateUtils.SimpleDate(cursor.getInt(colNo), cursor.getInt(7), cursor.getInt(8)).getLongWeekdayName(context));
            tv.setVisibility(View.VISIBLE);
            return true;
        }
        else
        {
            // Any other column is hidden when its string is empty, and the adapter still writes
            // the text because the method returns false.
            view.setVisibility(StringUtils.isEmpty(cursor.getString(colNo)) ? View.GONE : View.VISIBLE);
        }
        return false;
    }

    private void resetAdapter(){
        // Clears the current adapter so that a new one can be set afterwards.
        setAdapter(null);
    }

    /**
     * from and to are parallel lists that SimpleCursorAdapter pairs by position, so the order of
     * the add calls decides which column feeds which view. The adapter is created with a null
     * cursor.
     */
    private SimpleCursorAdapter createAdapter() {
        ArrayList<String> from = new ArrayList<String>();
        ArrayList<Integer> to = new ArrayList<Integer>();

        // Each rebuild resets the highlight date to the Monday of the current week.
        pickedDate = DateUtils.today();
        pickedDate.moveBackToMonday();

        if(weeklyMode){
            from.add(MeetingScheduleDatabase.monthWeek);
            from.add(MeetingScheduleDatabase.dayWeek);
        }
        else {
            from.add("Year");
            to.add(R.id.tvHeader);
            from.add("Month");
            from.add("Day");
        }

        // These two targets are added after the mode-specific columns. In weekly mode monthWeek
        // goes to text1 and dayWeek to tvDay; otherwise Year goes to tvHeader, Month to text1 and
        // Day to tvDay.
        to.add(R.id.text1);
        to.add(R.id.tvDay);

        from.add("_id");
        to.add(R.id.text2);

        from.add("WeekType");
        to.add(R.id.tvFooter);

        from.add("Assignment");
        to.add(android.R.id.text1);

        from.add("Notes");
        to.add(R.id.text1_small);

        SimpleCursorAdapter adapter = new HeaderCursorAdapter(context,
                R.layout.list_item_header,
                R.layout.list_item_layout_assignments,
                null,
                from, to);

        // The binder delegates every column to bindRow using the fragment's context.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
            @Override
            public boolean setViewValue(android.view.View view, Cursor cursor, int col) {
            return bindRow(context, view, cursor, col);
        }});

        return adapter;
    }

    /**
     * Static, so the Runnable works only on the values passed in and never reads fragment fields
     * on the worker thread. It writes a tasks sheet and then a schedule sheet into one workbook
     * and exports it as Excel. It returns early when ensureAccessFor fails and reports exceptions
     * without rethrowing them.
     */
    private static Runnable createExportTask(final FileUtils.ShareAction action, final Activity activity,
                                             final int scheduleId,
                                             final DateUtils.SimpleDate currentDate, final int optionType, final boolean allWeeks) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.FileTarget exportFile = FileUtils.getFileForExport(activity);

                    if (!exportFile.ensureAccessFor(activity, action))
                        return;

                    AppMessenger.showShortToast(activity, activity.getString(R.string.exporting_data));

                    // The subtitle serves as the title row of both sheets and as the sheet name
                    // passed to the export calls.
                    String sheetName = ScheduleHelper.buildScheduleSubtitle(activity, currentDate, optionType);
                    ScheduleNavigator.ProfilePreferences params = new ScheduleNavigator.ProfilePreferences(activity);
                    Workbook workbook = new Workbook();

                    // sheet 1 - tasks
                    TasksFragment.fillTasksSheet(activity, workbook, scheduleId,
                            currentDate, optionType, allWeeks, sheetName);

                    // sheet 2 - schedule
                    MeetingScheduleFragment2.fillScheduleSheet(activity, workbook, currentDate,
                            optionType, allWeeks, sheetName, params);

                    String fileName = activity.getString(R.string.task);
                    Uri xlUri = exportFile.exportExcelNamed(activity, workbook, fileName, sheetName);

					// When exportExcelNamed returns null, nothing is passed on to exportXlsx.
					if(xlUri!=null) {
						FileUtils.exportXlsx(action, xlUri, activity, fileName, sheetName, ScheduleNavigator.computeMeetingKeyAlt(currentDate, optionType), R.drawable.action_tasks,
                                null, ScheduleNavigator.getMeetingsTitle(activity));
					}

                } catch (Exception ex) {
                    AppMessenger.reportActivityException(ex, activity);
                }
            }
        };
    }

    /**
     * Unlike the export task, this Runnable reads currentDate, optionType and allWeeks from the
     * fragment when it runs on the worker thread. It sends the workbook to ImportPreference only
     * when writeTasksTable returned true.
     */
    private Runnable createImportTask(final FileUtils.ShareAction action, final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.FileTarget file = FileUtils.getFileForExport(activity);
                    if (!file.ensureAccess(activity, FileUtils.getRequestCode(action)))
                        return;

                    AppMessenger.showShortToast(activity, activity.getString(R.string.exporting_data));

                    Workbook workbook = new Workbook();
                    if (writeTasksTable(workbook, activity, currentDate, optionType, allWeeks)) {

                        ImportPreference.sendReadyToImport(action, activity, workbook, file,
                                ScheduleNavigator.computeKey130000(currentDate, optionType),
                                activity.getString(R.string.task),
                                ScheduleHelper.buildScheduleSubtitle(activity, currentDate, optionType), 0L);
                    }
                } catch (Exception ex) {
                    AppMessenger.reportActivityException(ex, activity);
                }
            }
        };
    }

    /**
     * Lays out two columns, caption or date on the left and assignment on the right. Rows with id
     * 0 become merged month headers. Every other row adds a grey date bar, one row per assignment
     * line, an optional notes row, and, for midweek week types, a rotated week-type label merged
     * down column 1, followed by a blank row.
     */
    public static void fillTasksSheet(Context context, Workbook workbook, int scheduleId, DateUtils.SimpleDate date,
                                      int optionType, boolean allWeeks, String sheetName)
    {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
        try {
            db.setDefaultOrder();
            Cursor cursor = db.queryAssignments2(scheduleId, date, optionType, allWeeks, true);

            String appName = context.getString(R.string.task);

            Workbook.Sheet sheet = workbook.addSheetNamed(context.getString(R.string.tasks));
            sheet.addBigTitleRow(appName);

            // With option type 1 the subtitle row is left out.
            if (optionType != 1)
            {
                sheet.addTitleRow(sheetName);
            }

            sheet.addColumn(24); // 0 - date
            sheet.addColumn(62.4f); // 1 - assignment

            Workbook.CellFormat headerTop = sheet.getHeaderStyleValue();
            headerTop.font = sheet.workbook.copyDefaultFont();
            headerTop.font.bold = true;
            // Header text is bold, one point larger than the default font, on a light blue fill.
            headerTop.font.size++;
            headerTop.fill = sheet.createSolidFill("#d9e5fa");

            Workbook.CellFormat defaultItalic = sheet.newDefaultStyle();
            defaultItalic.font = sheet.workbook.copyDefaultFont();
            defaultItalic.font.italic = true;

            defaultItalic.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
            Workbook.CellFormat defaultItalicBold = sheet.copyStyle(defaultItalic);
            defaultItalicBold.font = sheet.workbook.copyDefaultFont();
            defaultItalicBold.font.italic = true;
            defaultItalicBold.font.bold = true;
            defaultItalicBold.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);

            Workbook.CellFormat defaultTop = sheet.newDefaultStyle();
            defaultTop.font = sheet.workbook.getBoldFont();
            defaultTop.fill = sheet.createSolidFill("#F1F1F1");

            Workbook.CellFormat defaultItalicLeft = sheet.newDefaultStyle();
            defaultItalicLeft.font = defaultItalic.font;

            Workbook.CellFormat engName = sheet.newDefaultStyle();
            engName.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Left);
            engName.alignment.indent = 1;

            sheet.copyStyle(engName).font = sheet.workbook.getBoldFont();

            // Starts from row 4; each new row is created at row.rowNumber + 1, so the first
            // written row is 5.
            Workbook.Sheet.Row row = sheet.createRow(4);

            if (cursor != null && cursor.moveToFirst()) {

                int idx = cursor.getColumnIndex("_id");
                int wtc = cursor.getColumnIndex("WeekType");
                int caption = cursor.getColumnIndex("Caption");
                int assignment = cursor.getColumnIndex("Assignment");
                int notes = cursor.getColumnIndex("Notes");

                // The weekly preference selects the weekly date columns or the plain Year, Month
                // and Day columns.
                boolean tasksScheduleWeekly = CongregationTasksPreference.isTasksScheduleWeekly(context);

                int YEAR, MONTH, DAY;
                if (tasksScheduleWeekly) {
                    YEAR = cursor.getColumnIndex(MeetingScheduleDatabase.yearWeek);
                    MONTH = cursor.getColumnIndex(MeetingScheduleDatabase.monthWeek);
                    DAY = cursor.getColumnIndex(MeetingScheduleDatabase.dayWeek);
                } else {
                    YEAR = cursor.getColumnIndex("Year");
                    MONTH = cursor.getColumnIndex("Month");
                    DAY = cursor.getColumnIndex("Day");
                }

                Workbook.CellFormat weekType = null;

                List<CongregationTasksPreference.Task> tasks = CongregationTasksPreference.getTasks(context);

                // Appended to each task name when a date has no assignments.
                String withColon = context.getString(R.string.semicolon) + " ";

                do {
                    DateUtils.SimpleDate row_date = new DateUtils.SimpleDate(cursor, YEAR, MONTH, DAY);
                    long id = cursor.getLong(idx);

                    // An id of 0 marks a month header row, which is merged across both columns.
                    if (id == 0) {
                        row = sheet.createRow(row.rowNumber+1);
                        row.setHeightOffset(6);
                        row.setString(0, row_date.getMonthYearText(context)).setStyle(headerTop);
                        sheet.mergeCells(0, row.rowNumber, 1, row.rowNumber);

                    } else {

                        String s = row_date.formatDate(context);

                        if (!tasksScheduleWeekly) {
                            // In daily mode the weekday name follows the date after a bullet.
                            s += "  •  " + row_date.getLongWeekdayName(context);
                        }
                        row = sheet.createRow(row.rowNumber + 1);
                        row.setString(0, "   " + s).setStyle(defaultTop);
                        row.createCell(1).setStyle(defaultTop);
                        sheet.mergeCells(0, row.rowNumber, 1, row.rowNumber);
                        // r is the first row below the date bar, where the merged week-type label
                        // begins.
                        int r = row.rowNumber + 1;

                        String assignments = cursor.getString(assignment);

                        // With no assignments, each configured task gets its own row showing only
                        // the name in column 0.
                        if (StringUtils.isEmpty(assignments)) {
                            for (CongregationTasksPreference.Task task : tasks) {
                                row = sheet.createRow(row.rowNumber + 1);
                                row.setString(0, task.name + withColon).setStyle(defaultItalic);
                            }
                        } else {
                            // Assignment lines and caption lines are paired by index; with 3
                            // assignment lines and 2 captions, the third row gets no caption in
                            // column 0.
                            String[] assignmentLines = assignments.split("\n");
                            String[] captionLines = cursor.getString(caption).split("\n");
                            int number = 0;
                            for (String val : assignmentLines) {
                                row = sheet.createRow(row.rowNumber + 1);
                                row.setString(1, val).setStyle(engName);

                                if (number < captionLines.length) {
                                    row.setString(0, captionLines[number]).setStyle(defaultItalic);
                                    number++;
                                }
                            }
                        }

                        // Notes get their own row in column 1 below the assignments.
                        if (!StringUtils.isEmpty(cursor.getString(notes))) {
                            row = sheet.createRow(row.rowNumber + 1);
                            row.setString(1, cursor.getString(notes)).setStyle(defaultItalicLeft);
                        }

                        int colWeekType = cursor.getInt(wtc);
                        if (MeetingScheduleDatabase.isMidweekDay(colWeekType)) {
                            // The week-type style is created once, on the first midweek row, and
                            // reused for later rows.
                            if (weekType == null) {
                                weekType = workbook.createDefaultStyle();
                                weekType.font = workbook.copyDefaultFont();
                                weekType.font.bold = true;
                                weekType.font.size += 4;
                                weekType.alignment = new Workbook.Alignment(Workbook.Alignment.VerticalAlignment.Center, Workbook.Alignment.HorizontalAlignment.Center);
                                weekType.alignment.indent = 1;
                                weekType.alignment.textRotation = 45 * 3;
                            }

                            // Merges column 1 from r down to the last written row so the label
                            // spans the whole block, then writes the upper-cased week-type name
                            // into row r.
                            sheet.mergeCells(1, r, 1, row.rowNumber);
                            sheet.getRow(r).putString(1, ScheduleListFragment.getWeekTypeName(context, colWeekType).toUpperCase()).setStyle(weekType);
                        }
                        // Adds a blank row that separates this date block from the next.
                        row = sheet.createRow(row.rowNumber + 1);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            // Exceptions are reported and the sheet keeps whatever rows were already written.
            AppMessenger.reportException(ex, context);
        } finally {
            db.closeAll();
        }
    }

    public void startExport(FileUtils.ShareAction action) {
        // The field values are read here on the calling thread; scheduleState must already be set
        // through setState or restoreExtraState.
        new Thread(createExportTask(action, getActivity(), scheduleState.getId(),
                currentDate, optionType, allWeeks)).start();
    }

    public void startImport(FileUtils.ShareAction action) {
        new Thread(createImportTask(action, getActivity())).start();
    }

    public void refreshIfScheduleChanged(){
        // weeklyMode changes the column mapping, so a changed preference needs a full reloadList.
        // reloadList calls back into this method after weeklyMode is updated, so that second call
        // takes the plain reload branch.
        if(weeklyMode != CongregationTasksPreference.isTasksScheduleWeekly(context)){
            weeklyMode = CongregationTasksPreference.isTasksScheduleWeekly(context);
            reloadList();
        }
        else {
            // just reload
            startLoad(false, createStateBundle());
        }
    }

    public void selectOption(int optionType, DateUtils.SimpleDate date)
    {
        // changed is true when the option type differs or the date is not the same day.
        applyOption(optionType, date, (this.optionType != optionType || !currentDate.isSameDate(date)));
    }

    public void applyOption(int optionType, DateUtils.SimpleDate date, boolean changed)
    {
        if (!changed)
            return;

        // The adapter is rebuilt when the old option was -1 or exactly one of the old and new
        // options is -10: 2 to -10 rebuilds, while -10 to -10 with a new date only reloads.
        boolean adapterChanged = this.optionType == -1 ;
        boolean adapterChanged2 = (this.optionType == -10) ^ (optionType == -10);
        adapterChanged = adapterChanged || adapterChanged2;

        // The new values are stored before createStateBundle is called, so the restore uses them.
        setOptionAndDate(optionType, date);

        if (adapterChanged) {
            // The old adapter is cleared before the restore and the new one is set after it.
            resetAdapter();
        }
        restoreState(false, false, createStateBundle());
        if (adapterChanged) {
            setAdapter(createAdapter());
        }
    }

    public void reloadList(){
        // The list stays without an adapter while refreshIfScheduleChanged runs, then gets a fresh
        // one.
        resetAdapter();
        refreshIfScheduleChanged();
        setAdapter(createAdapter());
    }

    public void rebuildAdapter(){
        resetAdapter();
        setAdapter(createAdapter());
    }

    /**
     * Only stores the state; no load is started here.
     */
    public void setState(GroupListAdapter.GroupItem schedule,int optionType, DateUtils.SimpleDate date, boolean allWeeks) {

        scheduleState = schedule;
        setOptionAndDate(optionType, date);
        this.allWeeks = allWeeks;

    }

    public void setOptionAndDate(int optionType, DateUtils.SimpleDate date)
    {
        this.optionType = optionType;
        this.currentDate = date.copy();
    }

    public static final class TasksCursorLoader extends CursorLoader {
        private Context appContext;
        private DateUtils.SimpleDate date;
        private int option;
        private String orderKey;
        private boolean allWeeks;
        private GroupListAdapter.GroupItem schedule;

        /**
         * Reads the Bundle keys that saveExtraState writes: Option, the sortAscending key for
         * allWeeks, and the date and schedule through their Bundle constructors.
         */
        public TasksCursorLoader(Context context, Bundle params) {
            super(context);

            appContext = context;

            date = new DateUtils.SimpleDate(params);
            option = params.getInt("Option");
            orderKey = params.getString(CursorListFragment.sortKey);
            allWeeks = params.getBoolean(ScheduleNavigator.sortAscending);
            schedule = new GroupListAdapter.GroupItem(params);
        }

        @Override
        public Cursor loadInBackground() {
            MeetingScheduleDatabase adapter = new MeetingScheduleDatabase(appContext, true);
            Cursor cursor = null;
            try {
                adapter.setDefaultOrder();
                // Passes false as the last argument, where the spreadsheet export passes true.
                cursor = adapter.queryAssignments2(schedule.getId(), date, option, allWeeks, false);
                // Ensure the cursor window is filled.
                if (cursor != null) {
                    cursor.getCount();
                }
            } finally {
                // The database is closed in finally, after the cursor has been counted, and the
                // cursor is returned to the loader.
                adapter.closeAll();
            }
            return cursor;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle params) {
        return new TasksCursorLoader(context, params);
    }

    @Override
    public void onCreate(Bundle params) {
        super.onCreate(params);
        // Turns off the item count and sets the message shown when the list is empty.
        showCount = false;
        emptyMessageId = R.string.no_tasks;
    }

    @Override
    public void restoreExtraState(Bundle params){
        // Mirrors saveExtraState, reading the same keys.
        currentDate = new DateUtils.SimpleDate(params);
        optionType = params.getInt("Option");
        allWeeks = params.getBoolean(ScheduleNavigator.sortAscending);
        scheduleState = new GroupListAdapter.GroupItem(params);
    }

    @Override
    public void onListCreated() {
        // The preference is read before createAdapter because the column mapping depends on
        // weeklyMode; the loader then starts from the current state.
        weeklyMode = CongregationTasksPreference.isTasksScheduleWeekly(context);
        setAdapter(createAdapter());
        initLoader(createStateBundle());
    }

    @Override
    public void saveExtraState(Bundle params){
        // Writes the keys that restoreExtraState and TasksCursorLoader read back.
        currentDate.saveToBundle(params);
        params.putInt("Option", optionType);
        params.putBoolean(ScheduleNavigator.sortAscending, allWeeks);
        params.putBoolean(ScheduleNavigator.sortAscending, allWeeks);
        scheduleState.saveTo(params);
    }
}
