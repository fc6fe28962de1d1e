/*
 * Shows a three-page introduction in a ViewPager with a circle indicator, then leads to sign-up.
 * The optional "deeplink" extra is kept in a field and forwarded unchanged to SignupActivity, and
 * the sign-up button replaces this screen with that activity.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.e;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.adapters.IntroPagerAdapter;
import com.zentador.grptalk.models.IntroSlide;
import com.zentador.grptalk.utils.CirclePageIndicator;
import com.zentador.grptalk.utils.PageIndicator;
import com.zentador.grptalk.utils.ViewUtils;

import java.util.ArrayList;

public class HowItworksActivity extends e {
    ViewPager viewPager;
    IntroPagerAdapter pagerAdapter;
    Toolbar toolbar;
    PageIndicator pageIndicator;
    Button signUpButton;
    FirebaseAnalytics analytics;
    ArrayList<IntroSlide> slides = new ArrayList<>();
    /**
     * Null when the launching Intent has no "deeplink" extra.
     */
    String deepLink;

    /**
     * Slides are added in display order, and each call appends three more, so it runs once, from
     * onCreate, before the adapter is built.
     */
    void addSlides() {
        IntroSlide introSlide = new IntroSlide();
        introSlide.imageResId = R.drawable.banner;
        introSlide.title = "Call more than 20 people";
        introSlide.description = "Get many people on one call. Do more with less.";
        slides.add(introSlide);

        IntroSlide introSlide2 = new IntroSlide();
        introSlide2.imageResId = R.drawable.dial_out;
        introSlide2.title = "Auto dial-out";
        introSlide2.description = "Just schedule the conference. Get a call when the conference begins. ";
        slides.add(introSlide2);

        IntroSlide introSlide3 = new IntroSlide();
        introSlide3.imageResId = R.drawable.call_management;
        introSlide3.title = "Simplify call management";
        introSlide3.description = "Forget complex PINs, bridgeline numbers, and expensive hardware. ";
        slides.add(introSlide3);
    }

    @Override
    public void onBackPressed() {
        // When a deep link is present, finish() is called before the default back handling.
        if (deepLink != null) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_itworks);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        a(toolbar);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle analyticsBundle = new Bundle();

        analytics.logEvent("HowitWorks", analyticsBundle);
        deepLink = getIntent().getStringExtra("deeplink");
        // Must come before creating IntroPagerAdapter, which receives the filled slides list.
        addSlides();

        pagerAdapter = new IntroPagerAdapter(this, slides);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        // The indicator is tied to the pager first, and the listener's three methods are all
        // empty.
        pageIndicator.setOnPageChangeListener(new ViewPager.f() {
            @Override
            public void a(int i) {

            }

            @Override
            public void a(int i, float v, int i1) {

            }

            @Override
            public void b(int i) {

            }
        });

        signUpButton = (Button) findViewById(R.id.btnSignUp);
        ViewUtils.styleView(signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HowItworksActivity.this, SignupActivity.class)
                        .putExtra("deeplink", deepLink));
                // Calling finish() after startActivity drops this screen from the back stack, so
                // back from sign-up does not return here; overridePendingTransition comes after
                // both so its slide animations apply to the switch.
                finish();
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
            }
        });
    }


}
