package com.mobile.android.grptalk.utils;

import androidx.viewpager.widget.ViewPager;

/**
 * Contract for an indicator that follows a ViewPager. It receives page changes itself and can pass
 * them on to a separate listener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view
     */
    public void setViewPager(ViewPager view);

    /**
     * <p>Set a page change listener.</p>
     *
     * @param listener listener to set
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
