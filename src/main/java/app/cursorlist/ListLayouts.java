package app.cursorlist;

import android.content.Context;

/**
 * Picks a row layout for a list: the full row in a list of its own, the compact row beside a
 * detail pane, and the minimal row for adapters used outside a list (suggestions).
 */
public abstract class ListLayouts {

    public static int selectLayout(Context context, CursorListFragment list, int full, int compact, int minimal) {
        if (list == null)
            return minimal;
        return isTwoPane(context) ? compact : full;
    }

    public static int selectLayoutPair(Context context, CursorListFragment list, int narrow, int wide) {
        return list != null && isTwoPane(context) ? narrow : wide;
    }

    private static boolean isTwoPane(Context context) {
        return context instanceof SearchToolbarActivity && ((SearchToolbarActivity) context).isTwoPane();
    }
}
