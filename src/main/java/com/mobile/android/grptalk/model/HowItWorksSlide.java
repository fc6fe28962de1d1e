package com.mobile.android.grptalk.model;

/**
 * One onboarding page: an image with a title and a description below it.
 */
public class HowItWorksSlide {
    public int imageResId;
    public String title;
    public String description;
}
