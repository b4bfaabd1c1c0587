package res;

import com.service.meetingschedule.R;

/** Layouts of the place widgets. */
public abstract class AssignmentItem {
    /**
     * Aliases of the app's layout ids; renaming or removing a layout breaks compilation here.
     */
    public static final int editPlace = R.layout.edit_text_place;
    public static final int viewPlace = R.layout.view_place;
}
