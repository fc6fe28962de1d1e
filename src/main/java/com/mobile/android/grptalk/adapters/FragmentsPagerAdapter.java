/*
 * Gives a ViewPager the fragments added through addFragment, in the order they were added. getItem
 * and getCount read only that list, so the pager has no pages until the first fragment is added.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentsPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;
    ArrayList titles;
    Activity activity;

    public FragmentsPagerAdapter(FragmentManager fm, ArrayList titles, Activity act) {
        super(fm);

        // The list starts empty, and its size is the page count.
        fragments = new ArrayList<>();

        this.titles = new ArrayList();

        this.titles = titles;

        activity=act;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for the position yet, and
        // it then keeps using the same instance.
        return this.fragments.get(position);
    }

    public void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
        // Tells the pager its page count changed, so the new page can be shown.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }
}
