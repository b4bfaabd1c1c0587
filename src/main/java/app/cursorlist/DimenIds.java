/*
 * Holds the app's dimension resource ids for the margins of cards and lists; the sizes are read
 * from the resources at run time.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

/** Margins of cards and lists. */
public abstract class DimenIds {
    public static final int listInset = R.dimen.listInset;
    public static final int marginCard = R.dimen.marginCard;
    public static final int marginCardInner = R.dimen.marginCardInner;
    public static final int marginCardMiddle = R.dimen.marginCardMiddle;
    public static final int marginList = R.dimen.marginList;
}
