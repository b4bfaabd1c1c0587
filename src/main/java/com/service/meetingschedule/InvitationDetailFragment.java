/*
 * Lists a publisher's appointments with their start and end dates, availability, hours and notes,
 * and exports the same data as a spreadsheet. A background loader queries MeetingScheduleDatabase
 * with the id, filter text and group id held in a state bundle. A SimpleCursorAdapter with a
 * custom binder then shows each row. Changing the selection or filter updates fields that the
 * export task also reads, and restarts the load. Exporting runs on a new thread, builds a
 * one-sheet workbook through writeExportBody and hands the file to a share action.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.db.BaseCursorAdapter;
import com.service.common.DateUtils;
import app.cursorlist.CursorListFragment;
import data.Workbook;
import app.cursorlist.LockScreenBase;
import androidx.loader.content.Loader;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class InvitationDetailFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks   {
	
	/**
	 * Runs the appointment query off the main thread, using the values captured from the bundle at
	 * construction time.
	 */
	public final static class PublisherCursorLoader extends LockScreenBase {
	    private final Context context;
		private final long startTime;
		private final long publisherIdArg;
		private final String filterText;
	    
	    public PublisherCursorLoader(Context context, Bundle bundle) {
	        super(context);
	        this.context = context;
            // The sort key carries the filter text, and the group id key carries the value passed
            // as the query's third argument.
            String filterString = bundle.getString(sortKey); 
	    	this.filterText = filterString;
            long groupId2 = bundle.getLong(groupIdKey);
	    	this.startTime = groupId2; 
	        this.publisherIdArg = bundle.getLong("idPublisher");
	    }
	   
		@Override
	    public Cursor loadInBackground() {
	    	// Each load opens its own database helper, which the finally block closes whether the
	    	// query returns rows, returns null or throws.
	    	MeetingScheduleDatabase dbHelper = 
	    		new MeetingScheduleDatabase(context, true);
	    	Cursor entries = null;
	    	try {
	    		dbHelper.setDefaultOrder();
				entries = dbHelper.getStudentAssignments(publisherIdArg, filterText, startTime, false);
		    	if (entries == null) 
		    		return null;
		    	
		    	// fill the cursor before the database is closed
		    	entries.getCount();
			} finally {
				// always close the database
				dbHelper.closeAll();
			}
			return entries;
	    }        

	}
    
    private SimpleCursorAdapter listAdapter;
    private long publisherId = (long)0;
    

    //--------------------UI building method area------------------

    private SimpleCursorAdapter createAdapter() {
        return buildAdapter(context);
    }
    
    /**
     * Static, so it uses only the given context; it maps four cursor columns to four views in the
     * row layout by matching list positions.
     */
    private static SimpleCursorAdapter buildAdapter(Context context) {
        List columns = new ArrayList();
        List nodeIds = new ArrayList();
        
		columns.add(MeetingScheduleDatabase.yearIni);
		nodeIds.add(R.id.dateIni);
        
		columns.add("availability");
		nodeIds.add(R.id.dialogTitle);
        
		columns.add("HoursList");
		nodeIds.add(R.id.textStudent);
        
		columns.add("Notes");
		nodeIds.add(R.id.textNotes);
        
        SimpleCursorAdapter adapter = 
			new SimpleCursorAdapter(
				context, R.layout.invitation_item_detail, null,
				BaseCursorAdapter.toStringArray(columns), BaseCursorAdapter.toIntArray(nodeIds), 0);
        // Returning true tells the adapter the view is fully handled; returning false lets its
        // default binding set the text.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearIni)) {
					// Dates are read from fixed indices 1-3 and 4-6, not from the bound column, so
					// one view shows the whole range.
					DateUtils.SimpleDate dateIni = new DateUtils.SimpleDate(cursor, 1, 2, 3);
					DateUtils.SimpleDate dateEnd = new DateUtils.SimpleDate(cursor, 4, 5, 6);
					StringBuilder dateBuilder = formatDateRanges(context, dateIni, dateEnd);
					((TextView)view).setText(dateBuilder.toString());
				}
				else if (columnIndex == cursor.getColumnIndex("availability")) {
					// An availability value of 0 reads as busy; any other value, including 1
					// (service), reads as available.
					int available = cursor.getInt(columnIndex);
					String availabilityStr = 
						StringUtils.joinResources(context, 
								R.string.strAppointmentReleased, 
								available == 0 ? 
										R.string.strAppointmentBusy 
										: R.string.strAppointmentAvailable);
			    	((TextView)view).setText(availabilityStr);
				}
				else {
					// Other columns are hidden when null and shown otherwise, then left to the
					// default text binding.
					view.setVisibility(!cursor.isNull(columnIndex) ?
							View.VISIBLE : View.GONE);
					return false;	
				}
				return true;
			}
        	
        });
        
        return adapter;
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	
	//---------------------Report export area----------------------
	
    public static Uri createExportUri(Activity context, String groupTitle, long publisherId2, 
    		String publisherName, long columnCount, FileUtils.FileTarget exportFile) {
    	// Builds the file name from a localized prefix and the publisher id, for example prefix_42
    	// for id 42, fills a new workbook's only sheet and saves it through exportFile. Any Error
    	// or Exception is reported, and null is returned instead of a Uri.
    	String publisherName2;
		try { 
			publisherName2 = context.getString(R.string.strAppointmentFileName) + "_" + String.valueOf(publisherId2);
			
				Workbook book = new Workbook();
				writeExportBody(context, groupTitle, publisherId2, publisherName, columnCount, book.addSheet());
				return exportFile.exportExcel(context, book, publisherName2);
		} catch (Error e) {
			AppMessenger.reportError(e, context);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, context);
		}
		return null;
    }
    
    /**
     * Returns work meant for a background thread. groupId, publisherId and sortOrder are read when
     * it runs, not when it is created, so later selection changes can reach an export that is
     * still pending.
     */
    private Runnable createExportTask(FileUtils.ShareAction action, Activity context, String publisherName) {
        final Activity context1 = context;
        final String publisherName1 = publisherName;
        final FileUtils.ShareAction finalTarget = action;
        
        return new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.FileTarget exportFile = FileUtils.getFileForExport(context1);
	            	// If access to the export target is refused, the task ends without writing
	            	// anything.
	            	if (!exportFile.ensureAccessFor(context1, finalTarget)) {
	            		return;
	            	}
	                AppMessenger.showShortToast(context1, context1.getString(R.string.strMsgUpdatingDatabase));
	            	String month = "";
	                // The sheet subtitle depends on the group: 2 and 3 prefix the name with the
	                // details or invitation tab title, joined by a bullet, while any other value
	                // uses the name alone.
	                switch ((int)groupId) {
	                	default:
	                		month = publisherName1;
	                		break;
	                	case 2: month = StringUtils.joinWithBullet(
	                			context1.getString(R.string.strDetailsTab), 
	                				publisherName1);
	                		break;
	                	case 3: month = StringUtils.joinWithBullet(
	                			context1.getString(R.string.strInvitationTab), 
	                				publisherName1);
	                		break;
	                }
            		
					// sortOrder and groupId fill the publisherName and columnCount slots, which
					// writeExportBody passes on as the query's filter text and third argument.
					Uri exportUri = 
						createExportUri(context1, 
		            			month, publisherId, sortOrder, 
		            			groupId, exportFile);
					// Once the file exists, it is handed to the chosen share action together with
					// a title, an icon and a key computed from the group and publisher ids.
					FileUtils.exportXlsx(finalTarget, 
							exportUri, context1, context1.getString(R.string.strAppointment), 
		            				month, 
		            				ScheduleNavigator.computeKey190000(groupId, publisherId), 
		            				R.drawable.white_desk_calendar,
		            				null, 
		            				ScheduleNavigator.getPublishersTitle(context1));

                    } catch (Error e) {
                            AppMessenger.reportError(e, context1);
                    } catch (Exception e) {
                            AppMessenger.reportActivityException(e, context1);
                    }
            }
        };
    }
    
	/**
	 * Fills one sheet with every appointment for the publisher: a title and subtitle, then, per
	 * appointment, a bold date row, an availability row and one row per weekday time, with its
	 * notes merged across columns 1 and 2 below the times. Errors are reported, not thrown, and
	 * the cursor and database are closed in every case.
	 */
	public static void writeExportBody(Activity context, String month, long publisherId, 
			String publisherName, long columnCount, Workbook.Sheet sheet) {
    	
    	MeetingScheduleDatabase helper = new MeetingScheduleDatabase(context, true);
    	Cursor cursor = null;
    	try {				
    		helper.setDefaultOrder();
    	
    		cursor = helper.getStudentAssignments(publisherId, publisherName, 
    				columnCount, true);

			String worksheetTitle = context.getString(R.string.strAppointment);
	        
	        Workbook.CellFormat titleFormat = sheet.newDefaultStyle();
	        titleFormat.font = sheet.workbook.getBoldFont();
	        
	        Workbook.CellFormat mediumFont = sheet.newDefaultStyle();
	        mediumFont.font = sheet.workbook.copyDefaultFont();
	        mediumFont.font.bold = true;

	        Workbook.CellFormat rightAlignedStyle = sheet.newDefaultStyle();
	        rightAlignedStyle.alignment = 
	        	new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);

	        Workbook.CellFormat notesStyle = sheet.newDefaultStyle();
	        notesStyle.alignment = new Workbook.Alignment();
	        notesStyle.alignment.indent = 1;
	        
	    	sheet.addBigTitleRow(worksheetTitle);
	    	sheet.addTitleRow(month);
			// Column 0 is narrow for the bullets; columns 1 and 2 are wider for the weekday and
			// for the hours or notes.
			sheet.createColumn(0, 2.4f);
			sheet.createColumn(2, 16f);
			sheet.createColumn(1, 16f);

        	// With no rows, the sheet keeps only its two title rows.
        	if (!cursor.moveToFirst()) 
        		return;

			int idAppointment = cursor.getColumnIndex("_id");
			int yearIni   = cursor.getColumnIndex(MeetingScheduleDatabase.yearIni);
			int monthIni  = cursor.getColumnIndex("Month".concat("Ini"));
			int dayIni    = cursor.getColumnIndex("Day".concat("Ini"));
			int yearEnd   = cursor.getColumnIndex(MeetingScheduleDatabase.yearEnd);
			int monthEnd  = cursor.getColumnIndex("Month".concat("End"));
			int dayEnd    = cursor.getColumnIndex ("Day".concat("End"));
			
			int availability   = cursor.getColumnIndex("availability");
			int notes   = cursor.getColumnIndex("Notes");

			int weekday = cursor.getColumnIndex("DayOfWeek");
			int hoursIni = cursor.getColumnIndex("HourStart");
			int hoursEnd = cursor.getColumnIndex("HourEnd");
			
			long currentId = -1;
			String currentNotes = null;
			
			// Row 4 is only a starting point: the first block begins at row 5, since each block
			// creates its date row one below the current row.
			Workbook.Sheet.Row row = sheet.createRow(4);
			do {
		        // create the data rows
				if (currentId != cursor.getLong(idAppointment)) {
					// Notes of the block just finished go into the empty row left after its last
					// time, merged over columns 1 and 2, and one more row follows.
					if (!StringUtils.isEmpty(currentNotes)) {
						sheet.mergeCells(1, row.rowNumber, 2, row.rowNumber);
						row.setString(1, currentNotes)
							.setStyle(notesStyle);
						row = sheet.createRow(row.rowNumber + 1);
					}
					currentId = cursor.getLong(idAppointment);
					currentNotes = cursor.getString(notes);

					// adds a row to display the date range
					row = sheet.createRow(row.rowNumber + 1);
					row.setHeightOffset(6f);
					
					DateUtils.SimpleDate dateIni = new DateUtils.SimpleDate(cursor, yearIni, monthIni, dayIni);
					DateUtils.SimpleDate dateEnd = new DateUtils.SimpleDate(cursor, yearEnd, monthEnd, dayEnd);

					StringBuilder builder = formatDateRanges(context, dateIni, dateEnd);
						
					row.setString(0, StringUtils.appendSuffixSpaced(context, builder.toString()))
						.setStyle(titleFormat);
						
					// adds a row to display the availability
					row = sheet.createRow(row.rowNumber + 1);
					String availabilityStr = 
						StringUtils.joinResources(context, 
								R.string.strAppointmentReleased, 
								cursor.getInt(availability) == 0 ? 
										R.string.strAppointmentBusy 
										: R.string.strAppointmentAvailable);
					row.setString(0, availabilityStr)
						.setStyle(mediumFont);

			        // This row receives the block's first time entry below.
			        row = sheet.createRow(row.rowNumber + 1);
				}
				
				// adds a row to display each available time in the week
		        row.setString(0, "\u2022").setStyle(rightAlignedStyle);
		        row.setString(1, DateUtils.getWeekdayLong(context, 
	        			cursor.getInt(weekday)).concat(context.getString(R.string.strColon)))
	        		.setStyle(notesStyle);
		        			
				StringBuilder builder = new StringBuilder();
				ScheduleNavigator.appendArrow(context, builder, cursor.getString(hoursIni), cursor.getString(hoursEnd));
		        row.setString(2, builder.toString()).setStyle(notesStyle);

		        // A fresh row is left open after each time, and pending notes or the next block
		        // begin there.
		        row = sheet.createRow(row.rowNumber + 1);
		        
			} while (cursor.moveToNext());
			// The last block's notes are written after the loop, since no later _id change
			// triggers them.
			if (!StringUtils.isEmpty(currentNotes)) {
				sheet.mergeCells(1, row.rowNumber, 2, row.rowNumber);
				row.setString(1, currentNotes)
					.setStyle(notesStyle);
			}
        
	    } catch (Error e) {
			AppMessenger.reportError(e, context);
    	} catch (Exception e) {
    		AppMessenger.reportActivityException(e, context);
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    		helper.closeAll();
    	}
	}
	
	/**
	 * Always shows the start date, and adds the end date after a space only when it is set.
	 */
	public static StringBuilder formatDateRanges(Context context, DateUtils.SimpleDate dateIni,
			DateUtils.SimpleDate dateEnd) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(context.getString(R.string.strAppointmentStartDate, 
				dateIni.formatDate(context)));
		if (!dateEnd.isUnset()) {
			builder.append(" ");
				builder.append(context.getString(R.string.strAppointmentEndDate, 
					dateEnd.formatDate(context)));
		}
		return builder;
	}
	

    /**
     * Export runs on a new plain thread, so the database and file work stay off the caller's
     * thread; errors are reported inside the task.
     */
    public void startExport(FileUtils.ShareAction target, String publisherName) {
		new Thread(createExportTask(target, getActivity(), 
				publisherName)).start();
	}

	boolean refreshPending = false;
	
    //----------------------list-related stuff-----------------

	@Override
	public void restoreExtraState(Bundle state) {
        // The publisher id survives state saving under the idPublisher key, the same key from
        // which the loader reads its publisher id.
        this.publisherId = state.getLong("idPublisher");
	}
	
	@Override
	public void saveExtraState(Bundle state) {
        state.putLong("idPublisher", publisherId);
	}

    public void reloadLoader() {
    	startLoad(false, createStateBundle());
    }

    public void setSelectedId(long currentPublisherId) {
    	// Stores the value in groupId and restarts the load only when it differs, avoiding
    	// repeated queries for the same selection.
    	if (groupId != currentPublisherId)  {
        	groupId = currentPublisherId;
        	reloadLoader();
        }
    }
    
    public void restoreSelection(Bundle savedState) {
        // Reads the publisher id from the saved bundle's _id key and reloads only if it changed.
        if (publisherId != savedState.getLong("_id")) {
        	publisherId = savedState.getLong("_id");
        	reloadLoader();
        }
    }

    
	public void setFilter(String s, long groupId) {
		// A null-safe comparison lets a null filter equal another null, so clearing an already
		// empty filter does not reload.
		if (!StringUtils.equalsNullSafe(sortOrder, s) || this.groupId != groupId) {
			this.groupId = groupId;
			sortOrder = s;
			reloadLoader();
		}
	}

	/**
	 * Sets all three query inputs at once without restarting the load, unlike setFilter and
	 * setSelectedId.
	 */
	public void restoreArguments(long id, long currentGroupId, String filterString) {
		publisherId = id;
		groupId = currentGroupId;
		sortOrder = filterString;
	}
	
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Creates a new loader from args, so its query uses the values in that bundle rather than
		// the current fields.
		return new PublisherCursorLoader(context, args);
	}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		fastScroll = true;
	}
	
	@Override
	public void onListCreated() {
		// The adapter is set before the first load starts, so the results have somewhere to go.
		setAdapter(listAdapter = createAdapter());
        initLoader(createStateBundle());
	}
    
	@Override
	public void handleLoadFinished(Loader loader2, Cursor data) {
		
		super.handleLoadFinished(loader2, data);
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
        // Loader results arrive untyped and are cast to Cursor before the shared handling.
        handleLoadFinished(loader, (Cursor)data);
	}
}
