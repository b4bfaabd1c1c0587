/*
 * Hosts a student page with a pager: tab 0 is a detail form and tab 1, added only for the lmmo
 * profile, lists the student's special events with a floating add button. Rows picked from that
 * list by tap, context menu or popup are kept in selectedRow and handled through one set of menu
 * ids, which open, edit or link the row and refresh the list. Save validates the form and saves
 * through the detail fragment; exit or back either deletes the student and finishes at once or
 * first asks in a dialog. Results from started screens and permission prompts come back by request
 * code and are routed to the matching fragment through DetailPagerAdapter.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.cursorlist.CursorListFragment;
import app.db.TabPagerAdapter;
import app.util.AppMessenger;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;

import androidx.core.view.MenuItemCompat;

public class StudentDetailSaveActivity extends AppCompatActivity 
	implements CursorListFragment.ItemActionListener
{
	/**
	 * Set to -1 when the intent has no "_id", which is also what marks new mode in onCreate.
	 */
	private long studentId;	
	private String studentName;
	private DetailPagerAdapter pagerAdapter;
	private MenuItem favoriteItem;	
	public boolean favorite;
	/**
	 * The row the next menu action applies to; it is set by onBindItem, the context menu and the
	 * popup menu.
	 */
	private Bundle selectedRow;
	/**
	 * Sent back to the caller in the result intent and kept across recreation in the instance
	 * state.
	 */
	public boolean actionBarRefresh = false;
	
	private FloatingActionButton fab;
	
	protected void editStudent()
	{
		// Does nothing without a selected row; request code 520 makes onActivityResult refresh the
		// dates tab when the opened screen returns OK.
		if (selectedRow != null)
			ScheduleNavigator.openStudentDetailView(this, 
				selectedRow.getLong("_id"),
				selectedRow.getString("FullName"), 
				selectedRow.getInt("Favorite"), 
				520);
	}
	
	/**
	 * Returns true only when updateFamilyLink reports success; any exception is reported and gives
	 * false.
	 */
	private boolean saveFavoriteFlag()
	{
		boolean success = false;
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
		try
		{
			database.setDefaultOrder();
			if (database.updateFamilyLink(studentId, selectedRow.getLong("_id"), true))
			{
				success = true;
			}
		}
		catch (Exception e)
		{
			AppMessenger.reportActivityException(e, this);
		}
		finally
		{
			database.closeAll();
		}
		return success;
	}
	
	private void saveFavoriteAndRefresh()
	{
		if (saveFavoriteFlag())
			pagerAdapter.refreshDatesFragment();
	}
	
	private void restoreFavorite(Bundle bundle)
	{
		favorite = AppUtils.isOne(bundle.getInt("Favorite")); 
	}
	
	public static void addMenuItems(Context context, Menu menu)
	{
		// Item ids 10, 11 and 12 must match the cases in handleMenuItem, since both the context
		// menu and the popup use these items.
		String type = context.getString(R.string.bracket_special_event).toLowerCase();
		menu.add(0, 10, 0, context.getString(R.string.menu_open_bracketed, type));
		menu.add(0, 11, 0, context.getString(R.string.menu_edit_bracketed, type));
		menu.add(0, 12, 0, context.getString(R.string.menu_set_favorite, type));
	}
	
	private boolean handleMenuItem(int itemId)
	{
		switch (itemId)
		{
		case 10:
			editStudent();
			return true;
		case 11:
			ScheduleNavigator.openStudentSave(this, selectedRow, 520);
			return true;
		case 12:
			saveFavoriteAndRefresh();
			return true;
		}
		// Unknown ids return false so the caller can treat the item as unhandled.
		return false;
	}
		
	private void updateFavoriteIcon()
	{
		favoriteItem.setIcon(favorite ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);
	}
	
	private void deleteStudentAndFinish()
	{
		ScheduleNavigator.deleteById(this, studentId);
		// The result is set before finish so the caller receives the refresh flag.
		setActivityResult();
		finish();
	}	
	
	private boolean hasLinkedRecords()
	{
		boolean hasLinkedRecords = false;
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
		try
		{
			database.setDefaultOrder();
			hasLinkedRecords = database.hasFamilyOperation(studentId);
		}
		catch (Exception e)
		{
			// A failed lookup is reported and treated as having no linked records.
			AppMessenger.reportActivityException(e, StudentDetailSaveActivity.this);
		}
		finally
		{
			database.closeAll();
		}
		return hasLinkedRecords;
	}
	
	private boolean confirmExit()
	{
		// Deletes and finishes at once only when the form has no unsaved changes and no linked
		// records exist; otherwise the dialog's exit button does the same.
		if (!pagerAdapter.hasUnsavedChanges() && !hasLinkedRecords())
		{
			deleteStudentAndFinish();
			return true; // meaning done
		}
		else
		{
			new AlertDialog.Builder(this)
				.setTitle(getTitle())
				.setIcon(AppUtils.getSecondaryIcon(this))
				.setMessage(R.string.exit_changes)
				.setPositiveButton(R.string.menu_exit, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						deleteStudentAndFinish();
					}
				})
				.setNegativeButton(R.string.menu_stay, null)
				.show();
		}
		// The dialog is asynchronous, so this path returns false even if the user later chooses
		// exit.
		return false;
	}
	
	public Intent createResultIntent()
	{
		Intent intent = new Intent();
		intent.putExtra("ActionBarRefresh", actionBarRefresh);
		return intent;
	}

	public void setActivityResult()
	{
		// The result code is always RESULT_CANCELED; the caller relies on the intent extra.
		setResult(RESULT_CANCELED, createResultIntent());
	}
	
	@Override
	public void onBindItem(Cursor cursor, View view, int n, boolean visible)
	{
		// The list calls this when a row is tapped: it records the row and opens it.
		selectedRow = AppUtils.cursorRowToBundle(cursor);
		editStudent();
	}
	
	@Override
	public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu stays empty when no row can be loaded for the pressed item.
		selectedRow = ScheduleNavigator.loadSpecialEventFromMenu(menuInfo, this);
		if (selectedRow != null)
		{
			menu.setHeaderTitle(selectedRow.getString("FullName"));
			addMenuItems(this, menu);
		}
	}	

	/**
	 * The anchor is the button inside a list row; the row is resolved from it only when an item is
	 * chosen, not when the popup opens.
	 */
	public void EditClickHandler(final View anchor)
	{
		PopupMenu popup = new PopupMenu(this, anchor);
		addMenuItems(this, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{  
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				selectedRow = pagerAdapter.getClickedRowBundle(anchor);
				handleMenuItem(item.getItemId());
				return true;
			}  
		});
		popup.show();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return handleMenuItem(item.getItemId());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();
		// An empty bundle makes a launch without extras behave as new mode.
		if (extras == null)
			extras = new Bundle(); // default
		boolean isNewMode = !extras.containsKey("_id");
		studentId = extras.getLong("_id", -1); // use -1 as placeholder
		studentName = extras.getString("FullName");		
		// The extras are read before super.onCreate so the ids are ready for the pager built
		// below.
		super.onCreate(savedInstanceState);
		int layoutId = R.layout.view_student_pager;		
		AppUtils.setTitleFromResource(this, layoutId, R.string.title_student, true);
		
		fab = (FloatingActionButton) findViewById(R.id.fabButton);
		// Hidden at start because tab 0 is selected first; the tab listener shows it only on tab
		// 1.
		fab.setVisibility(View.GONE);
		fab.setIcon(R.drawable.ic_plus);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ScheduleNavigator.openStudentMultiSelect(StudentDetailSaveActivity.this, studentId, studentName, true);
			}
		});
		ScheduleNavigator.ProfilePreferences prefs = new ScheduleNavigator.ProfilePreferences(this);
		
		ViewPager pager = (ViewPager)findViewById(R.id.StudentViewPager);
		// p numbers the tabs in order, so the optional special-event tab lands at position 1,
		// matching the cases in createFragment and the tab listener.
		int p = 0;
		pagerAdapter = new DetailPagerAdapter(this, pager, extras, studentId, studentName);
		pagerAdapter.addTabFromResource(R.string.title_activity_student_details, p++);
		if (prefs.lmmoProfile)
			pagerAdapter.addTabFromResource(R.string.title_special_event, p++);
		pagerAdapter.selectPageAndShow(0); // do the initial one
		pagerAdapter.setOnTabSelectedListener(new TabPagerAdapter.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(int lastPosition, int newPosition, boolean selected, boolean viaDrag)
			{
				switch(newPosition)
				{
				case 0:
					fab.setVisibility(View.GONE);
					break;
				case 1:
					fab.setVisibility(View.VISIBLE);
					// Tab 1 is a list, so the keyboard left open by the form on tab 0 is hidden.
					AppUtils.hideKeyboard(StudentDetailSaveActivity.this);
					break;
				}				
			}
		});
		
		if (savedInstanceState == null)
			restoreFavorite(extras); // this should only be restored on the fresh load
		ActionBar ab = getSupportActionBar();
		if (isNewMode)
			ab.setTitle(R.string.title_student_add);
		else
			ab.setTitle(getResources().getString(R.string.menu_edit_bracketed, ""));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.student_detail, menu);
		// Id 2 is handled by the favorite case in onOptionsItemSelected.
		favoriteItem = menu.add(0, 2, 0, R.string.title_favorite);
		MenuItemCompat.setShowAsAction(favoriteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		updateFavoriteIcon();
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return keyCode == KeyEvent.KEYCODE_BACK ? confirmExit() : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items the base class handles are not processed again here.
		if (super.onOptionsItemSelected(item))
			return true;
		
		int id = item.getItemId();
		switch(id)
		{
		case 2: // favorite
			// Toggling changes only the field and the icon; the value is kept through the instance
			// state.
			favorite = !favorite;
			updateFavoriteIcon();
			return true;
		case R.id.menu_save:
			// A form that fails validation is not saved, and the pager switches back to tab 0.
			if (pagerAdapter.checkDetailsValid())
				pagerAdapter.trySaveDetails();
			return true;
		case R.id.menu_exit:
			confirmExit();
			return true;
		}
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Acts only when the permission result is accepted: 78 reloads the contact and 780 clears
		// it.
		if (AppUtils.handlePermissionResult(this, requestCode, grantResults))
		{
			switch(requestCode)
			{
			case 78:
				pagerAdapter.saveDetailFragment();
				break;
			case 780:
				pagerAdapter.refreshDetails();
				break;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		// On OK the returned ids are applied and control falls through to 520 to refresh the list;
		// any other result stops here.
		case 184:
			if (resultCode == RESULT_OK)
				ScheduleNavigator.applyListIds(this, studentId, data, true);	    	  
			else return;
			// falls through
		case 520:
			if (resultCode != RESULT_OK)
				return;
			pagerAdapter.refreshDatesFragment();
			break;
		case 78:
			// Forwarded whatever the result code is; the detail fragment decides what to do with
			// it.
			pagerAdapter.handleDetailResult(resultCode, data);
			break;
		}
	}	
		
	@Override
	protected void onRestoreInstanceState(Bundle inState) 
	{
		super.onRestoreInstanceState(inState);
		if (inState != null)
		{
			restoreFavorite(inState);
			actionBarRefresh = inState.getBoolean("ActionBarRefresh", false);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored as an int under "Favorite", the same key restoreFavorite reads from the launch
		// extras.
		outState.putInt("Favorite", AppUtils.booleanToInt(favorite));		
		outState.putBoolean("ActionBarRefresh", actionBarRefresh); 
	}	
	
	/**
	 * Keeps references to the two tab fragments, set when a tab is first created and rebound when
	 * the pager restores fragments after recreation. Methods for the dates tab check for null
	 * because that tab may not exist, while hasUnsavedChanges, trySaveDetails and
	 * checkDetailsValid expect the detail fragment to be present.
	 */
	public static class DetailPagerAdapter extends TabPagerAdapter
	{
		private StudentDetailFragment detailFragment = null;
		private ScheduleListFragment2 datesFragment = null;
		private long studentId;
		private String studentName;
		
		@Override
		public Fragment createFragment(int position)
		{
			Fragment fragment;
			switch (position)
			{
			case 1:
				// The dates fragment gets its own arguments from setDefaultArgs; only the shared
				// arguments bundle gets the NEW flag here.
				arguments.putBoolean("NEW", true);
				datesFragment = new ScheduleListFragment2(); 
				datesFragment.setDefaultArgs(studentId, studentName, true, true);
				fragment = datesFragment; 
				break;
			case 0: 
				detailFragment = new StudentDetailFragment();
				detailFragment.setArguments(arguments);
				fragment = detailFragment;
				break;
			default:
				// Any position other than 0 or 1 gets an empty placeholder fragment.
				fragment = new Fragment();
				break;
			}
			return fragment;
		}
		
		@Override
		public void bindFragmentId(Fragment fragment, int position)
		{
			// Without this rebinding the fields would stay null for fragments the pager restored
			// instead of creating.
			switch (position)
			{
			case 1:
				datesFragment = (ScheduleListFragment2) fragment;
				break;
			case 0: 
				detailFragment = (StudentDetailFragment) fragment;
				break;
			}
		}
			
		public void refreshDetails()
		{
			if (detailFragment != null)
				detailFragment.clearContact();
		}

		public boolean hasUnsavedChanges()
		{
			return detailFragment.hasUnsavedChanges();
		}
		
		public void saveDetailFragment()
		{
			if (detailFragment != null)
				detailFragment.reloadContact();
		}
		
		public void handleDetailResult(int resultCode, Intent data)
		{
			if (detailFragment != null)
				detailFragment.handleContactResult(resultCode, data);
		}
		
		public void refreshDatesFragment()
		{
			if (datesFragment != null)
				datesFragment.reloadData();
		}		
		
		public void trySaveDetails()
		{
			if (detailFragment.trySave())
				detailFragment.returnResult();
			else
				AppMessenger.showFormattedMessage(activity);
		}
		
		public boolean checkDetailsValid()
		{
			if (!detailFragment.validateForm())
			{
				setCurrentPosition(0);
				return false;
			}
			return true;
		}
		
		public Bundle getClickedRowBundle(View anchor)
		{
			// Null when the special-event tab was never created.
			return (datesFragment == null) ? null : datesFragment.getItemArgumentsForView(anchor); 
		}

		public DetailPagerAdapter(AppCompatActivity activity, ViewPager pager, Bundle extras, long studentId, String studentName)
		{
			super(activity, pager);
			setArguments(extras);
			this.studentId = studentId;
			this.studentName = studentName;
		}
	}
}
