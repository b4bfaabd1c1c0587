/*
 * Keeps an ordered list of tab records, each holding an id, a title and a visible flag, and
 * exposes only the visible ones as ViewPager pages. Tabs can also be mirrored as ActionBar
 * navigation tabs. Page positions count visible tabs only, so the lookups by position, by id and
 * for titles all skip hidden records, and tabCount must equal the visible count. The subclass
 * creates fragments per tab id; each fragment is stamped with that id, which is then used to map
 * it back to a position when tabs are hidden or shown.
 */
package app.db;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.cursorlist.CursorListFragment;
import app.cursorlist.IdFragment;
import app.cursorlist.IdRes;
import app.cursorlist.SearchToolbarActivity;
import app.cursorlist.TabStateFragment;
import app.cursorlist.TabbedFragment;

/**
 * Provides support for multiple tabs, with both an ActionBar in and a list of pages in a ViewPager.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Receives the visible position, the tab id at that position, and both flags as they stood
     * when the page changed.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position, int tabId, boolean ignoreSelection, boolean userSelection);
    }

    public FragmentActivity activity;
    private ViewPager viewPager;
    private OnTabSelectedListener pageListener;
    public Bundle arguments;
    /**
     * Non-null only when the activity's action bar was in tab navigation mode at construction;
     * otherwise every action bar sync is skipped.
     */
    private ActionBar actionBar = null;
    /**
     * Parent of the content view; onPageSelected searches it with findSpinner so that a spinner
     * form of the tabs follows the current page.
     */
    private ViewParent spinnerParent = null;
    private List<TabInfo> tabs = new ArrayList<>();
    /**
     * Number of visible tabs, returned by getCount; every change to a selected flag or to the list
     * adjusts it alongside.
     */
    private int tabCount = 0;

    /**
     * Starts true, so onPageSelected leaves the action bar alone until selectPosition first clears
     * it; nothing in this class sets it back.
     */
    private boolean ignoreSelection = true;
    /**
     * True only for the page change that follows selectPosition, setCurrentPosition or
     * setTabSelected; onPageSelected clears it after notifying.
     */
    private boolean userSelection = false;

    private class TabInfo {
        public int tabId;
        public String title;
        public boolean selected;
        public int position;
        public TabInfo(int tabId, String title, int position){
            this.tabId = tabId;
            this.title = title;
            this.position = position;
            this.selected = true;
        }
    }

    public abstract Fragment createFragment(int tabId);
    public abstract void bindFragmentId(Fragment fragment, int tabId);

    public TabPagerAdapter(AppCompatActivity activity, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.viewPager = viewPager;

        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);

        ActionBar ab = activity.getSupportActionBar();

        if (ab != null && ab.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            actionBar = ab;
            spinnerParent = activity.findViewById(android.R.id.content).getParent();
        }
    }

    private void syncActionBarTab(TabInfo tabInfo) {
        if (actionBar != null) {
            ActionBar.Tab actionTab = actionBar.newTab().setText(tabInfo.title);
            actionTab.setTabListener(null);
            // The action bar tab is inserted at the tab's index among the visible tabs.
            actionBar.addTab(actionTab, positionOfTabId(tabInfo.tabId));
        }
    }

    /**
     * Depth-first search for the first Spinner among child views. It stops at the content view, so
     * page contents are never searched, and it returns null if no spinner is found.
     */
    private static Spinner findSpinner(Object v) {
        if (v instanceof Spinner)
            return (Spinner)v;
        else if (v instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup)v;
            if (viewGroup.getId() == android.R.id.content)
                return null;
            for (int ii = 0; ii < viewGroup.getChildCount(); ii ++)
                if ((v = findSpinner(viewGroup.getChildAt(ii))) != null)
                    return (Spinner)v;
        }
        return null;
    }

    public void selectPageAndShow(int position) {
        // For example, a single page is shown without its tab strip.
        selectPosition(position, getCount() > 1);
    }

    public void selectPosition(int position, boolean showBar) {
        // Hiding is one-way here: passing showBar true does not make a hidden strip visible again.
        if (!showBar)
            activity.findViewById(IdRes.tabStrip).setVisibility(View.GONE);

        ignoreSelection = false;
        userSelection = true;
        viewPager.setCurrentItem(position);
        notifyDataSetChanged();
    }

    public void addTabFromResource(int resID, int tabId) {
        addTab(activity.getString(resID), tabId);
    }

    public void addTab(String title, int tabId){
        // position records the index in the full list, hidden tabs included, and is never updated
        // afterwards.
        TabInfo tabInfo = new TabInfo(tabId, title, tabs.size());
        tabCount++;
        // The tab is added to the list before the sync so positionOfTabId can find it. For
        // example, with two visible tabs, a third one goes to action bar index 2.
        tabs.add(tabInfo);
        syncActionBarTab(tabInfo);
    }

    public void setArguments(Bundle args) {
        this.arguments = args;
    }

    public int getCurrentPosition(){
        return viewPager.getCurrentItem();
    }

    public int getCurrentTabId() {
        return tabIdForPosition(getCurrentPosition());
    }

    public CharSequence getCurrentTitle(){
        return getPageTitle(getCurrentPosition());
    }

    //id is a tabId
    public TabInfo findTabById(int id){
        for (TabInfo tabInfo : tabs)
            if (tabInfo.tabId == id)
                return tabInfo;
        return null;
    }

    public TabInfo findTabByPosition(int position){
        // Counts visible records only. With tabs A visible, B hidden and C visible, position 1
        // returns C; a negative position or one past the visible count gives null.
        int visiblePosition = -1;
        for (TabInfo tabInfo : tabs){
            if (tabInfo.selected){
                visiblePosition++;
                if (visiblePosition == position)
                    return tabInfo;
            }
        }
        return null;
    }

    //get position out of remaining tabs: -2 if the tab is hidden, -1 if not found
    public int positionOfTabId(int tabId){
        // With tabs A visible, B hidden and C visible, C gives 1, B gives -2, and an unknown id
        // gives -1.
        int i = 0;
        for (TabInfo tabInfo : tabs){
            if (tabInfo.tabId == tabId) {
                if (tabInfo.selected)
                    return i;
                else
                    return -2;
            }
            if (tabInfo.selected)
                i++;
        }
        return -1;
    }

    public void finishIfNotHandled(){
        // Only a SearchToolbarActivity consumes the back press, by hiding its toolbar content; any
        // other activity is finished.
        if (!handleBackPressed()){
            activity.finish();
        }
    }

    protected int tabIdForPosition(int position) {
        TabInfo tabInfo = findTabByPosition(position);
        return tabInfo == null ? 0 : tabInfo.tabId;
    }

    public void setCurrentPosition(int position){
        userSelection = true;
        viewPager.setCurrentItem(position, true);
    }

    public boolean handleBackPressed(){
        if (activity instanceof SearchToolbarActivity){
            ((SearchToolbarActivity)activity).hideToolbarContent();
            return true;
        }else
            return false;
    }

    public void setTabTitle(String title, int tabId){
        TabInfo tabInfo = findTabById(tabId);
        if (tabInfo == null)
            return;
        tabInfo.title = title;
        // Refreshes the pager's titles. The action bar tab is renamed only while the tab is
        // visible, because a hidden tab has no action bar entry.
        notifyDataSetChanged(); //get new title
        int pos = positionOfTabId(tabId);
        if (actionBar != null && pos >= 0)
            actionBar.getTabAt(pos).setText(tabInfo.title);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        pageListener = listener;
    }

    public void setTabSelected(int tabId, boolean selected){
        TabInfo tabInfo = findTabById(tabId);
        // Returns early when the flag already matches, so tabCount changes at most once per real
        // change.
        if (tabInfo.selected == selected)
            return;
        if (selected){
            // The flag is set before syncing, so the action bar index is computed among visible
            // tabs including this one.
            tabInfo.selected = selected;
            tabCount++;
            notifyDataSetChanged();
            syncActionBarTab(tabInfo);
        }else{
            // Taken while the tab is still visible; once the flag is cleared, positionOfTabId
            // would give -2.
            int pos = positionOfTabId(tabId);
            // A current tab being hidden first hands the pager to the previous page, or to page 1
            // when page 0 is hidden. For example, hiding the current page 2 selects page 1.
            if (pos >= 0 && getCurrentPosition() == pos){
                if (pos > 0){
                    userSelection = true;
                    viewPager.setCurrentItem(pos - 1);
                }
                else if (getCount() > 1) {
                    userSelection = true;
                    viewPager.setCurrentItem(1);
                }
                //else there will be no more tabs
            }
            tabInfo.selected = selected;
            tabCount--;
            notifyDataSetChanged();
            // pos is the index the tab held among visible tabs, which is also its action bar tab
            // index.
            if (actionBar != null)
                actionBar.removeTabAt(pos);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // does nothing
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // does nothing
    }

    @Override
    public void onPageSelected(int position) {
        Spinner spn;
        // Mirrors the page into the action bar tabs and, if one is found, into the spinner; this
        // is skipped until selectPosition has cleared ignoreSelection.
        if (!ignoreSelection && actionBar != null) {
            actionBar.setSelectedNavigationItem(position);
            spn = findSpinner(spinnerParent);
            if (spn != null){
                spn.setSelection(position);
            }
        }
        OnTabSelectedListener listener = pageListener;

        if (listener != null) {
            listener.onTabSelected(position, tabIdForPosition(position), ignoreSelection, userSelection);
        }
        // Reset after every page change, so only the change right after a programmatic move
        // reports userSelection as true.
        userSelection = false;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Reads the tab id stamped on a known fragment type and returns its current visible position.
     * A hidden tab gives -2, which equals POSITION_NONE, so the pager drops that fragment; an
     * unknown id gives -1, which equals POSITION_UNCHANGED.
     */
    public int getItemPosition(Object object) {
        int tabIndex;
        if (object instanceof CursorListFragment){
            tabIndex = ((CursorListFragment)object).tabIndex;
        }else if (object instanceof TabStateFragment) {
            tabIndex = ((TabStateFragment)object).tabIndex;
        }else if (object instanceof IdFragment){
            tabIndex = ((IdFragment)object).tabIndex;
        }
        else if (object instanceof TabbedFragment){
            tabIndex = ((TabbedFragment)object).tabIndex;
        }
        else
            return POSITION_UNCHANGED;
        return positionOfTabId(tabIndex);
    }

    /**
     * Same visible-only walk as findTabByPosition; returns null for an index past the last visible
     * tab.
     */
    public CharSequence getPageTitle(int index) {
        int selIndex = 0;
        for (TabInfo tabInfo : tabs) {
            if (tabInfo.selected) {
                if (selIndex == index)
                    return (tabInfo.title);
                selIndex++;
            }
        }
        return null;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // super.instantiateItem may return a fragment the FragmentManager already holds under this
        // item id instead of calling getItem; bindFragmentId runs in either case.
        Fragment fragment = (Fragment)super.instantiateItem(container, position); //position is insufficient if some tabs are de-selected - use tabIndex from fragment

        int tabIndex;
        if (fragment instanceof CursorListFragment){
            tabIndex = ((CursorListFragment)fragment).tabIndex;
        }
        else if (fragment instanceof TabStateFragment) {
            tabIndex = ((TabStateFragment)fragment).tabIndex;
        }
        else if (fragment instanceof IdFragment)
            tabIndex = ((IdFragment)fragment).tabIndex;
        else if (fragment instanceof TabbedFragment) {
            tabIndex = ((TabbedFragment)fragment).tabIndex;
        } else
            throw new IllegalStateException("Fragment must implement ListFragmentBase or FragmentBase.");

        bindFragmentId(fragment, tabIndex);
        return fragment;
    }

    @Override
    public Fragment getItem(int index) {
        // index is a visible position, mapped here to its tab record. The fragment is stamped with
        // the tab id, which getItemPosition and instantiateItem read back.
        TabInfo tabInfo = findTabByPosition(index);
        Fragment fragment = createFragment(tabInfo.tabId);

        if (fragment instanceof CursorListFragment) {
            ((CursorListFragment)fragment).tabIndex = tabInfo.tabId;
        }
        else if (fragment instanceof TabStateFragment) {
            ((TabStateFragment)fragment).tabIndex = tabInfo.tabId;
        }
        else if (fragment instanceof IdFragment)
            ((IdFragment)fragment).tabIndex = tabInfo.tabId; //IdFragment
        else if (fragment instanceof TabbedFragment) {
            ((TabbedFragment)fragment).tabIndex = tabInfo.tabId; //TabbedFragment
        }

        return fragment;
    }

    @Override
    public long getItemId(int position) {
        TabInfo tabInfo = findTabByPosition(position);
        return tabInfo == null ? -1 : tabInfo.tabId;
    }

    public void clearTabs(){
        //save tab position
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(activity).edit();
        // Stores the current visible position under LastTab in the default shared preferences
        // before the list is emptied.
        editor.putInt("LastTab", getCurrentPosition());
        editor.apply();

        tabs.clear();
        tabCount = 0;

        if (actionBar != null)
            actionBar.removeAllTabs(); //remove all existing tabs
    }

}
