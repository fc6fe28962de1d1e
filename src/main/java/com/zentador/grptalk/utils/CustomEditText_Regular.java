/*
 * Text input that uses the Roboto regular font when inflated from XML, fetched through
 * TypefaceLoader.getTypeface.
 */
package com.zentador.grptalk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class CustomEditText_Regular extends EditText {
    /**
     * No font is set on this path, so the default typeface remains until applyFont is called.
     */
    public CustomEditText_Regular(Context context) {
        super(context);
    }

    public CustomEditText_Regular(Context context, AttributeSet attrs){
        super(context,attrs);
        applyFont(context,"Roboto-Regular.ttf");

    }

    public CustomEditText_Regular(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        applyFont(context,"Roboto-Regular.ttf");
    }


    /**
     * Sets the typeface returned by getTypeface for fileName and returns true whatever happens.
     */
    public boolean applyFont(Context context,String fileName){
        setTypeface(TypefaceLoader.getTypeface(context, fileName));
        return true;
    }
}
