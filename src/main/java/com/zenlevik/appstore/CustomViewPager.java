package com.zenlevik.appstore;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The store's category pager: a ViewPager that can also switch pages without the slide.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentItemWithoutAnim(int item) {
        setCurrentItem(item, false);
    }
}
