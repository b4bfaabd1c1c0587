/*
 * A RelativeLayout list row that implements Checkable with a stored flag, showing a checked
 * background colour resource when set and removing the background when cleared.
 */
package com.service.common.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import app.cursorlist.ColorRes;

public class ListItemClickable extends RelativeLayout implements  Checkable {
    protected boolean checked;
    protected Context context;

    public ListItemClickable(Context ctx, AttributeSet atrs) {
        super(ctx, atrs);
        context = ctx;
    }


    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean value) {
        this.checked = value;
        // Clearing also drops any background set in XML. setBackground exists from API 16, and
        // older versions use setBackgroundDrawable.
        if (value) {
            setBackgroundResource(ColorRes.itemChecked);
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                setBackground(null);
            } else {
                setBackgroundDrawable(null);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
