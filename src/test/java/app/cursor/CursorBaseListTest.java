/*
 * Checks that a MeetingCursor built from an in-memory list of AssignmentGroup weeks acts as a
 * database cursor would: it reports its column count, refuses a move past its last row, reads a
 * column by name, and serves a SimpleCursorAdapter that shows the Assignment column in a list row
 * and reports each row's id.
 */
package app.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.DateUtils.SimpleDate;
import com.service.meetingschedule.MeetingCursor;
import com.service.meetingschedule.MeetingScheduleDatabase.AssignmentGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A list-backed cursor answers the calls a list adapter makes, row by row. */
@RunWith(RobolectricTestRunner.class)
public class CursorBaseListTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * One week of test data: the id goes into sequence, which the adapter later reports as the row
     * id, and the text goes into htmlText, which the cursor serves as the Assignment column.
     */
    private static AssignmentGroup week(long id, String assignment) {
        AssignmentGroup group = new AssignmentGroup();
        group.sequence = id;
        group.fromEntry = new SimpleDate(2024, 0, 1);
        group.toEntry = new SimpleDate(2024, 0, 7);
        group.htmlText = assignment;
        return group;
    }

    @Test
    public void adapterReadsEachRow() {
        MeetingCursor cursor = new MeetingCursor(Arrays.asList(week(5, "Cleaning"), week(9, "")));
        assertEquals(14, cursor.getColumnCount());
        // Two rows occupy positions 0 and 1, so position 2 lies past the end and the move fails.
        assertFalse(cursor.moveToPosition(2));
        assertTrue(cursor.moveToFirst());
        assertEquals(2024, cursor.getInt(cursor.getColumnIndexOrThrow("Year")));

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, cursor,
                new String[]{"Assignment"}, new int[]{android.R.id.text1}, 0);
        FrameLayout parent = new FrameLayout(context);
        assertEquals(2, adapter.getCount());
        // Row 1 is week(9, ""), so its id is the sequence 9.
        assertEquals(9L, adapter.getItemId(1));
        assertEquals("Cleaning", ((TextView) adapter.getView(0, null, parent).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("", ((TextView) adapter.getView(1, null, parent).findViewById(android.R.id.text1)).getText().toString());
        // Showing row 1 left the cursor there; that row's Assignment was given as an empty string,
        // yet the cursor reports it as null, which the adapter showed as an empty text.
        assertTrue(cursor.isNull(cursor.getColumnIndex("Assignment")));
        cursor.close();
    }
}
