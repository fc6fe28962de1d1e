/*
 * A TextView that applies the Rubik-Medium font whenever it is built from layout attributes,
 * taking the Typeface from TypefaceLoader.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView_Medium extends TextView {

    /**
     * Built in code without attributes, the view keeps the default typeface because no font is
     * loaded here.
     */
    public CustomTextView_Medium(Context context) {
        super(context);
    }

    public CustomTextView_Medium(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface(context, "Rubik-Medium.ttf");
    }

    public CustomTextView_Medium(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTypeface(context, "Rubik-Medium.ttf");
    }

    /**
     * Returns true whatever TypefaceLoader hands back.
     */
    public boolean loadTypeface(Context context, String fontName) {
        Typeface tf = TypefaceLoader.loadTypeface(context, fontName);
        setTypeface(tf);
        return true;
    }
}
