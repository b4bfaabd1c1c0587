/*
 * Supplies a list adapter for a grouped list whose rows are normal entries, section headers, app
 * headers or separators, each described by a GroupItem. A GroupItem carries an id, a title, an
 * optional subtitle and up to three icon sources. It can write its id and title to
 * SharedPreferences, a Bundle or an Intent under the keys "idGroup" and "GroupDesc", with an
 * optional suffix, and read them back. The adapter reads its own items list for count, lookup and
 * layout choice. Only enabled Normal rows can be selected.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;
import app.util.StringUtils;

import java.util.Collections;
import java.util.List;

public class GroupListAdapter extends ArrayAdapter {
	/**
	 * Row layout handed to the superclass and reused for rows that show an icon resource.
	 */
	private static int itemLayout=LayoutRes.item;

	public static enum ItemType {
		Normal, Header, Separator, AppHeader
	}

	public static class GroupItem {
		protected int id = -1;
		protected String title;
		protected String subtitle;

		/**
		 * An item built with the no-argument constructor keeps this default, so it renders as a
		 * separator.
		 */
		protected ItemType type = ItemType.Separator;
		private int iconRes;
		private Bitmap bitmap=null;
		private Drawable drawable=null;
		
		private Object tag;
		private boolean enabled = true;

		public void saveTo(SharedPreferences sp) {
			saveToWithSuffix(sp, "");
		}

		/**
		 * The suffix lets several items share one preferences file, e.g. suffix "2" writes
		 * "idGroup2" and "GroupDesc2"; the SharedPreferences constructor with the same suffix
		 * reads them back.
		 */
		public void saveToWithSuffix(SharedPreferences sp, String suffix) {
			SharedPreferences.Editor e = sp.edit();
			e.putInt("idGroup" + suffix, getId());
			e.putString("GroupDesc" + suffix, getTitle());
			e.apply();
		}

		@Override
		public GroupItem clone() {
			// The constructor call sets type to Normal, so type is copied afterwards; bitmap,
			// drawable and tag are shared references.
			GroupItem item = new GroupItem(id, title, subtitle, iconRes);
			item.bitmap = bitmap; item.drawable = drawable;
			item.enabled = enabled;
			item.tag = tag; item.type = type;
			return item;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public Drawable getDrawable()
		{
			return drawable;
		}

		public int getId() {
			return id;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public ItemType getType() {
			return type;
		}
		
		public int getIconRes() {
			return iconRes;
		}
		
		public Object getTag() {
			return tag;
		}
		
		public String getTitle() {
			return title;
		}

		public boolean isEnabled() {
			return enabled;
		}
		
		public boolean hasDrawable()
		{
			return drawable != null;
		}

		public boolean hasBitmap()
		{
			return bitmap != null;
		}

		
		/**
		 * A resource id of 0 means no icon resource was given.
		 */
		public boolean hasIconRes() {
			return iconRes != 0;
		}
		
		/**
		 * Uses the same keys as the Bundle writer, so the Bundle constructor can rebuild the item
		 * from the intent's extras.
		 */
		public void putInto(Intent intent) {
			intent.putExtra("idGroup", getId());
			intent.putExtra("GroupDesc", getTitle());
		}

		
		/**
		 * Writes the item's id and title into the bundle.
		 */
		public void saveTo(Bundle bnd) {
			saveToWithSuffix(bnd, "");
		}

		public void saveToWithSuffix(Bundle bnd, String suffix) {
			bnd.putInt("idGroup" + suffix, getId());
			bnd.putString("GroupDesc" + suffix, getTitle());
		}
		
		public void setBitmap(Bitmap icon)
		{
			bitmap = icon;
		}
		public void setTag(Object obj) {
			tag = obj;
		}
		
		public void setEnabled(boolean b) {
			enabled = b;
		}
		
		/**
		 * Returns true if the id is one of the ids passed; otherwise
		 * assigns the first of them as the id and returns false.
		 */
		public boolean matchOrAssignId(int... ids) {
			// Needs at least one id, since ids[0] is read on a miss. Example: id 5 with ids (3, 7)
			// sets id to 3 and returns false; id 7 returns true and keeps it.
			for (int id: ids) if (this.id==id) return true;
			this.id = ids[0];
			return false;
		}

		/**
		 * Creates a separator item.
		 */
		public GroupItem() {
		}

		public GroupItem(int id, String title) {
			this(id, title, "");
		}

		public GroupItem(int id, String title, int iconRes) {
			this(id, title, "", iconRes);
		}

		public GroupItem(int id, String title, Drawable drawable) {
			this(id, title, "", drawable);
		}

		/**
		 * Every constructor that takes an id ends here, so each such item is Normal.
		 */
		private GroupItem(int id, String title, String subtitle) {
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
			this.type = ItemType.Normal;
		}

		public GroupItem(int id, String title, String subtitle,
				int iconRes) {
			this(id, title, subtitle);
			this.iconRes = iconRes;
		}

		public GroupItem(int id, String title, String subtitle,
				Drawable iconRes) {
			this(id, title, subtitle);
			this.drawable = iconRes;
		}

		/**
		 * Falls back to item2's id and title when a key is missing from the preferences.
		 */
		public GroupItem(SharedPreferences sp, String suffix, GroupItem item2) {
			this(sp.getInt("idGroup" + suffix, item2.getId()), 
				sp.getString("GroupDesc" + suffix, item2.getTitle()));
		}

		public GroupItem(SharedPreferences sp, GroupItem item2) {
			this(sp, "", item2);
		}

		public GroupItem(Bundle bnd) {
			this(bnd, "");
		}

		
		/**
		 * A missing key gives id 0 and a null title, following Bundle's defaults.
		 */
		public GroupItem(Bundle bnd, String suffix) {
			this(bnd.getInt("idGroup" + suffix), bnd.getString("GroupDesc" + suffix));
		}

		/**
		 * Header items keep id -1 and are never selectable in the adapter.
		 */
		public GroupItem(String title) {
			this.title = title;
			this.type = ItemType.Header;
		}

		public GroupItem(String title, boolean appHeader) {
			super();
			this.title = title;
			this.type = appHeader?ItemType.AppHeader:ItemType.Header;
		}

	}

	List items = Collections.EMPTY_LIST;
	private Context context;
	private LayoutInflater inflater;

	public GroupListAdapter(Context context, List items) {
		super(context, itemLayout, android.R.id.text1, items);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// The same list goes to the superclass, but getCount, getItem, getView and isEnabled read
		// it through this field.
		this.items = items;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returns false because headers, separators and disabled rows exist, so the list asks
		// isEnabled for each position.
		return false;
	}

	/**
	 * Scans upward from the row above position and stops at the first Header or Separator. Normal
	 * and AppHeader rows are skipped. For example, [Header A, Normal, Normal] at position 2
	 * returns A, while [Header A, Separator, Normal] returns null.
	 */
	public GroupItem findHeaderAbove(int position) {
		for (int i = position - 1; i >= 0; i--) {
			if (((GroupItem) items.get(i)).getType() == ItemType.Header)
				return (GroupItem) items.get(i);
			if (((GroupItem) items.get(i)).getType() == ItemType.Separator)
				return null;
		}
		return null;
	}
	
	@Override
	public GroupItem getItem(int position) {
		return (GroupItem) items.get(position);
	}

	public List getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Values 0 to 3 must stay below getViewTypeCount, which returns 4.
	 */
	@Override
	public int getItemViewType(int position) {
		ItemType typ = ((GroupItem) items.get(position)).getType();
		if (typ == ItemType.Header) return 1;
		if (typ == ItemType.Separator) return 2;
		if (typ == ItemType.AppHeader) return 3;
		return 0;
	}
	
	/**
	 * convertView is not reused, so each call inflates a new row. For enabled Normal items the
	 * image source is chosen in this order: bitmap, drawable, icon resource, then a plain text
	 * row. A disabled item of any type gets the disabled layout.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupItem item = ((GroupItem) items.get(position));
		ItemType typ = item.getType();
		View view;

		if (item.isEnabled())
			if (typ == ItemType.Header) {
				view = inflater.inflate(LayoutRes.header, parent, false);
				((TextView)view.findViewById(android.R.id.text1)).setText(item.getTitle());
			} else if (typ == ItemType.AppHeader) {
				view = inflater.inflate(LayoutRes.appHeader, parent, false);
				((TextView)view.findViewById(android.R.id.text1)).setText(item.getTitle());
			} else if (typ == ItemType.Separator) {
				view = inflater.inflate(LayoutRes.separator, parent, false);
			} else if (item.hasBitmap()) {
				view = inflateTitledItem(item, parent);
				((ImageView)view.findViewById(IdRes.image)).setImageBitmap(item.getBitmap());
			} else if (item.hasDrawable()) {
				view = inflateTitledItem(item, parent);
				((ImageView)view.findViewById(IdRes.image)).setImageDrawable(item.getDrawable());
			} else if (item.hasIconRes()) {
				// Icon-resource rows use the adapter's item layout and its separate icon view.
				view = inflateItem(itemLayout, item, parent);
				((ImageView)view.findViewById(IdRes.iconImage)).setImageResource(item.getIconRes());
			} else {
				view = inflater.inflate(LayoutRes.plainItem, parent, false);
				((TextView)view.findViewById(android.R.id.text1)).setText(item.getTitle());
			}
		else {
			view = inflater.inflate(LayoutRes.disabledItem, parent, false);
		}

		return view;
	}

	/**
	 * Inflates the layout and fills the title and subtitle; the subtitle
	 * view is hidden when the subtitle is empty.
	 */
	private View inflateItem(int layout, GroupItem item, ViewGroup parent) {
		View view = inflater.inflate(layout, parent, false);
		final TextView txt1 = (TextView)view.findViewById(android.R.id.text1);
		txt1.setText(item.getTitle());
		TextView txt2 = (TextView)view.findViewById(android.R.id.text2);
		txt2.setText(item.getSubtitle());
		txt2.setVisibility(StringUtils.isEmpty(item.getSubtitle())?View.GONE:View.VISIBLE);
		return view;
	}

	private View inflateTitledItem(GroupItem item, ViewGroup parent) {
		return inflateItem(LayoutRes.titledItem, item, parent);
	}
	
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Only enabled Normal rows can be selected; headers and separators never can.
	 */
	@Override
	public boolean isEnabled(int position) {
		GroupItem item = (GroupItem) items.get(position);
		return item.getType() == ItemType.Normal && item.isEnabled();
	}

}
