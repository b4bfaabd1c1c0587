/*
 * Shows the arrangements in a MeetingListFragment and adds a toolbar spinner filter, a search box,
 * a sort submenu and a group-by toggle. The sort and group choices are kept in the "Arrangements"
 * shared preferences, and every change reaches the fragment through refreshList. There are three
 * modes. Normally a tapped row opens the editor. In single selection the tapped row is returned as
 * a bundle. In multi-selection the floating button either returns the checked ids or, with
 * "SelectToShare", offers share or export. Deletions go through MeetingScheduleDatabase, after
 * which finishWithResult marks the result OK.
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
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import app.cursorlist.SearchToolbarActivity;
import app.db.DatabaseAdapter;
import app.db.GroupListAdapter;
import app.db.ToolbarSpinnerAdapter;
import app.share.FileUtils.ShareAction;
import app.util.AppMessenger;
import app.util.StringUtils;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A list containing arrangements using the fragment {@link MeetingListFragment}.
 */
public class ArrangementListActivity extends SearchToolbarActivity {
	/**
	 * Read from the "SelectToShare" extra in onCreate. It decides what the floating button does
	 * and which export path resumeAfterPermission repeats.
	 */
	private boolean selectToShare = false;
	/**
	 * Stays RESULT_CANCELED until finishWithResult runs. It is saved with the instance state so a
	 * restored activity sets the OK result again.
	 */
	private int resultCode = RESULT_CANCELED;
	MeetingListFragment arrangementFragment;

	// sort
	private MenuItem sortMenu = null;
	/**
	 * These three defaults are replaced by stored preferences in onCreate. The sort ids 6 and 7
	 * are the ids of the submenu items added in setupSortMenu.
	 */
	private boolean groupBy = true;
	private Boolean sortAscending = true;
	private int sortMenuId = 6;
	private MenuItem sortNameItem;
	private MenuItem sortOtherItem;

	private ToolbarSpinnerAdapter listLoader;
	/**
	 * Comma-separated ids captured when the choice dialog opens, then shared later by
	 * exportCheckedIds. The value survives instance-state saving.
	 */
	private String checkedIds;
	/**
	 * The value -1 matches neither share nor export, so both export methods do nothing until a
	 * choice is made.
	 */
	private int lastMenuId = -1;

	/**
	 * When the tapped header belongs to another group, the current spinner id is remembered and
	 * lastChanged is set, then the spinner jumps to the header's group. For example, with current
	 * 2 and header 1, groupId becomes 2 and the spinner moves to 1; the next Back key returns it
	 * to 2.
	 */
	private void setHeaderGroup(long groupId)
	{
		AppUtils.GroupSelection selection = getSelectedGroup();
		long currentGroupId = selection.groupId;
		if (currentGroupId != groupId)
		{
			headerState.lastChanged = true;
			headerState.groupId = currentGroupId; // save current
			listLoader.selectIdNotify(groupId, false);
		}
	}

	/**
	 * Passed to setupSearch so that each typed query is forwarded to the fragment as its filter.
	 */
	private final SearchQueryListener searchListener = new FilterListener();

	class FilterListener extends SearchQueryListener
	{
		@Override
		public void runQuery(String queryString)
		{
			arrangementFragment.setQuery(queryString);
		}
	}

	public static boolean identity(boolean tst)
	{
		return tst;
	}

	/**
	 * Returns true if the selected spinner entry is an "all items" entry.
	 */
	private boolean isCurrentGroupChecked()
	{
		AppUtils.GroupSelection selection = getSelectedGroup();
		if (selection == null)
		{
			return false;
		}
		if (selection.isAllItems())
		{
			return true;
		}
		return false;
	}

	/**
	 * Must run before checkSortItem, because it assigns sortNameItem and sortOtherItem. The two
	 * checkable items get ids 6 and 7, which are the keys used by buildSortQuery and
	 * sortColumnFor.
	 */
	private void setupSortMenu(Menu menu)
	{
		setupSearch(menu, searchListener);

		MenuItem menuItem = menu.findItem(R.id.menu_group_by);
		menuItem.setChecked(groupBy);

		// Menu sub for sort
		sortMenu = menu.findItem(R.id.menu_sort_by);
		showSearchItem(sortMenu);
		Menu mSub = sortMenu.getSubMenu();
		sortNameItem = mSub.add(Menu.NONE, 6, 2, R.string.menu_sort_location);
		sortOtherItem = mSub.add(Menu.NONE, 7, 3, R.string.day_week);
		sortNameItem.setCheckable(true);
		sortOtherItem.setCheckable(true);
	}

