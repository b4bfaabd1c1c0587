package app.res;

import com.service.meetingschedule.R;

/** Theme attributes of the popup menus. */
public abstract class StyleResources {
    public static final int popupMenuStyle = R.attr.popupMenuStyle;
}
