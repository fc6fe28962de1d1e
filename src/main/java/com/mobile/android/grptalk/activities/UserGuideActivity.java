/*
 * Shows a swipeable user guide built from four fixed images. onCreate first logs a "UserGuide"
 * event to Firebase Analytics and to the app events logger. It then sets up the toolbar with a
 * blank title and gives the image list to a UserGuideAdapter that backs the ViewPager. A
 * CirclePageIndicator is bound to that pager to show the current page. The back image and the
 * toolbar home item both leave through onBackPressed.
 */
package com.mobile.android.grptalk.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.adapters.UserGuideAdapter;
import com.mobile.android.grptalk.utils.CirclePageIndicator;
import com.mobile.android.grptalk.utils.PageIndicator;

import java.util.ArrayList;

public class UserGuideActivity extends BaseActivity {

    ViewPager viewPager;
    PageIndicator pageIndicator;
    ImageView backImage;
    ActionBar actionBar;
    UserGuideAdapter adapter;
    FirebaseAnalytics firebaseAnalytics;
    AppEventsLogger logger;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        // Only API 19 and above get the window flag change; older versions keep the default window
        // layout.
        if (android.os.Build.VERSION.SDK_INT < 19) {
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        logger = AppEventsLogger.newLogger(getApplicationContext());
        Bundle params = new Bundle();

        // The bundle is empty, so the analytics event carries only its name.
        firebaseAnalytics.logEvent("UserGuide", params);
        logger.logEvent("UserGuide");
        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(myChildToolbar);
        // getSupportActionBar returns the toolbar set just above, so it is not null here.
        actionBar = getSupportActionBar();
        // The title is set to an empty string, so the toolbar shows no title text.
        actionBar.setTitle("");

        backImage = (ImageView) findViewById(R.id.imgback);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The order in which resource ids are added here is the order of the pages in the guide,
        // from guide1 to guide4.
        ArrayList<Integer> images = new ArrayList<Integer>();
        images.add(R.drawable.guide1);
        images.add(R.drawable.guide2);
        images.add(R.drawable.guide3);
        images.add(R.drawable.guide4);

        adapter = new UserGuideAdapter(UserGuideActivity.this, images);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The indicator is bound to the pager only after the adapter is set, so it knows how many
        // pages there are.
        pageIndicator.setViewPager(viewPager);

        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back image; the event still goes on to the superclass,
            // and its result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
