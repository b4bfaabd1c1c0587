/*
 * Builds and shares a schedule report on a worker thread. It opens its own database, queries
 * either the rows for a given name or those in a time range, and scans them once to see which row
 * types and options occur. Those flags decide which columns CursorTable gets and how wide they
 * are, and GroupRowBinder formats the cells while FileUtils.exportCursorFile writes the file. Sort
 * mode is read from the fragment when run starts, not when the task is built.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import data.CellVisitor;
import data.CursorTable;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

class ReportTask implements Runnable {
    final MeetingListFragment fragment;
    final String fileName;
    final String sortOrder;
    final String name;
    final long groupId;
    final boolean groupBy;
    final Activity activity;
    final FileUtils.ShareAction action;

    ReportTask(MeetingListFragment listFragment, Activity activity, String name, String querySort,
            long groupId, boolean groupBy, String fileName, FileUtils.ShareAction action) {
        fragment = listFragment;
        this.activity = activity;
        this.name = name;
        sortOrder = querySort;
        this.groupId = groupId;
        this.groupBy = groupBy;

        this.fileName = fileName;
        this.action = action;
    }

    @Override
    public void run() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
        try {
            db.setDefaultOrder();

            // Rows of type 2 need the hour, shift and publisher columns
            boolean hasMeetings = false;

            boolean hasAssignmentOption = false;

            // Rows of type 1 need the group and conductor list columns
            boolean hasGroups = false;
            CursorTable table;

            Cursor cursor;
            // A non-empty name selects rows by it; otherwise the time query runs with an empty
            // search and the task's group id.
            if (!StringUtils.isEmpty(name))
                cursor = db.getArrangementsByIds(sortOrder, name, fragment.sortMode, true);
            else
                cursor = db.queryAssignmentsByTime(sortOrder, "", groupId, fragment.sortMode, groupBy, true);

            // A null or empty cursor skips the scan and leaves all three flags false.
            if (cursor != null && cursor.moveToFirst()) do {
                switch (cursor.getInt(3)) {
                case 1:
                    hasGroups = true;
                    break;
                case 2:
                    hasMeetings = true;
                    break;
                }
                if (cursor.getInt(7) != 0)
                    hasAssignmentOption = true;
            } while (cursor.moveToNext());

            CellVisitor rowBinder = new GroupRowBinder(this);
            table = new CursorTable(activity, cursor);

            // The group column appears only when the group id is -2 or a name is given, and never
            // when grouping, since grouped output already splits by group.
            if ((groupId == -2 || name != null) && !LocationListActivity.returnFlag(groupBy)) {
                table.addColumn("GroupDesc", R.string.group, 3F);
            }
            table.addColumn("LocationName", R.string.location, 4.5F);
            // Any row with a non-zero option widens the weekday column to fit the option line that
            // GroupRowBinder adds.
            if (hasAssignmentOption) {
                table.addColumn("DayOfWeek", R.string.dayOfWeek, 4.2F);
            } else {
                table.addColumn("DayOfWeek", R.string.dayOfWeek, 2F);
            }
            if (hasMeetings) {
                table.addColumn("HourStart", R.string.hour_start, 1.2F);
                table.addColumn("HourEnd", R.string.end_assign2, 1.2F);
                table.addColumn("shifts", R.string.shift, 1.2F);
                table.addColumn("publishers", R.string.publisher, 1.5F);
            } else {
                // Without type 2 rows only the start hour column is kept.
                table.addColumn("HourStart", R.string.hour_start, 1.2F);
            }
            table.addColumn(MeetingScheduleDatabase.yearIni, R.string.start, 2.5F);

            if (hasGroups) { // Assigned groups/ conductor
                table.addColumn("GroupListNames", R.string.groupListLabel, 4.5F);
                table.addColumn("ConductorListNames", R.string.conductor, 4.5F);
            }
            table.addColumn("Notes", R.string.notes, 4F);

            String title = activity.getString(R.string.group);
            FileUtils.exportCursorFile(action, cursor, table, null, rowBinder, activity, title,
                    fileName, ScheduleNavigator.computeWeekendKey(groupId), 2131230917, null,
                    ScheduleNavigator.getMeetingsTitle(activity));
        } catch (Error e) {
            AppMessenger.reportError(e, activity);
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, activity);
        } finally {
            db.closeAll();
        }
    }
}
