/*
 * Shows the public talks in a list with a toolbar spinner of subject groups, sort choices and
 * search, and lets the user edit, view, remove, select or multi-select talks. A loader reads the
 * subject groups into the spinner. Choosing a group or a sort rebuilds the list fragment's filter
 * and order clause, and the sort choice is kept in preferences. Launch extras pick a mode (share
 * selection, assign to a student, single or multi selection), and the mode changes the floating
 * buttons, the menus and what a tap returns. In two-pane layouts a tab controller shows the tapped
 * talk and gets first chance at context items, results and exports. Exports run either in the
 * fragment or on a worker thread that fills an S-99 PDF form, and the last action id is kept so
 * the action can run again after a permission result.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.loader.app.LoaderManager;
import app.cursorlist.LockScreenBase;
import androidx.loader.content.Loader;

import app.cursorlist.SearchToolbarActivity;
import app.db.GroupListAdapter;
import app.db.DatabaseAdapter.OrderBuilder;
import app.db.ToolbarSpinnerAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;
import androidx.core.view.MenuItemCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.pdf.PdfFormFiller;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the loader callbacks that fill the group spinner, and AppUtils.ActivityCallback,
 * whose refreshUi reloads those groups.
 */
@SuppressWarnings("deprecation")
public class PublicTalkListActivity extends SearchToolbarActivity implements LoaderManager.LoaderCallbacks
	, AppUtils.ActivityCallback
{
	/**
	 * Remembers the group that was shown before a header tap switched groups, so the back key can
	 * return to it once; it is saved and restored with the instance state.
	 */
	private class GroupChangeState
	{
		public long idGroup;
		public boolean lastChanged = false;

		public void restoreFrom(Bundle bundle)
		{
			lastChanged = bundle.getBoolean("lastChanged", false);
			idGroup = bundle.getLong("idGroup");
		}

		public void applyTo(ToolbarSpinnerAdapter groupManager)
		{
			// Cleared first so that a second back press falls through to the normal back handling.
			lastChanged = false;
			groupManager.selectIdNotify(idGroup, false);
		}

		public void saveTo(Bundle outState)
		{
			outState.putBoolean("lastChanged", lastChanged);
			outState.putLong("idGroup", idGroup);
		}
	}
	
    /**
     * Builds the talk context menu for the long-pressed row and returns that row's bundle, or null
     * with an empty menu when no location can be loaded for it. Item ids 10, 11, 12 or 14, and 17
     * are the ids onContextItemSelected dispatches on.
     */
    static public Bundle populateContextMenu(Context context
    	, ContextMenu menu, View view, ContextMenuInfo menuInfo
    	, boolean canSelectGroup)
    {
		Bundle arguments = ScheduleNavigator.loadLocationFromMenu(menuInfo, context);
		if (arguments != null)
		{
			String title = formatTitle(context, arguments);
			menu.setHeaderTitle(title);
			
			String titleTraits = context.getString(R.string.title_activity_publictalk).toLowerCase();
			menu.add(0, 10, 0, context.getString(R.string.action_edit, titleTraits));
			menu.add(0, 11, 0, context.getString(R.string.txt_details, titleTraits));
			String errorMessage;
			int menuItemId;
			// Only one of ids 12 and 14 is added: 12 when the current group is the all-items
			// entry, 14 otherwise.
			if (canSelectGroup)
			{
				errorMessage = context.getString(R.string.action_select_group, titleTraits);
				menuItemId = 12;
			}
			else
			{
				errorMessage = context.getString(R.string.action_unselect_group, titleTraits);
				menuItemId = 14;
			}
			menu.add(0, menuItemId, 0, errorMessage);
			menu.add(0, 17, 0, R.string.title_action_export);
		}	    	
    	return arguments;
    }
    
	private ToolbarSpinnerAdapter groupManager;
	/**
	 * Extra spinner entry for the student passed in assign mode, placed first in the list; its
	 * groupId is the student id multiplied by ScheduleNavigator.noneId.
	 */
	private AppUtils.GroupSelection student;

	private MenuItem menuSortNumber
		,menuSortTitle, menuSortSubject, menuSortLast;
	
	/**
	 * Set only once a row has been shown in a two-pane layout; many handlers branch on it to tell
	 * two-pane from single-pane.
	 */
	private PublicTalkDetailActivity.TabsController detailPane = null;
	private boolean selectToShare = false;
	private boolean selectToAssign = false;
	private boolean selectOnly = false;
	/**
	 * Result reported to the caller; it becomes RESULT_OK after a change and survives recreation.
	 */
	private int resultCode = 0;
	/**
	 * Comma-separated ids of the checked rows, captured when the selection dialog opens and used
	 * later by exportOrShareSelected; kept across recreation.
	 */
	private String checkedIds;
	private MenuItem sortMenuItem = null;
	private Boolean sortAscending = true;
	/**
	 * Current sort menu id: 5 number, 6 title, 7 subject, 8 last talk. onCreate replaces it with
	 * any value saved in the list preferences.
	 */
	private int sortMenuId = 5;
	private LoaderManager.LoaderCallbacks loaderCallbacks;
	/**
	 * Id of the last export or share action chosen, kept so that action can run again after a
	 * permission result.
	 */
	private int lastMenuId = -1;
	private GroupChangeState groupState = new GroupChangeState();
	private final SearchQueryListener searchListener = new PublicTalkSearchListener(this);
	private List<AppUtils.GroupSelection> pendingItems = null;
	PublicTalkListFragment listFragment; 
	
	private AppUtils.GroupSelection currentGroup()
	{
		return groupManager.getSelectedItem();
	}

	private String sortColumn()
	{
		return sortColumnName(sortMenuId);
	}

	/**
	 * Id 8 (last talk) and unknown ids give null.
	 */
	public static String sortColumnName(int idSort)
	{
		switch (idSort) {
			case 5: return "Number";
			case 6: return "Title";
			case 7: return "Subject";
			default: return null;
		}
	}

	/**
	 * Assign mode keeps its sort settings in a separate preferences file, so selectToAssign must
	 * be set before this is called.
	 */
	private SharedPreferences getListPreferences()
	{
		return getSharedPreferences(
			selectToAssign ? "publictalksAssign" : "publictalks", MODE_PRIVATE);
	}

	private String getHeaderTitle()
	{
		return formatTitle(this, arguments);
	}
	
	/**
	 * The header is the talk title string followed by the bundle's Number; talk 12 gives the
	 * title, a space, then "12".
	 */
	static public String formatTitle(Context context, Bundle arguments)
	{
		return StringUtils.joinWithSpace(context.getString(R.string.title_activity_publictalk)
			, String.valueOf(arguments.getInt("Number")));
	}
	

	/**
	 * Does nothing when the group is already selected; otherwise the current id is stored first so
	 * that back can restore it.
	 */
	private void switchGroup(long idGroup)
	{
		long currentId = currentGroup().groupId;
		if (currentId != idGroup)
		{
			groupState.lastChanged = true;
			groupState.idGroup = currentId;
			groupManager.selectIdNotify(idGroup, false);
		}
	}
	

	/**
	 * True only when sorting by subject (id 7) with group id 0.
	 */
	public static boolean isSubjectUnassigned(int idSort, long idGroup)
	{
		return idSort == 7 && idGroup == 0;
	}

	/**
	 * False when nothing is selected in the spinner.
	 */
	private boolean canSelectGroup()
	{
		AppUtils.GroupSelection group = currentGroup();
		return group == null ? false : group.isAllItems();
	}

	/**
	 * Sort entries are added at run time with ids 5 to 8, which onOptionsItemSelected and
	 * sortMenuId depend on; each is checkable so checkSortItem can mark one.
	 */
	private void setupSortMenu(Menu menu)
	{
		setupSearch(menu, searchListener);
		sortMenuItem = menu.findItem(R.id.menu_sort);
		showSearchItem(sortMenuItem);
		Menu subMenu = sortMenuItem.getSubMenu();
		menuSortNumber = subMenu.add(0, 5, 1, R.string.title_sort_number);
		menuSortTitle = subMenu.add(0, 6, 2, R.string.title_sort_title);
		menuSortSubject = subMenu.add(0, 7, 3, R.string.title_sort_subject);
		menuSortLast = subMenu.add(0, 8, 4, R.string.title_sort_last_talk);
		menuSortNumber.setCheckable(true);
		menuSortTitle.setCheckable(true);
		menuSortSubject.setCheckable(true);
		menuSortLast.setCheckable(true);
	}


	private void startMultiSelectionForMenu(int requestCode)
	{
		launchMultiSelection(this, requestCode);
	}


	/**
	 * Deletes the talk in the current arguments (isPublicTalkPresent deletes the row); any
	 * exception is reported and counts as false, so the list is not refreshed.
	 */
	private boolean deleteTalk()
	{
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
		try
		{
			db.setDefaultOrder();
			return db.isPublicTalkPresent(arguments.getLong("_id"));
		}
		catch (Exception e)
		{
			AppMessenger.reportActivityException(e, this);
			return false;
		}
		finally
		{
			db.close();
		}
	}


	/**
	 * Request code 0 means share mode: the list is started without waiting for a result. Any other
	 * code starts it for a result, and the caller gets the checked ids back as ListIds.
	 */
	public static void launchMultiSelection(Activity activity, int requestCode)
	{
		Intent intent = new Intent(activity, PublicTalkListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		
		if (requestCode == 0)
		{
			intent.putExtra("SelectToShare", true);
			activity.startActivity(intent);
		}
		else	
			activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The list refreshes and the toolbar content hides only when deleteTalk reports success.
	 */
	private void confirmDeleteTalk()
	{
		AppUtils.showPlainMessage(this, getHeaderTitle()
			, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (deleteTalk())
					{
						refreshAfterChange();
						hideToolbarContent();
					}
				}
			}
		);
	}


	/**
	 * Shows a toast when nothing is checked. Otherwise it opens a list dialog titled with the
	 * group, the checked count and the total row count; with 3 of 40 rows checked the title ends
	 * in "3 / 40". The listener gets the tapped position in items.
	 */
	private void showSelectionDialog(final List<GroupListAdapter.GroupItem> items
		, android.content.DialogInterface.OnClickListener listener)
	{
		checkedIds = getCheckedIds();
		if (StringUtils.isEmpty(checkedIds))
		{
			AppMessenger.showShortToastRes(this, R.string.toast_select_at_least_one_put_appears);
		}
		else
		{
			String[] ids = checkedIds.split(",");
			int total = getCheckedCount();
			GroupListAdapter arrayAdapter = new GroupListAdapter(this, items);
			StringBuilder title = new StringBuilder(groupManager.getCurrentTitle())
				.append(getString(R.string.symbol_colon))
				.append(" ")
				.append(ids.length)
				.append(" / ")
				.append(total);
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			builderSingle.setTitle(title)
				.setIcon(AppUtils.getTintedIconDefault(this, R.drawable.ic_menu_share_holo_dark))
				.setAdapter(arrayAdapter, listener)
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}
	}


	private boolean removeCurrentTalk()
	{
		return removeTalkFromDb(this, arguments);
	}

	private void editSelectedTalk()
	{
		startEditTalk(arguments);
	}


	/**
	 * Disables the talk with the bundle's _id. Any exception is reported and returns false, and
	 * the database is closed either way.
	 */
	public static boolean removeTalkFromDb(Context context, Bundle arguments)
	{
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
		try
		{
			db.setDefaultOrder();
			return db.disablePublicTalk(arguments.getLong("_id"));
		}
		catch (Exception e)
		{		
			AppMessenger.reportException(e, context);
			return false;
		}
		finally
		{
			db.close();
		}
	}


	/**
	 * Opens the talk detail screen with request code 1500; onActivityResult uses an OK result for
	 * that code to reselect the returned talk.
	 */
	private void startEditTalk(Bundle _arguments)
	{
		ScheduleNavigator.openPublicTalkDetail(this, _arguments.getLong("_id")
			, _arguments.getInt("Number"), _arguments.getString("Title"), 1500);
	}


	private void confirmRemoveTalk()
	{
		AppUtils.showMessageAlt(this, getHeaderTitle()
			, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (removeCurrentTalk())
					{
						refreshAfterChange();
						hideToolbarContent();
					}
				}
			}
		);
	}


	/**
	 * Offers share or export of the checked talks. The tapped item's id goes to lastMenuId, so
	 * exportOrShareSelected and a later permission retry know which action to run.
	 */
	private void showAddTalkOptions()
	{
		final List<GroupListAdapter.GroupItem> items = new ArrayList<GroupListAdapter.GroupItem>();
		items.add(new GroupListAdapter.GroupItem(getString(R.string.str_out)));
		items.add(new GroupListAdapter.GroupItem(R.id.action_share_talks_saved, getString(R.string.action_share)));
		items.add(new GroupListAdapter.GroupItem(R.id.action_export_talks_saved, getString(R.string.action_export_xls)));
		
		showSelectionDialog(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				lastMenuId = items.get(which).getId();
				
				exportOrShareSelected();
			}
		});
	}


	private void startTalkView()
	{
		ScheduleNavigator.openPublicTalkSave(this, arguments, 1500);
	}


	/**
	 * Hands the tapped row's columns back to the caller as extras and closes.
	 */
	private void returnSelection()
	{
		Intent intent = new Intent();
		intent.putExtras(arguments);
		setResult(RESULT_OK, intent);
		finish();
	}


	/**
	 * In two-pane mode a tap shows the row in the detail pane. In single-pane mode outside
	 * multi-selection, a tap either returns the row or opens its editor; multi-selection taps do
	 * nothing here.
	 */
	@Override
	public void onBindItem(Cursor cursor, View view, int position, boolean selected)
	{
		if (isTwoPane())
		{
			arguments = AppUtils.cursorRowToBundle(cursor);
			showDetailPane();
		}
		else if (!forMultiSelection)
		{
			arguments = AppUtils.cursorRowToBundle(cursor);
			
			if (forSelection)
				returnSelection();
			else
				editSelectedTalk();
		}
	}


	private void selectTalkById(long selectId)
	{
		if (listFragment != null)
		{
			listFragment.setPendingId(selectId);
		}
	}
	

	/**
	 * Prepends the student entry when there is one, and relabels a trailing all-items entry with
	 * the "all" title, before handing the same list object to the spinner. Exceptions are reported
	 * rather than thrown.
	 */
	private void setTalkList(List<AppUtils.GroupSelection> loadedItems)
	{
		try
		{
			pendingItems = loadedItems;
			if (student != null)
				loadedItems.add(0, student);
			if (loadedItems.size() > 0 && loadedItems.get(loadedItems.size() - 1).isAllItems())
				loadedItems.get(loadedItems.size() - 1).setNames(
					getString(R.string.title_action_all), getString(R.string.title_action_all));
			groupManager.setTitleAndItems(getString(R.string.txt_appearance_groups), pendingItems);
		}
		catch (Exception ex)
		{
			AppMessenger.reportActivityException(ex, this);
		}
	}


	/**
	 * The first call builds the tab controller, its toolbar callback and the tab menu for the
	 * current arguments. Later calls move the existing controller to the new row and update the
	 * menu only when the toolbar content is shown.
	 */
	private void showDetailPane()
	{
		if (detailPane == null)
		{
			setTitleAndShowFab(R.string.title_activity_publictalk);
			detailPane = new PublicTalkDetailActivity.TabsController(
				this, getViewPager(), arguments);
			detailPane.addTabs();
			detailPane.setToolbar(getToolbar(), new SearchToolbarActivity.ItemCallback()
				{
					@Override
					public void onItemSelected(long idItem)
					{
						// A pick from the detail toolbar selects that talk in the list and reloads
						// the list.
						selectTalkById(idItem);
						refreshFragment(); 
					}
				});
			detailPane.selectPageAndShow(0);
			detailPane.restoreInstanceState(arguments);
			detailPane.createOptionsMenu(
				inflateMenu(R.menu.content_publictalks));
		}
		else
		{
			detailPane.restoreInstanceState(arguments);
			detailPane.saveFragmentState(arguments);
			
			if (showToolbarContent())
				detailPane.updateMenu();
		}	
	}

	private String getCheckedIds()
	{
		return listFragment == null ? null
			: listFragment.getCheckedValues();
	}


	/**
	 * Only sets the result and does not finish; in two-pane mode the detail controller handles
	 * results instead.
	 */
	private void finishWithResult()
	{
		if (detailPane == null)
		{
			Intent intent = new Intent();
			setResult(resultCode, intent);
		}
	}


	private int getCheckedCount()
	{
		return listFragment == null ? 0
			: listFragment.getItemCount();
	}


	/**
	 * In two-pane mode the detail controller reports the change; otherwise the list reloads and
	 * RESULT_OK is recorded for the caller.
	 */
	private void refreshAfterChange()
	{
		if (detailPane != null)
			detailPane.finishWithResult();
		else
		{
			refreshFragment();
			resultCode = RESULT_OK;
			finishWithResult();
		}
	}


	/**
	 * Builds a task for a worker thread that fills the S-99 PDF form with talk assignment dates
	 * for six years, then shares or exports it. Nothing happens when the output file can't be
	 * accessed for the chosen action.
	 */
	static private Runnable createExportTask(final FileUtils.ShareAction action, final Activity activity)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				FileUtils.FileTarget outFile = FileUtils.getFileForExport(activity);
				if (outFile.ensureAccessFor(activity, action))
				{
					Context context = activity;
					AppMessenger.showShortToastRes(context, R.string.toast_collecting_talks);
					PdfFormFiller formFiller = new PdfFormFiller(activity);
					Cursor cursor = null;
					MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
					try
					{
						FileUtils.FileTarget input = ExportPreference.GetS99File(context);
						DateUtils.SimpleDate today = DateUtils.today();
						// For current year Y the range is Y-3 to Y+2 inclusive, six years to match
						// fieldsSize below; the output name is "S99_" followed by both years
						// joined by a dash.
						int fromYear = today.year - 3;
						int tillYear = today.year + 2;
						if (formFiller.openToFile(input, true, outFile, "S99_"
								.concat(String.valueOf(fromYear))
								.concat("-")
								.concat(String.valueOf(tillYear))
					     ))
						{
							S99FieldMapper f99map = new S99FieldMapper(activity, formFiller);
							if (!f99map.hasErrors())
							{
								float confSize = AppUtils.parseFloatDefault(PreferenceManager
									.getDefaultSharedPreferences(activity).getString(
									"prefExportS99ConfSizeReports"
										, context.getString(R.string.default_export_s99_conf_size)));
								// Year header fields cycle through six values: the first name in
								// the array gets fromYear, the sixth fromYear+5, the seventh
								// fromYear again, and so on.
								int fieldsSize = 6;
								CharSequence[] talkTitles = activity.getResources()
									.getTextArray(R.array.pdf_talks_s99_names);
								int yearIndex = 0;
								for (CharSequence item : talkTitles)
								{
									String fieldName = item.toString();
									formFiller.setFieldInt(fieldName, fromYear + yearIndex, confSize);
									if (yearIndex == fieldsSize - 1)
										yearIndex = 0;
									else
										yearIndex += 1;
								}
								
								db.setDefaultOrder();
								cursor = db.getTalkAssignmentsForYears(fromYear, tillYear);
								
								if (cursor != null && cursor.moveToFirst())
								{
									int yearColumn = cursor.getColumnIndex("Year");
									int monthColumn = cursor.getColumnIndex("Month");
									int dayColumn = cursor.getColumnIndex("Day");
									int numberColumn = cursor.getColumnIndex("Number");
									do
									{
										int talkNumber = cursor.getInt(numberColumn);
										// Only talks that have a field in the S-99 form
										if (talkNumber <= 194)
										{
											DateUtils.SimpleDate assignDate = new DateUtils.SimpleDate(cursor, yearColumn, monthColumn, dayColumn);
											// The query asks for years fromYear to tillYear, so
											// this offset picks one of the form's six year
											// columns, 0 to 5.
											int yearNumber = assignDate.year - fromYear;
											String fieldName = f99map.fieldName(yearNumber, talkNumber);
											
											formFiller.setFieldSized(fieldName ,
												assignDate.formatDate(context), confSize);
										}
									}
									while (cursor.moveToNext());
								}
								
								FileUtils.sharePdfNoText(action, outFile.getOutputUri(), activity,
									activity.getString(R.string.title_activity_public_talk_schedule),
									activity.getString(R.string.message_attach_public_talk_file),
									ScheduleNavigator.computeKey248(today),
									R.drawable.ic_menu_share_holo_dark,
									null, ScheduleNavigator.getMeetingsTitle(activity)
								);
							}
						}
					}
					catch (Exception ex)
					{
						AppMessenger.reportActivityException(ex, activity);
					}
					finally
					{
						// The cursor and the database are closed even when filling fails; the form
						// filler is released afterwards.
						if (cursor != null)
							cursor.close();
						db.close();
					}
					formFiller.releaseResources();
				}
			}
		};
	}


	@Override
	public void onLoaderReset(Loader loader)
	{
		// Drops the spinner items when the loader's data goes away.
		groupManager.clear();
	}


	@Override
	public Loader onCreateLoader(int id, Bundle data)
	{
		return new SubjectLoader(this, data);
	}


	/**
	 * Checks only the given item and clears every icon; a down arrow then marks that item when the
	 * sort is descending.
	 */
	private void checkSortItem(MenuItem item)
	{
		menuSortNumber.setChecked(false);
		menuSortTitle.setChecked(false);
		menuSortSubject.setChecked(false);
		menuSortLast.setChecked(false);
		item.setChecked(true);
		menuSortNumber.setIcon(null);
		menuSortTitle.setIcon(null);
		menuSortSubject.setIcon(null);
		menuSortLast.setIcon(null);
		if (!sortAscending)
			item.setIcon(R.drawable.ic_action_arrow_down);
	}

	/**
	 * Builds the order clause for publictalks. Subject and title sorts fall back to Number; the
	 * last-talk sort orders Number in the opposite direction to asc. Any id other than 6, 7 or 8
	 * sorts by Number alone.
	 */
	public static String buildSortQuery(int idSort, boolean asc)
	{
		OrderBuilder order = new OrderBuilder("publictalks", asc);
		switch (idSort) {
			case 7:
				order.addOrder(null, "Subject");
				order.addOrderDirection(null, "GroupSort", true);
				order.addOrder(null, "Number");
				break;
			case 6:
				order.addDefaultOrder("Title");
				order.addOrder(null, "Number");
				break;
			case 8:
				order.addPrefixedOrder(null, "Last");
				order.addOrderDirection(null, "Number", !asc);
				break;
			default:
				order.addOrder(null, "Number");
		}
		return order.toString();
	}
	

	private String getSortOrderClause()
	{
		return buildSortQuery(sortMenuId, sortAscending);
	}


	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The detail controller, when present, gets first chance at the item.
		if (detailPane != null && detailPane.handleContextItem(item))
			return true;
		
		switch (item.getItemId()) {
			case 10:
				editSelectedTalk();
				return true;
			case 11:
				startTalkView();
				return true;
			case 12:
				confirmDeleteTalk();
				return true;
			case 14:
				confirmRemoveTalk();
				return true;
			case 17:
				PublicTalkDetailActivity.TabsController.exportMatchingFiles(
					this, arguments.getInt("Number"));
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Extras are read before super.onCreate, and selectToAssign must be known before
		// getListPreferences picks its file below.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			selectToShare = extras.getBoolean("SelectToShare", false);
			selectToAssign = extras.getBoolean("SelectToAssign", false);
			selectOnly = extras.getBoolean("ForSelection", false);
			if (selectToAssign)
			{
				// Assign mode starts sorted by last talk, ascending, unless its own preferences
				// hold a saved choice.
				sortMenuId = 8;
				sortAscending = true;
				long studentId = extras.getLong("idStudent", 0); 
				if (studentId != 0)
					student = new AppUtils.GroupSelection(
						studentId * ScheduleNavigator.noneId, extras.getString("StudentName", ""));
			}
		}
		super.onCreate(savedInstanceState);

		configureLayout(R.layout.activity_fragment_list, R.layout.activity_content_fragment
			, R.string.txt_appearance_groups, false);
		groupManager = new ToolbarSpinnerAdapter(this, "publictalks");
		groupManager.setOnItemSelectedCallback(new ToolbarSpinnerAdapter.OnItemSelectedCallback()
		{
			@Override
			public void onItemSelected2(int position, long id, boolean sameValue)
			{
				// Picking the group that is already selected does not reload the list.
				if (!sameValue)
					reloadTalkList();
			}
			
		});
		
		SharedPreferences preferences = getListPreferences();
		sortMenuId = preferences.getInt("IdMenuSort", sortMenuId);
		sortAscending = preferences.getBoolean("sortASC", sortAscending);
		
		long groupId;
		// Without a student the spinner's default id is used; in assign mode the student entry's
		// id is also saved as the selection.
		if (student == null)
			groupId = groupManager.getDefaultId();
		else
		{
			groupId = student.groupId;
			groupManager.saveSelectedId(groupId);
		}		
		
		listFragment = (PublicTalkListFragment) currentFragment();
		// The last flag is true only outside assign and single-selection modes.
		listFragment.setFullFilter(getSortOrderClause(), sortMenuId, sortColumn(), groupId
			, forMultiSelection, !(selectToAssign || selectOnly));
		
		setupFab(); 
		// In multi-selection the regular button is hidden and a separate button either opens the
		// share/export dialog in share mode or returns the checked ids, plus IdParent when there
		// are extras.
		if (forMultiSelection)
		{
			toolbarFab.setVisibility(View.GONE);
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_select_for_action);
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (selectToShare)
						showAddTalkOptions();
					else
					{
						Intent data = new Intent();
						data.putExtra("ListIds", getCheckedIds());
						if (extras != null)
							data.putExtra("IdParent", extras.getLong("IdParent"));
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				}
			});
		}
		else if (selectOnly)
		{
			toolbarFab.setVisibility(View.GONE);
		}		
		else
			toolbarFab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (student != null)
					{
						// Dividing the stored group id by noneId gives back the student id; the
						// speaker screen then opens with SelectTalk set.
						Bundle _arguments = ScheduleNavigator
							.loadPublicTalkBundle(student.groupId / ScheduleNavigator.noneId, PublicTalkListActivity.this);
						if (_arguments != null)
						{
							_arguments.putBoolean("SelectTalk", true);
							ScheduleNavigator.openSpeakerSaveWithBundle(
								PublicTalkListActivity.this, _arguments, 1500);
						}
					}
					else
					{
						// Without a student, a new talk is started for the current group, through
						// getGroupIdOrZero.
						ScheduleNavigator.openPublicTalkNew(PublicTalkListActivity.this
							, currentGroup().getGroupIdOrZero()
							, 1500);
					}
				}
			});
		
		// Kept so that restartTalkLoader reuses this activity's callbacks.
		loaderCallbacks = this;
		initLoader(0, null, this);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_publictalk_list, menu);
		
		setupSortMenu(menu);
		Menu subMenu = sortMenuItem.getSubMenu();
		// When the saved sort id isn't in the submenu, the number sort is checked instead.
		MenuItem item = subMenu.findItem(sortMenuId);
		checkSortItem(item == null ? menuSortNumber : item);
		
		int noBuySaleAssignVisible = 1;
		// Selection mode shows the back item and hides the archive, share, export and buy-or-sell
		// items.
		if (forSelection)
		{
			menu.findItem(R.id.action_back_for_selection).setVisible(true);
			menu.findItem(R.id.item_archive_subjects).setVisible(false);
			noBuySaleAssignVisible = 0;
		}
		
		if (forMultiSelection)
		{
			menu.findItem(R.id.menu_item_check_items).setVisible(true);
			menu.findItem(R.id.menu_item_uncheck_items).setVisible(true);
		}
		
		if (noBuySaleAssignVisible == 0)
		{
			menu.findItem(R.id.action_share_talks_saved).setVisible(false);
			menu.findItem(R.id.action_export_talks_saved).setVisible(false);
			menu.findItem(R.id.menu_item_share_buy_or_sell).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDestroy()
	{
		// Loader 0 is destroyed before the spinner it fills is cleared.
		destroyLoader(0);
		if (groupManager != null)
			groupManager.clear();
		super.onDestroy();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The search key expands the search view when it is visible. The back key, after a header
		// tap has changed the group, restores the earlier group and consumes the event.
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				if (searchItem.isVisible())
				{
					MenuItemCompat.expandActionView(searchItem);
	        	    return true;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				if (groupState.lastChanged)
				{
					groupState.applyTo(groupManager);
					return true;
				}
				break;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	private void openSubjectList()
	{
		GeneralPreference.OpenListPublicTalkSubject(this);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base class handles items first.
		if (super.onOptionsItemSelected(item))
			return true;
		
		if (detailPane != null)
			detailPane.fromToolbar = false;
		
		int idMenu = item.getItemId();
		switch (idMenu) {
			case 5:
			case 6:
			case 7:
			case 8:
				applySortChoice(item);
				return true;
			case R.id.action_back_for_selection:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case R.id.menu_item_check_items:
				listFragment.checkAll();
				return true;
			case R.id.menu_item_uncheck_items:
				listFragment.uncheckAll();
				return true;
			case R.id.menu_item_export_list:
			case R.id.menu_item_export_schedule:
			case R.id.menu_item_export_s99:
			case R.id.menu_item_share_list:
			case R.id.menu_item_share_schedule:
			case R.id.menu_item_share_s99:
				lastMenuId = item.getItemId();
				handleMenuAction();
				return true;
			case R.id.item_archive_subjects:
				openSubjectList();
				return true;
			case R.id.menu_item_share_buy_or_sell:
				startMultiSelectionForMenu(0);
				return true;
		}
		
		return false;
	}

	/**
	 * Toggles the direction. Tapping an unchecked item sorts ascending; tapping the checked item
	 * with no icon (ascending) sorts descending; tapping it again while the down arrow shows sorts
	 * ascending. The list reloads before the choice is saved.
	 */
	private void applySortChoice(MenuItem item)
	{
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortMenuId = item.getItemId();
		reloadTalkList();
		SharedPreferences.Editor editor = getListPreferences().edit(); 
		editor.putInt("IdMenuSort", sortMenuId);
		editor.putBoolean("sortASC", sortAscending);
		editor.apply();
		checkSortItem(item);
	}

	/**
	 * Reapplies the current order clause, sort id, column and selected group to the fragment.
	 */
	private void reloadTalkList()
	{
		if (listFragment != null)
			listFragment.updateFilter(getSortOrderClause(), sortMenuId, sortColumn()
				, groupManager.getSelectedId());
	}
	
	@Override
	public void onItemContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
	{
		// Multi-selection shows no talk context menu; otherwise the row's bundle replaces
		// arguments for the chosen action.
		if (!forMultiSelection)
			arguments = populateContextMenu(this, menu, view, menuInfo, canSelectGroup());
	}
	
	/**
	 * Called from a list header view; switches the spinner to the idGroup stored with that row.
	 */
	public void HeaderClickHandler(View view)
	{
		Bundle itemArguments = listFragment.getItemArgumentsForView(view); 
		switchGroup(itemArguments.getLong("idGroup"));
	}

	@Override
	public void onPrepareContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
	{
		if (detailPane != null)
			detailPane.populateContextMenu(menu, view, menuInfo);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int Rcode, Intent data)
	{
		super.onActivityResult(requestCode, Rcode, data);
		// The detail controller, when present, gets first chance at the result.
		if (detailPane != null && detailPane.handleActivityResult(requestCode, Rcode, data))
			return;		
		// RESTART_ACTIVITY passes the result on, finishes and starts this screen again with the
		// same intent.
		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false))
		{
			Intent t1 = getIntent();
			setResult(Rcode, data);
			finish();
			startActivity(t1);
			return;
		}
		// Request code 0 reloads the list and records a change.
		if (requestCode == 0)
		{
			reloadTalkList();
			refreshAfterChange();
		}
		if (Rcode == RESULT_OK) 
		{
			// On OK, 1015 is handed to ScheduleNavigator, and 1500 selects the returned talk id
			// and refreshes.
			long resultTalkId = getReturnExtraId(data);
			switch (requestCode) {
				case 1015:
					ScheduleNavigator.handleActivityResult(requestCode, Rcode, data, this);
					refreshFragment();
					break;
				case 1500:
					selectTalkById(resultTalkId);
					refreshAfterChange();
					break;
			}
		}
	} 

	private void refreshFragment()
	{
		if (listFragment != null)
			listFragment.reload();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the result, the checked ids, the last action and the group to restore.
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedIds);
		outState.putInt("lastIdMenu", lastMenuId);
		groupState.saveTo(outState);
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		resultCode = savedInstanceState.getInt("ResultOk"); 
		lastMenuId = savedInstanceState.getInt("lastIdMenu");
		checkedIds = savedInstanceState.getString("listIdsChecked");
		groupState.restoreFrom(savedInstanceState);
		// A screen recreated after a change sets RESULT_OK again so the caller still receives it.
		if (resultCode == RESULT_OK)
			finishWithResult();
	}
	
	
	/**
	 * List actions load every row of the current group, schedule actions run in the fragment, and
	 * S-99 runs on a worker thread; any other lastMenuId does nothing.
	 */
	private void handleMenuAction()
	{
		switch (lastMenuId) {
			case R.id.menu_item_export_list:
				runActionForAll(FileUtils.ShareAction.Export);
				break;
			case R.id.menu_item_export_schedule:
				runActionInFragment(FileUtils.ShareAction.Export);
				break;
			case R.id.menu_item_export_s99:
				runExportInBackground(FileUtils.ShareAction.Export);
				break;
			case R.id.menu_item_share_list:
				runActionForAll(FileUtils.ShareAction.Share);
				break;
			case R.id.menu_item_share_schedule:
				runActionInFragment(FileUtils.ShareAction.Share);
				break;
			case R.id.menu_item_share_s99:
				runExportInBackground(FileUtils.ShareAction.Share);
				break;
			default:
				return;
		}
	}
	
	
	private void runActionForAll(FileUtils.ShareAction action)
	{
		listFragment.startLoadThread(action, groupManager.getCurrentSubtitle(), null);
	}
	
	
	/**
	 * Loads only the given comma-separated ids, with no subtitle.
	 */
	private void runActionForIds(FileUtils.ShareAction action, String checkedIds)
	{
		listFragment.startLoadThread(action, null, checkedIds);
	}

	
	private void runActionInFragment(FileUtils.ShareAction action)
	{
		listFragment.startImportThread(action, groupManager.getCurrentSubtitle());
	}
	
	
	private void runExportInBackground(FileUtils.ShareAction action)
	{
		new Thread(createExportTask(action, this)).start();		
	}

	
	private void exportOrShareSelected()
	{
		FileUtils.ShareAction action;
		switch (lastMenuId) {
			case R.id.action_share_talks_saved:
				action = FileUtils.ShareAction.Share;
				break;
			case R.id.action_export_talks_saved:
				action = FileUtils.ShareAction.Export;
				break;
			default:
				return;
		}
		
		runActionForIds(action, checkedIds);
	}


	/**
	 * Runs the pending action again after a permission result: the checked-talk action in share
	 * mode, the menu action when there is no detail pane or the request came from the options
	 * menu, and otherwise the detail pane's export.
	 */
	private void retryPendingPermissionAction()
	{
		if (selectToShare)
			exportOrShareSelected();
		else if (detailPane == null || !detailPane.fromToolbar)
			handleMenuAction();
		else
			detailPane.performExport();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// When handlePermissionResult returns true, either 8501 or 8502 triggers a retry;
		// otherwise only 8502 does.
		boolean trueAlternative = AppUtils.handlePermissionResult(this, requestCode, grantResults);
		if (trueAlternative
			? requestCode == 8501
				|| requestCode == 8502
			: requestCode == 8502)
		{
			retryPendingPermissionAction();
		}
	}
	

	/**
	 * Background loader that returns the rows of publictalks_subjects as the spinner's groups and
	 * closes the database even when the query throws.
	 */
	private static final class SubjectLoader extends LockScreenBase
	{
		private Context context;
			
		public SubjectLoader(Context context, Bundle data)
		{
			super(context);
			this.context = context;
		}


		@Override
		public List loadInBackground()
		{
			MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
			try
			{
				db.setDefaultOrder();
				return db.queryTable("publictalks_subjects", false);
			}
			finally
			{
				db.close();
			}
		}
		
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		onSubjectsLoaded(loader, (List) data);
	}

	public void onSubjectsLoaded(Loader loader, List data)
	{
		// Only loader id 0 fills the spinner.
		if (loader.getId() == 0)
			setTalkList(data);
	}
	

	private void restartTalkLoader()
	{
		restartLoader(0, null, loaderCallbacks);
	}


	@Override
	public void refreshUi()
	{
		// An external refresh reloads the group list.
		restartTalkLoader();
	}


	@Override
	public void onBindItemSelected(Cursor cursor, View view, int position, boolean selected)
	{
		// Row selection changes matter only in two-pane mode, where they go to the detail
		// controller.
		if (detailPane != null)
			detailPane.onCursorItemClicked(cursor, selected);
	}
}
