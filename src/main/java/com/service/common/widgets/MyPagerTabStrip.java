/*
 * A ViewPager decor tab strip that applies the app accent colour to its indicator and fixed colour
 * resources to its background and text at construction.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.service.common.AppUtils;

import app.cursorlist.ColorRes;

@ViewPager.DecorView
public class MyPagerTabStrip extends PagerTabStrip {


    public MyPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTabIndicatorColor(AppUtils.getAccentColor(context));
        // Resources.getColor(int) resolves the colour without a theme.
        setBackgroundColor(context.getResources().getColor(ColorRes.tabStripBackground));
        setTextColor(context.getResources().getColor(ColorRes.tabStripText));
    }

}
