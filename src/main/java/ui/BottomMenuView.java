/*
 * A horizontal bottom menu that inflates its own layout and adds one MenuItemView per id to an
 * inner container. It keeps items in a map by id so their visibility can be changed later. Each
 * click goes to the listener that was set when that item was created.
 */
package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import app.cursorlist.ColorRes;
import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;
import com.service.common.AppUtils;

public class BottomMenuView extends LinearLayout {
	private LayoutInflater inflater = null;
	private Context context = null;
	private Map<Integer, MenuItemView> items;
	private ItemSelectedListener listener = null;
	private LinearLayout itemContainer = null;

	public interface ItemSelectedListener {
		void onItemSelected(MenuItemView menuItem);
	}

	public BottomMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = LayoutInflater.from(context);
		// With attachToRoot true the layout is added inside this view, so findViewById below can
		// find the container.
		inflater.inflate(LayoutRes.bottom_menu, this, true);
		itemContainer = (LinearLayout) findViewById(IdRes.menu_items);
		items = new HashMap<Integer, MenuItemView>();
	}

	private MenuItemView getItem(int id) {
		return items.get(id);
	}

	public void addItem(int id, int titleResource, int iconResource) {
		addItemWithText(id, context.getString(titleResource), iconResource, true);
	}

	/**
	 * Each item keeps the listener current at creation, and setOnMenuItemSelectedListener does not
	 * update existing items. A repeated id replaces the map entry, but the earlier view stays in
	 * the container.
	 */
	public void addItemWithText(int id, String text, int iconResource, boolean visible) {
		MenuItemView item = new MenuItemView(inflater, itemContainer, listener);
		item.setText(text);
		item.setIconResource(iconResource);
		item.setItemId(id);
		item.setVisible(visible);
		items.put(id, item);
	}

	public void addDivider() {
		View divider = new View(context, null);
		divider.setBackgroundColor(AppUtils.getColorCompat(context, ColorRes.menu_divider));
		// One dp wide and full height; dividers appear between items in the order of the calls.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtils.dpToPxInt(context, 1), ViewGroup.LayoutParams.MATCH_PARENT);
		itemContainer.addView(divider, lp);
	}

	public void setItemVisible(int id, boolean visible) {
		// An id that was never added gives null here, which throws a NullPointerException.
		getItem(id).setVisible(visible);
	}

	public void setBackgroundColorId(int color) {
		findViewById(IdRes.menu_background).setBackgroundColor(AppUtils.getColorCompat(context, color));
	}

	public void setOnMenuItemSelectedListener(ItemSelectedListener l) {
		listener = l;
	}
}
