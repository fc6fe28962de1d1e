/*
 * Shows three introductory slides in a swipeable pager with dot indicators, then sends the user on
 * to sign-up. onCreate logs the screen view, reads an optional deeplink extra, fills the slide
 * list and only then builds the pager over it. The Get Started button passes the deeplink on to
 * SignupActivity, logs a click event and finishes this screen.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.adapters.HowItWorksPagerAdapter;
import com.mobile.android.grptalk.model.HowItWorksSlide;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;

public class HowitWorksActivity extends AppCompatActivity {

    ViewPager viewPager;
    DotsIndicator dotsIndicator;
    HowItWorksPagerAdapter slidesAdapter;
    ArrayList<HowItWorksSlide> slides = new ArrayList<>();
    Button getStartedButton;
    FirebaseAnalytics analytics;
    AppEventsLogger eventLogger;

    /**
     * Taken from the launching intent's "deeplink" extra and null when that extra is absent; it is
     * forwarded to SignupActivity and checked on back.
     */
    String deeplink;

    void initViews() {
        // The adapter is built over slides, which addSlides has already filled by this point.
        slidesAdapter = new HowItWorksPagerAdapter(this, slides);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(slidesAdapter);

        dotsIndicator = (DotsIndicator) findViewById(R.id.indicator);
        dotsIndicator.setViewPager(viewPager);

        getStartedButton = (Button) findViewById(R.id.btngetStarted);
        ViewPressEffect.attachPressFeedback(getStartedButton);

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HowitWorksActivity.this, SignupActivity.class).putExtra("deeplink", deeplink));
                Bundle getStarted = new Bundle();
                analytics.logEvent("get_started_clicked", getStarted);
                eventLogger.logEvent("get_started_clicked");
                // Finishing here means back from sign-up does not return to these slides.
                finish();
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
            }
        });
    }

    /**
     * Slides appear in the pager in list order, so "Dial-out is faster" comes first, with the
     * ic_how_it1 slide second.
     */
    void addSlides() {
        HowItWorksSlide slideTwo = new HowItWorksSlide();
        slideTwo.imageResId = R.drawable.ic_how_it2;
        slideTwo.title = "Dial-out is faster";
        slideTwo.description = "Just answer a call to join! \n Schedule a conference or start now.";
        slides.add(slideTwo);

        HowItWorksSlide slideOne = new HowItWorksSlide();
        slideOne.imageResId = R.drawable.ic_how_it1;
        slideOne.title = "Connecting is simpler";
        slideOne.description = "All you need is your phone. \n No PINS, no bridge lines, no hardware.";
        slides.add(slideOne);

        HowItWorksSlide slideThree = new HowItWorksSlide();
        slideThree.imageResId = R.drawable.ic_how_it3;
        slideThree.title = "Call Control is easier";
        slideThree.description = "Know who’s on the call and who isn’t! \n Mute, unmute or add people to ongoing calls.";
        slides.add(slideThree);
    }

    @Override
    public void onBackPressed() {
        // When a deeplink is present, the activity is finished explicitly before the normal back
        // handling runs.
        if (deeplink != null) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_howit_works);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        eventLogger = AppEventsLogger.newLogger(getApplicationContext());
        Bundle screenBundle = new Bundle();
        analytics.logEvent("HowitWorks", screenBundle);
        eventLogger.logEvent("HowitWorks");

        deeplink = getIntent().getStringExtra("deeplink");

        // addSlides must run before initViews so the adapter starts with all three slides.
        addSlides();
        initViews();
    }
}
