/*
 * Supplies the pages of a how-it-works ViewPager, one per slide, each page showing an image, a
 * title and a description inflated from list_item_howitworks. instantiateItem builds a page, adds
 * it to the pager and returns the page view itself as the key. isViewFromObject matches keys by
 * identity, and destroyItem removes that same view.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.model.HowItWorksSlide;

import java.util.ArrayList;

public class HowItWorksPagerAdapter extends PagerAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<HowItWorksSlide> slides;

    public HowItWorksPagerAdapter(Activity activity, ArrayList<HowItWorksSlide> slideList) {
        this.activity = activity;
        this.slides = slideList;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // The inflater is fetched again for every page. The page is inflated with attach set to
        // false and then added by hand, so it joins the pager only once.
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View page = this.inflater.inflate(R.layout.list_item_howitworks, viewGroup, false);
        ImageView imageView = (ImageView) page.findViewById(R.id.imgScren);
        TextView descriptionView = (TextView) page.findViewById(R.id.txtBottom);
        TextView titleView = (TextView) page.findViewById(R.id.txtMiddile);
        imageView.setImageResource(this.slides.get(position).imageResId);
        descriptionView.setText(this.slides.get(position).description);
        titleView.setText(this.slides.get(position).title);
        ((ViewPager) viewGroup).addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
        ((ViewPager) viewGroup).removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // The page count follows the slide list, which is held by reference.
        return this.slides.size();
    }
}
