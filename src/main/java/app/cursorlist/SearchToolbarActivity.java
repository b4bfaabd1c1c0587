package app.cursorlist;

import com.service.meetingschedule.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.security.SecureActivityBase;
import com.service.common.widgets.MyToolbar;

/**
 * Activity with a list fragment and, in two-pane mode, a pager beside it with
 * its own toolbar and fab. The menu may hold a search view.
 */
public abstract class SearchToolbarActivity extends SecureActivityBase
                       implements CursorListFragment.ExtendedItemActionListener{
  protected Bundle arguments;
  protected boolean forSelection = false;
  protected boolean forMultiSelection = false;
  private int menuId;
  protected FloatingActionButton toolbarFab;
  protected SearchView searchView;
  protected MenuItem searchItem = null;
  private MyToolbar toolbar = null;
  private FloatingActionButton fab;
  /**
   * Starts hidden so the pane stays invisible until an item is shown.
   */
  private int contentVisibility = View.INVISIBLE;
  private long itemId;
  private boolean twoPane = false;
  /**
   * Both stay null in single-pane mode, so every use must null-check them.
   */
  private androidx.viewpager.widget.PagerTitleStrip viewPagerContainer; private ViewPager viewPager;

  /**
   * Records the state even when no views exist, so later show and hide calls still compare against
   * it.
   */
  private void setContentVisibility(final int visibility) {
    this.contentVisibility = visibility;
    if (viewPagerContainer != null)
      this.viewPagerContainer.setVisibility(visibility);
    if (this.viewPager != null)
      this.viewPager.setVisibility(visibility);
  }

  public void showFragment(CursorListFragment fragment) {
    androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.add(R.id.fragmentContainerId, fragment);
    fragmentTransaction.commit();
  }

  protected void setupFab() {
    toolbarFab = (FloatingActionButton) findViewById(R.id.toolbarFabId);
    // Size 1 selects the smaller fab in two-pane mode.
    if (this.twoPane) {
      toolbarFab.setSize(1);
    }
  }

  /**
   * Throws a NullPointerException if no fragment with fragmentId is attached. Single choice is
   * enabled only in two-pane mode so the selected row stays marked beside the pane.
   */
  public CursorListFragment currentFragment() {
    CursorListFragment f = (CursorListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentId);
    f.singleChoice = this.twoPane;
    f.useBaseCallbacks = true;
    return f;
  }

  /**
   * Shows the pager container and inflates the menu into the pane toolbar.
   * @param menuId
   * @return the pane toolbar's menu, or null without a pane toolbar
   */
  public Menu inflateMenu(int menuId) {
    this.menuId = menuId;
    if (viewPagerContainer != null) {
      viewPagerContainer.setVisibility(View.VISIBLE);
    }
    if (this.toolbar != null) {
      this.toolbar.inflateMenu(menuId);
      Menu menu = this.toolbar.getMenu();
      return menu;
    }
    return null;
  }

  protected MyToolbar getToolbar(){
    return this.toolbar;
  }
  public  ViewPager getViewPager(){
    return this.viewPager;
  }

  protected void setupSearch(Menu menu, SearchQueryListener queryListener) {
    this.searchItem = menu.findItem(R.id.searchItemId);
    // Hides the search item when the resources say search is not placed in the toolbar.
    if (!getResources().getBoolean(R.bool.searchInToolbar)){
      MenuItemCompat.setShowAsAction(this.searchItem, View.GONE);
    }
    searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    if (searchView != null) {
      searchView.setOnQueryTextListener(queryListener);
      searchView.setIconifiedByDefault(false);
      String query = AppUtils.getSearchQuery(this);
      // Restores a saved query by expanding the item first, then filling the text without
      // submitting it.
      if (query != null) {
        MenuItemCompat.expandActionView(this.searchItem);
        searchView.setQuery(query, false);
      }
    }
  }

  /**
   * Uses a 300 dp threshold.
   */
  public static int pickByWidth(Context context, CursorListFragment fragment, int valueA, int valueB) {
    return pickByWidthThreshold(context, fragment, valueA, valueB, 300);
  }

  /** Returns valueB when the available width, scaled down in two-pane mode, exceeds minWidth. */
  public static int pickByWidthThreshold(final Context context, final CursorListFragment fragment, int valueA, int valueB, int minWidth) {
    // In two-pane mode the list gets 8/14 of the screen if its fragment does not use base
    // callbacks, otherwise 6/14. Example: a 700 dp screen times 6/14 gives 300 dp, which is not
    // above 300, so valueA is returned.
    float widthMultiplier = 1f;
    if ((context instanceof SearchToolbarActivity)) {
      if (((SearchToolbarActivity) context).isTwoPane()) {
        if (fragment != null && !fragment.useBaseCallbacks){
          widthMultiplier = 8f / 14f;
        } else {
          widthMultiplier = 6f / 14f;
        }
      }
    }
    return AppUtils.getScreenWidthDp(context) * widthMultiplier > minWidth ? valueB : valueA;
  }

  /** Returns valueB when the fragment's list is in multiple choice mode. */
  public static int pickByMultiChoice(Context context, CursorListFragment fragment, int valueA, int valueB) {
    // Choice mode 2 is ListView multiple choice. The isDetached() check skips fragments for which it
    // returns true.
    if (fragment != null && !fragment.isDetached() && fragment.getListView().getChoiceMode() == 2) {
      return valueB;
    }
    return valueA;
  }

  /** Returns multiChoiceValue in multiple choice mode, otherwise picks by width. */
  public static int pickByMultiChoiceOrWidth(Context context, CursorListFragment fragment, int valueA, int valueB, int multiChoiceValue) {
    // Unlike pickByMultiChoice, this reads listView directly and does not check X().
    if (fragment != null && fragment.listView.getChoiceMode() == 2) {
      return multiChoiceValue;
    }
    return pickByWidth(context, fragment, valueA, valueB);
  }
  
  /**
   * Hides the pane content, toolbar title and fab, unless another item was
   * selected in the meantime.
   */
  public void hideToolbarContent() {
    // Nothing to hide if the content is not visible.
    if (this.contentVisibility != View.VISIBLE){
      return;
    }
    // Stale hide request: a different item was shown after this hide was scheduled, so keep the
    // content.
    if (this.arguments != null && this.itemId != this.arguments.getLong(BaseColumns._ID)){
      return;
    }
    setContentVisibility(View.INVISIBLE);
    if (this.toolbar != null) {
      this.toolbar.setDisplayShowTitleEnabled(false);
      this.toolbar.getMenu().setGroupVisible(0, false);
    }
    if (this.fab != null) {
      this.fab.setVisibility(View.GONE);
    }
  }
  
      /**
       * Stores the current item id and shows the pane content, toolbar and fab.
       * @return true if the content was hidden before
       */
      protected boolean showToolbarContent() {
        // Throws if arguments is null. The id is stored even when the content is already visible,
        // so a later hide compares against the newest item.
        this.itemId = arguments.getLong(BaseColumns._ID);
        if (this.contentVisibility != View.VISIBLE) {
          setContentVisibility(View.VISIBLE);
          if (this.toolbar != null) {
            this.toolbar.getMenu().setGroupVisible(0, true);
            this.toolbar.setDisplayShowTitleEnabled(true);
          }
          if (this.fab != null) {
            this.fab.setVisibility(View.VISIBLE);
          }
          return true;
        }
        return false;
      }

  /**
   * @param menuItem The menu item to show.
   */
  protected void showSearchItem(MenuItem menuItem) {
    // Shows the item only when the resources do not already show it.
    if (!getResources().getBoolean(R.bool.menuItemShown)){
        MenuItemCompat.setShowAsAction(menuItem, View.VISIBLE);
    }
  }

  /**
   * Receives the id of a selected item.
   */
  public interface ItemCallback {
    void onItemSelected(long id);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)  {
    Intent intent1 = getIntent();
    Bundle extras = intent1.getExtras();
    if (extras != null) {
      // Multi-selection implies selection. The theme must be set before super.onCreate to take
      // effect.
      this.forMultiSelection = extras.getBoolean("ForMultiSelection", this.forMultiSelection);
      this.forSelection = this.forMultiSelection || extras.getBoolean("ForSelection", this.forSelection);
      if (extras.containsKey("theme")) {
        int theme = extras.getInt("theme");
        this.setTheme(theme);
      } else if (forSelection){
        this.setTheme(ThemeIds.themeB);  
      }
    }
    super.onCreate(savedInstanceState);
  }
  
  /**
   * Sets the content view and, in two-pane mode, sets up the pager, the pane
   * toolbar and the pane fab. Selection always uses the single pane.
   * @param phoneLayoutId layout for a single pane
   * @param tabletLayoutId layout for two panes
   */
  public void configureLayout(int phoneLayoutId, int tabletLayoutId, int styleApplied, boolean lookupSearch) {
    // Selection always keeps single pane; twoPane stays false.
    if (!forSelection) {
      this.twoPane = getResources().getBoolean(R.bool.twoPaneEnabled);
    }
    int layoutId = this.twoPane ? tabletLayoutId : phoneLayoutId;
    AppUtils.setTitleFromResource(this, layoutId, styleApplied, lookupSearch);
    if (this.twoPane) {
      // Two-pane layouts must contain pagerHostId and toolbarId, otherwise this throws. The pager
      // starts hidden until an item is shown.
      View rootView = this.findViewById(R.id.pagerHostId);
      this.viewPagerContainer = (androidx.viewpager.widget.PagerTitleStrip) rootView.findViewById(R.id.viewPagerContainerId);
      this.viewPager = (ViewPager) rootView.findViewById(R.id.fragmentContainerId);
      if (viewPagerContainer != null) {
        viewPagerContainer.setVisibility(View.INVISIBLE);
      }
      View containerView = findViewById(R.id.containerId);
      if (containerView != null) 
        containerView.setVisibility(View.VISIBLE);
      toolbar = (MyToolbar) rootView.findViewById(R.id.toolbarId);
      toolbar.setContentInsetsRelative(AppUtils.dpToPxRounded(this, getResources().getDimension(R.dimen.toolbarHeight)), 0);
      this.fab = (FloatingActionButton)rootView.findViewById(R.id.paneFabId);
      if (this.fab != null){
        this.fab.setVisibility(View.GONE);
        this.fab.setSize(1);
      }
    }
  }

  /**
   * Sets the pane title and shows the fab.
   * @param titleId
   */
  protected void setTitleAndShowFab(int titleId) {
    // Throws if arguments is null; the fab calls below are skipped when fab is null.
    this.itemId = arguments.getLong(BaseColumns._ID);
    this.toolbar.setTitle(titleId);
    if (this.fab != null){
      fab.setVisibility(View.VISIBLE);
    }
    // Sets the state directly without changing the pager visibility.
    contentVisibility = View.VISIBLE;
    if (this.fab != null) fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });    
  }

  public boolean isTwoPane(){
    return this.twoPane;
  }

  /**
   * Query listener for the search view that forwards each query to runQuery.
   */
  public abstract class SearchQueryListener implements SearchView.OnQueryTextListener {
    protected SearchQueryListener() {
    }

    /**
     * Submit: runs the query and clears focus, which closes the keyboard.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
      runQuery(newText);
      searchView.clearFocus();
      return true;
    }

    /**
     * Text change: runs the query on each edit and returns false so default handling continues.
     */
    @Override
    public boolean onQueryTextChange(String query) {
      runQuery(query);
      return false;
    }

    public abstract void runQuery(String newText);
  }
}
