/*
 * A CheckBox that applies the Rubik-Regular font whenever it is built from layout attributes,
 * taking the Typeface from TypefaceLoader.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CustomCheckBox_Regular extends CheckBox {

    /**
     * Built in code without attributes, the check box keeps the default typeface because no font
     * is loaded here.
     */
    public CustomCheckBox_Regular(Context context) {
        super(context);
    }

    public CustomCheckBox_Regular(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface(context, "Rubik-Regular.ttf");
    }

    public CustomCheckBox_Regular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTypeface(context, "Rubik-Regular.ttf");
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
