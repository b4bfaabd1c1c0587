/*
 * Shows the locations list from a cursor loader and exports it on background threads. updateParams
 * and assignParams set the sort column, sort mode, index column, group id and grouping flag.
 * buildListAdapter chooses a header adapter or an indexed adapter from the grouping flag.
 * refreshList restarts LocationCursorLoader with a state bundle, and the loader queries the
 * database from that bundle's values. startExport writes each location's bounds to KML, and
 * startReport writes a table report in which the map column becomes a link. Both run on new
 * threads, each with its own database instance.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.cursorlist.CursorListFragment;
import app.cursorlist.LockScreenBase;
import app.db.BaseCursorAdapter;
import app.db.HeaderCursorAdapter;
import app.db.IndexedCursorAdapter;
import app.geo.GeoBounds;
import app.geo.GeoPoint;
import app.kml.LocationKmlWriter;
import app.share.FileUtils;
import app.share.FileUtils.ShareAction;
import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.AppUtils.GroupSelection;
import data.CellVisitor;
import data.CursorTable;
import data.Workbook.Sheet;
import data.Workbook.Sheet.Cell;
import data.Workbook.Sheet.Row;

public class LocationListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks

{
	
	// Key reference for sort info
	private static String sortKey2 = "IdMenuSort";
	
	/**
	 * Saved under sortKey2 and restored from it. It is passed to the adapter builder and to the
	 * database queries.
	 */
	private int _sortMode;
	/**
	 * Saved under "GroupBy". It decides the adapter type and whether the loader wraps the cursor
	 * in a HeaderCursor.
	 */
	private boolean groupBy;
	
	private BaseCursorAdapter listAdapter;
	
	/**
	 * Hides a view when its column text is empty and shows it otherwise. Returning false tells
	 * SimpleCursorAdapter to go on with its default binding, so the text is still set.
	 */
	private static boolean updateVisibility (Context context, View view, Cursor cursor, int column)
	{
		String content = cursor.getString(column);
		
		if ( StringUtils.isEmpty (content) )
		{
			view.setVisibility (View.GONE);
		}
		else
		{
			view.setVisibility (View.VISIBLE);
		}
			
		return false;
	}
	
	private BaseCursorAdapter buildAdapter ()
	{
		// Uses the fragment's current index column, sort mode and grouping flag, with no cursor,
		// because the loader supplies the cursor later.
		return buildListAdapter (context, this, indexKeyValue, _sortMode, groupBy, null);
	}
	
	public static BaseCursorAdapter createDefaultAdapter (Context context)
	{
		return createAdapter (context, null);
	}
	
	/**
	 * Builds an adapter that has no fragment, is indexed on "Name", uses sort mode 6 and has no
	 * grouping.
	 */
	public static BaseCursorAdapter createAdapter (Context context, Cursor cursor)
	{
		// Normal operation - use default key
		return buildListAdapter (context, null, "Name", 6, false, cursor);
	}
	
	/**
	 * queryCols and fromCols are parallel lists: the column at position i is shown in the view at
	 * position i. Both lists get four matching entries first. GroupDesc is then added to
	 * queryCols, and each branch adds the one view it maps to, so both lists end with five
	 * entries.
	 */
	private static BaseCursorAdapter buildListAdapter (final Context context, CursorListFragment listFragment, String indexColumn, int sortMode, boolean groupBy, Cursor cursor)
	{
		// The columns to use from the query result
		List<String> queryCols = new ArrayList<String>();
		// The views of the list entry the columns are shown in
		List<Integer> fromCols = new ArrayList<Integer>();
		
		queryCols.add ("Name");
		fromCols.add (R.id.location_name);
		
		queryCols.add ("Street");
		fromCols.add (R.id.location_street);
		
		queryCols.add ("City");
		fromCols.add (R.id.location_city);
		
		queryCols.add ("Notes");
		fromCols.add (R.id.location_notes);
		
		// Mapping list of fields to view, depends on this local flag ...
		boolean groupFlag = LocationListActivity.returnFlag (groupBy);
		
		// Added before the branch; each branch below must add exactly one view to keep the lists
		// the same length.
		queryCols.add ("GroupDesc");
		
		// Using a simple adapter or a header adapter depending on the requested group view
		BaseCursorAdapter adapter = null;
		
		if ( groupFlag )
		{
			// When grouped, GroupDesc fills the group header instead of a field in the entry.
			fromCols.add (R.id.group_header_text);
			
			// The header adapter takes a second layout for the group header rows.
			adapter = new HeaderCursorAdapter (context,
				R.layout.location_entry,
				R.layout.group_header,
				cursor,
				queryCols, fromCols);
		}
		else
		{
			// When not grouped, GroupDesc is shown inside each entry.
			fromCols.add (R.id.location_group);
			
			// Only this adapter receives indexColumn.
			adapter = new IndexedCursorAdapter (context,
				R.layout.location_entry,
				cursor,
				queryCols, fromCols, 0, indexColumn);
		}
		
		// The binder runs for every mapped view, so any of the five fields with empty text is
		// hidden.
		adapter.setViewBinder (new SimpleCursorAdapter.ViewBinder()
		{
			// Hides views whose text is empty, default binding goes on
			@Override
			public boolean setViewValue (View view, Cursor cursor, int column)
			{
				return updateVisibility (context, view, cursor, column);
			}
		});
		
		return adapter;
	}
	
	/**
	 * Reloads only when the text differs, so repeating the same filter does not restart the
	 * loader.
	 */
	public void setFilterText (String filterText)
	{
		if ( ! searchQuery.equals (filterText) )
		{
			searchQuery = filterText;
			refreshList();
		}
	}
	
	/**
	 * Runs on its own thread and opens its own database instance. It queries locations for the
	 * given format and group, adds each row's name, address and SW/NE bounds to a KML writer, and
	 * exports the file only if at least one location was added. With no rows it shows a toast
	 * instead. Exceptions are reported to the activity. The writer, the cursor and the database
	 * are closed in that order whatever the outcome.
	 */
	private Runnable createExportTask (final ShareAction shareAction, final Activity activity, final String format, final long groupId)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				MeetingScheduleDatabase db = new MeetingScheduleDatabase (activity, true);
				Cursor locations = null;
				LocationKmlWriter writer = null;
				try
				{
					db.setDefaultOrder();
					
					GroupSelection filterFlag = new GroupSelection (groupId);
				
					locations = db.getLocations (format, filterFlag);
					
					if ( (locations != null) && locations.moveToFirst() )
					{
						// Column indexes are looked up once, before the loop, rather than once for
						// each row.
						int colIndexName = locations.getColumnIndex ("Name");
						
						int colIndexStreet = locations.getColumnIndex ("Street");
						
						int colIndexCity = locations.getColumnIndex ("City");
						
						int nELat = locations.getColumnIndex ("dbl_NE_Latitude");
						int nELon = locations.getColumnIndex ("dbl_NE_Longitude");
						int sWLat = locations.getColumnIndex ("dbl_SW_Latitude");
						int sWLon = locations.getColumnIndex ("dbl_SW_Longitude");
						
						writer = new LocationKmlWriter();
						
						String name, street, city;
						
						GeoPoint swPoint, nePoint;
						
						// Nothing is written unless the writer could be started
						
						if ( writer.begin (shareAction, activity) )
						{
							// A do-while is used because moveToFirst has already positioned the
							// cursor on the first row, so that row is written before moveToNext
							// advances.
							do
							{
								double swLat = locations.getDouble (sWLat);
								double swLon = locations.getDouble (sWLon);
								swPoint = new GeoPoint (swLat, swLon);
								
								double neLat = locations.getDouble (nELat);
								double neLon = locations.getDouble (nELon);
								nePoint = new GeoPoint (neLat, neLon);
								
								name = locations.getString (colIndexName);
								street = locations.getString (colIndexStreet);
								city = locations.getString (colIndexCity);
								
								writer.addLocation (name, street, city, swPoint, nePoint);
							}
							while ( locations.moveToNext() );
							
							// The file is exported only when the writer reports that it holds
							// locations.
							if ( writer.hasLocations() )
							{
								// Export KML to a shareable file
								
								String kmlTitle = activity.getString (R.string.app_name);
								
								String descAr = activity.getString (R.string.map_action);
								
								FileUtils.exportKml (shareAction, writer.getOutputUri(), activity, kmlTitle, descAr,
									ScheduleNavigator.computeKey7000 (filterFlag),
									R.drawable.location_red_32, null, ScheduleNavigator.getMeetingsTitle (activity) );
							}
						}
					}
					else
					{
						AppMessenger.showShortToastRes (activity, R.string.nodata_toast);
					}
				}
				catch (Exception e)
				{
					AppMessenger.reportActivityException (e, activity);
				}
				finally
				{
					// Close and release any resources for the writer regardless of output status
					
					if ( writer != null )
					{
						// Runs even if begin failed or an exception was thrown, as long as the
						// writer was created.
						writer.close();
					}
					
					// close anyway the cursor, because it was explicitly requested by this thread
					
					if ( locations != null )
					{
						locations.close();
					}
					
					db.closeAll();
				}
			}
		};
	}
	
	/**
	 * Runs on its own thread. A non-empty inputPath selects locations by id; otherwise the task
	 * searches the group with an empty filter. Both queries sort by the fragment's current
	 * _sortMode field, not by the sortMode parameter. It then describes the columns of a table,
	 * installs a visitor that turns the map column into links, and exports the file. Errors and
	 * exceptions are reported separately, and the database is always closed.
	 */
	private Runnable createReportTask (final ShareAction shareAction, final Activity activity,
									   final String reportLink, final String inputPath, final String sortColumn,
									   final long groupId, final int sortMode, final boolean groupBy)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				MeetingScheduleDatabase db = new MeetingScheduleDatabase (activity, true);
				Cursor locationsList = null;
				try
				{
					db.setDefaultOrder();
					
					// Get the list of locations in a mapped cursor, check searching parameters
					
					if ( ! StringUtils.isEmpty (inputPath) )
					{
						locationsList = db.getLocationsByIds (sortColumn, inputPath, LocationListFragment.this._sortMode, true);
					}
					else
					{
						locationsList = db.searchByColumn (sortColumn, "", groupId, LocationListFragment.this._sortMode, groupBy, true);
					}
					
					// Handles only the NE longitude column: when that cell is not null, it writes
					// a map link cell. It returns true even when the cell is null, so that column
					// never gets the default value. Every other column returns false and is stored
					// by default.
					CellVisitor visitor = new CellVisitor()
					{
						@Override
						public boolean accept (Sheet sheet, Cursor data, int key, int row, Row output)
						{
							// The map column becomes a link to the center of the stored bounds
							
							if ( key == data.getColumnIndex ("dbl_NE_Longitude") )
							{
								if ( ! data.isNull (key) )
								{
									int sWLat = data.getColumnIndexOrThrow ("dbl_SW_Latitude");
									int sWLon = data.getColumnIndexOrThrow ("dbl_SW_Longitude");
									
									GeoPoint swPoint = new GeoPoint (data.getFloat (sWLat), data.getFloat (sWLon));
									
									int nELat = data.getColumnIndexOrThrow ("dbl_NE_Latitude");
									// The column being visited is itself the NE longitude, so its
									// index is reused.
									int nELon = key;
									
									GeoPoint nePoint = new GeoPoint (data.getFloat (nELat), data.getFloat (nELon));
									
									GeoBounds bounds = new GeoBounds (swPoint, nePoint);
									
									double lat = bounds.center().latitude;
									double lon = bounds.center().longitude;
									
									String linkLabel = LocationListFragment.this.context.getString (R.string.maplink);
									
									// Builds a Google Maps URL at the center of the bounds, with
									// zoom level 19.
									String urlStr = "https://www.google.pt/maps/@" + lat + "," + lon + ",19z";
									
									output.setLinkCell (row, linkLabel, urlStr);
								}
								
								// processed!
								return true;
							}
							
							// other columns are handled by default storage
							return false;
						}
						
						@Override
						public void handle (Sheet sheet, Cursor data, int key, Cell cell, Row output)
						{}
	
						@Override
						public void finish (Sheet sheet, Cursor data, int key, int row, Row output)
						{}
					};
					
					// Prepare table structure from cursor
					
					CursorTable table = new CursorTable (activity, locationsList);
					
					// The group column is added only for group id -2 or when an inputPath is
					// given, and only when not grouped. This test checks inputPath for null, so an
					// empty string still adds the column.
					if ( (groupId == -2L) || (inputPath != null) )
					{
						if ( ! LocationListActivity.returnFlag (groupBy) )
						{
							table.addColumn ("GroupDesc", R.string.report_group, 3.0f);
						}
					}
					
					// Report columns appear in the order they are added here.
					table.addColumn ("Name", R.string.location_name, 4.5f);
					
					table.addColumn ("Street", R.string.location_street, 5.0f);
					
					table.addColumn ("City", R.string.location_city, 3.0f);
					
					// This is the column the visitor above rewrites as a map link.
					table.addColumn ("dbl_NE_Longitude", R.string.map_action, 3.0f);
					
					table.addColumn ("Notes", R.string.location_notes, 4.0f);
					
					// Finally - write list of locations to the output file
					
					String title = activity.getString (R.string.app_name);
					String subtitle = reportLink;
					
					FileUtils.exportCursorFile (shareAction, locationsList, table, null, visitor, activity, title, subtitle,
						ScheduleNavigator.computeKey6000 (groupId), R.drawable.location_red, null, ScheduleNavigator.getMeetingsTitle (activity) );
				}
				catch (Error e)
				{
					// Errors are caught separately from exceptions and reported through
					// reportError.
					AppMessenger.reportError (e, activity);
				}
				catch (Exception e)
				{
					AppMessenger.reportActivityException (e, activity);
				}
				finally
				{
					db.closeAll();
				}
			}
		};
	}
	
	/**
	 * Captures the current sort column, group id, sort mode and grouping flag when called.
	 * reportLink must actually be a String, because the cast below fails for any other
	 * CharSequence.
	 */
	public void startReport (final ShareAction shareAction, final CharSequence reportLink, final String inputPath)
	{
		Activity activity = getActivity();
		String locationsLink = (String) reportLink;

		Thread reporterThread = new Thread (createReportTask (shareAction, activity, locationsLink,
			inputPath, sortOrder, groupId, _sortMode, groupBy));
			
		reporterThread.start();
	}

	public void startExport (final ShareAction shareAction, final String format)
	{
		Activity activity = getActivity();
		
		// Passes the current groupId, so changes made later do not affect an export that is
		// already running.
		Thread exportThread = new Thread (createExportTask (shareAction, activity, format, groupId));
		
		exportThread.start();
	}

	public void refreshList()
	{
		Bundle args = createStateBundle();
		
		// Restart loader for the current query
		super.startLoad (false, args);
	}

	@Override
	public void restoreExtraState (Bundle state)
	{
		// The keys must match the ones written in saveExtraState and read by LocationCursorLoader.
		_sortMode = state.getInt (sortKey2);
		
		groupBy = state.getBoolean ("GroupBy");
	}
	
	@Override
	public void onListCreated ()
	{
		// The adapter is set before the loader starts, so the first cursor that is loaded has an
		// adapter to go into.
		listAdapter = buildAdapter();
		
		setAdapter (listAdapter);
		
		// Start loader for query
		
		Bundle args = createStateBundle();
		
		super.initLoader (args);
	}
	
	@Override
	public void onCreate (Bundle state)
	{
		super.onCreate (state);
		
		// Set after super.onCreate has run.
		fastScroll = true;
	}
	
	/**
	 * Rebuilds the adapter when grouping is toggled, because that changes the adapter type, or
	 * when the sort column changes, because iColumn is taken only then. It always reloads. For
	 * example, with the same sort column and grouping going from false to true, it rebuilds and
	 * then refreshes; with nothing changed, it only refreshes.
	 */
	public void updateParams (String sortColumn, int sortMode, String iColumn, long groupId, boolean groupBy)
	{
		boolean columnsChanged = false;
		
		if ( this.groupBy != groupBy )
		{
			columnsChanged = true;
		}
		
		this.groupId = groupId;
		
		_sortMode = sortMode;
		
		this.groupBy = groupBy;
		
		if ( ! sortOrder.equals (sortColumn) )
		{
			sortOrder = sortColumn;
			
			indexKeyValue = iColumn;
			
			columnsChanged = true;
		}

		// Rebuild the list adapter with the updated ordering
		if ( columnsChanged )
		{
			rebuildAdapter();
		}
		
		refreshList();
	}
	
	/**
	 * Used whenever grouping or the index column changes, because the adapter type and index
	 * column are fixed when the adapter is built.
	 */
	public void rebuildAdapter()
	{
		listAdapter = buildAdapter();
		
		setAdapter (listAdapter);
	}
	
	/**
	 * Only assigns the fields, without rebuilding or reloading. The values take effect at the next
	 * onListCreated, rebuildAdapter or refreshList.
	 */
	public void assignParams (String sortColumn, int sortMode, String iColumn,
							  boolean groupBy, long groupId, boolean multiMode)
	{
		sortOrder = sortColumn;
		
		_sortMode = sortMode;
		
		indexKeyValue = iColumn;
		
		this.groupId = groupId;
		
		this.groupBy = groupBy;
		
		multiSelect = multiMode;
	}
	
	@Override
	public void saveExtraState (Bundle state)
	{
		state.putInt (sortKey2, _sortMode);
		
		state.putBoolean ("GroupBy", groupBy);
	}
	
	
	// Loader code for locations list
	
	@Override
	public Loader<Cursor> onCreateLoader (int id, Bundle args)
	{
		// The loader id is ignored; every query is built from args.
		Loader<Cursor> loader = new LocationListFragment.LocationCursorLoader (context, args);
		
		return loader;
	}
	
	/**
	 * Custom query loader for the locations list
	 */
	public static final class LocationCursorLoader extends LockScreenBase<Cursor>
	{
		private final Context context;
		
		private final String sortColumn;
		private final String filterText;
		private final long groupId;
		private final int sortModeValue;
		
		/**
		 * The only field of the loader that is not final; it is set once, in the constructor.
		 */
		private boolean groupByValue;
		
		/**
		 * Searches with the bundled parameters and returns null when the query gives no cursor.
		 * When grouped, it wraps the cursor in a HeaderCursor; otherwise it calls getCount to fill
		 * the cursor window on the loader thread. The database instance is closed in every case
		 * before returning.
		 */
		@Override
		public Cursor loadInBackground()
		{
			Cursor locations = null;
			
			MeetingScheduleDatabase db = new MeetingScheduleDatabase (context, true);
			try
			{
				db.setDefaultOrder();
				
				locations = db.searchByColumn (sortColumn, filterText, groupId, sortModeValue, groupByValue, false);
				
				if ( locations == null )
				{
					return null;
				}
				
				if ( LocationListActivity.returnFlag (groupByValue) )
				{
					return new CursorListFragment.HeaderCursor (locations);
				}
				
				// Fill the cursor window while still on the loader thread
				locations.getCount();
			}
			finally
			{
				db.closeAll();
			}
			
			return locations;
		}
		
		/**
		 * Keys missing from args take Bundle defaults: null for the strings, 0 for the group id
		 * and sort mode, and false for grouping.
		 */
		public LocationCursorLoader (Context context, Bundle args)
		{
			super (context);
			this.context = context;
			
			sortColumn = args.getString (CursorListFragment.sortKey);
			filterText = args.getString (CursorListFragment.searchKey);
			groupId = args.getLong (CursorListFragment.groupIdKey);
			sortModeValue = args.getInt (LocationListFragment.sortKey2);
			groupByValue = args.getBoolean ("GroupBy");
		}
	}
}
