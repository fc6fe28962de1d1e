/*
 * Draws a horizontal divider drawable beneath each visible list row except the last visible one,
 * spanning the list's width inside its padding. The drawable is chosen once, in the constructor,
 * from a string.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerDecoration(Context context,String acti) {
        Resources resources = context.getResources();
        // "home" in any letter case picks the full line drawable, and every other value picks the
        // half one. A null string throws here.
        if(acti.equalsIgnoreCase("home"))
            divider = resources.getDrawable(R.drawable.line_divider);
        else
            divider = resources.getDrawable(R.drawable.line_divider_half);
    }

    // Draws a divider below every child except the last
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stopping at childCount-1 skips the last visible child; with zero or one child nothing is
        // drawn.
        for (int i = 0; i < childCount-1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
