/*
 * A checkable list row that also shows or hides a check image, alongside the background from
 * ListItemClickable.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.cursorlist.IdRes;

public class RowCheckClickable extends ListItemClickable {
    private ImageView checkView = null;

    public RowCheckClickable(Context ctx, AttributeSet atrs) {
        super(ctx, atrs);
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The image is looked up on the first call. If it is absent, only the background changes,
        // and the lookup is tried again on the next call.
        if (checkView == null) {
            checkView = findViewById(IdRes.imgCheck);
            if (checkView == null) return;
        }
        // GONE takes the image out of the layout, so it reserves no space when unchecked.
        checkView.setVisibility(checked ?  VISIBLE: GONE);
    }
}
