/*
 * Puts a Spinner of group selections into a toolbar and keeps the chosen group id per tab in a
 * preferences file named by the caller. When items are set, the saved id for the current tab (key
 * "id" plus tab id) is looked up in the list and selected. A later user choice goes to the
 * callback, is saved for the current tab, and may trigger a security check. The plain toolbar
 * title is shown only when there are no items; otherwise the spinner row shows either a fixed
 * title and subtitle or the selected group's name.
 */
package app.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppUtils;
import com.service.common.security.SecureActivityBase;
import com.service.common.widgets.MyToolbar;

import java.util.List;

import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;
import app.cursorlist.ResourceIds;

//Spinner shown in a toolbar, listing group selections and remembering the chosen group per tab
public class ToolbarSpinnerAdapter extends ArrayAdapter {
    private final boolean hasActionBar = true;
    private ActionBar actionBarSupport;
    private MyToolbar toolbar;
    private Spinner spinner;
    /**
     * Called from the spinner listener without a null check, so it must be set before the first
     * selection event.
     */
    private OnItemSelectedCallback itemSelectedCallback = null;
    private Context context;
    private Activity activity;
    private List items;
    private TabPagerAdapter tabAdapter = null; //sometimes we use tabs, other times not
    private CharSequence title = null; //a fixed title so don't set just by spinner
    private CharSequence subtitle = null;
    private boolean useTitle = false; //if off, set title from spinner text
    private boolean useSubtitle = false;
    /**
     * Fallback group id used when no id is saved or persistence is off; the shorter constructors
     * pass -2.
     */
    private long defaultId;
    /**
     * Set by selectPositionNotify just before a programmatic setSelection and cleared by the
     * listener after the callback sees it, so that event neither saves the id nor runs the
     * security check.
     */
    private boolean suppressCallback = false;
    private String prefsName = "";
    /**
     * When false, ids are neither read from nor written to preferences, and getSavedIdOr returns
     * its fallback.
     */
    public boolean persistSelection = true;

