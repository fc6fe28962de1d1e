package com.mobile.android.grptalk.searchIconLibrary.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public class RevealAnimations {
    public static int SHORT_DURATION = 150;
    public static int MEDIUM_DURATION = 400;
    public static int LONG_DURATION = 800;

    /**
     * Makes v visible at alpha 0 first so the fade always starts from fully transparent. A null
     * callback means no listener is attached at all.
     */
    public static void fadeIn(final View v, int duration, final RevealCallback callback) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);


        // Built only when a callback exists. Each hook asks the callback first and changes the
        // view's drawing cache only when the callback does not ask to skip.
        ViewPropertyAnimatorListener listener = callback != null
                ? new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        if (!callback.shouldSkipStartCache(view))
                            view.setDrawingCacheEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        if (!callback.shouldSkipEndCache(view))
                            view.setDrawingCacheEnabled(false);
                    }

                    @Override
                    public void onAnimationCancel(View view) {

                    }
                }
                : null;
        ViewCompat.animate(v)
                .alpha(1f)
                .setDuration((long) duration)
                .setListener(listener);
    }

    /**
     * Reads width and height before creating the reveal, so v must already be laid out. The radius
     * grows from 0 to the larger side, which covers the whole view. At density 2.0 the 24dp inset
     * is 48px, so a 1080px-wide view is revealed from x = 1032.
     */
    public static void circularReveal(final View v, final RevealCallback callback) {
        Animator anim =
                ViewAnimationUtils.createCircularReveal(
                        v,
                        // reveal centre sits 24dp in from the right edge
                        v.getWidth() - (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 24, v.getResources().getDisplayMetrics()),
                        v.getHeight() / 2,
                        0,
                        Math.max(v.getWidth(), v.getHeight()));

        v.setVisibility(View.VISIBLE);
        // Here callback must be non-null. Its boolean answers are not used; it is called only for
        // what it does.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.shouldSkipStartCache(v);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.shouldSkipEndCache(v);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                callback.shouldSkipCancelCache(v);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    public interface RevealCallback {
        boolean shouldSkipStartCache(View view);

        boolean shouldSkipEndCache(View view);
        boolean shouldSkipCancelCache(View view);
    }
}
