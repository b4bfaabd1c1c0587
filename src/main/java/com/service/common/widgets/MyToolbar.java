/*
 * A Toolbar that can hide its title and subtitle while keeping them. While showTitle is false, the
 * title setters store values in savedTitle and savedSubtitle instead of showing them.
 * setDisplayShowTitleEnabled(false) moves the visible values into those fields and blanks the bar,
 * and enabling it again displays the stored values.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class MyToolbar extends Toolbar {

    private boolean showTitle = true;
    private CharSequence savedTitle;
    private CharSequence savedSubtitle;

    @Override
    public void setSubtitle(int resId) {
        if (showTitle) {
            super.setSubtitle(resId);
        } else {
            savedSubtitle = getContext().getText(resId);
        }
    }

    @Override
    public void setTitle(int resId) {
        if (showTitle) {
            super.setTitle(resId);
        } else {
            savedTitle = getContext().getText(resId);

        }
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (showTitle) {
            super.setSubtitle(subtitle);
        } else {
            savedSubtitle = subtitle;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (showTitle) {
            super.setTitle(title);
        } else {
            savedTitle = title;
        }
    }

    /**
     * If the superclass constructor calls the overridden setters, showTitle is still false at that
     * point, because field initializers run only after super returns. Those values therefore land
     * in the saved fields, and these lines display them.
     */
    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (savedTitle != null) {
            super.setTitle(savedTitle);
        }
        if (savedSubtitle != null) {
            super.setSubtitle(savedSubtitle);
        }
    }

    public void setDisplayShowTitleEnabled(boolean val) {
        if (this.showTitle != val) {
            this.showTitle = val;
            // Restores the stored values, which may be null and then leave the bar blank.
            if (val) {
                super.setTitle(savedTitle);
                super.setSubtitle(savedSubtitle);
            } else {
                // Snapshots the visible values before blanking, so re-enabling brings them back.
                savedTitle = getTitle();
                savedSubtitle = getSubtitle();
                super.setTitle(null);
                super.setSubtitle(null);
            }
        }
    }
}
