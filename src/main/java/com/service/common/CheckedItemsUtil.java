/*
 * Static helpers over a ListView's checked item ids: joinCheckedItemIds joins them with commas
 * (ids 4 and 9 give "4,9", no checked items an empty string), and countCheckedItems counts them.
 */
package com.service.common;

import android.widget.ListView;

public abstract class CheckedItemsUtil {

	protected static String joinCheckedItemIds(ListView listView) {

		long[] ids = listView.getCheckedItemIds();
		String s = "";
		for (long id : ids) s = s.concat(",").concat(String.valueOf(id));
		return (s.length() == 0 ? s : s.substring(1));
	}

	protected static int countCheckedItems(ListView listView) {

		return listView.getCheckedItemIds().length;
	}
}
