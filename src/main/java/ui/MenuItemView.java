/*
 * Wraps one inflated menu entry: it adds its view to the given row, shows a title and an icon, and
 * reports clicks to the listener passed in at construction.
 */
package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;

public class MenuItemView {
	private String text;
	private ImageView iconView;
	private int iconRes = -1;
	private TextView titleView;
	private BottomMenuView.ItemSelectedListener listener;
	private int itemId = -1;
	private View view;
	private boolean selected;
	private boolean visible;
	public MenuItemView(LayoutInflater factory, LinearLayout group, BottomMenuView.ItemSelectedListener listener) {
		// Inflated without a parent, so group.addView supplies LinearLayout params, which makes
		// the cast below valid.
		view = factory.inflate(LayoutRes.bottom_menu_item, null);
		titleView = (TextView) view.findViewById(IdRes.menu_item_text);
		iconView = (ImageView) view.findViewById(IdRes.menu_item_icon);
		group.addView(view);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		lp.weight = 1;
		// Width 0 with weight 1 gives every item an equal share of the row's width.
		lp.width = 0;
		view.setLayoutParams(lp);
		this.listener = listener;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener runs before selected flips, so during the callback selected still
				// holds its previous value.
				if (MenuItemView.this.listener != null) {
					MenuItemView.this.listener.onItemSelected(MenuItemView.this);
				}
				selected = !selected;
			}
		});
	}

	public int getItemId() {
		return itemId;
	}

	public void setText(String text) {
		this.text = text;
		titleView.setText(text);
	}

	public void setItemId(int id) {
		this.itemId = id;
	}

	public void setIconResource(int resId) {
		iconRes = resId;
		iconView.setImageResource(iconRes);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		// GONE removes the item from layout, so the remaining weighted items share its space.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
