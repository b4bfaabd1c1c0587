/*
 * A preference that can show a popup menu anchored to its own row view. onBindView records the
 * bound view, and getSimpleMenu creates a PopupMenu anchored there and returns its menu to be
 * filled. setOnMenuItemClickListener and showSimpleMenu act on that popup, so getSimpleMenu must
 * be called first and after binding.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public class SimpleMenuPreference extends Preference {

    private Context context;
    private PopupMenu popup;
    private View view;

    public SimpleMenuPreference(Context context) {
        super(context);
        this.context = context;
    }

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Each call builds a new popup and replaces the previous one, so items or a listener added to
     * the old popup are lost.
     */
    public Menu getSimpleMenu() {
        popup = new PopupMenu(context, view);
        return popup.getMenu();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        popup.setOnMenuItemClickListener(listener);
    }

    public void showSimpleMenu() {
        popup.show();
    }

}
