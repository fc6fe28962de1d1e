/*
 * Button that draws its text in the Roboto bold font file when it is inflated from layout XML,
 * passing the file name to TypefaceLoader.loadTypeface and setting the result.
 */
package com.zentador.grptalk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import com.mobile.android.grptalk.utils.TypefaceLoader;
import android.widget.Button;

@SuppressLint("AppCompatCustomView")
public class CustomButton_Bold extends Button{


    /**
     * Instances built in code skip applyFont and keep the platform's default typeface.
     */
    public CustomButton_Bold(Context context) {
        super(context);
    }

    public CustomButton_Bold(Context context, AttributeSet attrs){
        super(context,attrs);
        applyFont(context,"Roboto-Bold.ttf");

    }

    public CustomButton_Bold(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        applyFont(context,"Roboto-Bold.ttf");
    }


    /**
     * Sets whatever typeface the loader returns for fileName; the return value is true in every
     * case.
     */
    public boolean applyFont(Context context,String fileName){
        setTypeface(TypefaceLoader.loadTypeface(context, fileName));
        return true;
    }
}
