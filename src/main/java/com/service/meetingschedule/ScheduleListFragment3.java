/*
 * Shows a list of students together with their absence periods, loaded off the main thread by the
 * nested AbsenceLoader and bound into rows by an adapter chosen by the grouping flag. Sort mode,
 * direction, group, filter, grouping flag and an optional single publisher live in fields;
 * saveExtraState writes them under keys that AbsenceLoader reads back, so the key names must agree
 * on both sides. Option changes go through updateOptions, which reloads and, when grouping or the
 * -2000 filter state flips, swaps the adapter. Export and import of the same data run on plain
 * background threads that each open their own database.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.db.HeaderCursorAdapter;
import app.db.ImageLoader;
import app.db.IndexedCursorAdapter;
import app.db.DatabaseAdapter.OrderBuilder;
import app.db.BaseCursorAdapter;
import app.cursorlist.CursorListFragment;
import app.share.FileUtils;
import app.share.FileUtils.FileTarget;
import app.share.FileUtils.ShareAction;
import app.util.AppMessenger;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupSelection;
import com.service.common.DateUtils.SimpleDate;
import com.service.meetingschedule.preferences.ImportPreference;
import data.CursorTable;
import data.Workbook;

import java.util.ArrayList;
import java.util.List;

public class ScheduleListFragment3 extends CursorListFragment implements LoaderCallbacks {
	
	/**
	 * Bundle key for filterId, shared by saveExtraState, restoreExtraState and AbsenceLoader.
	 */
	private static String itemKey = "Item";

	private BaseCursorAdapter listAdapter;
	private int filterId;
	private int sortMode;
	private boolean sortAscending;
	private boolean groupBy;

	/**
	 * When non-zero, both the loader and the export read the absences of this one student instead
	 * of the group list; 0 selects the group list.
	 */
	private long publisherId = 0;

	/**
	 * Photo cache created in onCreate, so buildAdapter must not run before it; cleared on destroy
	 * and whenever the adapter is rebuilt.
	 */
	private ImageLoader dataHelper;

	/**
	 * Set by updateOptions when the adapter must change and cleared only by rebuildAdapter, so a
	 * change made while there is no context is still pending at the next update that has one.
	 */
	boolean needsReload = false;
	boolean initialized;

	/**
	 * Writes one hidden table of name, absence start, absence end and notes into a new sheet of
	 * book, returning true only if the query gave a cursor and filling completed. Errors and
	 * exceptions are reported to the user and turn into false; the database is closed on every
	 * path, including the early null return.
	 */
	public static boolean importAbsences(Workbook book, Activity activity, String sortOrder, GroupSelection selection, int item) {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
		try {
			db.setDefaultOrder();
			Cursor c = db.getStudentsByIds(sortOrder, "", selection.groupId, item, false);
			if (c == null) {
				return false;
			}

			CursorTable table = new CursorTable(activity, c);
			table.hidden = true;

			table.addColumn("FullName", 2131755280, 3);
			table.addColumn(MeetingScheduleDatabase.yearIni, 2131755187, 1.5f);
			table.addColumn(MeetingScheduleDatabase.yearEnd, 2131755188, 1.5f);
			table.addColumn("Notes", 2131755293, 4);

			Workbook.Sheet sheet = book.addSheetNamed("IMPORT_ABSENCES_MS");
			// Moves the sheet's row counter back by one before filling, so the table starts one
			// row earlier than the sheet's current row.
			sheet.currentRow--;
			FileUtils.fillTable(activity, sheet, c, table, null);
		} catch (Error e) {
			AppMessenger.reportError(e, activity);
			return false;
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, activity);
			return false;
		} finally {
			db.closeDatabase();
		}
		return true;
	}

	@Override
	public void onListCreated() {
		// Installs the adapter first, then starts the loader with the current state bundle; the
		// cursor arrives later through onLoadFinished.
		setAdapter(listAdapter = buildAdapter());
		initLoader(createStateBundle());
	}

	@Override
	public void handleLoadFinished(Loader loader, Cursor data) {
		super.handleLoadFinished(loader, data);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return new AbsenceLoader(context, bundle);
	}

	/**
	 * The callbacks interface is used raw, so the result arrives as Object and is cast back to the
	 * Cursor that AbsenceLoader produces.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadFinished(loader, (Cursor) data);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		initialized = true;
		dataHelper = new ImageLoader(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dataHelper.clearCache();
	}

	// sort mode 32 orders by first name, 33 by last name
	private String getSortColumn() {
		switch (sortMode) {
		case 32:
			return "FirstName";
		case 33:
			return "LastName";
		default:
			return null;
		}
	}

	/**
	 * Arguments map onto createAdapter by position, so filterId arrives as kind, indexKeyValue as
	 * sortColumn and sortMode as optionId.
	 */
	private BaseCursorAdapter buildAdapter() {
		return createAdapter(context, this, dataHelper, groupId, filterId, groupBy, indexKeyValue, sortMode);
	}

	private static BaseCursorAdapter createAdapter(final Context ctx,
			final CursorListFragment listener,
			final ImageLoader imageLoader,
			long groupId,
			final int kind,
			boolean groupFlag,
			final String sortColumn,
			final int optionId
	) {
		// The contacts permission is checked once when the adapter is built; a permission granted
		// later takes effect only after rebuildAdapter.
		final boolean hasContacts = AppUtils.hasPermission(ctx, "android.permission.READ_CONTACTS");
		
		// from and to are parallel lists: the cursor column at each position is bound to the view
		// id at the same position, so entries must be added in pairs.
		List<String> from = new ArrayList();
		List<Integer> to = new ArrayList();

		to.add(2131296635);
		from.add("IdContact");

		to.add(2131296828);
		from.add("FullName");

		to.add(2131296767);
		from.add(MeetingScheduleDatabase.yearIni);
		
		BaseCursorAdapter adapter;
		// Grouped lists use the header adapter with a second layout and bind GroupDesc, matching
		// the HeaderCursor the loader returns when grouping is on; flat lists bind Status instead
		// and index rows by sortColumn.
		if (ScheduleListFragment3.isGrouped(groupFlag)) {
			to.add(2131296835);
			from.add("GroupDesc");

			adapter = new HeaderCursorAdapter(ctx, 2131493040, 2131492942, null, from, to);
		}
		else {
			to.add(2131296832);
			from.add("Status");

			adapter = new IndexedCursorAdapter(ctx, 2131493040, null, from, to,
					0, sortColumn);
		}
		
		SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder() {
			
			// Handles three columns specially and returns false for the rest, such as FullName and
			// GroupDesc, so SimpleCursorAdapter binds those as plain text.
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// CONTACT PHOTOS
				if (columnIndex == cursor.getColumnIndex("IdContact"))
					return ScheduleListFragment2.bindContactPhoto(imageLoader, hasContacts, view, cursor, columnIndex);
					
				// ABSENCES
				else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearIni)) {
					// The view mapped to the yearIni column shows the whole absence range, built
					// from the Ini and End date columns; the end part is added only when that date
					// is set, so an open-ended absence shows just the start text.
					SimpleDate ffrom = new SimpleDate(cursor, "Ini");
					SimpleDate fto = new SimpleDate(cursor, "End");
					
					StringBuilder sb = new StringBuilder();
					sb.append(ctx.getString(2131755189, ffrom.formatDate(ctx)));
					if (!fto.isUnset()) {
						sb.append(" ");
						sb.append(ctx.getString(2131755190, fto.formatDate(ctx)));
					}
					((TextView)view).setText(sb.toString());
					return true;
				}
				
				// STATUS
				else if (columnIndex == cursor.getColumnIndex("Status")) {
					// The status view is made visible before delegating, whatever bindStatusColumn
					// then does with it.
					view.setVisibility(View.VISIBLE);
					return ScheduleListFragment2.bindStatusColumn(ctx, view, cursor, columnIndex);
				}
				
				else
					return false;
			}
		};
		adapter.setViewBinder(binder);
		return adapter;
	}
	
	/**
	 * isGroupedExcluding returns b only when c is false, so isGrouped(b) equals b: isGrouped(true)
	 * is true, while isGroupedExcluding(true, true) is false.
	 */
	public static boolean isGrouped(boolean b) {
		return ScheduleListFragment3.isGroupedExcluding(b, false);
	}

	public static boolean isGroupedExcluding(boolean b, boolean c) {
		return !c && b;
	}

	/**
	 * Reloads only when the query text actually changes, so repeating the same search does not
	 * restart the loader.
	 */
	public void setFilter(String title) {
		if (!searchQuery.equals(title)) {
			searchQuery = title;
			reloadData();
		}
	}

	@Override
	public void restoreExtraState(Bundle inState) {
		sortMode = inState.getInt("IdMenuSort");
		sortAscending = inState.getBoolean("sortASC");
		groupBy = inState.getBoolean("GroupBy");
		filterId = inState.getInt(itemKey);
		publisherId = inState.getLong("idPublisher");
	}
	
	@Override
	public void saveExtraState(Bundle outState) {
		outState.putInt("IdMenuSort", sortMode);
		outState.putBoolean("sortASC", sortAscending);
		outState.putBoolean("GroupBy", groupBy);
		outState.putInt(itemKey, filterId);
		outState.putLong("idPublisher", publisherId);
		// The sort clause is saved under sortKey so AbsenceLoader receives it as its sortOrder.
		outState.putString(sortKey, buildQuery());
	}
	
	/**
	 * Builds the order text on the students table in the chosen direction. Modes 32 and 33 put
	 * first-last or last-first name order ahead of the absence start column Ini; any other mode
	 * sorts by Ini first and then by the default name order. For example, mode 33 gives last name,
	 * first name, then absences Ini.
	 */
	private String buildQuery() {
		boolean useNameOrder = true;
		
		OrderBuilder result = new OrderBuilder("students", sortAscending);
		switch (sortMode) {
		case 32: result.addFirstLastOrder(false); useNameOrder = false; break;
		case 33: result.addLastFirstOrder(false); useNameOrder = false; break;
		}
		result.addPrefixedOrder("absences", "Ini");
		if (useNameOrder) result.addDefaultNameOrder(context, false);
		
		return result.toString();
	}

	public void startBackgroundTask(final ShareAction action, int id, CharSequence path, CharSequence label, CharSequence msg) {
		Runnable r;
		
		// Two menu ids route to the import workbook task; every other id exports the list. path,
		// label and msg are cast to String, so callers must pass String values.
		if (id == 2131296567 || id == 2131296596)
			r = createImportTask(action, id, getActivity(), (String) path, (String) label);
		else
			r = createPrintTask(action, id, getActivity(), (String) path, (String) label, (String) msg);
		
		// The task runs on a new plain thread rather than a loader, so it opens and closes its own
		// database and reports its own failures.
		Thread backgroundTask = new Thread(r);
		backgroundTask.start();
	}

	private Runnable createPrintTask(final ShareAction action, final int label, final Activity a, final String path, final String ext, final String msg) {
		Runnable r = new Runnable() {
			public void run() {
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(a, true);
				try {
					db.setDefaultOrder();

					Cursor c;
					// publisherId, groupId, filterId, groupBy and sortOrder are read from the
					// fragment when the thread runs, not when the task was created, so a change
					// made in between is picked up.
					if (publisherId != 0) {
						c = db.getAbsencesByStudent(publisherId);
					}
					else
						c = db.getStudentsByIds(sortOrder, "", groupId, filterId, groupBy);

					CursorTable table = new CursorTable(a, c);
					table.filter = msg;

					table.addColumn("FullName", 2131755280, 3);
					table.addColumn(MeetingScheduleDatabase.yearIni, 2131755187, 1.5f);
					table.addColumn(MeetingScheduleDatabase.yearEnd, 2131755188, 1.5f);
					table.addColumn("Notes", 2131755293, 4);

					FileUtils.exportCursor(action, c, table, a, path, ext,
							ScheduleNavigator.computeKey180000(groupId, filterId),
							2131230953, null,
							ScheduleNavigator.getMeetingsTitle(a));
				} catch (Error e) {
					AppMessenger.reportError(e, a);
				} catch (Exception e) {
					AppMessenger.reportActivityException(e, a);
				} finally {
					db.closeDatabase();
				}
			}
		};
		return r;
	}

	private Runnable createImportTask(final ShareAction action, final int label, final Activity a, final String path, final String ext) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					FileTarget target = FileUtils.getFileForExport(a);
					// Nothing is built unless ensureAccess returns true; otherwise the task ends
					// without a message.
					if (target.ensureAccess(a, FileUtils.getRequestCode(action))) {
						AppMessenger.showShortToast(a, a.getString(2131755284));
						Workbook book = new Workbook();
						boolean res = importAbsences(book, a, sortOrder, new GroupSelection(groupId), filterId);
						// The workbook is passed on only when importAbsences succeeded; on failure
						// that method has already reported the error.
						if (res) {
							String title = a.getString(2131755585);
							ImportPreference.sendReadyToImport(action, a, book, target,
									ScheduleNavigator.computeKey900(groupId, filterId), title, ext, groupId);
						}
					}
				} catch (Error e) {
					AppMessenger.reportError(e, a);
				} catch (Exception e) {
					AppMessenger.reportActivityException(e, a);
				}
			}
		};
		return r;
	}

	/**
	 * indexKeyValue is set last because getSortColumn reads the sortMode assigned just above;
	 * rawMode 32 yields FirstName, and any mode other than 32 or 33 yields null.
	 */
	private void setSortOptions(int sortSaved, boolean sortAscending, int optionId) {
		this.filterId = optionId;
		this.sortMode = sortSaved;
		this.sortAscending = sortAscending;
		this.indexKeyValue = getSortColumn();
	}

	/**
	 * Sets options without reloading or touching needsReload, so it can be used before the list is
	 * created.
	 */
	public void initOptions(long fromGroup, int rawMode, boolean asc, int optionId, boolean groupBy) {
		setSortOptions(rawMode, asc, optionId);
		this.groupId = fromGroup;
		this.groupBy = groupBy;
	}

	public void setMenuShown(boolean show) {
		singleChoice = show;
		useBaseCallbacks = true;
	}

	public void reloadData() {
		startLoad(false, createStateBundle());
	}

	public void updateOptions(long fromGroup,
			final int rawMode, final boolean asc,
			final int optionId, boolean groupBy) {
		
		// The adapter must change when grouping turns on or off, or when exactly one of the old
		// and new filter ids is -2000: going from -2000 to 5 gives true ^ false, a change, while
		// -2000 to -2000 gives false ^ false.
		if (isGrouped(this.groupBy) != isGrouped(groupBy)
				|| (filterId == -2000) ^ (optionId == -2000)
		) {
			needsReload = true;
		}

		this.groupId = fromGroup;
		
		this.filterId = optionId;
		this.groupBy = groupBy;
		setSortOptions(rawMode, asc, optionId);

		// Without a context only the fields change and the next update with a context applies
		// them. When the adapter must change, the old one is detached before the reload and the
		// new one built after, so the grouped or flat cursor and its adapter stay matched.
		if (hasContext()) {
			if (needsReload) setAdapter(null);
			
			reloadData();

			if (needsReload) rebuildAdapter();
		}
	}
	
	/**
	 * Each setter re-enters updateOptions with one value changed and the rest taken from the
	 * current fields.
	 */
	public void setSelectedId(long value) { updateOptions(value, sortMode, sortAscending, filterId, groupBy); }
	public void setGroupByFlag(boolean value) { updateOptions(groupId, sortMode, sortAscending, filterId, value); }
	public void setFilterId(int value) { updateOptions(groupId, sortMode, sortAscending, value, groupBy); }
	public void setSortOrder(int sortOrder, boolean sortAsc) {
		updateOptions(groupId, sortOrder, sortAsc, filterId, groupBy);
	}

	/**
	 * Clears cached photos, installs a fresh adapter built from the current fields and clears the
	 * pending flag set by updateOptions.
	 */
	public void rebuildAdapter() {
		dataHelper.clearCache();
		setAdapter(listAdapter = buildAdapter());
		needsReload = false;
	}

	/**
	 * Reads its options once in the constructor; later changes reach it only through a new bundle,
	 * such as the one reloadData passes to startLoad.
	 */
	public static final class AbsenceLoader extends CursorLoader {
		private final Context context;
		private final String sortOrder;
		private final String filter;
		private final long groupId;
		private final int item;
		private final long publisherId;
		private boolean groupBy;

		@Override
		public Cursor loadInBackground() {
			MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
			Cursor c;
			try {
				db.setDefaultOrder();
				if (publisherId != 0) {
					c = db.getAbsencesByStudent(publisherId);
				} else {
					c = db.getStudentsByIds(sortOrder, filter, groupId, item, groupBy);
				}
				if (c == null) {
					return null;
				}
				if (ScheduleListFragment3.isGrouped(groupBy)) {
					return new CursorListFragment.HeaderCursor(c);
				}
				// fills the cursor window while still in the background thread
				c.getCount();
			} finally {
				db.closeDatabase();
			}
			return c;
		}

		/**
		 * Reads the keys saveExtraState writes plus the base fragment's search and group id keys;
		 * a missing key gives Bundle's default of null, 0 or false, so a bundle without
		 * idPublisher loads the group list.
		 */
		public AbsenceLoader(Context context, Bundle bundle) {
			super(context);
			this.context = context;
			sortOrder = bundle.getString(CursorListFragment.sortKey);
			filter = bundle.getString(CursorListFragment.searchKey);
			groupId = bundle.getLong(CursorListFragment.groupIdKey);
			item = bundle.getInt(ScheduleListFragment3.itemKey);
			publisherId = bundle.getLong("idPublisher");
			groupBy = bundle.getBoolean("GroupBy");
		}
	}

}
