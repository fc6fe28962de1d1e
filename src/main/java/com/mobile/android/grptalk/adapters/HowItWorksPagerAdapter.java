package com.mobile.android.grptalk.adapters;

import android.app.Activity;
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

/**
 * One ViewPager page per HowItWorksSlide, showing its image, middle text and bottom text.
 */
public class HowItWorksPagerAdapter extends PagerAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<HowItWorksSlide> slides;

    public HowItWorksPagerAdapter(Activity activity, ArrayList<HowItWorksSlide> arrayList) {
        this.activity = activity;
        this.slides = arrayList;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // "layout_inflater" is the service name behind Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
        View inflate = this.inflater.inflate(R.layout.list_item_howitworks, viewGroup, false);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.imgScren);
        TextView textView = (TextView) inflate.findViewById(R.id.txtBottom);
        TextView textView2 = (TextView) inflate.findViewById(R.id.txtMiddile);
        imageView.setImageResource(this.slides.get(position).imageResId);
        textView.setText(this.slides.get(position).description);
        textView2.setText(this.slides.get(position).title);
        ((ViewPager) viewGroup).addView(inflate);
        // PagerAdapter leaves adding the page to the adapter. The returned view doubles as the
        // page key.
        return inflate;
    }

    /**
     * The cast requires the root of list_item_howitworks to be a LinearLayout.
     */
    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        ((ViewPager) viewGroup).removeView((LinearLayout) obj);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // The key is the page view itself, so identity comparison is enough.
        return view == ((LinearLayout) obj);
    }

    @Override
    public int getCount() {
        return this.slides.size();
    }
}
