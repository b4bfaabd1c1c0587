/*
 * Base for the cursor adapters here. It keeps the constructing Context for subclasses and converts
 * List-based column and view-id specs into the arrays SimpleCursorAdapter takes.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public abstract class BaseCursorAdapter extends SimpleCursorAdapter {

    protected Context context;

    // Creates a new adapter with an optional Cursor.
    public BaseCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        this.context = context;
    }

    /**
     * Unboxes the elements in list order, so position i of the list becomes index i of the array;
     * a null element throws NullPointerException.
     */
    public static int[] toIntArray(List<Integer> list){
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list)
            ret[i++] = e.intValue();
        return ret;
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }

}
