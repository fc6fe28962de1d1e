/*
 * Text label shown in the Roboto bold font whenever it comes from layout XML, via
 * TypefaceLoader.getTypeface.
 */
package com.zentador.grptalk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class CustomTextView_Bold extends TextView{


    /**
     * Instances built in code keep the default typeface, since only the XML constructors call
     * applyFont.
     */
    public CustomTextView_Bold(Context context) {
        super(context);
    }

    public CustomTextView_Bold(Context context,AttributeSet attrs){
        super(context,attrs);
        applyFont(context,"Roboto-Bold.ttf");

    }
    public CustomTextView_Bold(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        applyFont(context,"Roboto-Bold.ttf");
    }


    /**
     * Passes fileName to getTypeface and sets the result; it returns true unconditionally.
     */
    public boolean applyFont(Context context,String fileName){
        setTypeface(TypefaceLoader.getTypeface(context, fileName));
        return true;
    }



}
