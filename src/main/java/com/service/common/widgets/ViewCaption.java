/*
 * A RelativeLayout that inflates the caption layout into itself and keeps the title TextView from
 * it. When XML attributes are given they set the title text and, if the flag attribute is true,
 * clear the title's margins. The setters and getter then read or change that one TextView, doing
 * nothing or returning null when the inflated layout has no view with the title id.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;
import app.cursorlist.StyleableRes;

/**
 * Displays a title caption.
 */
public class ViewCaption extends RelativeLayout {

    /**
     * Stays null when the inflated layout has no view with the title id.
     */
    private android.widget.TextView titleView = null;

    public ViewCaption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewCaption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated views its children, so findViewById on this
        // finds the title.
        inflater.inflate(LayoutRes.VIEW_CAPTION, this, true);
        this.titleView = (TextView) findViewById(IdRes.TITLE);
        TypedArray a;

        if (null != attrs) {
            a = context.obtainStyledAttributes(attrs, StyleableRes.VIEW_CAPTION);
            if (null != titleView) {
                // A missing title attribute yields null, which leaves the TextView empty.
                titleView.setText(a.getString(StyleableRes.VIEW_CAPTION_TITLE));
                if (a.getBoolean(StyleableRes.VIEW_CAPTION_FLAG, false)) {
                    // With the flag set, all four margins become zero; writing the params back
                    // with setLayoutParams makes the change take effect in layout.
                    MarginLayoutParams layoutParams = (MarginLayoutParams) titleView.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    titleView.setLayoutParams(layoutParams);
                }

            }
            // The TypedArray goes back to the shared pool and must not be read after this.
            a.recycle();
        }
    }

    public void setTitle(int id) {
        if (null != this.titleView) {
            this.titleView.setText(id);
        }
    }

    public void setTitle(String text) {
        if (null != this.titleView) {
            this.titleView.setText(text);
        }
    }

    /**
     * @return title text
     */
    public String getTitle(){
        if (null != this.titleView) {
           return  this.titleView.getText().toString();
        }
        return  null;
    }

    /**
     * Shows the TextView's error indicator with this text; passing null clears it.
     */
    public void setError(CharSequence errorText) {
        this.titleView.setError(errorText);

    }
}
