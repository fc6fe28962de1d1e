/*
 * Feeds a ViewPager one page for each drawable resource id in the list, and each page shows its
 * image. instantiateItem inflates the page, adds it to the pager and returns the view itself as
 * the page key. destroyItem and isViewFromObject cast that key to LinearLayout, so the root of
 * list_item_userguided has to be a LinearLayout.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mobile.android.grptalk.R;

import java.util.ArrayList;

public class UserGuideAdapter extends PagerAdapter {
    private ArrayList<Integer> imageIds;
    private Activity activity;
    private LayoutInflater inflater;

    public UserGuideAdapter(Activity activity, ArrayList<Integer> imageIds){
        this.activity=activity;
        this.imageIds=imageIds;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is fetched again for every page created.
        inflater=(LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.list_item_userguided,container,false);
        ImageView screenImage = (ImageView)view.findViewById(R.id.imgScren);
        // The list holds drawable resource ids, and the page count is the list size.
        screenImage.setImageResource(imageIds.get(position).intValue());
        ((ViewPager) container).addView(view);
        // The view itself is the key the pager hands back to destroyItem and isViewFromObject.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches its key only when they are the same view instance.
        return view == ((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return imageIds.size();
    }
}