	private HeaderState headerState = new HeaderState();

	private void launchSelection(int requestCode)
	{
		startForSelection(this, requestCode);
	}

	/**
	 * A requestCode of 0 means share mode: the activity is started without waiting for a result.
	 * Any other code starts it for a result. This class itself uses 0 from the two-pane menu item.
	 */
	public static void startForSelection(Activity activity, int requestCode)
	{
		Intent intent = new Intent(activity, ArrangementListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		if (requestCode == 0)
		{
			// share mode: no result is expected
			intent.putExtra("SelectToShare", true);
			activity.startActivity(intent);
		}
		else
		{
			activity.startActivityForResult(intent, requestCode);
		}

	}

	/**
	 * Stops with a toast when nothing is checked. Otherwise the title reads spinner title, checked
	 * label, then checked count over the fragment's item count. For example, "3,8,12" checked out
	 * of 20 gives "3 / 20".
	 */
	private void showChoiceDialog(List<GroupListAdapter.GroupItem> items, DialogInterface.OnClickListener listener)
	{
		checkedIds = getCheckedIds();
		if (StringUtils.isEmpty(checkedIds))
		{
			AppMessenger.showShortToastRes(this, R.string.no_selection);
			return;
		}

		String[] checkedIdsArray = checkedIds.split(",");
		int countItems = getCheckedCount();

		GroupListAdapter listAdapter = new GroupListAdapter(this, items);
		StringBuilder builder = new StringBuilder(listLoader.getCurrentTitle());
		builder.append(getString(R.string.checked_items));
		builder.append(" ").append(checkedIdsArray.length).append(" / ").append(countItems);
		new AlertDialog.Builder(this)
				.setTitle(builder)
				.setIcon(AppUtils.getTintedIconDefault(this, R.drawable.ic_event_available_white_24dp))
				.setAdapter(listAdapter, listener)
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void showShareExportChoices()
	{
		// The first entry has only a title. Its id matches neither share nor export, so tapping it
		// makes exportCheckedIds do nothing.
		final List<GroupListAdapter.GroupItem> items = new ArrayList<>();
		items.add(new GroupListAdapter.GroupItem(getString(R.string.app_name)));
		items.add(new GroupListAdapter.GroupItem(R.id.menu_share, getString(R.string.share_list)));
		items.add(new GroupListAdapter.GroupItem(R.id.menu_export, getString(R.string.export_list)));

		showChoiceDialog(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				lastMenuId = items.get(which).getId();
				exportCheckedIds();
			}
		});
	}

	/**
	 * Fills the spinner with four fixed filter entries, ids -2, 1, 2 and -3, and selects
	 * newGroupId among them.
	 */
	private void setupSortOptions(long newGroupId)
	{
		List<AppUtils.GroupSelection> filterItems = new ArrayList<>();
		filterItems.add(new AppUtils.GroupSelection(-2L, getString(R.string.all_regular_arrangements)));
		filterItems.add(new AppUtils.GroupSelection(1, getString(R.string.all_days_week), true));
		filterItems.add(new AppUtils.GroupSelection(2, getString(R.string.single_dates)));
		filterItems.add(new AppUtils.GroupSelection(-3L, getString(R.string.all_selection), true));
		listLoader.setItemsWithTitleById(getString(R.string.menu_arrangements), filterItems, newGroupId);
	}

	/**
	 * Sends whatever resultCode currently holds, with an empty intent.
	 */
	private void returnResultOk()
	{
		Intent intent = new Intent();
		setResult(resultCode, intent);
	}

	/**
	 * Does not close the activity. It reloads the list and marks the result OK so the caller
	 * learns of the change when the user leaves.
	 */
	private void finishWithResult()
	{
		resetSelection();
		resultCode = RESULT_OK;
		returnResultOk();
	}

	// clear sort options
	private void checkSortItem(MenuItem item)
	{
		sortNameItem.setChecked(false);
		sortOtherItem.setChecked(false);

		item.setChecked(true);
		sortNameItem.setIcon(null);
		sortOtherItem.setIcon(null);
		if (!sortAscending)
		{
			// descending order is marked with an icon
			item.setIcon(R.drawable.ic_arrow_upward_white_24dp);
		}
	}

