/*
 * Shows four guide images in a ViewPager through GuideAdapter, with a CirclePageIndicator bound to
 * the pager, and logs a "UserGuide" analytics event when the screen opens; both the toolbar back
 * image and the home menu item go back.
 */
package com.zentador.grptalk.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.adapters.GuideAdapter;
import com.zentador.grptalk.utils.CirclePageIndicator;
import com.zentador.grptalk.utils.PageIndicator;

import java.util.ArrayList;

public class UserGuideActivity extends BaseActivity {
    ViewPager pager;
    GuideAdapter guideAdapter;
    android.support.v7.app.ActionBar actionBar;
    ImageView backImage;
    PageIndicator pageIndicator;
    FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        final Bundle params = new Bundle();
        analytics.logEvent("UserGuide",params);//Analytics

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.a("");
        backImage = (ImageView) findViewById(R.id.imgback);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The order of the adds sets the page order; the initial capacity of 4 matches the four
        // images.
        ArrayList<Integer> images = new ArrayList<>(4);
        images.add(R.drawable.guide1);
        images.add(R.drawable.guide2);
        images.add(R.drawable.guide3);
        images.add(R.drawable.guide4);
        guideAdapter = new GuideAdapter(this, images);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(guideAdapter);

        // The indicator is bound to the pager after the adapter is set, so the pager already has
        // its pages.
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        // All three callbacks are empty, so page changes trigger nothing beyond the indicator
        // itself.
        pageIndicator.setOnPageChangeListener(new ViewPager.f() {
            @Override
            public void a(int position) {
            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void b(int state) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item goes back, then the default handling runs.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
