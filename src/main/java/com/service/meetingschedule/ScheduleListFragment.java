/*
 * Shows the special weeks for one group and date filter in a cursor-backed list, and exports the
 * same rows to a shared file. Loads go through ScheduleCursorLoader, which is built from the state
 * bundle and queries the database with the group, filter, search text and sort order.
 * setSearchText, setGroup and setFilterText change that state and reload only when a value
 * actually differs. The export rebuilds the same query on its own thread and writes three columns,
 * turning the numeric week type into its display name in both the list and the file.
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
import androidx.loader.content.Loader;

import app.cursorlist.CursorListFragment;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.DateUtils.SimpleDate;
import data.CellVisitor;
import data.CursorTable;
import data.Workbook.Sheet;
import data.Workbook.Sheet.Cell;
import data.Workbook.Sheet.Row;
import androidx.loader.content.CursorLoader;

public class ScheduleListFragment extends CursorListFragment
	implements LoaderCallbacks
{
	/**
	 * Group and date filter that scope every query; they round-trip through saveExtraState and
	 * restoreExtraState and are read back by the loader from the bundle.
	 */
	private int groupId;
	private SimpleDate groupFilter;

	private SimpleCursorAdapter createAdapter()
	{
		// The three source columns map by position to the three view ids below.
		final String[] fromColumns = {"Year", "WeekType", "Notes"};
		final int[] toViewIds = {R.id.box_special_date, R.id.box_special_week_type, R.id.box_special_notes };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.listrow_special_weeks, null, fromColumns, toViewIds, 0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				// Returning true means the binder set the view itself; returning false leaves the
				// adapter's default text binding in place.
				String vText = "";
				if (columnIndex == cursor.getColumnIndex("WeekType"))
				{
					// The stored week type is an integer, for example 3, which shows as the
					// lmm_service string instead of the number.
					vText = getWeekTypeNameFromCursor(context, cursor, columnIndex);
					((TextView)view).setText(vText);
					return true;
				}
				if (columnIndex == cursor.getColumnIndex("Year"))
				{
					// SimpleDate reads its own fields from the cursor row rather than from
					// columnIndex alone.
					SimpleDate sd = new SimpleDate(cursor);
					vText = sd.formatDate(context);
					((TextView)view).setText(vText);
					return true;
				}	
				if (columnIndex == cursor.getColumnIndex("Notes"))
				{
					vText = cursor.getString(columnIndex);
					// An empty or null note hides the row's notes view, so rows without notes take
					// no extra space.
					view.setVisibility(StringUtils.isEmpty(vText) ? View.GONE : View.VISIBLE);
					// Leave the return as false, as we still want the text to be updated
				}
				return false;
			}
		});
		return adapter;
	}

	/**
	 * Builds the export job, which opens its own database instance and always closes it in
	 * finally; any failure is reported to the activity instead of being thrown off the thread.
	 */
	private Runnable buildLoadTask(final FileUtils.ShareAction listener, final Activity activity, final String exportFileName)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);
				try
				{
					database.setDefaultOrder();
					// Same query and arguments as ScheduleCursorLoader, so the file holds the rows
					// the list shows.
					Cursor cursor = database.getSpecialWeeksForWeek(groupId, groupFilter, searchQuery, sortOrder);
					String dateCaption = activity.getString(R.string.title_fragment_special_weeks);
					CellVisitor cellVisitor = new CellVisitor()
					{
						@Override
						public boolean accept(Sheet sheet, Cursor cursor, int columnId, int fieldId, Row row)
						{
							// Only the WeekType column is rewritten with its display name;
							// returning false for the rest leaves the default cell handling.
							if (columnId == cursor.getColumnIndex("WeekType"))
							{
								String weekType = getWeekTypeNameFromCursor(activity, cursor, columnId);
								row.setString(fieldId, weekType);
								return true;
							}
							return false;
						}
						@Override
						public void handle(Sheet sheet, Cursor cursor, int columnId, Cell cell, Row row)
						{
						}
						@Override
						public void finish(Sheet sheet, Cursor cursor, int columnId, int fieldId, Row row)
						{
						}
					};
					CursorTable table = new CursorTable(activity, cursor);
					// The trailing numbers are relative column widths, so notes get the widest
					// column and the date the narrowest.
					table.addColumnWithName("Year", activity.getString(R.string.column_date), 1.4f);
					table.addColumnWithName("WeekType", activity.getString(R.string.column_meeting), 2.8f);
					table.addColumnWithName("Notes", activity.getString(R.string.column_notes), 4.5f);
					
					FileUtils.exportCursorFile(listener, cursor, table, null, cellVisitor, activity, dateCaption, exportFileName, ScheduleNavigator.resolveId(groupId, groupFilter),
						R.drawable.ic_grid_on_blue_24dp, null, ScheduleNavigator.getMeetingsTitle(activity));
				}
				catch (Exception e)
				{
					AppMessenger.reportActivityException(e, activity);
				}
				finally
				{
					database.closeAll();
				}
			}
		};
	}
	
	public void runLoadInThread(final FileUtils.ShareAction listener, final String exportFileName)
	{
		// The activity is captured when this is called, not when the thread runs.
		new Thread(buildLoadTask(listener, getActivity(), exportFileName)).start();
	}
	
	/**
	 * Maps the codes 1 to 6 to string resources; any other code, such as 0 or 7, leaves id at 0
	 * and returns an empty string.
	 */
	public static String getWeekTypeName(Context context, int type)
	{
		int id = 0;
		switch(type)
		{
		case 1:
			id = R.string.lmm_school;
			break;
		case 2:
			id = R.string.lmm_smm;
			break;
		case 3:
			id = R.string.lmm_service;
			break;
		case 4:
			id = R.string.lmm_book_study;
			break;	
		case 5:
			id = R.string.lmm_weekend;
			break;
		case 6:
			id = R.string.lmm_no_meeting;
			break;
		}
		return id == 0 ? "" : context.getString(id);
	}
	
	public static String getWeekTypeNameFromCursor(Context context, Cursor cursor, int columnIndex)
	{ 
		return getWeekTypeName(context, cursor.getInt(columnIndex));
	}
	
	public void setSearchText(String searchText)
	{		
		// Reloads only when the text changed, so repeated identical queries do not restart the
		// loader.
		if (!searchQuery.equals(searchText))
		{
			searchQuery = searchText;
			reloadList();
		}
	}
	
	public void reloadList()
	{
		startLoad(false, createStateBundle());
	}
	
	/**
	 * Updates both parts of the scope and reloads at most once, even when the id and the filter
	 * both changed.
	 */
	public void setGroup(int groupId, SimpleDate groupFilter)
	{	
		boolean changed = false;
		if (this.groupId != groupId)
		{
			changed = true;
			this.groupId = groupId;
		}
		// The filter is marked applied only when it differs; the field then takes the new object.
		if (this.groupFilter.isDifferent(groupFilter)) // don't want to requery unless it really changed 
		{
			groupFilter.markApplied();
			this.groupFilter = groupFilter;
			changed = true;
		}
		if (changed)
			reloadList();
	}	
	
	public void setFilterText(String filterText)
	{		
		// Compares null-safely, so switching from null to null does not reload.
		if (!StringUtils.equalsNullSafe(sortOrder, filterText))
		{
			this.sortOrder = filterText;
			reloadList();
		}
	}
	
	/**
	 * Stores the initial scope without reloading; the long id is narrowed to int.
	 */
	public void initArguments(long groupId, SimpleDate groupFilter, String filterText)
	{
		this.groupId = (int)groupId;
		this.groupFilter = groupFilter;
		this.sortOrder = filterText;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new ScheduleCursorLoader(context, args);
	}
	
	@Override
	public void restoreExtraState(Bundle loaderArgs)
	{
		// Reads back the keys written by saveExtraState: the int stored there is read back with
		// getInt.
		groupId = loaderArgs.getInt("idGroup");
		groupFilter = new SimpleDate(loaderArgs);
	}
	
	@Override
	public void onListCreated()
	{
		setAdapter(createAdapter());
		// The adapter is set before the loader starts, so the first cursor has somewhere to go.
		initLoader(createStateBundle());
	}
	
	@Override
	public void saveExtraState(Bundle outBundle)
	{
		outBundle.putSerializable("idGroup", groupId);
		groupFilter.saveToBundle(outBundle);
	}

	public static final class ScheduleCursorLoader extends CursorLoader
	{
		private Context context;
		private int groupId;
		private SimpleDate filter;
		private String searchQuery, sortOrder;
		
		/**
		 * Runs on the loader's background thread.
		 */
		@Override
		public Cursor loadInBackground()
		{
			Cursor cursor = null;
			MeetingScheduleDatabase database = new MeetingScheduleDatabase(context, true);
			try
			{
				database.setDefaultOrder();
				cursor = database.getSpecialWeeksForWeek(groupId, filter, searchQuery, sortOrder);
				if (cursor != null)
					cursor.getCount();
			}
			finally
			{
				database.closeAll();
			}
			return cursor;
		}
		
		public ScheduleCursorLoader(Context context, Bundle args)
		{
			super(context);
			this.context = context;
			// The bundle keys match the ones the fragment writes, with searchKey and sortKey taken
			// from the base list fragment.
			groupId = args.getInt("idGroup");
			filter = new SimpleDate(args);
			searchQuery = args.getString(searchKey);
			sortOrder = args.getString(sortKey);
		}
	}	
}
