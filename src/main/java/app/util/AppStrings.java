package app.util;

import com.service.meetingschedule.R;

/** Texts of the messages and labels built in app.util. */
public abstract class AppStrings {
    public static final int error = R.string.error;
    public static final int labelSuffix = R.string.labelSuffix;
    public static final int messageFirstLine = R.string.messageFirstLine;
    public static final int messageSecondLine = R.string.messageSecondLine;
    public static final int noActivityFound = R.string.noActivityFound;
}
