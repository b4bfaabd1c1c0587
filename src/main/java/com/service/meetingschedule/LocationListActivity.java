/*
 * Shows the locations list in a search toolbar activity, with a group spinner, sort and group-by
 * options, a detail pager in two-pane mode, and single or multi selection modes that return rows
 * or ids or start export and sharing. Sort id, direction and group-by are read from the
 * "locations" preferences in onCreate and written back when changed, and refreshList hands them,
 * with the spinner group, to the list fragment. Row clicks, context ids and option ids lead to
 * edit, delete, remove, export and share actions, after which finishSelection reloads the list or
 * lets the detail helper finish. lastMenuId, checkedIds, the result code and the group state are
 * kept in the saved instance state so a pending export can be replayed after a permission answer.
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import app.cursorlist.CursorListFragment;
import app.cursorlist.SearchToolbarActivity;
import app.db.DatabaseAdapter;
import app.db.GroupListAdapter;
import app.db.ToolbarSpinnerAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

public class LocationListActivity extends SearchToolbarActivity {

    LocationListFragment listFragment;

	private ToolbarSpinnerAdapter groupHelper;
	/**
	 * True only when a group is selected and it reports isAllItems; populateContextMenu uses this
	 * to choose between the remove entry (id 12) and the delete entry (id 14).
	 */
	private boolean hasMultiSelection() {
		AppUtils.GroupSelection gs = getCurrentGroup();
		if (gs == null) return false;
		return gs.isAllItems();
	}
	/**
	 * Created by showDetailView on the first bound row in two-pane mode; while null, results and
	 * reloads go through the list fragment instead.
	 */
	private LocationDetailActivity.LocationPagerHelper detailHelper = null;
	/**
	 * Set from the SelectToShare extra; in multi-selection mode it makes the bottom button open
	 * the export/share chooser instead of returning ids.
	 */
	private boolean selectToShare = false;
	/**
	 * Becomes RESULT_OK after a change in list mode and is saved with the instance state, so a
	 * recreated activity still reports the change to its caller.
	 */
	private int resultCode = 0;

	/**
	 * Comma-separated ids taken when the chooser opens; saved with the state so
	 * exportOrShareChecked still has them after a permission request.
	 */
	private String checkedIds;
	private MenuItem sortMenu = null;
	private boolean groupBy = true;

	/**
	 * Maps sort menu ids 6, 7 and 8 to the column passed to the fragment; any other id gives null.
	 */
	public static String getSortColumn(int menuId) {
		switch (menuId) {
			case 6:
				return "Name";
			case 7:
				return "Street";
			case 8:
				return "City";
		}
		return null;
	}
	private String getSortColumnName() {
		return getSortColumn(sortMenuId);
	}
	/**
	 * Builds the order text for the locations table; for example id 7 adds Street, falls through
	 * past the id-8 check without adding City, then reaches the default and adds Name, so rows on
	 * the same street are ordered by name. Id 6 adds only Name, and an unknown id only the Name
	 * tie-breaker.
	 */
	public static String buildSortQuery(int idMenu, boolean asc) {
		DatabaseAdapter.OrderBuilder builder = new DatabaseAdapter.OrderBuilder("locations", asc);
		switch (idMenu) {
			case 6:
				builder.addDefaultOrder("Name");
				break;
			case 7:
				builder.addDefaultOrder("Street");
			// Reached from case 7 as well, so City is added only when the id really is 8.
			case 8:
				if (idMenu == 8)
					builder.addDefaultOrder("City");
			default:
				// every sort except by name is followed by the name
				builder.addOrder(null, "Name");
				break;
		}
		return builder.toString();
	}
	private String getSortSpec() {
		return buildSortQuery(sortMenuId, sortAscending);
	}
	public static boolean returnFlag(boolean v) {
		return v;
	}
	/**
	 * Sort defaults to ascending by name (id 6) until preferences or a menu pick change it.
	 */
	private Boolean sortAscending = Boolean.TRUE;
	private int sortMenuId = 6;
	private MenuItem menuSortName;
	private MenuItem menuSortStreet;
	private MenuItem menuSortCity;
    
    private AppUtils.GroupSelection getCurrentGroup() {
		return groupHelper.getSelectedItem();
    }
    
	/**
	 * Records the group shown before a header click so the back key can return to it; nothing is
	 * recorded when the header's group is already selected.
	 */
	private void selectGroup(long groupId) {
		long current = getCurrentGroup().groupId;
		if (current != groupId) {
			groupState.lastChanged = true;
			groupState.groupId = current;
			groupHelper.selectIdNotify(groupId, false);
		}
	}
	private GroupState groupState = new GroupState();
	/**
	 * Holds one level of undo for group changes made by header clicks, kept in the instance state
	 * under lastChanged and idGroup.
	 */
	private class GroupState {
		/**
		 * The id of the previously selected group
		 */
		public long groupId;

		/**
		 * Set when the group was changed by a header click,
		 * the back key restores the previous group
 		 */
		public boolean lastChanged = false;
		public void restoreState(Bundle saved) {
			lastChanged = saved.getBoolean("lastChanged", false);
			groupId = saved.getLong("idGroup");
		}
		/**
		 * Clearing the flag first means the next back press falls through to the normal back
		 * handling.
		 */
		public void applyAndClear(ToolbarSpinnerAdapter adapter) {
			lastChanged = false;
			adapter.selectIdNotify(groupId, false);
		}
		public void saveState(Bundle toSave) {
			toSave.putBoolean("lastChanged", lastChanged);
			toSave.putLong("idGroup", groupId);
		}
	}

	private String getSelectedName() {
		return getNameFromBundle(this, arguments);
	}
	public static String getNameFromBundle(Context ctx, Bundle args) {
		return args.getString("Name");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are also captured by the bottom button's listener below, which copies
		// IdParent into the returned result.
		Bundle fromIntent = getIntent().getExtras();
		if (fromIntent != null)
			selectToShare = fromIntent.getBoolean("SelectToShare", false);
		super.onCreate(savedInstanceState);

        configureLayout(R.layout.locations_list, R.layout.locations_list_content, R.string.lbl_locations, false);

		groupHelper = new ToolbarSpinnerAdapter(this, "locations");
		// Spinner picks made by the user reload the list; selections replayed while restoring
		// state do not.
		groupHelper.setOnItemSelectedCallback(new ToolbarSpinnerAdapter.OnItemSelectedCallback() {
			@Override
			public void onItemSelected2(int position, long rowId, boolean fromRestore) {
				if (!fromRestore) {
					refreshList();
				}
			}
		});

		// Restores the sort id, direction and group-by choice saved by onSortChanged and
		// toggleGroupBy.
		SharedPreferences prefs = getPrefs();
		sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
		sortAscending = prefs.getBoolean("sortASC", sortAscending);
		groupBy = prefs.getBoolean("GroupBy", groupBy);
		long defaultGroup = groupHelper.getDefaultId();
		// Fills the spinner before the fragment gets its params, so defaultGroup is both the
		// preselected entry and the group the first query uses.
		showGroupByDialog(defaultGroup);

		listFragment = (LocationListFragment) currentFragment();
		listFragment.assignParams(getSortSpec(), sortMenuId,
				getSortColumnName(), groupBy, defaultGroup, forMultiSelection);

		setupFab();
		// In multi-selection mode the toolbar button is hidden and the bottom button either opens
		// the share chooser or returns the checked ids as ListIds with RESULT_OK.
		if (forMultiSelection) {
			toolbarFab.setVisibility(View.GONE);
			View bottomFab = (FloatingActionButton) findViewById(R.id.bottomFab);
			bottomFab.setVisibility(View.VISIBLE);
			bottomFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectToShare)
						showExportShareOptions();
					else {
						Intent result = new Intent();
						result.putExtra("ListIds", getCheckedIds());
						if (fromIntent != null)
							result.putExtra("IdParent", fromIntent.getLong("IdParent"));
						setResult(Activity.RESULT_OK, result);
						finish();
					}
				}
			});
		}
		else
			toolbarFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request code 1500 makes onActivityResult select the returned id in the list
					// when the result is OK.
					ScheduleNavigator.openLocationNew(LocationListActivity.this,
							getCurrentGroup().getGroupIdOrZero(), 1500);
				}
			});
	}

	private String getCheckedIds() {
		CursorListFragment f = listFragment;
		if (f != null) return f.getCheckedValues();
		return null;
	}
	/**
	 * Returns the fragment's item count, used as the total in the chooser title, or 0 without a
	 * fragment.
	 */
	private int getCheckedCount() {
		CursorListFragment f = listFragment;
		if (f != null) return f.getItemCount();
		return 0;
	}
	/**
	 * Fills the toolbar spinner with four fixed choices: none (-2), my locations (1), public
	 * locations (2) and all locations (-3), preselecting defaultGroup.
	 */
	private void showGroupByDialog(long defaultGroup) {
		List<AppUtils.GroupSelection> items = new ArrayList<>();
		items.add(new AppUtils.GroupSelection(-2L, getString(R.string.lbl_none)));
		items.add(new AppUtils.GroupSelection(1L, getString(R.string.my_locations), true));
		items.add(new AppUtils.GroupSelection(2L, getString(R.string.lbl_public_locations)));
		items.add(new AppUtils.GroupSelection(-3L, getString(R.string.lbl_all_locations), true));

		groupHelper.setItemsWithTitleById(getString(R.string.lbl_locations), items, defaultGroup);
	}

	/**
	 * Opens its own database handle, disables the row with the bundle's _id and returns the
	 * database's answer; an exception is reported and yields false, and the handle is closed in
	 * every case.
	 */
	public static boolean deleteLocation(Context ctx, Bundle a) {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(ctx, false);
		try {
			db.setDefaultOrder();
			return db.disableLocation(a.getLong("_id"));
		}
		catch (Exception x) {
			AppMessenger.reportException(x, ctx);
			return false;
		}
		finally {
			db.closeAll();
		}
	}
	private boolean tryDeleteLocation() {
		return deleteLocation(this, arguments);
	}
	/**
	 * Returns the database's hasLocation result for the selected id, which deletes the row.
	 */
	private boolean tryRemoveFromGroup() {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
		try {
			db.setDefaultOrder();
			return db.hasLocation(arguments.getLong("_id"));
		}
		catch (Exception x) {
			// Errors are reported against this activity and count as failure, so the confirm
			// dialog leaves the list as it is.
			AppMessenger.reportActivityException(x, this);
			return false;
		}
		finally {
			db.closeAll();
		}
	}
	/**
	 * Asks for confirmation with the row name as text; only a true result reloads or finishes and
	 * hides the toolbar content.
	 */
	private void confirmRemoveFromGroup() {
		AppUtils.showPlainMessage(this, getSelectedName(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (tryRemoveFromGroup()) {
					finishSelection();
					hideToolbarContent();
				}
			}
		});
	}
	/**
	 * Same flow as confirmRemoveFromGroup, but with the alternate dialog and deleteLocation.
	 */
	private void confirmDeleteLocation() {
		AppUtils.showMessageAlt(this, getSelectedName(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (tryDeleteLocation()) {
					finishSelection();
					hideToolbarContent();
				}
			}            
		});
	}
	private void editSelected() {
		editLocation(arguments);
	}
	/**
	 * Opens the detail screen with request code 1500, so an OK return selects the edited row.
	 */
	private void editLocation(Bundle args) {
		ScheduleNavigator.openLocationDetail(this, args.getLong("_id"),
				args.getString("Name"), 1500);
	}

	/**
	 * The first call builds the pager helper, shows page 0 and wires its toolbar so an item picked
	 * there is selected in the list and the list reloads; later calls only pass the new row's
	 * bundle to the existing helper and refresh its menu when the toolbar content is shown.
	 */
	private void showDetailView() {
		if (detailHelper == null) {
			setTitleAndShowFab(R.string.lbl_locations);
			detailHelper = new LocationDetailActivity.LocationPagerHelper(
					this, getViewPager(), arguments);
			detailHelper.loadInitialPage();
			detailHelper.attachToolbar(getToolbar(), new ItemCallback() {
				@Override
				public void onItemSelected(long itemId) {
					updateFragmentSelection(itemId);
					reloadFragment();
				}
			});
			detailHelper.selectPageAndShow(0);
			detailHelper.restoreState(arguments);
			detailHelper.bindMenu(inflateMenu(R.menu.location_view_menu));
		}
		else {
			detailHelper.restoreState(arguments);
			detailHelper.passStateToFragment(arguments);
			if (showToolbarContent())
				detailHelper.refreshMenu();
		}
	}
	/**
	 * Runs after an edit or delete: the detail helper finishes with its own result, otherwise the
	 * list is reloaded and RESULT_OK is recorded for the caller.
	 */
	private void finishSelection() {
		if (detailHelper != null)
			detailHelper.finishWithResult();
		else {
			reloadFragment();
			resultCode = Activity.RESULT_OK;
			setOkResult();
		}
	}
	/**
	 * Does nothing while a detail helper exists, leaving the result to it.
	 */
	private void setOkResult() {
		if (detailHelper == null) {
			Intent data = new Intent();
			setResult(resultCode, data);
		}
	}
	private void updateFragmentSelection(long id) {
		CursorListFragment cursorList = listFragment;
		if (cursorList != null)
			cursorList.setPendingId(id);
	}
	private void reloadFragment() {
		LocationListFragment cursorList = listFragment;
		if (cursorList != null)
			cursorList.refreshList();
	}
	private SharedPreferences getPrefs() {
		return getSharedPreferences("locations", 0);
	}
	/**
	 * Request 0 means share mode: the picker is started without a result and its bottom button
	 * opens the export/share chooser; any other code starts it for a result carrying ListIds.
	 */
	public static void startLocationPicker(Activity activity, int requestEdit) {
		Intent i = new Intent(activity, LocationListActivity.class);
		i.putExtra("ForMultiSelection", true);
		if (requestEdit == 0) {
			i.putExtra("SelectToShare", true);
			activity.startActivity(i);
		}
		else
			activity.startActivityForResult(i, requestEdit);
	}
	private void startSelection(int requestEdit) {
		LocationListActivity.startLocationPicker(this, requestEdit);
	}
	/**
	 * Hands the current sort, spinner group id and group-by flag to the fragment's updateParams.
	 */
	private void refreshList() {
		LocationListFragment cursorList = listFragment;
		if (cursorList != null)
			cursorList.updateParams(getSortSpec(), sortMenuId, getSortColumnName(),
					groupHelper.getSelectedId(), groupBy);
	}
	/**
	 * Single-selection mode: the clicked row's whole bundle goes back to the caller.
	 */
	private void returnSelection() {
		Intent data = new Intent();
		data.putExtras(arguments);
		setResult(RESULT_OK, data);
		finish();
	}
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		resultCode = state.getInt("ResultOk");
		lastMenuId = state.getInt("lastIdMenu");
		checkedIds = state.getString("listIdsChecked");

		groupState.restoreState(state);
		// Re-applies RESULT_OK when it was recorded before the state was saved, so the caller
		// still sees the change.
		if (resultCode == Activity.RESULT_OK)
			setOkResult();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedIds);
		outState.putInt("lastIdMenu", lastMenuId);
		groupState.saveState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail helper gets first claim on each result. A RESTART_ACTIVITY extra finishes and
		// relaunches this activity with the same intent, passing the result up; otherwise request
		// 0 refreshes the list and an OK result for request 1500 selects the returned id.
		super.onActivityResult(requestCode, resultCode, data);

		if (detailHelper != null && detailHelper.handleActivityResult(requestCode, resultCode, data))
			return;

		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent i = getIntent();
			setResult(resultCode, data);
			finish();
			startActivity(i);
		}
		else {
			if (requestCode == 0) {
				refreshList();
				finishSelection();
			}
			if (resultCode == RESULT_OK) {
				long id = getReturnExtraId(data);
				if (requestCode == 1500) {
					updateFragmentSelection(id);
					finishSelection();
				}
			}
		}
	}	
	@Override
	public void onBindItem(Cursor cursor, View view, int position, boolean preserveSelection) {
		// Two-pane mode shows the clicked row in the detail pager; multi-selection mode does
		// nothing on a click; otherwise the row is returned to the caller or opened for editing.
		if (isTwoPane()) {
			arguments = AppUtils.cursorRowToBundle(cursor);
			showDetailView();
		}
		else if (forMultiSelection) {}
		else {
			arguments = AppUtils.cursorRowToBundle(cursor);
			if (forSelection) returnSelection();
			else editSelected();
		}
	}

	@Override
	public void onPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (detailHelper != null)
			detailHelper.onContextMenuCreated(menu, view, menuInfo);
	}

	/**
	 * Context ids: 10 open, 11 edit, 12 delete (only in all-items groups), 14 remove from the list.
	 * Returns the row's bundle, or null when nothing could be loaded.
	 */
	public static Bundle populateContextMenu(Context ctx, ContextMenu menu, View view,
	                                         ContextMenu.ContextMenuInfo menuInfo, boolean multiSelection) {
		// Adds edit (10), export (11), and either remove (12) for an all-items group or delete
		// (14) otherwise, matching the ids in onContextItemSelected; with no row bundle the menu
		// stays empty and null is returned.
		Bundle bundle = ScheduleNavigator.loadSpeakerFromMenu(menuInfo, ctx);
		if (bundle != null) {
			menu.setHeaderTitle(getNameFromBundle(ctx, bundle));

			// The lower-cased location label fills the placeholder in each action string.
			String loc = ctx.getString(R.string.lbl_location).toLowerCase();
			menu.add(0, 10, 0, ctx.getString(R.string.cm_edit, loc));
			menu.add(0, 11, 0, ctx.getString(R.string.menu_export, loc));
			if (multiSelection)
				menu.add(0, 12, 0, ctx.getString(R.string.cm_remove, loc));
			else
				menu.add(0, 14, 0, ctx.getString(R.string.cm_delete, loc));
		}
		return bundle;
	}
	@Override
	public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// In multi-selection mode no context menu is built and arguments keep their last value.
		if (!forMultiSelection)
			arguments = populateContextMenu(this, menu, view, menuInfo, hasMultiSelection());
    }
    
    @Override
	public void onBindItemSelected(Cursor cursor, View view, int position, boolean calledFromOnResume) {
		if (detailHelper != null)
			detailHelper.onCursorChanged(cursor, calledFromOnResume);
	}


	/**
	 * Reads idGroup from the clicked header's item arguments and switches the spinner to that
	 * group, recording the previous one for the back key.
	 */
	public void HeaderClickHandler(View headerView) {
		/* selects the group of the clicked header */
		LocationListFragment cursorList = listFragment;
		Bundle tag = cursorList.getItemArgumentsForView(headerView);
		selectGroup(tag.getLong("idGroup"));
	}

	private void onSortChanged(MenuItem item) {
		// Clicking the checked sort without the arrow icon turns it descending, clicking it with
		// the arrow turns it ascending, and any unchecked sort starts ascending; e.g. Name checked
		// and ascending has a null icon and isChecked true, so sortAscending becomes false.
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortMenuId = item.getItemId();

		refreshList();

		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("IdMenuSort", sortMenuId);
		editor.putBoolean("sortASC", sortAscending);
		editor.apply();

		// Must run after the direction is set, since the arrow depends on it and the next click
		// reads that icon.
		updateSortChecks(item);
	}
	/**
	 * Leaves exactly one sort entry checked, and only a descending sort shows the arrow icon.
	 */
	private void updateSortChecks(MenuItem item) {
		menuSortName.setChecked(false);
		menuSortStreet.setChecked(false);
		menuSortCity.setChecked(false);
		item.setChecked(true);

		menuSortName.setIcon(null);
		menuSortStreet.setIcon(null);
		menuSortCity.setIcon(null);

		if (!sortAscending) {
			item.setIcon(R.drawable.ic_arrow_drop_up_black_24dp);
		}
	}
	/**
	 * Last export/share id, 11 to 14, saved with the state so runPendingAction can repeat it; -1
	 * until one is chosen.
	 */
	private int lastMenuId = -1;
	/**
	 * 13/14 share and 11/12 export; 13 and 11 write the shared file of the current group, 14 and
	 * 12 a KML file. A null id list means all rows.
	 */
	private void exportOrShareAll() {
		FileUtils.ShareAction shareAction;
		FileUtils.ShareAction exportAction;
		// Ids 13 and 11 run the fragment report over the whole list with the spinner subtitle, 14
		// and 12 run the fragment export; any other value, such as the initial -1, does nothing.
		switch (lastMenuId) {
			case 13:
				shareAction = FileUtils.ShareAction.Share;
				dispatchExport(shareAction);
				break;
			case 14:
				shareAction = FileUtils.ShareAction.Share;
				dispatchExportWithIds(shareAction, null);
				break;
			case 11:
				exportAction = FileUtils.ShareAction.Export;
				dispatchExport(exportAction);
				break;
			case 12:
				exportAction = FileUtils.ShareAction.Export;
				dispatchExportWithIds(exportAction, null);
				break;
		}
	}
	/**
	 * Same mapping as exportOrShareAll, but every action is limited to the checkedIds taken when
	 * the chooser was opened.
	 */
	private void exportOrShareChecked() {
		FileUtils.ShareAction shareAction;
		FileUtils.ShareAction exportAction;
		switch (lastMenuId) {
			case 13:
				shareAction = FileUtils.ShareAction.Share;
				dispatchExportChecked(shareAction, checkedIds);
				break;
			case 14:
				shareAction = FileUtils.ShareAction.Share;
				dispatchExportWithIds(shareAction, checkedIds);
				break;
			case 11:
				exportAction = FileUtils.ShareAction.Export;
				dispatchExportChecked(exportAction, checkedIds);
				break;
			case 12:
				exportAction = FileUtils.ShareAction.Export;
				dispatchExportWithIds(exportAction, checkedIds);
				break;
		}
	}
	/**
	 * Replays the action that waited for a permission: the checked variant in share mode, the
	 * detail helper's action when started from its toolbar, otherwise the whole-list variant.
	 */
	private void runPendingAction() {
		if (selectToShare)
			exportOrShareChecked();
		else {
			LocationDetailActivity.LocationPagerHelper helper = detailHelper;
			if (helper != null && helper.fromToolbar)
				helper.performMenuAction();
			else
				exportOrShareAll();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		// When handlePermissionResult returns true, the pending action reruns only for 8501 and
		// 8502; when it returns false, only 8502 reruns it, 24219 reloads the list instead, and
		// every other code stops here.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (AppUtils.handlePermissionResult(this, requestCode, grantResults)) {
			if (requestCode != 8501 && requestCode != 8502)
				return;
		}
		else if (requestCode != 8502) {
			if (requestCode == 24219)
				reloadFragment();
			return;
		}
		runPendingAction();
	}

	private void showSelectionDialog(final List<GroupListAdapter.GroupItem> items,
	                            DialogInterface.OnClickListener onSelect) {
		// Takes a fresh copy of the checked ids; with none checked it shows a toast and opens
		// nothing. The title is the spinner title plus, e.g., 3 / 20 for ids 1,5,9 out of 20
		// items.
		checkedIds = getCheckedIds();
		if (StringUtils.isEmpty(checkedIds)) {
			AppMessenger.showShortToastRes(this, R.string.something_is_missing);
			return;
		}

		String[] s = checkedIds.split(",");
		int all = getCheckedCount();
		GroupListAdapter adapter = new GroupListAdapter(this, items);

		StringBuilder sb = new StringBuilder(groupHelper.getCurrentTitle());
		sb.append(getString(R.string.lbl_selected))
				.append(" ").append(s.length)
				.append(" / ").append(all);

		new AlertDialog.Builder(this)
				.setTitle(sb)
				.setIcon(AppUtils.getTintedIconDefault(this, R.drawable.ic_share_black_24dp))
				.setAdapter(adapter, onSelect)
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
	private void showExportShareOptions() {
		// Entries built with only a title act as Share and Export headings; the others carry the
		// ids 13, 14, 11 and 12 that exportOrShareChecked maps.
		final List<GroupListAdapter.GroupItem> items = new ArrayList<>();
		items.add(new GroupListAdapter.GroupItem(getString(R.string.lbl_share)));
		items.add(new GroupListAdapter.GroupItem(13,
				getString(R.string.lbl_shared_file)));
		items.add(new GroupListAdapter.GroupItem(14,
				getString(R.string.lbl_gpx_file)));

		items.add(new GroupListAdapter.GroupItem(getString(R.string.lbl_export)));
		items.add(new GroupListAdapter.GroupItem(11,
				getString(R.string.lbl_shared_file)));
		items.add(new GroupListAdapter.GroupItem(12,
				getString(R.string.lbl_gpx_file)));

		showSelectionDialog(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the items list, headings included, so the chosen entry's id
				// becomes lastMenuId before the action runs.
				lastMenuId = items.get(which).getId();
				exportOrShareChecked();
			}
		});
	}
	private void dispatchExport(FileUtils.ShareAction export) {
		if (listFragment != null)
			listFragment.startReport(export, groupHelper.getCurrentSubtitle(), null);
	}
	private void dispatchExportChecked(FileUtils.ShareAction export, String idsChecked) {
		listFragment.startReport(export, null, idsChecked);
	}
	private void dispatchExportWithIds(FileUtils.ShareAction export, String ids) {
		LocationListFragment lf = listFragment;
		if (lf != null)
			lf.startExport(export, ids);
	}
	/**
	 * Context export: opens the save screen for the row in arguments with request code 1500.
	 */
	private void startExport() {
		ScheduleNavigator.openLocationSave(this, arguments, 1500);
	}

	private void toggleGroupBy(MenuItem item) {
		// Flips the check mark, stores it as the group-by flag and in preferences, then reloads
		// the list.
		item.setChecked(!item.isChecked());
		groupBy = item.isChecked();

		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("GroupBy", groupBy);
		editor.apply();

		refreshList();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first undoes a group change made by a header click and consumes the key; only when
		// there is none does the normal back handling run.
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				if (searchItem.isVisible()) {
					MenuItemCompat.expandActionView(searchItem);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_BACK:
				if (groupState.lastChanged) {
					groupState.applyAndClear(groupHelper);
					return true;
				}
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void configureMenu(Menu menu) {
		setupSearch(menu, queryListener);
		menu.findItem(R.id.menuItemGroupByAll).setChecked(groupBy);
		showSearchItem(sortMenu = menu.findItem(R.id.menuItemSort));
        SubMenu subMenu = sortMenu.getSubMenu();
        // Sort entries are added here with ids 6, 7 and 8 and orders 2 to 4, matching
        // getSortColumn and onOptionsItemSelected.
        menuSortName = subMenu.add(0, 6, 2, R.string.lbl_name);
        menuSortStreet = subMenu.add(0, 7, 3, R.string.lbl_street);
        menuSortCity = subMenu.add(0, 8, 4, R.string.lbl_city);

        menuSortName.setCheckable(true);
        menuSortStreet.setCheckable(true);
        menuSortCity.setCheckable(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.locations_list_menu, menu);

		configureMenu(menu);

		// The stored id may not match an added entry, in which case name sorting is shown as
		// checked.
		MenuItem menuItem = sortMenu.getSubMenu().findItem(sortMenuId);
        if (menuItem == null)
            menuItem = menuSortName;
		updateSortChecks(menuItem);

		// Selection mode shows Done and hides share, save and select; otherwise the share and save
		// submenus get ids 13/14 and 11/12, handled in onOptionsItemSelected.
		int visibility = View.VISIBLE;
		if (forSelection) {
			menu.findItem(R.id.menuItemDone).setVisible(true);
			visibility = View.GONE;
		}
		if (forMultiSelection) {
			menu.findItem(R.id.menuItemSelectAll).setVisible(true);
			menu.findItem(R.id.menuItemDeselectAll).setVisible(true);
		}

		if (visibility == View.VISIBLE) {
			SubMenu subMenu = menu.findItem(R.id.menuItemShareMain).getSubMenu();
			subMenu.add(1, 13, 2, R.string.lbl_shared_file);
			subMenu.add(1, 14, 3, R.string.lbl_gpx_file);

			subMenu = menu.findItem(R.id.menuItemSave).getSubMenu();
			subMenu.add(1, 11, 2, R.string.lbl_shared_file);
			subMenu.add(1, 12, 3, R.string.lbl_gpx_file);
		}
        else {
			menu.findItem(R.id.menuItemShareMain).setVisible(false);
			menu.findItem(R.id.menuItemSave).setVisible(false);
            menu.findItem(R.id.menuItemSelect).setVisible(false);
        }

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDestroy() {
		if (groupHelper != null)
			groupHelper.clear();
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Checked only after the detail helper declines the item; context id 11 opens the save
		// screen for one row, unlike option id 11, which exports the list.
		LocationDetailActivity.LocationPagerHelper helper = detailHelper;
		if (helper != null && helper.onUnhandledMenuItem(item))
			return true;

		switch (item.getItemId()) {
			case 10:
				editSelected();
				return true;
			case 11:
				startExport();
				return true;
			case 12:
				confirmRemoveFromGroup();
				return true;
			case 14:
				confirmDeleteLocation();
				return true;
		}
		return super.onContextItemSelected(item);
	}
	private final SearchQueryListener queryListener = new LocationListQueryListener(this);
	/**
	 * Clearing fromToolbar marks any export started here as coming from this menu, so a later
	 * permission answer replays exportOrShareAll rather than the helper's action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		LocationDetailActivity.LocationPagerHelper helper = detailHelper;
		if (helper != null)
			helper.fromToolbar = false;

		switch (item.getItemId())
		{
			// Done leaves selection mode with RESULT_CANCELED.
			case R.id.menuItemDone:
				setResult(RESULT_CANCELED);
				finish();
				return true;

			case R.id.menuItemSelectAll:
				listFragment.checkAll();
				return true;
			case R.id.menuItemDeselectAll:
				listFragment.uncheckAll();
				return true;
			case R.id.menuItemGroupByAll:
				toggleGroupBy(item);
				return true;
			// Starts a new copy of this list as a share picker (request 0).
			case R.id.menuItemSelect:
				startSelection(0);
				return true;

			case 6:
			case 7:
			case 8:
				onSortChanged(item);
				return true;

			case 11:
			case 12:
			case 13:
			case 14:
				lastMenuId = item.getItemId();
				exportOrShareAll();
				return true;
		}

		return false;
	}
}
