/*
 * Fragment that shows a list of GroupItem entries in a navigation drawer and reports clicks and
 * long clicks to its host activity, which onAttach requires to implement
 * NavigationDrawerCallbacks. onCreateView inflates the ListView. The host must then call setUp,
 * setUpWithSelection or setUpWithId; these build the GroupListAdapter, apply the selection and,
 * when a DrawerLayout is given, create the ActionBarDrawerToggle. The selected position is saved
 * in the instance state and read back in onCreate. A default SharedPreferences flag records
 * whether the user has ever opened the drawer. With a null DrawerLayout the list acts as a fixed
 * panel without a toggle.
 */
package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.cursorlist.LayoutRes;
import app.cursorlist.StringIds;

import app.db.GroupListAdapter;
import app.db.GroupListAdapter.GroupItem;
import app.db.GroupListAdapter.ItemType;

public class NavigationDrawerFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach; the click handlers skip the callbacks while it is
	 * null.
	 */
	private NavigationDrawerCallbacks callbacks;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private GroupListAdapter adapter;
	private View drawerContainerView;
	/**
	 * True when onCreate received a saved bundle; it stops the drawer from opening itself on
	 * recreation.
	 */
	private boolean savedStateRestored;
	/**
	 * Loaded from the pnavigation_drawer_learned preference; while it is false and no state was
	 * restored, initDrawer opens the drawer once.
	 */
	private boolean userLearnedDrawer;
	/**
	 * Stored by setDrawerLocked even without a DrawerLayout, so isDrawerUnlocked reports the lock
	 * on its own.
	 */
	private boolean drawerLocked = false;
	/**
	 * When the host sets it, its children are hidden and the frame is disabled while the drawer is
	 * open.
	 */
	public FrameLayout contentFrame = null;
	public boolean closeOnSelect = true;
	/**
	 * Position of the checked item, or AdapterView.INVALID_POSITION (-1) after clearSelection.
	 */
	private int selectedPosition = 0;

	private ActionBar getActivityActionBar() {

		// The host must be an AppCompatActivity; initDrawer uses this bar's themed context and its
		// home-button settings.
		return ((AppCompatActivity)getActivity()).getSupportActionBar();
	}

	private void selectItem(int position) {

		// When onCreate calls this, the list view, adapter and drawer do not exist yet. In that
		// case only selectedPosition is recorded and no callback fires.
		selectPosition(position, true);
		if (drawerLayout != null && closeOnSelect) closeDrawer();
		if (callbacks != null && adapter != null) callbacks.onItemSelected(adapter.getItem(position));
	}

	private void initDrawer(int fragmentId, DrawerLayout drawerLayout, List list, int position, long id) {

		// Without a DrawerLayout a leading AppHeader item is disabled; this reads list.get(0), so
		// the list must not be empty then.
		if (drawerLayout == null && ((GroupItem)list.get(0)).getType() == ItemType.AppHeader) ((GroupItem)list.get(0)).setEnabled(false);
		ActionBar mActionBar = getActivityActionBar();
		adapter = new GroupListAdapter(mActionBar.getThemedContext(), list);
		drawerListView.setAdapter(adapter);
		// setUpWithId passes position -1, so the id is looked up instead: id 42 found at row 3
		// checks row 3.
		selectPosition(position < 0 ? getPositionById(id) : position, true);
		// The container is fetched here, before the toggle code below opens the drawer with it.
		drawerContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		if (this.drawerLayout != null) {
			drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, StringIds.drawerOpen, StringIds.drawerClose) {

				@Override
				public void onDrawerOpened(View drawerView) {
					
					super.onDrawerOpened(drawerView);
					// The toggle can fire after the fragment is removed; this check keeps it from
					// touching preferences or views then.
					if (!NavigationDrawerFragment.this.isAdded()) return;
					if (!userLearnedDrawer) {
						userLearnedDrawer = true;
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
						// Persisted so that later launches no longer open the drawer
						// automatically.
						sp.edit().putBoolean("pnavigation_drawer_learned", true).apply();
					}
					if (contentFrame != null) {
						contentFrame.setEnabled(false);
						for (int i = 0; i < contentFrame.getChildCount(); i++)
							contentFrame.getChildAt(i).setVisibility(View.GONE);
					}
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					
					super.onDrawerClosed(drawerView);
					if (!NavigationDrawerFragment.this.isAdded()) return;
					if (contentFrame != null) {
						contentFrame.setEnabled(true);
						for (int i = 0; i < contentFrame.getChildCount(); i++)
							contentFrame.getChildAt(i).setVisibility(View.VISIBLE);
					}
				}
			};
			// First run only: the drawer opens itself, unless the fragment is being restored.
			if (!userLearnedDrawer && !savedStateRestored) this.drawerLayout.openDrawer(drawerContainerView);
			// syncState is posted so it runs after the drawer layout has settled, which keeps the
			// indicator in step with whether the drawer is open.
			this.drawerLayout.post(new Runnable() {

				@Override
				public void run() {
				
					drawerToggle.syncState();
				}
			});
			this.drawerLayout.setDrawerListener(drawerToggle);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle consumes the home button to open or close the drawer; other items fall
		// through to the superclass.
		return ((drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) ? true : super.onOptionsItemSelected(item));
	}

	public void onSaveInstanceState(Bundle out) {

		super.onSaveInstanceState(out);
		// Read back under the same key in onCreate.
		out.putInt("selected_navigation_drawer_position", selectedPosition);
	}

	public void clearSelection() {
		
		drawerListView.clearChoices();
		drawerListView.setSelection(AdapterView.INVALID_POSITION);
		selectedPosition = AdapterView.INVALID_POSITION;
	}

	public void closeDrawer() {
		
		// Needs a DrawerLayout; with the fixed-panel setup drawerLayout is null and this throws
		// NullPointerException.
		drawerLayout.closeDrawer(drawerContainerView);
	}

	public long[] getCheckedItemIds() {

		// Null until onCreateView has created the list.
		return (drawerListView != null ? drawerListView.getCheckedItemIds() : null);
	}

	public int getSelectedPosition() {
		
		return selectedPosition;

	}

	public boolean isDrawerUnlocked() {
		
		// False when locked, or when no DrawerLayout was given, since then no toggle exists.
		return !(drawerLocked || drawerToggle == null);
	}

	public long getSelectedItemId() {
		
		GroupItem item = getCheckedItem();
		// Returns -1 when nothing is checked at selectedPosition.
		return (item != null ? ((GroupItem)item).getId() : -1);
	}

	public GroupItem getItemAt(int position) {
		
		// Needs the adapter, so this only works after a setUp call.
		return (GroupItem)adapter.getItem(position);
	}

	public GroupItem getItemById(long id) {
		
		return getItemAt(getPositionById(id));
	}

	public GroupItem getCheckedItem() {
		
		// Null unless the stored position is within the list and that row is still checked.
		if (selectedPosition != AdapterView.INVALID_POSITION && drawerListView != null
				&& selectedPosition < drawerListView.getCount() && drawerListView.isItemChecked(selectedPosition))
			return (GroupItem)drawerListView.getItemAtPosition(selectedPosition);
		return null;
	}

	public GroupItem getRawItem(int position) {
		
		return (GroupItem)adapter.findHeaderAbove(position);
	}

	public GroupItem getRawItemById(long id) {
	
		return getRawItem(getPositionById(id));
	}

	public int getPositionById(long id) {

		// -1 is the not-found marker, so searching for it is logged as an error; the scan still
		// runs.
		if (id == AdapterView.INVALID_POSITION) Log.e("AVISO!", "O id "+id+" \u00e9 reservado para outros items");
		// Linear scan in which the first item with a matching id wins.
		for (int i = 0; i <= (drawerListView.getCount()-1); i++) {
			if (((GroupItem)drawerListView.getItemAtPosition(i)).getId() == id)
				return i;
		}
		return AdapterView.INVALID_POSITION;
	}

	public List getItems() {

		return adapter.getItems();
	}

	public void onActivityCreated(Bundle out) {
		
		super.onActivityCreated(out);
		setHasOptionsMenu(true);
	}

	public boolean isItemCheckedById(long id) {

		int position = getPositionById(id);
		// Unknown ids or a missing adapter count as not checked.
		if (position != -1 && adapter != null)
			return drawerListView.isItemChecked(position);
		return false;
	}

	public void refreshAdapter() {
		
		if (adapter != null) ((BaseAdapter)adapter).notifyDataSetChanged();
	}

	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// Rethrows with a clearer message when the host does not implement the callbacks.
		try {callbacks = (NavigationDrawerCallbacks)activity;}
		catch (ClassCastException e) {throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");}
	}

	public void enableMultipleChoice() {
	
		// In multiple-choice mode getCheckedItemIds can return several ids, while selectedPosition
		// still tracks only the last selectPosition call.
		drawerListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
	}

	public boolean selectItemById(long id, boolean shouldCloseDrawer) {

		return selectPosition(getPositionById(id), shouldCloseDrawer);
	}

	public boolean setItemEnabledById(long id, boolean enabled) {
		
		return setItemEnabled(getPositionById(id), enabled);
	}

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userLearnedDrawer = sp.getBoolean("pnavigation_drawer_learned", false);
		if (savedInstanceState != null) {
			// The restored position is applied to the list later, by setUp.
			selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			savedStateRestored = true;
		}
		selectItem(selectedPosition);
	}

	public boolean selectPosition(int position, boolean shouldCloseDrawer) {

		// shouldCloseDrawer also sets the checked state: true stores the position and checks the
		// row, and false unchecks the row and leaves selectedPosition alone. It does not close the
		// drawer. Returns true only when the position is valid and the list view exists.
		if (position != -1) {
			if (shouldCloseDrawer) selectedPosition = position;
			if (drawerListView != null) {
				drawerListView.setItemChecked(position, shouldCloseDrawer);
				return true;
			}
		}
		return false;
	}

	public boolean setItemEnabled(int position, boolean enabled) {

		if (position != -1 && adapter != null) {
			// Changes the item object in place.
			getItemAt(position).setEnabled(enabled);
			return true;
		}
		return false;
	}

	public void setDrawerLocked(boolean locked) {

		if (drawerLayout != null) {
			// Locking keeps the drawer closed and hides the toggle's indicator; unlocking restores
			// both.
			drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.setDrawerIndicatorEnabled(!locked);
		}
		drawerLocked = locked;
	}

	/**
	 * onItemSelected receives clicked or selected items; the result of onItemLongSelected tells
	 * the list whether the long click was consumed.
	 */
	public interface NavigationDrawerCallbacks {
		void onItemSelected(GroupItem item);
		boolean onItemLongSelected(GroupItem item);
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout, List list) {

		// Uses the current selectedPosition, which onCreate may have restored from saved state.
		setUpWithSelection(fragmentId, drawerLayout, list, selectedPosition);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		drawerListView = (ListView)inflater.inflate(LayoutRes.drawerList, container, false);
		drawerListView.setDividerHeight(0);
		drawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
			
				selectItem(position);
			}
		});
		drawerListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				
				return (callbacks != null && adapter != null) ? callbacks.onItemLongSelected(adapter.getItem(position)) : false;
			}
		});
		return drawerListView;
	}

	public void setUpWithSelection(int fragmentId, DrawerLayout drawerLayout, List list, int selection) {

		// The id -1 is consulted only if selection is negative.
		initDrawer(fragmentId, drawerLayout, list, selection, -1);
	}

	public void setUpWithId(int fragmentId, DrawerLayout drawerLayout, List list, long id) {

		initDrawer(fragmentId, drawerLayout, list, -1, id);
	}

	public void onDetach() {
		
		super.onDetach();
		// Dropped so that clicks after detaching do not reach the old activity.
		callbacks = null;
	}

	public void onConfigurationChanged(Configuration newConfig) {
					
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle can update its indicator after a configuration change.
		if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
	}
}
