/*
 * Shows a searchable list of public talks from the meeting-schedule database and exports the same
 * data as a spreadsheet. The filter state (sort order, sort mode, group, student, assignment and
 * availability flags) is kept in fields, saved into a bundle, and read back by the background
 * loader, which picks one of three queries. createAdapterFor picks a matching adapter and view
 * binder from the same sort mode, assignment flag and student id, so rows are drawn to fit the
 * query. The export and import runnables run the queries again on their own thread and hand a
 * filled table to the file helpers; each one opens and closes its own database.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.cursorlist.CursorListFragment;
import app.cursorlist.ListLayouts;
import app.db.BaseCursorAdapter;
import app.db.HeaderCursorAdapter;
import app.db.IndexedCursorAdapter;
import app.cursorlist.LockScreenBase;
import androidx.loader.content.Loader;
import app.share.FileUtils;
import app.share.FileUtils.FileTarget;
import app.share.FileUtils.ShareAction;
import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupSelection;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.meetingschedule.preferences.ImportPreference;
import data.CellVisitor;
import data.CursorTable;
import data.Workbook;
import data.Workbook.Alignment;
import data.Workbook.CellFormat;
import data.Workbook.Sheet;
import data.Workbook.Sheet.Cell;
import data.Workbook.Sheet.Row;

public class PublicTalkListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks {
	/**
	 * Id of the selected speaker or student. Zero means no one is selected, and the loader then
	 * runs the plain assignments query.
	 */
	private long studentId;
	/**
	 * Sort mode from the menu. The value 5 picks a SectionedCursorAdapter; any other value picks
	 * an IndexedCursorAdapter.
	 */
	private int sortMode;
	private BaseCursorAdapter listAdapter;
	/**
	 * availability starts as true, so a new fragment asks queryAssignmentsSimple for the
	 * availability-filtered list until a saved state or setFullFilter changes it.
	 */
	private boolean assignment, availability = true;
	/**
	 * Bundle key for sortMode. saveExtraState and restoreExtraState use it, and so does the
	 * loader.
	 */
	private static String menuSortKey = "IdMenuSort";
	
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// Each load gets a new loader built from the bundle, so the loader never reads fragment
		// fields directly.
		return new PublicTalkCursorLoader(this.context, bundle);
	}
	
	/**
	 * Loads the list cursor off the main thread. Its fields are copied from the bundle when it is
	 * built, so later changes to the fragment only take effect through a new load.
	 */
	public static final class PublicTalkCursorLoader extends LockScreenBase<Cursor> {
		private final Context activity;
		private final String sortOrder, filter;
		private final int sortMode;
		private final long idMeeting;
		private long idGroup;
		private boolean assignment, availability;

		public PublicTalkCursorLoader(Context activity, Bundle args) {
			super(activity);
			this.activity = activity;
			sortOrder = args.getString(sortKey);
			filter = args.getString(searchKey);
			idMeeting = args.getLong(groupIdKey);
			sortMode = args.getInt(menuSortKey);
			// idGroup and assignment are not final because loadInBackground may overwrite them for
			// a meeting id at or below ScheduleNavigator.noneId.
			idGroup = args.getLong("idStudent");
			assignment = args.getBoolean("Assignment");
			availability = args.getBoolean("availability");
		}
		@Override
		public Cursor loadInBackground() {
			Cursor c = null;
			final MeetingScheduleDatabase database = new MeetingScheduleDatabase(this.activity, true);
			try {
				database.setDefaultOrder();
				// For such ids, the group is taken as the integer quotient idMeeting / noneId.
				// Assignment mode is turned off, so that case reaches either the simple query or
				// the speaker query.
				if (idMeeting <= ScheduleNavigator.noneId) {
					idGroup = idMeeting / ScheduleNavigator.noneId;
					assignment = false; }
				// Query choice: with no group, the assignment list filtered by search text,
				// meeting, sort mode and availability; with a group in assignment mode, that
				// student's talks; otherwise, the speakers for the group.
				if (idGroup == 0) {
					c = database.queryAssignmentsSimple(this.sortOrder, this.filter, idMeeting, sortMode, availability); }
				else {
					if (assignment) {
						c = database.getStudentTalks(this.sortOrder, idGroup, idMeeting); }
					else {
						c = database.queryPublicTalkSpeakers(this.sortOrder, idGroup); }
				}
				// A null cursor is passed through unchanged, so the fragment gets an empty result
				// rather than an exception.
				if (c == null) {
					return c; }
				// When isSubjectUnassigned holds, the cursor is wrapped in a HeaderCursor to match
				// the HeaderCursorAdapter that createAdapterFor builds for the same condition. The
				// wrapped cursor is returned before the getCount call below.
				if (PublicTalkListActivity.isSubjectUnassigned(sortMode, idGroup)) {
					return new HeaderCursor(c); }
				// runs the query while the database is still open
				c.getCount();
				return c;
				
			} finally {
				// Runs on every path, including the early returns above.
				database.closeAll(); }
		}
	}
	
	/**
	 * Builds the adapter from the fragment's current fields. Call it again whenever sortMode,
	 * assignment or studentId change, because the layout and columns depend on them.
	 */
	private BaseCursorAdapter createAdapter() {
		return createAdapterFor(this.context, this, this.indexKeyValue, this.sortMode, this.assignment, this.studentId, null); }
	
	/**
	 * Adapter with no cursor and fixed settings: index column "Number", sort mode 5, no
	 * assignment, no student.
	 */
	public static BaseCursorAdapter createDefaultAdapter(Context context) {
		return createAdapterWithCursor(context, null); }
	
	public static BaseCursorAdapter createAdapterWithCursor(Context context, Cursor c) {
		return createAdapterFor(context, null, "Number", 5, false, 0, c); }
	
	/**
	 * Three branches, checked in this order. If isSubjectUnassigned holds, a header adapter is
	 * used. Otherwise, in assignment mode the rows show date and confirmation. Otherwise the rows
	 * show talks with subject, speaker, status and notes. In the last two branches, sort mode 5
	 * adds section headers; other modes use a plain index.
	 */
	private static BaseCursorAdapter createAdapterFor(final Context context, CursorListFragment list, String indexColumn, 
			int sortMode, boolean assignment, long idStudent, Cursor cursor) {
		BaseCursorAdapter adapter;
		SimpleCursorAdapter.ViewBinder binder;
		
		// The from and to arrays must stay the same length and in the same order, because
		// SimpleCursorAdapter pairs them by position.
		if (PublicTalkListActivity.isSubjectUnassigned(sortMode, idStudent)) {
			String[] from = {"Number", "Title", "Subject", 
					"StudentName", "Disabled", "Notes"};
			int layout = ListLayouts.selectLayout(context, list, 
					R.layout.public_talk_list_item, R.layout.subject_small_list_item, R.layout.subject_list_item);
			int[] to = {R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5, R.id.cell6};		
			adapter = new HeaderCursorAdapter(context, layout, R.layout.public_talk_list_header, cursor, from, to);
			binder = new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					return bindPublicTalkColumn(context, view, cursor, columnIndex); } };	
		}
		else {
			if (assignment) {
				String[] from = {"Number", "Title", "Year", "Confirmed"};
				int[] to = {R.id.cell1, R.id.cell2, R.id.cellDate, R.id.cellConfirmed};
				if (sortMode == 5) {
					adapter = new SectionedCursorAdapter(context, R.layout.meeting_talk_list_item, cursor, from, to, 0, indexColumn); }
				else {
					adapter = new IndexedCursorAdapter(context, R.layout.meeting_talk_list_item, cursor, from, to, 0, indexColumn); }
				binder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						// The Year cell shows the date from the row, then an arrow and the
						// congregation name when idCongregation is not 0. It is blue when the date
						// is today or later and green when it is past. Returning true stops the
						// default binder from overwriting the text.
						if (columnIndex == cursor.getColumnIndex("Year")) {
							final SimpleDate date = new SimpleDate(cursor);
							StringBuilder text = new StringBuilder(date.formatDate(context));
							
							int column = cursor.getColumnIndex("idCongregation");
							long idCongregation = cursor.getLong(column);
							if (idCongregation != 0) {
								text.append(" \u2794 ").append(cursor.getString(cursor.getColumnIndex("Congregation"))); }
							
							TextView cell = (TextView) view;
							cell.setText(text.toString());
							cell.setTextColor(AppUtils.getColorCompat(context, 
									date.isOnOrAfter(DateUtils.today()) ? R.color.holo_blue_dark : R.color.holo_green_dark));
							return true; }
						
						int column = cursor.getColumnIndex("Confirmed");
						if (columnIndex == column) {
							// The Confirmed marker is hidden when the value is 1 and shown for any
							// other value, so only unconfirmed rows display it.
							view.setVisibility(cursor.getInt(column) == 1 ? View.GONE : View.VISIBLE);
							return true; }
						
						column = cursor.getColumnIndex("Number");
						if (columnIndex == column) {
							// Talk number 0 shows as "?". Other numbers return false so
							// SimpleCursorAdapter writes the number as text.
							if (cursor.getInt(column) == 0) {
								((TextView) view).setText("?");
								return true; }
							return false; }
						
						column = cursor.getColumnIndex("Title");
						if (columnIndex == column) {
							// An empty title is replaced with the committee-service string. A
							// non-empty title falls through to return false and default binding.
							if (StringUtils.isEmpty(cursor.getString(column))) {
								((TextView) view).setText(R.string.title_committee_service);
								return true; }
						}
						return false; } };
			}
			else {
				String[] from = {"Number", "Title", "Subject", 
						"StudentName", "Disabled", "Notes"};
				int[] to = {R.id.cell1, R.id.cell2, R.id.cellSubject, R.id.cell4, R.id.cell5, R.id.cell6};		
				int layout = ListLayouts.selectLayout(
						context, list, R.layout.public_talk_list_item, R.layout.subject_small_list_item, R.layout.subject_list_item);
				if (sortMode == 5) {
					adapter = new SectionedCursorAdapter(context, layout, cursor, from, to, 0, indexColumn); }
				else {
					adapter = new IndexedCursorAdapter(context, layout, cursor, from, to, 0, indexColumn); }			
				binder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						final int column = cursor.getColumnIndex("Subject");
						if (columnIndex == column) {
							final String s = cursor.getString(column);
							// The Subject cell is hidden when empty but still returns false, so
							// the default binder fills in its text.
							view.setVisibility(StringUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
							return false; }
						return bindPublicTalkColumn(context, view, cursor, columnIndex); } };
			}
		}
		// Every branch sets binder, so it is always assigned here.
		adapter.setViewBinder(binder);
		return adapter;
	}
	
	/**
	 * Shared binder for the speaker, notes and disabled columns. It returns false for columns it
	 * does not take over, so SimpleCursorAdapter binds them as plain text.
	 */
	private static boolean bindPublicTalkColumn(Context context, View view, Cursor cursor, int columnIndex) {
		int column = cursor.getColumnIndex("StudentName");
		if (columnIndex == column) {
			// An empty speaker name only hides the view. Its text is left as it was.
			if (StringUtils.isEmpty(cursor.getString(column))) {
				view.setVisibility(View.GONE); }
			else {
				final StringBuilder text = new StringBuilder(cursor.getString(column));
				final SimpleDate date = new SimpleDate(cursor, "Last");
				// The name gets a bullet and the "Last" date only when that date is set. Color
				// follows the same rule as the Year cell: blue for today or later, green
				// otherwise.
				if (!date.isUnset()) {
					text.append(" ").append("\u2022").append(" ").append(date.formatDate(context)); }
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText(text.toString());
				((TextView) view).setTextColor(AppUtils.getColorCompat(context, 
						date.isOnOrAfter(DateUtils.today()) ? R.color.holo_blue_dark : R.color.holo_green_dark)); }
			return true; }

		column = cursor.getColumnIndex("Notes");
		if (columnIndex == column) {
			final String s = cursor.getString(column);
			// Notes only toggle visibility. Returning false lets default binding set the text.
			view.setVisibility(StringUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
			return false; }	
		
		column = cursor.getColumnIndex("Disabled");
		if (columnIndex == column) {
			// Disabled 0 hides the label. Any other value shows the inactive phrase in
			// parentheses.
			if (cursor.getInt(column) == 0) {
				view.setVisibility(View.GONE); }
			else {
				((TextView) view).setText("(".concat(context.getString(R.string.phrase_inactive)).concat(")"));
				view.setVisibility(View.VISIBLE); }
			return true; }
		return false;
	}

	private Runnable createImportRunnable(final ShareAction action, final Activity activity, 
			final String shareTitle, final String sortOrder, final long idMeeting, final int sortMode) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					// Write access to the export target is checked first. If ensureAccess refuses,
					// the runnable stops silently before the toast or any query.
					final FileTarget outputFile = FileUtils.getFileForExport(activity);
					final int requestCode = FileUtils.getRequestCode(action);
					if (!outputFile.ensureAccess(activity, requestCode)) {
						return; }
					AppMessenger.showShortToast(activity, activity.getString(R.string.title_importing));
					final Workbook workbook = new Workbook();
					final boolean success = loadPublicTalkReport(workbook, activity, sortOrder, idMeeting, sortMode);
					// A failed report has already been reported inside loadPublicTalkReport, so
					// this only stops.
					if (!success) {
						return; }
					final String talksSpreadsheet = activity.getString(R.string.app_name);
					final int keyEnum = ScheduleNavigator.computeKey400(idMeeting);
					ImportPreference.sendReadyToImport(action, activity, workbook, outputFile, keyEnum, talksSpreadsheet, shareTitle, idMeeting);
				}
				catch (Error e) {
					AppMessenger.reportError(e, activity); }
				catch (Exception e) {
					AppMessenger.reportActivityException(e, activity); }
	}};}
	
	/**
	 * Fills one sheet with every talk for the meeting. It returns false after reporting any Error
	 * or Exception, and true otherwise. The database is closed in the finally block before the
	 * true result is returned.
	 */
	public static boolean loadPublicTalkReport(Workbook workbook, Activity activity, 
			String sortOrder, long idMeeting, int sortMode) {
		final MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);
		try {
			// A meeting id of -2 passes a null group to the query. Any other id is wrapped in a
			// GroupSelection.
			final GroupSelection group = (idMeeting == -2) ? null : new GroupSelection(idMeeting);
			database.setDefaultOrder();
			final Cursor c = database.queryAssignmentsWithFilter(sortOrder, "", group, sortMode, true);
			final CellVisitor visitor = new CellVisitor() {
				@Override public boolean accept(Sheet s, Cursor c,
						int column, int i, Row row) {
					// The visitor claims the Disabled cell only when its value is 0 and writes
					// nothing into it, so only disabled talks get a value in the status column.
					return (column == c.getColumnIndex("Disabled")) && (c.getInt(column) == 0); }
				@Override public void finish(Sheet s, Cursor c,
						int column, int i, Row row) {
				}
				@Override public void handle(Sheet s, Cursor c,
						int column, Cell cell, Row row) {
				}
			};
			final CursorTable table = new CursorTable(activity, c);
			table.hidden = true;			
			// Columns are written in the order they are added. The floats are relative widths.
			table.addColumn("Number", R.string.publicTalk, 1.1f);
			table.addColumn("Title", R.string.publicTalkTitle, 6.5f);
			table.addColumn("Subject", R.string.label_Subject, 3.9f);
			table.addColumn("Disabled", R.string.Status, 1.2f);
			table.addColumn("Notes", R.string.label_Notes, 5.0f);
			final Sheet newSheet = workbook.addSheetNamed("IMPORT_PUBLIC_TALKS_MS");
			// The sheet's current row is moved back by one before fillTable writes.
			newSheet.currentRow--;
			FileUtils.fillTable(activity, newSheet, c, table, visitor);	
		}
		catch (Error e) {
			AppMessenger.reportError(e, activity);
			return false; }
		catch (Exception e) {
			AppMessenger.reportActivityException(e, activity);
			return false; }
		finally {
			database.closeAll(); }
		return true;
	}

	/**
	 * Exports the list as it is shown. A non-empty id list (whereClause) comes first; after that
	 * the query choice matches the loader's. The database opened here is closed in the finally
	 * block whether or not the export succeeds.
	 */
	private Runnable createLoadRunnable(final ShareAction action, final Activity activity, 
			final String shareTitle, final String whereClause, final String sortOrder, 
			final long meetingMinutiae, final int sortMode, final boolean assignment, final long idGroup, final boolean availability) {
		return new Runnable() {
			@Override
			public void run() {
				final MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);
				try {
					database.setDefaultOrder();
					Cursor c = null;
					if (!StringUtils.isEmpty(whereClause)) {
						c = database.queryPublicTalksByIds(sortOrder, whereClause, PublicTalkListFragment.this.sortMode); }
					else if (idGroup == 0) {
						c = database.queryAssignmentsSimple(sortOrder, "", meetingMinutiae, PublicTalkListFragment.this.sortMode, availability); }
					else {
						if (assignment) {
							c = database.getStudentTalks(sortOrder, idGroup, meetingMinutiae); }
						else {
							c = database.queryPublicTalkSpeakers(sortOrder, idGroup); }
					}
					// The assignment visitor builds a bold style when the Number column is
					// handled. It writes the own-congregation label, in that style, into the
					// Congregation cell for rows whose idCongregation is 0. Any other cell returns
					// false and keeps default output.
					final CellVisitor visitor = (assignment) ? new CellVisitor() {
						@Override public boolean accept(Sheet s, Cursor c,
								int column, int i, Row insertRow) {
							if (column == c.getColumnIndex("Congregation")) {
								if (c.getLong(c.getColumnIndex("idCongregation")) == 0) {
									insertRow.setString(i, activity.getString(R.string.congregation_self)).setStyle(style);
									return true; }
							}
						return false; }
						private CellFormat style;
						@Override public void handle(Sheet s, Cursor c,
								int column, Cell secondColumn, Row slot) {
							if (column == c.getColumnIndex("Number")) {
								style = s.newDefaultStyle();
								style.font = s.workbook.copyDefaultFont();
								style.font.bold = true;
							}
						}
						@Override public void finish(Sheet s, Cursor c,
								int column, int i, Row insertRow) {
						}
					} : new CellVisitor() {
						@Override public boolean accept(Sheet s,
								Cursor c,
								int column,
								int i,
								Row insertRow) {
				            // Column indexes are looked up again for each cell because the visitor
				            // only gets the cursor, not the table layout.
				            int numberColumn = c.getColumnIndex("Number");
				            int titleColumn = c.getColumnIndex("Title");
				            int disabledColumn = c.getColumnIndex("Disabled");
				            int notesColumn = c.getColumnIndex("Notes");
				            if (column == numberColumn) {
				            	// A row with a null Number is written as its Subject in bold
				            	// numberStyle. A row with a number returns false so the number is
				            	// written by default.
				            	if (c.isNull(column)) {
				            		insertRow.setString(i, c.getString(c.getColumnIndex("Subject"))).setStyle(numberStyle); }
								else {
									return false; } }
				            else if (column == titleColumn) {
				            	String title = c.getString(column);
				            	// Disabled 1 appends the inactive phrase to the title. For
				            	// example, a disabled talk titled "T" is written as "T (" plus the
				            	// phrase plus ")".
				            	if (c.getInt(disabledColumn) == 1) {
				            		title = title.concat(" (").concat(context.getString(R.string.phrase_inactive)).concat(")"); }
								insertRow.setString(i, title).setStyle(textStyle); }
				            else if (column == notesColumn) {
				            	String notes = c.getString(column);
								insertRow.setString(i, notes).setStyle(textStyle); }
				            else {
				            	return false; }
				            return true;
						}
						@Override public void finish(Sheet s,
								Cursor c,
								int column,
								int i,
								Row insertRow) {
						}
						@Override public void handle(Sheet s,
								Cursor c,
								int column,
								Cell secondColumn,
								Row slot) {
				            int numberColumn = c.getColumnIndex("Number");
				            // Both styles are created when the Number column is handled. textStyle
				            // uses general horizontal alignment for the title and notes cells.
				            if (column == numberColumn) {
				            	numberStyle = s.newDefaultStyle();
				            	numberStyle.font = s.workbook.getBoldFont();
				            	textStyle = s.newDefaultStyle();
				            	textStyle.alignment = new Alignment();
				            	textStyle.alignment.horizontal = Alignment.HorizontalAlignment.General;
				            }
						}
						private CellFormat numberStyle, textStyle;
					};
					
					final CursorTable table = new CursorTable(activity, c);
					// In assignment mode, Year and Congregation come first, before the shared
					// columns.
					if (assignment) {
						table.addColumn("Year", R.string.year, 1.5f);
						table.addColumn("Congregation", R.string.app_congregation, 2.7f); }
					
					table.addColumn("Number", R.string.publicTalk, 1.1f);
					table.addColumn("Title", R.string.publicTalkTitle, 6.5f);
					// The Subject column is added only outside assignment mode, when the meeting
					// is -2 or an id list was given, and when isSubjectUnassigned is false.
					if (!assignment && (meetingMinutiae == -2 || whereClause != null) && !PublicTalkListActivity.isSubjectUnassigned(sortMode, idGroup)) {
						table.addColumn("Subject", R.string.label_Subject, 3.9f); }
					table.addColumn("Notes", R.string.label_Notes, 5.0f);
										
					String sheetName;
					String title = shareTitle;
					
					if (assignment) {
						sheetName = activity.getString(R.string.prefTitle);
						// In assignment mode the meeting value is used as a category. 1 joins the
						// school phrase to the title, 2 joins the reader label, and any other
						// value leaves the title as it is.
						final int category = (int) meetingMinutiae;
						switch (category) {
							case 1:
								final String schoolSuffix = activity.getString(R.string.phrase_school);
								title = StringUtils.joinWithBullet(title, schoolSuffix);
								break;
							case 2:
								final String reader = activity.getString(R.string.label_ContentReader);
								title = StringUtils.joinWithBullet(title, reader); } }
					else {
						sheetName = activity.getString(R.string.app_name); }
																	
					// The key combines group, meeting value and assignment flag, and is passed to
					// exportCursorFile with the cursor, columns and visitor.
					final int longKey = ScheduleNavigator.computeKeyWithFlag(idGroup, meetingMinutiae, assignment);
					FileUtils.exportCursorFile(action, c, table, null, visitor, activity, sheetName, title, longKey, R.drawable.notebook_yellow, null, ScheduleNavigator.getMeetingsTitle(activity));
					
				}
				catch (Error e) {
					AppMessenger.reportError(e, activity); }
				catch (Exception e) {
					AppMessenger.reportActivityException(e, activity); }
				finally {
					database.closeAll(); }
	}};}
	
	public void setQuery(String query) {
		// Reloads only when the text changes, so repeating the same query does not restart the
		// loader. searchQuery must not be null, because equals is called on it.
		if (!this.searchQuery.equals(query)) {
			this.searchQuery = query;
			reload();
		}
	}
	
	/**
	 * Each call starts a new thread that is not tracked. The title must be a String, because of
	 * the cast. ids becomes the whereClause, and a non-empty value exports only those talks.
	 */
	public void startLoadThread(ShareAction action, CharSequence title, String ids) {
		new Thread(createLoadRunnable(action, getActivity(), (String) title, ids, 
				this.sortOrder, this.groupId, this.sortMode, this.assignment, this.studentId, this.availability)).start(); }
	
	/**
	 * Passes groupId as the meeting id, so a value of -2 exports every group.
	 */
	public void startImportThread(ShareAction action, CharSequence title) {
		new Thread(createImportRunnable(action, getActivity(), (String) title, 
				this.sortOrder, this.groupId, this.sortMode)).start(); }

	public void reload() {
		// Restarts the loader with a bundle of the current fields, so those fields must be set
		// before calling this.
		startLoad(false, createStateBundle()); }
	
	public void setGroupId(long id) {
		this.groupId = id;
		reload(); }
	
	public void setStudentFromBundle(Bundle bundle) {
		// Reloads only when the bundle's _id differs from the current student.
		if (this.studentId != bundle.getLong("_id")) {
			this.studentId = bundle.getLong("_id");
			reload(); }
	}
	
	public void setFilter(String order, int sort, String indexed) {
		this.updateFilter(order, sort, indexed, -2); }
	
	/**
	 * Sets groupId and sortMode every time, but updates indexKeyValue and rebuilds the adapter
	 * only when the sort order text changes. It always reloads at the end.
	 */
	public void updateFilter(String order, int sort, String indexed, long idMeeting) {
		this.groupId = idMeeting;
		this.sortMode = sort;
		if (!this.sortOrder.equals(order)) {
			this.sortOrder = order;
			this.indexKeyValue = indexed;
			this.rebuildAdapter(); }
		reload();
	}
	
	public void rebuildAdapter() {
		listAdapter = createAdapter();
		setAdapter(listAdapter);
	}
	
	/**
	 * Changes state only, with no reload or adapter rebuild. It always clears assignment mode.
	 */
	public void setFilterState(String order, int sort, String indexed, long student) {
		this.assignment = false;
		this.sortOrder = order;
		this.sortMode = sort;
		this.indexKeyValue = indexed;
		this.studentId = student;
	}

	public void setAssignmentFilter(String order, int sort, String index, long idMeeting, long idStudent) {
		this.setFilterState(order, sort, index, idStudent);
		// Set after setFilterState, because that call resets assignment to false.
		this.assignment = true;
		this.groupId = idMeeting;
	}
	
	@Override
	public void onListCreated() {
		// The adapter is set before initLoader so the first cursor has a matching adapter to go
		// into.
		listAdapter = createAdapter();
		setAdapter(listAdapter);
		initLoader(createStateBundle());
	}
	
	@Override
	public void restoreExtraState(Bundle bundle) {
		// Reads the same keys that saveExtraState writes and the loader reads. A key missing from
		// the bundle gives 0 or false.
		this.sortMode = bundle.getInt(menuSortKey);
		this.studentId = bundle.getLong("idStudent");
		this.assignment = bundle.getBoolean("Assignment");
		this.availability = bundle.getBoolean("availability");
	}
	
	@Override
	public void saveExtraState(Bundle state) {
		state.putInt(menuSortKey, this.sortMode);
		state.putLong("idStudent", this.studentId);
		state.putBoolean("Assignment", this.assignment);
		state.putBoolean("availability", this.availability); }
	
	/**
	 * Stores all filter fields, including multiSelect and availability, without reloading. The
	 * caller must call reload or rebuildAdapter afterwards.
	 */
	public void setFullFilter(String order, int sort, String indexed, long idMeeting, boolean switchView, boolean availability) {
		this.sortOrder = order;
		this.sortMode = sort;
		this.indexKeyValue = indexed;
		this.groupId = idMeeting;
		this.multiSelect = switchView;
		this.availability = availability;
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate.
		this.fastScroll = true;
	}
}