	/**
	 * Deletes the row whose _ID is in arguments. Exceptions are reported and give false, and the
	 * database is closed in every case.
	 */
	private boolean deleteRecord()
	{
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
		try
		{
			db.setDefaultOrder();
			return db.deleteArrangement(arguments.getLong(BaseColumns._ID));
		}
		catch (Exception e)
		{
			AppMessenger.reportActivityException(e, this);
		}
		finally
		{
			db.closeAll();
		}
		return false;
	}

	/**
	 * Reached from context item 12, which is offered only while the all-items spinner entry is
	 * selected. On success it also hides the toolbar content.
	 */
	private void confirmDelete()
	{
		DialogInterface.OnClickListener whichButton = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// User clicked OK button
				if (deleteRecord())
				{
					finishWithResult();
					hideToolbarContent();
				}
			}
		};

		AppUtils.showPlainMessage(this, buildHeaderTitle(false), whichButton);
	}

	private boolean deleteCurrentRecord()
	{
		return deleteFromBundle(this, arguments);
	}

	/**
	 * Disables the arrangement rather than deleting it. It returns false when the database call
	 * throws.
	 */
	public static boolean deleteFromBundle(Context context, Bundle bundle)
	{
		boolean result = false;
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
		try
		{
			db.setDefaultOrder();
			result = db.disableArrangement(bundle.getLong(BaseColumns._ID));
		}
		catch (Exception e)
		{
			AppMessenger.reportException(e, context);
		}
		finally
		{
			db.closeAll();
		}
		return result;
	}

	/**
	 * Reached from context item 14, which is offered when a specific filter entry is selected.
	 */
	private void confirmDeleteSelected()
	{
		DialogInterface.OnClickListener whichButton = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// User clicked OK button
				if (deleteCurrentRecord())
				{
					finishWithResult();
				}
			}
		};

		AppUtils.showMessageAlt(this, buildHeaderTitle(false), whichButton);
	}

	private void launchEditor()
	{
		// Request code 510 is handled in onActivityResult, where an OK result triggers
		// finishWithResult.
		ScheduleNavigator.openArrangementSave(this, arguments, 510);
	}

	/**
	 * Returns null before the fragment exists, which showChoiceDialog treats as no selection.
	 */
	private String getCheckedIds()
	{
		if (arrangementFragment != null)
		{
			return arrangementFragment.getCheckedValues();
		}
		return null;
	}

	private int getCheckedCount()
	{
		if (arrangementFragment != null)
		{
			return arrangementFragment.getItemCount();
		}
		return 0;
	}

	private String currentQuery()
	{
		return buildSortQuery(sortMenuId, sortAscending);
	}

	/**
	 * Builds the ORDER BY text for the "arrangements" table. Id 6 orders by LocationName, Ini,
	 * End, DayOfWeekSort, HourStart. Id 7 orders by the date and time columns first and
	 * LocationName last. Any other id adds no columns at all.
	 */
	public static String buildSortQuery(int sortMenuId, boolean sortAscending)
	{
		DatabaseAdapter.OrderBuilder orderBuilder = new DatabaseAdapter.OrderBuilder("arrangements", sortAscending);
		switch (sortMenuId)
		{
			case 6: // by location
				orderBuilder.addOrder(null, "LocationName");
				orderBuilder.addPrefixedOrder(null, "Ini");
				orderBuilder.addPrefixedOrder(null, "End");
				orderBuilder.addOrder(null, "DayOfWeekSort");
				orderBuilder.addOrder(null, "HourStart");
				break;
			case 7: // by day of week
				orderBuilder.addPrefixedOrder(null, "Ini");
				orderBuilder.addPrefixedOrder(null, "End");
				orderBuilder.addOrder(null, "DayOfWeekSort");
				orderBuilder.addOrder(null, "HourStart");
				orderBuilder.addOrder(null, "LocationName");
				break;
		}
		return orderBuilder.toString();
	}

	/**
	 * Flips the check mark, stores it under "GroupBy" and reloads the list with the new grouping.
	 */
	private void toggleGroupBy(MenuItem item)
	{
		item.setChecked(!item.isChecked());
		groupBy = item.isChecked();
		SharedPreferences.Editor prefs = getPrefs().edit();
		prefs.putBoolean("GroupBy", groupBy);
		prefs.apply();
		refreshList();
	}

	/**
	 * Shares only the ids captured in checkedIds, and passes no title.
	 */
	private void exportCheckedIds()
	{
		ShareAction action = null;
		switch (lastMenuId)
		{
			case R.id.menu_share:
				action = ShareAction.Share;
				break;
			case R.id.menu_export:
				action = ShareAction.Export;
				break;
		}
		if (action != null)
		{
			shareIds(action, checkedIds);
		}
	}

	/**
	 * Shares the whole current list, titled with the spinner subtitle, rather than only checked
	 * ids.
	 */
	private void exportSelected()
	{
		ShareAction action = null;
		switch (lastMenuId)
		{
			case R.id.menu_share:
				action = ShareAction.Share;
				break;
			case R.id.menu_export:
				action = ShareAction.Export;
				break;
		}
		if (action != null)
		{
			startReportWith(action);
		}
	}

	private void startReportWith(ShareAction action)
	{
		if (arrangementFragment != null)
		{
			String title = listLoader.getCurrentSubtitle().toString();
			arrangementFragment.startReport(action, title, null);
		}
	}

	private void shareIds(ShareAction action, String ids)
	{
		arrangementFragment.startReport(action, null, ids);
	}

	/**
	 * Repeats the pending export after a permission prompt. It depends on lastMenuId and
	 * checkedIds, both of which survive state saving.
	 */
	private void resumeAfterPermission()
	{
		if (selectToShare)
		{
			exportCheckedIds();
		}
		else
		{
			exportSelected();
		}

	}

	private void resetSelection()
	{
		if (arrangementFragment != null)
		{
			arrangementFragment.reloadCursor();
		}
	}

	/**
	 * Pushes the sort query, sort id, sort column, spinner id and groupBy flag into the fragment.
	 * It is called after every sort, group or filter change.
	 */
	private void refreshList()
	{
		if (arrangementFragment != null)
		{
			arrangementFragment.updateArguments(currentQuery(),
					sortMenuId,
					currentSortColumn(),
					listLoader.getSelectedId(),
					groupBy);
		}
	}

	/**
	 * Returns the tapped row, copied into arguments, as result extras.
	 */
	private void finishWithBundle()
	{
		Intent data = new Intent();
		data.putExtras(arguments);
		setResult(RESULT_OK, data);
		finish();
	}

	private void applySort(MenuItem item)
	{
		// selecting the item already sorted ascending switches to descending
		sortAscending = (item.getIcon() != null) || !item.isChecked();
		sortMenuId = item.getItemId();
		refreshList();
		SharedPreferences.Editor prefs = getPrefs().edit();
		prefs.putInt("IdMenuSort", sortMenuId);
		prefs.putBoolean("sortASC", sortAscending);
		prefs.apply();
		// Must run last. It changes the checked state and icon that the direction test above
		// reads, and it depends on the new sortAscending.
		checkSortItem(item);
	}

	private AppUtils.GroupSelection getSelectedGroup()
	{
		return listLoader.getSelectedItem();
	}

	private String currentSortColumn()
	{
		return sortColumnFor(sortMenuId);
	}

	/**
	 * Only id 6 maps to a column, "Name". Id 7 and every other id give null.
	 */
	public static String sortColumnFor(int sortMenuId)
	{
		String sortName = null;
		switch (sortMenuId)
		{
			case 6:
				sortName = "Name";
				break;
			case 7:
				break;
			default:
				sortName = null;
				break;
		}
		return sortName;
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("Arrangements", Context.MODE_PRIVATE);
	}

	private String buildHeaderTitle(boolean forSingleLine)
	{
		return buildTitleText(forSingleLine, this, arguments);
	}

	/**
	 * Joins the weekday name for "DayOfWeek" with "HourStart". The two-line form also attaches
	 * "LocationName". The single-line form serves context menu headers, the other serves delete
	 * prompts.
	 */
	public static String buildTitleText(boolean forSingleLine, Context context, Bundle stateBundle)
	{
		String line1 = StringUtils.joinWithBullet(DateUtils.getWeekdayLong(context, stateBundle.getInt("DayOfWeek")),
				stateBundle.getString("HourStart"));
		if (forSingleLine)
		{
			return line1;
		}
		else
		{
			return StringUtils.joinWithSuffix(context, stateBundle.getString("LocationName"), line1);
		}
	}
	// # overrides

	@Override
	public void onBindItem(Cursor cursor, View view, int position, boolean firstBind)
	{
		// Taps are ignored in multi-selection. Otherwise the row is copied into arguments, then
		// returned in selection mode or opened in the editor.
		if (forMultiSelection)
		{
			return;
		}
		arguments = AppUtils.cursorRowToBundle(cursor);
		if (forSelection)
		{
			finishWithBundle();
		}
		else
		{
			launchEditor();
		}
	}

	@Override
	public void onBindItemSelected(Cursor cursor, View view, int position, boolean isSelected)
	{
	}

	@Override
	public void onPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the menu only outside multi-selection: id 11 edits, 12 deletes under the
		// all-items entry, 14 removes otherwise. Extra entries come from the row's
		// "ConductorListIds".
		if (forMultiSelection)
		{
			return;
		}
		arguments = ScheduleNavigator.loadArrangementFromMenu(menuInfo, this);
		if (arguments != null)
		{
			menu.setHeaderTitle(buildHeaderTitle(true));
			String lowerName = getString(R.string.menu_item).toLowerCase();
			menu.add(0, 11, 0, getString(R.string.menu_edit_item, lowerName));
			if (isCurrentGroupChecked())
			{
				menu.add(0, 12, 0, getString(R.string.menu_delete_item, lowerName));
			}
			else
			{
				menu.add(0, 14, 0, getString(R.string.menu_remove_item, lowerName));
			}
			Bundle idConductorList = arrangementFragment.getItemArgumentsForView(view);
			if (idConductorList != null)
			{
				ScheduleNavigator.fillContextMenu(this, menu, idConductorList.getString("ConductorListIds"));
			}
		}

	}

	public void HeaderClickHandler(View view)
	{
		// Reads the tapped header's "idGroup" and hands it to setHeaderGroup.
		Bundle args = arrangementFragment.getItemArgumentsForView(view);
		setHeaderGroup(args.getLong("idGroup"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
		{
			// A "RESTART_ACTIVITY" extra passes the child's result upward, then relaunches this
			// activity with its original intent.
			boolean restart = data.getBooleanExtra("RESTART_ACTIVITY", false);
			if (restart)
			{
				Intent intent = getIntent();
				setResult(resultCode, data);
				finish();
				startActivity(intent);
				return;
			}
		}

		// Code 0 marks a change unconditionally, while 510 needs an OK result.
		if (requestCode == 0)
		{
			refreshList();
			finishWithResult();
		}
		if ((resultCode == RESULT_OK) && (requestCode == 510))
		{
			finishWithResult();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();
		// A negative item id carries the detail id negated. For example, -42 opens the detail view
		// for 42, with the item's title and group.
		if (menuId < 0)
		{
			ScheduleNavigator.openStudentDetailView(this, -menuId, item.getTitle().toString(), item.getGroupId(), 510);
			return true;
		}
		switch (menuId)
		{
			case 12:
				confirmDelete();
				return true;
			case 14:
				confirmDeleteSelected();
				return true;
			case 11:
				launchEditor();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The share flag is read before super.onCreate runs.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			selectToShare = bundle.getBoolean("SelectToShare", false);
		}
		super.onCreate(savedInstanceState);
		AppUtils.setTitleFromResource(this, R.layout.activity_arrangement_list, R.string.menu_arrangements, false);
		listLoader = new ToolbarSpinnerAdapter(this, "Arrangements");
		listLoader.setOnItemSelectedCallback(new ToolbarSpinnerAdapter.OnItemSelectedCallback()
		{
			@Override
			public void onItemSelected2(int position, long newGroupId, boolean forceSelect)
			{
				// Forced selections do not reload, so only real user changes trigger refreshList.
				if (!forceSelect)
				{
					refreshList();
				}
			}
		});
		// Stored preferences must be loaded before setupSortOptions and applyState, since
		// currentQuery and currentSortColumn read them.
		SharedPreferences prefs = getPrefs();
		sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
		sortAscending = prefs.getBoolean("sortASC", sortAscending);
		groupBy = prefs.getBoolean("GroupBy", groupBy);
		long selection = listLoader.getDefaultId();
		setupSortOptions(selection);
		arrangementFragment = new MeetingListFragment();
		arrangementFragment.applyState(currentQuery(),
				sortMenuId,
				currentSortColumn(),
				groupBy,
				selection,
				forMultiSelection);
		showFragment(arrangementFragment);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (forMultiSelection)
		{
			fab.setIcon(R.drawable.ic_done_white_24dp);
			fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (selectToShare)
					{
						showShareExportChoices();
					}
					else
					{
						// Returns the checked ids as a comma-separated string under "ListIds",
						// echoing "IdParent" when extras were given.
						Intent data = new Intent();
						data.putExtra("ListIds", getCheckedIds());
						if (bundle != null)
						{
							data.putExtra("IdParent", bundle.getLong("IdParent"));
						}
						setResult(RESULT_OK, data);
						finish();
					}
				}
			});
		}
		else
		{

			fab.setIcon(R.drawable.ic_add_white_24dp);
			fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A new arrangement starts in the selected group, or in group zero.
					ScheduleNavigator.openArrangementNew(ArrangementListActivity.this, getSelectedGroup().getGroupIdOrZero(), 510);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.arrangement_list, menu);
		setupSortMenu(menu);
		// Falls back to the name item when the stored sort id is not in the submenu.
		MenuItem selected = sortMenu.getSubMenu().findItem(sortMenuId);
		if (selected == null)
		{
			selected = sortNameItem;
		}
		checkSortItem(selected);
		boolean findMe = true;
		// Selection mode shows the select item and hides share, export and two-pane.
		if (forSelection)
		{
			MenuItem selectAll = menu.findItem(R.id.menu_select);
			selectAll.setVisible(true);
			findMe = false;
		}

		if (forMultiSelection)
		{
			MenuItem checkAll = menu.findItem(R.id.menu_check_all);
			checkAll.setVisible(true);
			MenuItem uncheckAll = menu.findItem(R.id.menu_uncheck_all);
			uncheckAll.setVisible(true);
		}

		if (!findMe)
		{
			MenuItem shareList = menu.findItem(R.id.menu_share);
			shareList.setVisible(false);
			MenuItem export = menu.findItem(R.id.menu_export);
			export.setVisible(false);
			MenuItem findTwo = menu.findItem(R.id.menu_two_pane);
			findTwo.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// Clears the spinner adapter before the activity is torn down.
		if (listLoader != null)
		{
			listLoader.clear();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean isUsed = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_SEARCH:
				if (searchItem.isVisible())
				{
					MenuItemCompat.expandActionView(searchItem);
					isUsed = true;
				}
				break;
			// Back first undoes a header jump once. Only when nothing was changed does it fall
			// through to the default handling.
			case KeyEvent.KEYCODE_BACK:
				if (headerState.lastChanged)
				{
					headerState.clearAndReload(listLoader);
					isUsed = true;
				}
				break;
		}
		return isUsed ? isUsed : super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The superclass gets the first chance, so its items are never handled twice.
		if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		int menuId = item.getItemId();
		switch (menuId)
		{
			case 6:
			case 7:
				applySort(item);
				break;
			case R.id.menu_group_by:
				toggleGroupBy(item);
				break;
			case R.id.menu_share:
			case R.id.menu_export:
				lastMenuId = item.getItemId();
				exportSelected();
				break;
			case R.id.menu_select:
				// The select item leaves selection mode with a cancelled result.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.menu_two_pane:
				launchSelection(0);
				break;
			case R.id.menu_check_all:
				arrangementFragment.checkAll();
				break;
			case R.id.menu_uncheck_all:
				arrangementFragment.uncheckAll();
				break;
			default:
				return false;
		}
		return true;
	}
	// STATE

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean granted = AppUtils.handlePermissionResult(this, requestCode, grantResults);
		switch (requestCode)
		{
			// Request 8501 resumes only on grant, while 8502 resumes either way. A denied 24219
			// reloads the list.
			case 8501:
				if (granted)
				{
					resumeAfterPermission();
				}
				break;
			case 8502:
				// continues whether or not the permission was granted
				resumeAfterPermission();
				break;
			case 24219:
				if (!granted)
				{
					resetSelection();
				}
				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		resultCode = state.getInt("ResultOk", RESULT_CANCELED);
		lastMenuId = state.getInt("lastIdMenu");
		checkedIds = state.getString("listIdsChecked");
		headerState.restoreState(state);
		// Re-applies the OK result, because a recreated activity starts with no result set.
		if (resultCode == RESULT_OK)
		{
			returnResultOk();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedIds);
		outState.putInt("lastIdMenu", lastMenuId);
		headerState.saveState(outState);
	}

	/**
	 * Holds the group to return to after a header jump, and whether a jump is pending. Both are
	 * saved under "lastChanged" and "idGroup".
	 */
	private class HeaderState
	{
		public long groupId;
		public boolean lastChanged = false;

		public void restoreState(Bundle state)
		{
			lastChanged = state.getBoolean("lastChanged", false);
			groupId = state.getLong("idGroup");
		}

		public void clearAndReload(ToolbarSpinnerAdapter listLoader)
		{
			lastChanged = false;
			listLoader.selectIdNotify(groupId, false);
		}

		public void saveState(Bundle outState)
		{
			outState.putBoolean("lastChanged", lastChanged);
			outState.putLong("idGroup", groupId);
		}
	}
}