    private static class ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
    }

    public interface OnItemSelectedCallback {
        void onItemSelected2(int position, long id, boolean suppressed);
    }

    private void setItemsFromTabs(List items) {
        // Without a tab adapter, position 0 is used, which maps to tab id 0.
        int position = tabAdapter != null ? tabAdapter.getCurrentPosition() : 0;
        setItemsAndPosition(items, position);
    }

    private void setItemsAndPosition(List items, int position) {
        // getIdAt reads the saved group id for the tab at that position, so the spinner opens on
        // that tab's last choice.
        setItemsAndId(items, getIdAt(position));
    }

    private void setItemsAndId(List items, long selectId) {
        this.items = items;
        clear();
        rebuildItems(selectId);
        // Null items means the spinner has nothing to show, so the plain title is shown instead.
        setTitleVisible(items == null);
    }

    private void rebuildItems(long selectId) {
        int position = 0;
        //add to spinner
        boolean found = false;
        if (items != null) {
            int i = 0;
            // Items must be AppUtils.GroupSelection, and the last item whose groupId matches wins.
            // For example, saved id 7 on the third item selects position 2; with no match,
            // position 0 is used.
            for (AppUtils.GroupSelection item : (List<AppUtils.GroupSelection>)items) {
                add(item);
                if (item.groupId == selectId) {
                    position = i;
                    found = true;
                }
                ++i;
            }
        }
        // found doubles as the suppress flag: a restored saved selection is applied without the
        // save and check, while the fallback to 0 is passed on unsuppressed. No event fires if the
        // spinner is already at that position.
        selectPositionNotify(position, found);
    }

    public ToolbarSpinnerAdapter(AppCompatActivity activity, MyToolbar toolbar, TabPagerAdapter tabAdapter, long defaultGroupId, String prefsNameSuffix)
    {
        // Uses the given toolbar and leaves actionBarSupport null, so title visibility is switched
        // on the toolbar.
        super(activity.getSupportActionBar().getThemedContext(), LayoutRes.spinnerItem, android.R.id.text1);
        setUp(activity, toolbar, tabAdapter, defaultGroupId, prefsNameSuffix);
    }

    public ToolbarSpinnerAdapter(AppCompatActivity activity, String prefsNameSuffix) {
        this(activity, null, prefsNameSuffix);
    }

    public ToolbarSpinnerAdapter(AppCompatActivity activity, TabPagerAdapter tabAdapter, String prefsNameSuffix) {
        this(activity, tabAdapter, -2L, prefsNameSuffix);
    }

    public ToolbarSpinnerAdapter(AppCompatActivity activity, TabPagerAdapter tabAdapter, long defaultId, String prefsNameSuffix) {
        this(activity, activity.getSupportActionBar(), tabAdapter, defaultId, prefsNameSuffix);
    }

    private ToolbarSpinnerAdapter(Activity activity, ActionBar actionBar, TabPagerAdapter tabAdapter, long defaultId, String prefsNameSuffix)
    {
        // Hides the action bar title at once; setTitleVisible shows it again only when items are
        // null.
        super(actionBar.getThemedContext(), LayoutRes.spinnerItem, android.R.id.text1);
        actionBarSupport = actionBar;
        actionBar.setDisplayShowTitleEnabled(false);
        // The toolbar is looked up by id in the activity layout and must be a MyToolbar.
        setUp(activity, (MyToolbar)activity.findViewById(IdRes.toolbar), tabAdapter, defaultId, prefsNameSuffix);
    }

    private void setTitleVisible(boolean value) {
        if (actionBarSupport != null)
            actionBarSupport.setDisplayShowTitleEnabled(value);
        else
            //must be using a toolbar instead
            toolbar.setDisplayShowTitleEnabled(value);
    }

    private void setTitleAndSubtitle(CharSequence title, CharSequence subtitle) {
        useTitle = true;
        this.title = title;
        setSubtitle(subtitle);

        // The fixed title and subtitle go onto the toolbar itself only when there are no items;
        // otherwise getView shows them in the spinner row.
        if (items == null) {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    public void setItemsWithTitle(CharSequence title, List items, int position) {
        // Items are set before the title, so the fixed title applies after the rebuild; the
        // subtitle reverts to the selected item's name.
        setItemsAndPosition(items, position);
        useSubtitle = false;
        setTitle(title);
    }

    public void setItemsWithTitleById(CharSequence title, List items, long selectID) {
        setItemsAndId(items, selectID);
        useSubtitle = false;
        setTitle(title);
    }

    public void setOnItemSelectedCallback(OnItemSelectedCallback callback) {
        itemSelectedCallback = callback;
    }

    public void selectId(long groupId) {
        selectIdNotify(groupId, true);
    }

    public void selectIdNotify(long groupId, boolean suppressCallback) {
        int pos = positionOfId(groupId);
        if (pos != -1) //not found
            selectPositionNotify(pos, suppressCallback);
    }

    public void selectPosition(int position) {
        selectPositionNotify(position, true);
    }

    public void selectPositionNotify(int position, boolean suppress){
        // Reselecting the current position fires no selection event, so the flag is set only when
        // a change will happen and cannot linger until a later user choice.
        if (getSelectedPosition() != position) {
            suppressCallback = suppress;
            spinner.setSelection(position);
        }
    }

    public void setSubtitle(CharSequence subtitle){
        this.subtitle = subtitle;
        useSubtitle = true;
        // Redraws the spinner row so getView picks up the fixed text.
        notifyDataSetChanged();
    }

    public void setTitle(CharSequence title){
        this.title = title;
        useTitle = true;
        notifyDataSetChanged();
    }

    public void setSpinnerVisible(boolean turnOn){
        spinner.setVisibility(turnOn ? View.VISIBLE : View.GONE);
        //now recalculate which to show
        setTitleVisible(!turnOn);
    }

    private String prefKeyForPosition(int position) {
        // Within this class it receives tab ids; for example, tab id 3 gives key id3.
        return "id" + String.valueOf(position);
    }

    private String titleAt(int position){
        // Gives an empty string for an out-of-range position or when there are no items.
        return items != null && position >= 0 && position < items.size() ? ((AppUtils.GroupSelection)items.get(position)).getName() : "";
    }

    private int positionOfId(long groupId) {
        if (items != null) {
            int i = 0;
            for (AppUtils.GroupSelection item : (List<AppUtils.GroupSelection>) items) {
                if (item.groupId == groupId)
                    return i;
                ++i;
            }
        }
        return -1; //not found
    }

    private SharedPreferences getPrefs(){
        return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public long getSavedId(int position){
        return getSavedIdOr(position, defaultId);
    }

    public long getSavedIdOr(int position, long altGroupId) {
        if (persistSelection)
            return getPrefs().getLong(prefKeyForPosition(position), altGroupId);
        else
            return altGroupId;
    }

    public AppUtils.GroupSelection getSelectedItem(){
        int position = getSelectedPosition();
        // Null when nothing is selected (the Spinner gives -1) or when the position falls outside
        // items.
        return items != null && position >= 0 && position < items.size() ? (AppUtils.GroupSelection)items.get(position) : null;
    }

    //This returns groupId (not tabId) of selected item
    public long getSelectedId() {
        AppUtils.GroupSelection item = getSelectedItem();
        // Returns -2 when no item is selected.
        return item != null ? item.groupId : -2L;
    }

    public long getDefaultId() {
        // This is the saved group id for the tab at position 0, which is not necessarily
        // defaultId.
        return getIdAt(0);
    }

    //This returns groupId (not tabId) of saved item at position
    public long getIdAt(int position){
        // Maps the visible position to a tab id (0 without a tab adapter or with no tab there) and
        // reads that tab's saved group id. For example, position 1 showing tab id 5 reads key id5.
        return getSavedId(tabAdapter != null ? tabAdapter.tabIdForPosition(position) : 0);
    }

    private void setUp(Activity activity, MyToolbar myToolbar, TabPagerAdapter tabAdapter, long defaultId, String prefsNameSuffix)
    {
        this.activity = activity;
        this.context = activity;
        spinner = new Spinner(activity);
        updateSpinnerBackground();
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setPadding(0, 0, 0, 0);
        spinner.setMinimumWidth(AppUtils.dpToPxInt(activity, 128));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parentView, View view, int position, long id) {
                // position indexes items directly, which matches because rebuildItems adds the
                // items to the adapter in list order.
                long groupId = ((AppUtils.GroupSelection) items.get(position)).groupId;
                itemSelectedCallback.onItemSelected2(position, groupId, suppressCallback);

                // A suppressed event is consumed by resetting the flag. An unsuppressed one saves
                // the group id for the current tab and runs the security check when the activity
                // is a SecureActivityBase.
                if (suppressCallback)
                    suppressCallback = false;
                else {
                    if (persistSelection)
                        saveSelectedId(groupId);
                    if (activity instanceof SecureActivityBase) {
                        ((SecureActivityBase) activity).ValidateSecurity();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView parentView) {
            }

        });

        this.toolbar = myToolbar;
        // The toolbar is required here, since the spinner is added to it at once.
        toolbar.addView(spinner);

        spinner.setAdapter(this);
        this.tabAdapter = tabAdapter;
        this.defaultId = defaultId;
        this.prefsName = prefsNameSuffix;
    }

    private void updateSpinnerBackground() {
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            // use deprecated method for lower than 16 API level and new for API over 15
            spinner.setBackground(null);
        } else {
            // Reads context, which setUp assigns before calling this method.
            spinner.setBackgroundColor(AppUtils.getColor(context, ResourceIds.titleResId));
        }
    }

    public void saveIdAt(int position, long groupId){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(prefKeyForPosition(position), groupId);
        // apply writes to disk in the background, but later reads through getPrefs see the new
        // value at once.
        editor.apply();
    }

    public void saveSelectedId(long groupId){
        // Keyed by the tab currently shown, or by 0 without tabs.
        saveIdAt(tabAdapter != null ? tabAdapter.getCurrentTabId() : 0, groupId);
    }


    public int getItemCount(){
        return spinner.getCount();
    }

    public int getSelectedPosition() {
        return spinner.getSelectedItemPosition();
    }

    public CharSequence getCurrentSubtitle(){
        // Falls back to the selected group's name, or to an empty string when nothing is selected.
        return useSubtitle ? subtitle : titleAt(getSelectedPosition());
    }

    public CharSequence getCurrentTitle(){
        return useTitle ? title : titleAt(getSelectedPosition());
    }

    public static View inflateSpinnerView(Context context) {
        View v = View.inflate(context, LayoutRes.spinnerView, null);
        applyItemBackground(v, context);
        return v;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;

        // The holder caches the two text views; either may be absent from the layout, hence the
        // null checks below.
        if (convertView == null) {
            v = ToolbarSpinnerAdapter.inflateSpinnerView(getContext());

            holder = new ViewHolder();
            holder.titleView = (TextView) v.findViewById(IdRes.spinnerTitle);
            holder.subtitleView = (TextView) v.findViewById(IdRes.spinnerSubtitle);
            v.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
            v = convertView;
        }

        // With a fixed title every row shows it; otherwise each row shows its own group name, and
        // the subtitle follows the same rule.
        if (holder.titleView != null)
            holder.titleView.setText(useTitle ? title : titleAt(position));
        if (holder.subtitleView != null)
            holder.subtitleView.setText(useSubtitle ? subtitle : titleAt(position));

        // Passed to ArrayAdapter as the convert view, so ArrayAdapter reuses it rather than
        // inflating its own and fills the android.R.id.text1 field from the item.
        return super.getView(position, v, parent);
    }

    public void setTitlesAndItems(CharSequence title, CharSequence subtitle, List items){
        setItemsFromTabs(items);
        // Items come first, so the spinner is rebuilt before the title decides whether the toolbar
        // or the spinner shows it.
        setTitleAndSubtitle(title, subtitle);
    }

    public void setTitleAndItems(CharSequence title, List items){
        setItemsFromTabs(items);
        useSubtitle = false;
        setTitle(title);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View result = super.getDropDownView(position, convertView, parent);
        // Drop-down rows must contain the disabledIcon view; the icon shows only for groups
        // reported as disabled.
        result.findViewById(IdRes.disabledIcon).setVisibility(((AppUtils.GroupSelection) items.get(position)).isDisabled() ? View.VISIBLE : View.GONE);
        return result;
    }

    private static void applyItemBackground(View v, Context context) {
        int sdk = AppUtils.getSdkVersion();
        StateListDrawable back = AppUtils.getButtonStateDrawable(context);
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            // use deprecated method for lower than 16 API level and new for API over 15
            v.setBackground(back);

        } else {
            v.setBackgroundDrawable(back);
        }
    }

}
