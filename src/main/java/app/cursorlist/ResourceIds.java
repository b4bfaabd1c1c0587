/*
 * Exposes three int resource identifiers, assigned once in the static initializer below.
 */
package app.cursorlist;

public abstract class ResourceIds {
    public static final int iconResId;
    public static final int titleResId;
    public static final int summaryResId;

    static {
        iconResId = 2130968660;
        titleResId = 2130968667;
        summaryResId = 2130968668;
    }
}
