package app.cursorlist;

import android.content.Context;

/**
 * Picks a list row layout by the list's choice mode or by the screen width: the compact row for a
 * list in a choice mode (beside a detail pane, or selecting), the full row on a wide screen, and
 * the minimal row otherwise. list may be null for adapters used outside a list.
 */
public abstract class ListLayouts {

    public static int selectLayout(Context context, CursorListFragment list, int full, int compact, int minimal) {
        if (list != null && (list.singleChoice || list.multiSelect))
            return compact;
        // screenWidthDp follows rotation, so a phone turned sideways can get the full row.
        return context.getResources().getConfiguration().screenWidthDp >= 600 ? full : minimal;
    }

    public static int selectLayoutPair(Context context, CursorListFragment list, int wide, int narrow) {
        // narrow serves both the choice-mode and the small-screen case.
        return selectLayout(context, list, wide, narrow, narrow);
    }
}
