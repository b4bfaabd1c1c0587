/*
 * Runs the coordinator spreadsheet export off the UI thread for the fragment's -11 option group.
 * run opens the schedule database and queries assignments with the fragment's week date, option
 * and show-all flag. It then declares seven named columns on a CursorTable and passes table,
 * cursor and a CoordinatorRowCallback to FileUtils.exportCursorFile. The callback holds this
 * runnable to reach its activity, and the database is closed in finally whether the export
 * succeeds or throws.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import data.CursorTable;
import app.share.FileUtils;
import app.util.AppMessenger;

class CoordinatorExportRunnable implements Runnable {
	final protected MeetingScheduleFragment2 fragment;
	final protected Activity activity;
	final protected FileUtils.ShareAction action;

	CoordinatorExportRunnable(MeetingScheduleFragment2 fragment, Activity activity, FileUtils.ShareAction action){
		this.fragment = fragment;
		this.activity = activity;
		this.action = action;
	}

	@Override
	public void run() {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(fragment.context, true);

		try {
			db.setDefaultOrder();
			// Same query and flag the list loader uses for the -11 group, so the file matches the
			// screen.
			Cursor curData = db.getTalkAssignmentCursor(fragment.mWeekDate, fragment
					.mOption, fragment.mShowAll,false );

			String filTitle = activity.getString(R
					.string.label_coordinator);

			String reason = ScheduleHelper.buildScheduleSubtitle(activity,
					fragment.mWeekDate, fragment.mOption);

			CoordinatorRowCallback callback = new CoordinatorRowCallback(this);
			CursorTable table;
			table = new CursorTable(activity, curData);

			// Only option 1 sorts ascending.
			if ( fragment.mOption == 1 )
				table.ascending = true;

			table.addColumnWithName("Year", activity.getString
					(R.string
							.label_date), 1.7f);
			table.addColumnWithName("StudentName", activity.getString
					(R.string
							.student), 3f);
			table.addColumnWithName("Congregation", activity.getString
					(R.string
							.text_congregation_label), 2.5f);
			table.addColumnWithName("Coordinator", activity.getString
					(R
							.string.abbrev_co_act), 3f);

			// Number and Title share this header text; the callback merges each Title cell with
			// the cell to its left, which is the Number column in this column order.
			String title = "   " + activity.getString(2131755757);
			table.addColumnWithName("Number", title, 0.7f);
			table.addColumnWithName("Title", title, 5.3f);
			table.addColumn("Notes", R.string
					.label_remarks, 3.5f);

			FileUtils.exportCursorFile(action, curData,
					table, activity.getString(2131755581), callback, activity,
					filTitle, reason, ScheduleNavigator.computeKey130000
							(fragment.mWeekDate, fragment.mOption), R.drawable
                            .ic_notify_excel, null, ScheduleNavigator
							.getMeetingsTitle(fragment.context) );

		} catch (Exception ex) {
			// Failures are reported to the activity; nothing is rethrown from the worker thread.
			AppMessenger.reportActivityException(ex, activity);
		}finally {
			db.closeDatabase();
		}
	}
}
