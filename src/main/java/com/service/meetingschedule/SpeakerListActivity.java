/*
 * Shows speakers from the students table in one of three modes (speakers, visiting or symposium),
 * chosen by the "IdItem" extra, and lets the user sort, filter, open, edit, delete or disable
 * them. onCreate reads the extras before calling super.onCreate and builds the congregation
 * spinner for the default list. It then restores the per-mode sort choice from shared preferences,
 * sets up the drawer and hands the initial filter to SpeakerListFragment. Later changes to sort,
 * drawer item, spinner or child results go through refreshFilter, which pushes the current state
 * back into the fragment. In multi-selection mode the checked ids are either returned to the
 * caller or exported, shared, texted or emailed.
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
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import app.cursorlist.LockScreenBase;
import androidx.loader.content.Loader;

import app.cursorlist.SearchToolbarActivity;
import app.db.GroupListAdapter;
import app.db.GroupListAdapter.GroupItem;
import app.db.DatabaseAdapter;
import app.db.ToolbarSpinnerAdapter;
import androidx.core.view.MenuItemCompat;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupSelection;
import com.service.common.DateUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.meetingschedule.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target for the drawer, the spinner loader, the list fragment's row events
 * and confirmation handling.
 */
public class SpeakerListActivity extends SearchToolbarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
		LoaderManager.LoaderCallbacks, AppUtils.ActivityCallback, AppUtils.ConfirmableActivity {

	/**
	 * Set once in onCreate from "IdItem", and stays none when there are no extras; it picks the
	 * preferences file, the hidden sort items and the extra data given to the fragment.
	 */
	public enum SpeakerListType {
		none, speaker, symposium, visiting
	}

	private NavigationDrawerFragment navigationDrawer;
	/**
	 * Congregation spinner in the toolbar, created only when isDefaultList is true; while it is
	 * null, currentOption falls back to fixedOption.
	 */
	private ToolbarSpinnerAdapter selectionMode = null;
	/**
	 * Built lazily by openDetailPane in two-pane layouts; while it is non-null it gets the first
	 * chance at activity results, context items and context menus, and it stops setResultCode from
	 * replacing the result.
	 */
	private SpeakerDetailActivity.SpeakerDetailPager detailPane = null;
	/**
	 * Becomes RESULT_OK once closeDetail has reloaded the list; it is saved across recreation and
	 * reapplied in onRestoreInstanceState so the caller still learns of changes.
	 */
	private int resultCode = 0;
	private MenuItem sortMenuItem = null;
	private MenuItem sortItemFirst;
	private MenuItem sortItemSecond;
	private MenuItem sortItemThird;
	private MenuItem sortItemFourth;
	private MenuItem sortItemFifth;
	private MenuItem sortItemSixth;
	private Boolean sortAscending = true;
	/**
	 * Holds one of the sort submenu ids 2 to 7, which buildSortQuery also uses as its switch
	 * values; the per-mode default in onCreate is overwritten by the value stored in preferences.
	 */
	private int sortOption = 5;
	private boolean sendRemind = false;
	private boolean selectToShare = false;
	private boolean isFromList = false;
	private SpeakerListType listMode = SpeakerListType.none;
	/**
	 * Comma-separated ids captured when the export dialog opens, so an action resumed after a
	 * permission prompt still works on the same selection; kept in the saved instance state.
	 */
	private String checkedIds;

	/**
	 * False only in symposium mode, where the drawer is removed and its position is neither saved
	 * nor restored.
	 */
	private boolean saveItemId = true;
	/**
	 * False for the visiting and symposium modes; those lists have no spinner and no loader, and
	 * they show a single fixed option instead.
	 */
	private boolean isDefaultList = true;
	/**
	 * A single group used in place of, or placed at the head of, the spinner items; it is set for
	 * a talk filter, a named congregation or a non-default list.
	 */
	private GroupSelection fixedOption;
	/**
	 * Assigned only for the default list; reloadList passes it to restartLoader.
	 */
	private LoaderManager.LoaderCallbacks loaderCallbacks;

	// List of speakers or visits
	SpeakerListFragment listFragment;
	/**
	 * Sends the toolbar search text on to listFragment.
	 */
	private final SearchQueryListener searchCallback = new SpeakerSearchListener(this);
	/**
	 * Remembered when an invitation is opened on a date, so the 4189 result branch can delete that
	 * same invitation; kept in the saved instance state.
	 */
	private long invitationId;
	/**
	 * The latest congregation option list delivered by the loader, with fixedOption placed first
	 * when it is set.
	 */
	private List speakerList= null;

	/**
	 * Returns the row data behind the context menu, and the caller stores it as arguments for the
	 * chosen action; when no data is found the menu stays empty. Item ids 10 (details) and 11
	 * (edit) are always added, then 12 (delete) when editable or 14 (remove) otherwise, all
	 * matched in onContextItemSelected.
	 */
	public static Bundle buildContextMenu(Context context, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo,
										  boolean editable) {
		Bundle data = ScheduleNavigator.loadPublicTalkFromMenu(menuInfo, context);
		if (data != null) {
			menu.setHeaderTitle(data.getString("FullName"));
			String title = context.getString(R.string.title_speaker).toLowerCase();
			int id = 12;
			menu.add(0, 10, 0, context.getString(R.string.label_details, title));
			menu.add(0, 11, 0, context.getString(R.string.label_edit, title));
			String text = context.getString(editable ? R.string.label_delete : R.string.label_remove, title);
			if (!editable)
				id = 14;
			menu.add(0, id, 0, text);
		}
		return data;
	}

	public static boolean isUnassigned(int sortOption, long id) {
		return isUnassignedChecked(sortOption, id, false);
	}

	/**
	 * True only for the congregation sort (5) on id 0 outside the invitation flow: for example (5,
	 * 0, false) gives true, while (5, 0, true) and (6, 0, false) give false.
	 */
	public static boolean isUnassignedChecked(int sortOption, long id, boolean isFromList) {
		return !isFromList && sortOption == 5 && id == 0;
	}

	/**
	 * Order matters here. The detail pane may consume the result first. A "RESTART_ACTIVITY" extra
	 * relaunches the same intent and passes the result up. Request 0 refreshes for any result
	 * code. The remaining branches run only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (detailPane != null && detailPane.handleActivityResult(requestCode, resultCode, data))
			return;
		// finish followed by startActivity recreates the activity from its original intent, so its
		// extras and mode stay the same.
		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent intent = getIntent();
			setResult(resultCode, data);
			finish();
			startActivity(intent);
			return;
		}
		if (requestCode == 0) {
			refreshFilter();
			closeDetail();
		}
		if (resultCode == Activity.RESULT_OK) {
			long id = getReturnExtraId(data);
			switch (requestCode) {
				// 3500 is the request code used for speaker save, edit and detail; the returned id
				// is marked pending so the fragment can select it after reloading.
				case 3500:
					refreshSelectedSpeaker(id);
					closeDetail();
					break;
				case 1025:
					ScheduleNavigator.handleActivityResult(requestCode, resultCode, data, SpeakerListActivity.this);
					refreshList();
					break;
				// invitationId was stored by handleItemClick before the invitation screen opened.
				case 4189:
					if (removeInvitation(invitationId)) {
						refreshList();
					}
					break;
			}
		}
	}

	private void refreshSelectedSpeaker(long id) {
		if (listFragment != null)
			listFragment.setPendingId(id);
	}

	private boolean removeInvitation(long withVisit) {
		return InvitationListActivity.deleteInvitation(this, withVisit);
	}

	/**
	 * Prefers the spinner's selection; without a spinner it returns fixedOption, which can be
	 * null, and isOptionEnabled checks for that.
	 */
	private GroupSelection currentOption() {
		return selectionMode != null ? selectionMode.getSelectedItem() : fixedOption;
	}

	private long currentOptionId() {
		GroupSelection option = currentOption();
		return option.groupId;
	}

	/**
	 * Uses the drawer's checked item, so the title follows the drawer rather than the spinner.
	 */
	private String currentTitle() {
		return titleFor(selectedItem());
	}

	/** The congregation spinner's title, or the drawer item's in the lists that have no spinner. */
	private CharSequence exportTitle() {
		return selectionMode != null ? selectionMode.getCurrentTitle() : currentTitle();
	}

	private GroupItem selectedItem() {
		return navigationDrawer.getCheckedItem();
	}

	private String currentSortColumn() {
		return sortColumnName(sortOption);
	}

	/**
	 * Only options 2 and 3 name a single column; every other option gives null, and the fragment
	 * receives this alongside the full ORDER BY text.
	 */
	private static String sortColumnName(int sortOption) {
		switch (sortOption) {
			case 2:
				return "FullName";
			case 3:
				return "LastName";
			default:
				return null;
		}
	}

	/**
	 * Lets the detail pane handle its talk items first; the remaining ids are those added by
	 * buildContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (detailPane != null && detailPane.handleTalkContextItem(menuItem))
			return true;
		switch (menuItem.getItemId()) {
			case 10:
				openSpeakerDetail();
				return true;
			case 11:
				editSpeaker();
				return true;
			case 12:
				confirmDeleteSpeaker();
				return true;
			case 14:
				confirmRemoveSpeaker();
				return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Reads "_id" from arguments, which buildContextMenu or onBindItem filled in. Any exception is
	 * reported and the method returns false, and the database is closed in every case.
	 */
	private boolean deleteSpeaker() {
		boolean success = false;
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
		try {
			database.setDefaultOrder();
			long idStudent = arguments.getLong("_id");
			success = database.hasStudent(idStudent);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			database.close();
		}
		return success;
	}

	/**
	 * The confirmation shows the speaker's name; the detail is closed and the toolbar content
	 * hidden only when the database call returned true.
	 */
	private void confirmDeleteSpeaker() {
		AppUtils.showPlainMessage(this, arguments.getString("FullName"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deleteSpeaker()) {
					closeDetail();
					hideToolbarContent();
				}
			}
		});
	}
	
	/**
	 * Uses one preferences file per mode, so each mode keeps its own sort choice; mode none shares
	 * "SpeakersList".
	 */
	private SharedPreferences openPreferences(){
		String preferenceKey = listMode == SpeakerListType.speaker ? "Speakers" : listMode == SpeakerListType.symposium? "Symposium" : listMode == SpeakerListType.visiting? "Visiting": "SpeakersList";
		return getSharedPreferences(preferenceKey, MODE_PRIVATE);
	}

	/**
	 * Used by the remove action (id 14) shown for non-editable lists; like deleteSpeaker it
	 * reports failures and returns false.
	 */
	private boolean disableSpeaker() {
		boolean success = false;
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
		try {
			database.setDefaultOrder();
			long idStudent = arguments.getLong("_id");
			success = database.disableStudent(idStudent);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			database.close();
		}
		return success;
	}

	private void confirmRemoveSpeaker() {
		AppUtils.showMessageAlt(this, arguments.getString("FullName"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (disableSpeaker()) {
							closeDetail();
							hideToolbarContent();
						}
					}
				});
	}

	/**
	 * Sends the whole row bundle, and uses request 3500 so the returned id becomes the pending
	 * selection.
	 */
	private void editSpeaker() {
		Intent intent = new Intent(this, SpeakerDetailSave.class);
		intent.putExtras(arguments);
		startActivityForResult(intent, 3500);
	}

    /**
     * The extras are parsed first to fix the mode, the fixed option and the flags. The UI is then
     * built, the initial congregation id is chosen, the sort is restored, and the fragment,
     * buttons and loader are wired up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long idCongregation = 0;
        String title = "";
        int appTitle = 0;
        int idMenuItem = 0;
        long idTalk = 0;
        final Bundle extras = getIntent().getExtras();
        int defaultTitle = R.string.drawer_speaker;
        boolean disableReturn = false;
        if (extras != null) {
            sendRemind = extras.getBoolean("SendRemind ", false);
            selectToShare = extras.getBoolean("SelectToShare", false);
            isFromList = extras.getBoolean(MeetingScheduleFragment2.INVITATION_KEY, false);
            idMenuItem = extras.getInt("IdItem", 0);

            // IdItem 0 gives speakers sorted by option 6, and 2 gives visiting speakers sorted by
            // talk date (7). IdItem 30 gives the symposium, which resets the drawer item to 0,
            // drops the drawer and disables the back arrow. Any other value keeps mode none with
            // the default list.
            switch (idMenuItem) {
                case 0:
                    listMode = SpeakerListType.speaker;
                    sortAscending = true;
                    sortOption = 6;
                    idTalk = extras.getLong("idTalk", 0);
                    // An explicit idCongregation wins. Otherwise a named Congregation becomes a
                    // fixed option. Otherwise idOption is used only on first creation, so a
                    // recreated activity keeps the spinner's saved selection.
                    if (extras.containsKey("idOption")) {
                        title = "group";
                        if (extras.containsKey("idCongregation")) {
                            idCongregation = extras.getLong("idCongregation");
                        } else if (extras.containsKey("Congregation")) {
                            fixedOption = new GroupSelection(extras.getLong("idOption"),
                                    extras.getString("Congregation"));
                        } else if (savedInstanceState == null)
                            idCongregation = extras.getLong("idOption");
                    }
                    break;
                case 2:
                    listMode = SpeakerListType.visiting;
                    sortAscending = true;
                    sortOption = 7;
                    idTalk = extras.getLong("idTalk", 0);
                    isDefaultList = false;
                    appTitle = R.string.title_visiting_speakers;
                    defaultTitle = R.string.drawer_visiting_speaker;
                    break;
                case 30:
                    listMode = SpeakerListType.symposium;
                    sortAscending = true;
                    sortOption = 6;
                    saveItemId = false;
                    isDefaultList = false;
                    idMenuItem = 0;
                    appTitle = R.string.title_menu_symposium;
                    disableReturn = true;
                    break;
            }
            // A talk filter becomes a fixed option whose group id is idTalk times
            // ScheduleNavigator.noneId, and the spinner receives the "talk" title.
            if (idTalk != 0) {
                fixedOption = new GroupSelection(idTalk * ScheduleNavigator.noneId,
                        StringUtils.joinResourceText(this, R.string.lable_talk, String.valueOf(extras.getInt("Number", 0))));
                title = "talk";
            }

            // This runs after the talk filter, so it replaces it: with IdItem 2 and idTalk 5, the
            // talk option is first built and then overwritten by group 0 with the
            // visiting-speakers title.
            if (!isDefaultList)
                fixedOption = new GroupSelection(0, getString(R.string.title_visiting_speakers));
        }

        super.onCreate(savedInstanceState);

        configureLayout(R.layout.activity_main, R.layout.activity_fragment_content, defaultTitle, disableReturn);
        if (appTitle != 0)
            getSupportActionBar().setTitle(appTitle);

        if (isDefaultList) {
            selectionMode = new ToolbarSpinnerAdapter(this, title);
            // The spinner refreshes the filter here only for selections not made by the user.
            selectionMode.setOnItemSelectedCallback(new ToolbarSpinnerAdapter.OnItemSelectedCallback() {
                @Override
                public void onItemSelected2(int position, long arg3, boolean fromUser) {
                    if (!fromUser)
                        refreshFilter();
                }
            });
        }

        // With no fixed option, the id is either the spinner's default or the explicit id, and an
        // explicit id is saved into the spinner. With a fixed option, its group id is used and
        // saved, but only on first creation.
        if (fixedOption == null) {
            if (idCongregation == 0)
                idCongregation = selectionMode.getDefaultId();
            else if (isDefaultList)
                selectionMode.saveSelectedId(idCongregation);
        } else if (savedInstanceState == null) {
            idCongregation = fixedOption.groupId;
            if (isDefaultList)
                selectionMode.saveSelectedId(idCongregation);
        }
        // The drawer position comes back from the saved state except in symposium mode, which
        // never saves it.
        if (savedInstanceState != null && saveItemId) {
            idMenuItem = savedInstanceState.getInt("IdItem");
        }
        SharedPreferences preferences = openPreferences();
        // Stored values win over the per-mode defaults set in the switch above.
        sortOption = preferences.getInt("IdMenuSort", sortOption);
        sortAscending = preferences.getBoolean("sortASC", sortAscending);

        setupNavigationDrawer(idMenuItem);
        listFragment = (SpeakerListFragment) currentFragment();
        // Receives the first filter, sort clause and column, congregation id and drawer item
        // before any user interaction.
        listFragment.configureSpeakers(currentFilter(), sortOption,
				currentSortColumn(), idCongregation, idMenuItem, forMultiSelection, sendRemind, listMode);
        // extras is non-null here, because listMode leaves none only when extras were present.
        if (listMode == SpeakerListType.symposium) {
            listFragment.setStudent(extras.getLong("idStudent", 0),
                    extras.getString("StudentName", ""), new DateUtils.SimpleDate(extras));
        } else if (listMode == SpeakerListType.visiting) {
            listFragment.setPerson(new DateUtils.SimpleDate(extras));
        }

        setupFab();
        // The floating button works in one of three ways. Multi-selection uses a confirm button.
        // The invitation flow without a talk uses a cancel button. Otherwise the toolbar button
        // adds a speaker.
        if (forMultiSelection) {
            toolbarFab.setVisibility(View.GONE);
            FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.add_button);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In share mode the button opens the export dialog, and in remind mode it does
                    // nothing. Otherwise it returns the checked ids ("ListIds") and the caller's
                    // "IdParent".
                    if (selectToShare) {
                        showExportMenu();
                        return;
                    } else if (sendRemind)
                        return;

                    Intent returnData = new Intent();
                    returnData.putExtra("ListIds", selectedIds());
                    if (extras != null)
                        returnData.putExtra("IdParent", extras.getLong("IdParent"));
                    setResult(RESULT_OK, returnData);
                    finish();
                }
            });
        } else if (isFromList) {
            toolbarFab.setVisibility(View.GONE);
            // Finishes with RESULT_OK and an empty intent, so the caller gets no ids back.
            if (idTalk == 0) {
                FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.add_button);
                addButton.setVisibility(View.VISIBLE);
                addButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_cancel));
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent returnData = new Intent();
                        setResult(RESULT_OK, returnData);
                        finish();
                    }
                });
            }
        } else {
            toolbarFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current group id, or zero, so the new speaker can start in the
                    // selected congregation; request 3500 makes the result select it.
                    ScheduleNavigator.openSpeakerSave(SpeakerListActivity.this, listMode, currentOption().getGroupIdOrZero(), 3500);
                }
            });
        }
        // Loader 0 loads the congregation options that fill the spinner.
        if (isDefaultList) {
            loaderCallbacks = this;
            initLoader(0, null, this);
        }
	}

	private String currentFilter() {
		return buildSortQuery(this, sortOption, sortAscending);
	}

	private void startMultiSelection(int type, int id) {
		launchMultiSelection(this, type, id);
	}

	/**
	 * Builds the ORDER BY text for the students table. Option 5 sorts by congregation, group
	 * order, status and then name. Option 7 sorts by the earlier of TimeNext and TimePrev, then by
	 * each, then by name. Option 4 sorts by rating then name, option 6 by the "Last" prefixed
	 * column then name, and option 3 by last then first name. Any other value, 2 included, sorts
	 * by first then last name.
	 */
	private static String buildSortQuery(Context context, int sortOption, boolean sortAscending) {
		DatabaseAdapter.OrderBuilder orderBuilder = new DatabaseAdapter.OrderBuilder("students", sortAscending);
		switch (sortOption) {
			case 5:
				orderBuilder.addOrder(null, "Congregation");
				orderBuilder.addOrderDirection(null, "GroupSort", true);
				orderBuilder.addOrderOn("Status", !sortAscending);
				orderBuilder.addDefaultNameOrder(context, false);
				break;
			case 7:
				orderBuilder.addOrderDirection(null, "MIN(".concat("TimeNext").concat(", ")
						.concat("TimePrev").concat(")"), !sortAscending);
				orderBuilder.addOrderDirection(null, "TimeNext", !sortAscending);
				orderBuilder.addOrderDirection(null, "TimePrev", !sortAscending);
				orderBuilder.addDefaultNameOrder(context, false);
				break;
			case 4:
				orderBuilder.addOrderDirection("students", "Rating", !sortAscending);
				orderBuilder.addDefaultNameOrder(context, false);
				break;
			case 6:
				orderBuilder.addPrefixedOrder(null, "Last");
				orderBuilder.addDefaultNameOrder(context, false);
				break;
			case 3:
				orderBuilder.addLastFirstOrder(false);
				break;
			default:
				orderBuilder.addFirstLastOrder(false);
				break;
		}
		return orderBuilder.toString();
	}

	/**
	 * A requestCode of 0 means share mode: the list opens with "SelectToShare" and no result is
	 * expected. Any other code waits for a result.
	 */
	public static void launchMultiSelection(Activity activity, int option, int requestCode) {
		Intent intent = new Intent(activity, SpeakerListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		intent.putExtra("Option", option);
		if (requestCode == 0) {
			intent.putExtra("SelectToShare", true);
			activity.startActivity(intent);
		} else
			activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Builds the drawer entries. Items made without an id act as headers or separators, and the
	 * numbered ids are what onItemSelected and currentPosition see.
	 */
	private void setupNavigationDrawer(int idItem) {
		List<GroupItem> dataValues = new ArrayList<>();
		dataValues.add(new GroupItem(getString(R.string.drawer_speaker), true));
		dataValues.add(new GroupItem(0, getString(R.string.label_visiting_speakers)));
		dataValues.add(new GroupItem(1, getString(R.string.drawer_symposium)));
		dataValues.add(new GroupItem(2, getString(R.string.drawer_visiting_speaker)));
		dataValues.add(new GroupItem(3, getString(R.string.label_rated)));
		dataValues.add(new GroupItem(4, getString(R.string.label_last_time_visited)));
		dataValues.add(new GroupItem());
		dataValues.add(new GroupItem(getString(R.string.label_rating)));
		dataValues.add(new GroupItem(7, getString(R.string.label_order_congregation)));
		// Ids 11 to 14 get the letters A to D in turn: 11 is A, 12 is B, 13 is C and 14 is D.
		char qualifier = 'A';
		for (int i = 11; i <= 14; i++) {
			dataValues.add(new GroupItem(i, getString(R.string.label_order_status, String.valueOf(qualifier++))));
		}
		dataValues.add(new GroupItem());
		dataValues.add(new GroupItem(getString(R.string.title_filter)));
		dataValues.add(new GroupItem(8, getString(R.string.label_unassigned)));
		dataValues.add(new GroupItem(9, getString(R.string.label_disabled)));
		dataValues.add(new GroupItem(10, getString(R.string.label_inactive)));
		dataValues.add(new GroupItem());

		navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Set up the drawer.
		navigationDrawer.setUpWithId(R.id.navigation_drawer, drawerLayout, dataValues, idItem);
		// Symposium mode has no drawer, so it is locked and its fragment removed after setup.
		if (!saveItemId) {
			navigationDrawer.setDrawerLocked(true);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(navigationDrawer);
			transaction.commit();
		}
	}

	/**
	 * Captures the checked ids at this point for the dialog's later actions; with none checked,
	 * only a toast is shown. The title combines the drawer title, the filter label and checked
	 * over total, for example 3 of 20 rows gives "... 3 / 20".
	 */
	private void showOptionDialog(final List dataValues, final DialogInterface.OnClickListener listener) {
		checkedIds = selectedIds();
		if (StringUtils.isEmpty(checkedIds)) {
			AppMessenger.showShortToastRes(this, R.string.error_select_speaker);
		} else {
			String[] ids = checkedIds.split(",");
			int itemCount = selectedCount();
			GroupListAdapter adapter = new GroupListAdapter(this, dataValues);
			StringBuilder title = new StringBuilder(currentTitle());
			title.append(getString(R.string.label_with_filter)).append(" ").append(ids.length).append(" / ")
					.append(itemCount);
            new AlertDialog.Builder(this).setTitle(title).setIcon(AppUtils.getTintedIconDefault(this, R.drawable.ic_export))
                    .setAdapter(adapter, listener).setCancelable(true).setNegativeButton(
                    android.R.string.cancel, null).show();
        }
    }

	/**
	 * Both helpers give a neutral value (null or 0) when no list fragment is attached.
	 */
	private String selectedIds() {
		return listFragment != null ? listFragment.getCheckedValues() : null;
	}

	private int selectedCount() {
		return listFragment != null ? listFragment.getItemCount() : 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_speakers, menu);
		createSortMenu(menu);

		// if there is a sort order in preferences, it is restored.
		int itemId = sortOption;
		// If not, it takes the first one.
		MenuItem itemToSelect = sortMenuItem.getSubMenu().findItem(itemId);
		if (itemToSelect == null)
			itemToSelect = sortItemFirst;
		selectSortItem(itemToSelect);

		boolean hasEditingOption = true;
		// Selection mode shows Cancel and hides the congregation and editing actions.
		if (forSelection) {
			hasEditingOption = false;
			MenuItem item = menu.findItem(R.id.action_speaker_cancel);
			item.setVisible(true);
			item = menu.findItem(R.id.action_set_congregation);
			item.setVisible(false);
		}
		if (forMultiSelection) {
			MenuItem item = menu.findItem(R.id.action_speaker_check_all);
			item.setVisible(true);
			item = menu.findItem(R.id.action_speaker_uncheck_all);
			item.setVisible(true);
		}
		if (!hasEditingOption) {
			menu.findItem(R.id.action_set_categories).setVisible(false);
			menu.findItem(R.id.action_delete).setVisible(false);
			menu.findItem(R.id.action_export_invitations).setVisible(false);
			menu.findItem(R.id.action_congregations_help).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The submenu item ids 2 to 7 are the sort option values themselves; order 0 places the
	 * talk-date item (7) first. Visiting hides 5 and 6, symposium hides 5 and 7, and the other
	 * modes hide only 7.
	 */
	private void createSortMenu(Menu menu) {
		setupSearch(menu, searchCallback);
		sortMenuItem = menu.findItem(R.id.action_sort);
		showSearchItem(sortMenuItem);

		Menu sortMenu = sortMenuItem.getSubMenu();
		sortItemFirst = sortMenu.add(0, 2, 1, R.string.label_order_first_name);
		sortItemSecond = sortMenu.add(0, 3, 2, R.string.label_plural_visiting_next);
		sortItemThird = sortMenu.add(0, 4, 3, R.string.label_rating);
		sortItemFourth = sortMenu.add(0, 5, 4, R.string.title_filter);
		sortItemFifth = sortMenu.add(0, 6, 5, R.string.label_order_name);
		sortItemSixth = sortMenu.add(0, 7, 0, R.string.label_order_talk_date);
		// Visiting speakers hide the fourth and fifth sort options, all others hide the sixth.
		MenuItem hiddenItem = sortItemSixth;
		if (listMode == SpeakerListType.visiting) {
			sortItemFourth.setVisible(false);
			hiddenItem = sortItemFifth;
		}
		hiddenItem.setVisible(false);
		if (listMode == SpeakerListType.symposium) {
			sortItemFourth.setVisible(false);
		}

		sortItemFirst.setCheckable(true);
		sortItemSecond.setCheckable(true);
		sortItemThird.setCheckable(true);
		sortItemFourth.setCheckable(true);
		sortItemFifth.setCheckable(true);
		sortItemSixth.setCheckable(true);
	}

	/**
	 * Clears every check mark and icon, then marks the chosen item; descending is shown as an
	 * icon, which changeSortOrder later reads to decide the direction.
	 */
	private void selectSortItem(MenuItem item) {
		sortItemFirst.setChecked(false);
		sortItemSecond.setChecked(false);
		sortItemThird.setChecked(false);
		sortItemFourth.setChecked(false);
		sortItemFifth.setChecked(false);
		sortItemSixth.setChecked(false);

		item.setChecked(true);
		sortItemFirst.setIcon(null);
		sortItemSecond.setIcon(null);
		sortItemThird.setIcon(null);
		sortItemFourth.setIcon(null);
		sortItemFifth.setIcon(null);
		sortItemSixth.setIcon(null);
		if (!sortAscending) {
			item.setIcon(R.drawable.ic_action_server_down_white);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware search key expands the search view only while it is visible.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && searchItem.isVisible()) {
			MenuItemCompat.expandActionView(searchItem);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The base class gets the first chance. fromToolbar is cleared so a later permission resume
	 * runs the list's action rather than the pane's. Ids 2 to 7 are the sort items built in
	 * createSortMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		if (detailPane != null)
			detailPane.fromToolbar = false;
        switch (item.getItemId()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                changeSortOrder(item);
                return true;
            case android.R.id.home:
                // Home closes the activity only while the drawer is locked.
                if (!navigationDrawer.isDrawerUnlocked())
                    finish();
                break;
            case R.id.action_speaker_check_all:
                listFragment.checkAll();
                return true;
            case R.id.action_speaker_uncheck_all:
                listFragment.uncheckAll();
                return true;
            case R.id.action_speaker_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.action_set_congregation:
                openCongregations();
                return true;
            case R.id.action_share:
                return false;
            case R.id.action_export_invitations:
                // Reopens this list in share mode (request 0), with the drawer item id passed as
                // the option.
                startMultiSelection(selectedItem().getId(), 0);
                return true;
            case R.id.action_congregations_help:
                openSettings();
                return true;
            default:
                // The id is remembered so the same action can run again in resumeAfterPermission
                // if a permission prompt interrupts it.
                lastMenuId = item.getItemId();
                if (!handleMenuAction())
                    return false;
                else
                    return true;
        }
		return false;
	}

	private int lastMenuId = -1;
	/**
	 * Sets the result only without a detail pane, and always with an empty intent.
	 */
	private void setResultCode() {
		if (detailPane == null) {
			Intent returnData = new Intent();			
			setResult(resultCode, returnData);
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A RESULT_OK saved before recreation is applied to the new instance's result.
        resultCode = savedInstanceState.getInt("ResultOk");
        lastMenuId = savedInstanceState.getInt("lastIdMenu");
        checkedIds = savedInstanceState.getString("listIdsChecked");
        invitationId = savedInstanceState.getLong("idInvitation");
        if (resultCode == RESULT_OK)
            setResultCode();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("ResultOk", resultCode);
        savedInstanceState.putString("listIdsChecked", checkedIds);
        savedInstanceState.putInt("lastIdMenu", lastMenuId);
        savedInstanceState.putLong("idInvitation", invitationId);
        if (saveItemId)
            savedInstanceState.putInt("IdItem", currentPosition());
    }

	/**
	 * The drawer's selected item id, narrowed to int, is what the fragment and the saved state
	 * receive as the position.
	 */
	private int currentPosition() {
		return (int) navigationDrawer.getSelectedItemId();
	}

	/**
	 * The item with id 0 shows the general speakers label instead of its own title.
	 */
	private String titleFor(GroupItem item) {
		return item.getId() != 0 ? item.getTitle() : getString(R.string.drawer_speaker);
	}

	/**
	 * Collects the Email column for the ids, each value preceded by ';', and strips the first
	 * separator: "a" and "b" become "a;b". Errors are reported, and the mail still opens with what
	 * was gathered, or with "" when nothing was.
	 */
	private void sendEmail(String ids, String subject, String body) {
		StringBuilder recipients = new StringBuilder();
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, true);
		Cursor cursor = null;
		try {
			database.setDefaultOrder();
			cursor = database.queryStudentsById(ids, "Email");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					recipients.append(";").append(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			if (cursor != null)
				cursor.close();
			database.close();
		}
		AppMessenger.sendBlindCopy(this, recipients.length() > 0 ? recipients.substring(1) : "", subject, body);
	}

	/**
	 * Each mobile number is followed by ';', so "1" and "2" give "1;2;", which is passed on
	 * unchanged.
	 */
	private void sendSms(String ids, String message) {
		StringBuilder recipients = new StringBuilder();
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, true);
		Cursor cursor = null;
		try {
			database.setDefaultOrder();
			cursor = database.queryStudentsById(ids, "PhoneMobile");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					recipients.append(cursor.getString(0)).append(";");
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			if (cursor != null)
				cursor.close();
			database.close();
		}
		AppMessenger.sendSms(this, recipients.toString(), message);
	}

	/**
	 * The direction is read before selectSortItem changes the item. Tapping an unchecked item
	 * sorts ascending. Tapping the checked ascending item, which has no icon, sorts descending.
	 * Tapping it again while it shows the icon sorts ascending.
	 */
	private void changeSortOrder(MenuItem item) {
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortOption = item.getItemId();
		refreshFilter();
		// Saved in the mode's own preferences file, so onCreate restores the choice the next time
		// this mode opens.
		SharedPreferences preferences = openPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("IdMenuSort", sortOption);
		editor.putBoolean("sortASC", sortAscending);
		editor.apply();
		selectSortItem(item);
	}

	private void openSettings(){
		AppUtils.requestContactsPermission(this);
	}

	/**
	 * Puts fixedOption at index 0 of the loader's own list before it is given to the spinner;
	 * exceptions are reported instead of thrown.
	 */
	private void addOptionItem(List dataValues) {
		try {
			speakerList = dataValues;
			if (fixedOption != null)
				dataValues.add(0, fixedOption);
			selectionMode.setTitleAndItems(getString(R.string.drawer_speaker), speakerList);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		}
	}

	@Override
	public Loader onCreateLoader(int loaderId, Bundle args) {
		// SpeakerLoader ignores args, so every loader id loads the same congregation list.
		return new SpeakerLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onDataLoaded(loader, (List<Object>) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Empties the spinner when the loader's data is released.
		selectionMode.clear();
	}

	/**
	 * Only loader 0 is handled; other ids are ignored.
	 */
	public void onDataLoaded(Loader loader, List<Object> dataValues) {
		int loaderId = loader.getId();
		switch (loaderId) {
			case 0:
				addOptionItem(dataValues);
				break;
		}

	}

	/**
	 * A negative id moves the selection to position 1. Id 2 also sets the spinner to -2. The title
	 * and filter are then updated.
	 */
	@Override
	public void onItemSelected(GroupItem item) {
		int id = item.getId();
		if (id < 0)
			navigationDrawer.selectPosition(1, true);
		updateTitle(item);
		if (id == 2 && selectionMode != null)
			selectionMode.selectId(-2);
		refreshFilter();
	}


	/**
	 * Uses the spinner's title when it exists, and otherwise the activity title.
	 */
	private void updateTitle(GroupItem item) {
		ToolbarSpinnerAdapter title = selectionMode;
		String text = titleFor(item);
		if (title != null)
			title.setTitle(text);
		else
			setTitle(text);
	}

	/**
	 * The single path by which sort, group and drawer changes reach the fragment; it does nothing
	 * before listFragment is set.
	 */
	private void refreshFilter() {
        if (listFragment != null) {
            listFragment.updateFilter(currentFilter(), sortOption, currentSortColumn(),
					currentOptionId(), currentPosition());
        }
	}

	/**
	 * Relies on arguments already holding the row, filled in by the context menu or by a row tap.
	 */
	private void openSpeakerDetail() {
		startSpeakerEdit(arguments);
	}

	private void openCongregations() {
		GeneralPreference.OpenListCongregation(this);
	}

	/**
	 * Multi-selection gets no context menu. Delete, rather than remove, is offered only when the
	 * current option covers all items.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (!forMultiSelection)
			arguments = buildContextMenu(this, menu, view, menuInfo, isOptionEnabled());
	}

	private boolean isOptionEnabled() {
		GroupSelection option = currentOption();
		return option != null && option.isAllItems();
	}

	@Override
	public void onPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (detailPane != null) {
			detailPane.populateContextMenu(menu, view, menuInfo);
		}
	}

	@Override
	public boolean onItemLongSelected(GroupItem item) {
		return false;
	}

	/**
	 * The first call builds the pager, its tabs, toolbar callback and menu. Later calls only load
	 * the new row's arguments and keep its tab state, refreshing the menu when the toolbar content
	 * is shown.
	 */
	private void openDetailPane() {
		if (detailPane == null) {
			setTitleAndShowFab(R.string.title_speaker);
			detailPane = new SpeakerDetailActivity.SpeakerDetailPager(this, getViewPager(), arguments);
			detailPane.addTabs();
			// Changes made in the pane mark the returned id pending and reload the list rows.
			detailPane.attachToolbar(getToolbar(), new ItemCallback() {
				@Override
				public void onItemSelected(long id) {
					refreshSelectedSpeaker(id);
					refreshList();
				}
			});
			detailPane.setupTabs();
			detailPane.selectPageAndShow(0);
			detailPane.restoreState(arguments);
			detailPane.bindMenuItems(inflateMenu(R.menu.menu_talk));
		} else {
			detailPane.restoreState(arguments);
			detailPane.saveTabState(arguments);
			if (showToolbarContent()) {
				detailPane.refreshMenuState();
			}
		}
	}

	/**
	 * Opens the detail screen with id, formatted name and favorite flag; request 3500 makes the
	 * result reselect the speaker.
	 */
	private void startSpeakerEdit(Bundle bundle) {
		ScheduleNavigator.openSpeakerDetail(this, bundle.getLong("_id"), AppUtils
				.formatFullName(this, bundle), bundle.getInt("Favorite"), 3500);
	}

	/**
	 * Restarts loader 0 for the spinner options; refreshList reloads the list rows instead.
	 */
	@Override
	public void refreshUi() {
		reloadList();
	}

	private void refreshList() {
        if (listFragment != null)
            listFragment.reloadList();
	}

	/**
	 * Handles a row tap. Two-pane layouts always open the pane, showing the invitation dialog
	 * first when the row has invitations. Multi-selection ignores taps, and selection mode returns
	 * the row. Otherwise the tap shows the invitation dialog or, without invitations, the detail
	 * screen.
	 */
	@Override
	public void onBindItem(Cursor cursor, View view, int position, boolean longSelected) {
		if (isTwoPane()) {
			arguments = AppUtils.cursorRowToBundle(cursor);
			showInvitationMenu();
			openDetailPane();
			return;
		}
		if (forMultiSelection)
			return;
		arguments = AppUtils.cursorRowToBundle(cursor);
		if (forSelection) {
			finishWithResult();
		} else if (!showInvitationMenu()) {
			openSpeakerDetail();
		}
	}

	@Override
	public void onBindItemSelected(Cursor cursor, View view, int position, boolean checked) {
		if (detailPane != null) {
			detailPane.selectTalkFromCursor(cursor, checked);
		}
	}

	/**
	 * Returns false when the row has no invitations, so the caller opens the details instead. In
	 * single-pane layouts a name header and a details entry (id 0) come first.
	 */
	private boolean showInvitationMenu() {
		int visits = arguments.getInt("Invitations");
		if (visits == 0)
			return false;
		final List<GroupItem> dataValues = new ArrayList<>();
		if (!isTwoPane()) {
			String fullName = arguments.getString("FullName");
			dataValues.add(new GroupItem(fullName));
			String title = getString(R.string.label_details, getString(R.string.title_speaker));
			dataValues.add(new GroupItem(0, title));
		}
		addInvitationItems(dataValues);
		GroupListAdapter adapter = new GroupListAdapter(this, dataValues);
		new AlertDialog.Builder(this).setTitle(R.string.title_invitations)
				.setIcon(AppUtils.getTintedIconDefault(this, R.drawable.ic_visits_dark))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GroupItem item = (GroupItem) dataValues.get(which);
						handleItemClick(item);
					}
				}).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}

	/**
	 * Returns the whole tapped row as the result extras.
	 */
	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtras(arguments);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Invitation entries are built for the current speaker relative to the current date.
	 */
	private void addInvitationItems(List<GroupItem> dataValues) {
		Cursor cursor = null;
		MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, true);
		try {
			database.setDefaultOrder();
			long idStudent = arguments.getLong("_id");
			cursor = database.queryByStudent(idStudent);
			DateUtils.SimpleDate now = new DateUtils.SimpleDate();
			InvitationListActivity.fillInvitationItems(this, dataValues, cursor, true, now);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
		} finally {
			if (cursor != null)
				cursor.close();
			database.close();
		}
	}

	/**
	 * Dispatches on the item id. Id 0 opens the details. A negative id asks to delete invitation
	 * -id, with the tag as the message. A positive id without a tag opens the invitation. A
	 * positive id with a Long tag opens it on that date, where 0 means now.
	 */
	private void handleItemClick(final GroupItem item) {
		final int id = item.getId();
		if (id == 0) {
			openSpeakerDetail();
		} else if (id < 0) {
			AppUtils.showPlainMessage(this, (String) item.getTag(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (removeInvitation(-id)) {
								refreshList();
							}
						}
					});
		} else if (id > 0 && item.getTag() == null) {
			InvitationListActivity.openInvitation(this, item.getId());
		} else {
			// Stored so the 4189 result can delete this invitation.
			invitationId = item.getId();
			Long timeSpan = (Long) item.getTag();
			DateUtils.SimpleDate date = timeSpan == 0 ? new DateUtils.SimpleDate() : new DateUtils.SimpleDate(timeSpan);
			InvitationListActivity.openInvitationOnDate(this, invitationId, date);
		}
	}

	/**
	 * Returns true only when a list fragment exists, after rebuilding its adapter and reloading
	 * the rows.
	 */
	@Override
	public boolean shouldConfirm() {
		if (listFragment != null) {
			clearFragmentSelection();
			refreshList();
			return true;
		}
		return false;
	}

	private void clearFragmentSelection() {
		if (listFragment != null)
			listFragment.rebuildAdapter();
	}

	/**
	 * The pane finishes on its own; without one, the list reloads and RESULT_OK is recorded for
	 * the caller.
	 */
	private void closeDetail() {
		if (detailPane != null) {
			detailPane.finishWithResult();
		} else {
			refreshList();
			resultCode = RESULT_OK;
			setResultCode();
		}
	}

	/**
	 * Runs the choice made in the export dialog on checkedIds. Export and share ids map to their
	 * action, 101 sends SMS and 102 sends email, and any other id does nothing.
	 */
	private void runPendingAction() {
		FileUtils.ShareAction action;
		switch (lastMenuId) {
			case R.id.action_export_talks:
			case R.id.action_export_all:
			case R.id.action_export_summary:
			case R.id.action_export_comments:
				action = FileUtils.ShareAction.Export;
				break;
			case R.id.action_share_talks:
			case R.id.action_share_all:
			case R.id.action_share_summary:
			case R.id.action_share_comments:
				action = FileUtils.ShareAction.Share;
				break;
			case 101:
				sendSms(checkedIds, null);
				return;
			case 102:
				sendEmail(checkedIds, null, null);
				return;
			default:
				return;
		}
		runExportWithIds(action, lastMenuId, checkedIds);
	}

	/**
	 * Exports only the checked ids, without a subtitle.
	 */
	private void runExportWithIds(FileUtils.ShareAction action, int lastMenuId, String checkedIds) {
		listFragment.runAction(action, lastMenuId, exportTitle(), null, checkedIds);
	}

	/**
	 * Exports the current list without ids, with the spinner's subtitle when there is one.
	 */
	private void runExport(FileUtils.ShareAction action, int id) {
		listFragment.runAction(action, id, exportTitle(), selectionMode != null ? selectionMode.getCurrentSubtitle() : null,
				null);
	}

	/**
	 * Entries without an id act as section headers. The rest use 101 or 102, or the menu's share
	 * and export ids, so runPendingAction can map them.
	 */
	private void showExportMenu() {
		final List dataValues = new ArrayList<>();
		dataValues.add(new GroupItem(getString(R.string.label_export)));
		dataValues.add(new GroupItem(101, getString(R.string.label_invitation_sms)));
		dataValues.add(new GroupItem(102, getString(R.string.label_invitation_email)));
		dataValues.add(new GroupItem(getString(R.string.label_plural_talk)));
		dataValues.add(new GroupItem(R.id.action_share_summary, getString(R.string.drawer_speaker)));
		dataValues.add(new GroupItem(R.id.action_share_all, getString(R.string.label_share_each_speaker)));
		dataValues.add(new GroupItem(R.id.action_share_comments, getString(R.string.label_comments)));
		dataValues.add(new GroupItem(R.id.action_share_talks, getString(R.string.label_talk_list)));
		dataValues.add(new GroupItem(getString(R.string.label_document)));
		dataValues.add(new GroupItem(R.id.action_export_summary, getString(R.string.drawer_speaker)));
		dataValues.add(new GroupItem(R.id.action_export_all, getString(R.string.label_share_each_speaker)));
		dataValues.add(new GroupItem(R.id.action_export_comments, getString(R.string.label_comments)));
		dataValues.add(new GroupItem(R.id.action_export_talks, getString(R.string.label_talk_list)));
		showOptionDialog(dataValues, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				lastMenuId = ((GroupItem) dataValues.get(which)).getId();
				runPendingAction();
			}
		});
	}

	/**
	 * Returns false for ids that are neither share nor export, which onOptionsItemSelected then
	 * reports as unhandled; unlike runPendingAction it also accepts the list variants.
	 */
	private boolean handleMenuAction() {
		FileUtils.ShareAction action;
		switch (lastMenuId) {
			case R.id.action_share_talks:
			case R.id.action_share_all:
			case R.id.action_share_list:
			case R.id.action_share_summary:
			case R.id.action_share_comments:
				action = FileUtils.ShareAction.Share;
				break;
			case R.id.action_export_talks:
			case R.id.action_export_all:
			case R.id.action_export_list:
			case R.id.action_export_summary:
			case R.id.action_export_comments:
				action = FileUtils.ShareAction.Export;
				break;
			default:
				return false;
		}
		runExport(action, lastMenuId);
		return true;
	}
	
	private void reloadList(){
		// Restarts loader 0, which rebuilds the spinner options.
		restartLoader(0, null, loaderCallbacks);
	}

	@Override
	public void onDestroy() {
		// The loader is destroyed and the spinner emptied before the base class tears down.
		destroyLoader(0);
		if (selectionMode != null)
			selectionMode.clear();
		super.onDestroy();
	}

	/**
	 * Reruns whatever action the permission prompt interrupted: the export dialog choice in share
	 * mode, the pane's own action when it came from the pane toolbar, or otherwise the last list
	 * menu action.
	 */
	private void resumeAfterPermission() {
		if (selectToShare) {
			runPendingAction();
		} else if (detailPane != null && detailPane.fromToolbar) {
			detailPane.runPendingAction();
		} else
			handleMenuAction();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean granted = AppUtils.handlePermissionResult(this, requestCode, grantResults);
		// 8502 resumes the pending action even when the permission was refused.
		switch (requestCode) {
			case 8501:
				if (granted)
					resumeAfterPermission();
				break;
			case 8502:
				resumeAfterPermission();
				break;
			// If granted, clears the selection and opens the settings flow again; if refused,
			// reloads the list.
			case 24219:
				if (granted) {
					clearFragmentSelection();
					openSettings();
				} else
					refreshList();
				break;
		}
	}

	/**
	 * Loads the congregation options on a background thread for the spinner. The database is
	 * closed in finally and exceptions are not caught, and the constructor's args are not kept.
	 */
	private static final class SpeakerLoader extends LockScreenBase {

		private Context context;

		public SpeakerLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
		}

		@Override
		public List loadInBackground() {
			MeetingScheduleDatabase database = new MeetingScheduleDatabase(context, true);
			try {
				database.setDefaultOrder();
				return database.listCongregationOptions();
			} finally {
				database.close();
			}
		}
	}

}
