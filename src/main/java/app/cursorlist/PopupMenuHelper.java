/*
 * Builds a popup menu anchored to a view. The constructor inflates the given menu resource into a
 * MenuBuilder and wraps it in a MenuPopupHelper with gravity and style. Each item selection is
 * routed through the menu callback to whichever listener is set at that moment. Callers construct
 * the helper, optionally set a listener, then call show.
 */
package app.cursorlist;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.SupportMenuInflater;

import app.res.StyleResources;

public class PopupMenuHelper {
    OnMenuItemClickListener menuItemListener;
    private final Context context;
    private final View anchorView;
    private final MenuBuilder menu;
    final MenuPopupHelper popup;

    /**
     * Uses the shared popup-menu style attribute with no explicit style resource; i is the menu
     * resource and i2 the gravity.
     */
    public PopupMenuHelper(Context context, View view, int i, int i2) {
        this(context, view, i, i2, StyleResources.popupMenuStyle, 0);
    }

    public PopupMenuHelper(Context context, View view, int i, int i2, int i3, int i4) {
        this.context = context;
        this.anchorView = view;
        this.menu = new MenuBuilder(context);
        this.menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
                // Returning false when no listener is set reports the selection as not handled.
                if (PopupMenuHelper.this.menuItemListener != null) {
                    return PopupMenuHelper.this.menuItemListener.onMenuItemClick(menuItem);
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {
            }
        });
        this.popup = new MenuPopupHelper(context, this.menu, view, false, i3, i4);
        this.popup.setGravity(i2);
        this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override // android.widget.PopupWindow.OnDismissListener
            public void onDismiss() {
                PopupMenuHelper.this.getClass();
            }
        });
        // Forces item icons to be drawn, which popup menus otherwise hide.
        this.popup.setForceShowIcon(true);
        getMenuInflater().inflate(i, getMenu());
    }

    public Menu getMenu() {
        return this.menu;
    }

    /**
     * Creates a new inflater on each call rather than caching one.
     */
    public MenuInflater getMenuInflater() {
        return new SupportMenuInflater(this.context);
    }

    public void setMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.menuItemListener = onMenuItemClickListener;
    }

    public void show() {
        this.popup.show();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }
}
