/*
 * Gives a view touch feedback by fading it to half opacity while it is pressed and back when the
 * touch ends or is cancelled. attachPressFeedback installs a listener that records the view's
 * alpha at attach time as the value to return to. API 11 and up animate through
 * ViewPropertyAnimator, while older releases use an AlphaAnimation kept in place after it ends.
 */
package com.mobile.android.grptalk.utils;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class ViewPressEffect {

    /**
     * Attaches a press feedback (opacity animation) to a view
     *
     * @param v the view you want to attach the press feedback to
     */
    public static void attachPressFeedback(View v) {
        // Replaces any touch listener already set on the view.
        v.setOnTouchListener(new PressFeedbackListener(v));
    }

    /**
     * OnTouch listener to handle changing opacity on a view while it is pressed.
     */
    private static class PressFeedbackListener implements View.OnTouchListener {

        final float normalAlpha = 1.0f;
        final float pressedAlpha = 0.5f;
        final int animDuration = 100;
        /**
         * Captured in the constructor on API 11 and up, so a view dimmed before attachment returns
         * to that dimmed level rather than to full opacity.
         */
        float originalAlpha = 1.0f;

        public PressFeedbackListener(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                originalAlpha = view.getAlpha();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        v.animate().setDuration(animDuration).alpha(pressedAlpha);
                    } else {
                        AlphaAnimation alpha = new AlphaAnimation(normalAlpha, pressedAlpha);
                        alpha.setDuration(animDuration);
                        alpha.setFillAfter(true);
                        v.startAnimation(alpha);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        v.animate().setDuration(animDuration).alpha(originalAlpha);
                        return false;
                    } else {
                        // Older releases fade back to normalAlpha rather than originalAlpha, and
                        // setFillAfter holds the end value.
                        AlphaAnimation alpha = new AlphaAnimation(pressedAlpha, normalAlpha);
                        alpha.setDuration(animDuration);
                        alpha.setFillAfter(true);
                        v.startAnimation(alpha);
                    }
            }
            // Returning false leaves the touch unconsumed, so the view's own handling, such as
            // clicks, still runs.
            return false;
        }
    }
}
