/*
 * Text input that switches to the Roboto light font when created from layout XML, loading it
 * through TypefaceLoader.loadTypeface from the imported utils package.
 */
package com.zentador.grptalk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import com.mobile.android.grptalk.utils.TypefaceLoader;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class CustomEditText_Light extends EditText {
    /**
     * Code-created instances keep the default typeface because no font is applied here.
     */
    public CustomEditText_Light(Context context) {
        super(context);
    }

    public CustomEditText_Light(Context context, AttributeSet attrs){
        super(context,attrs);
        applyFont(context,"Roboto-Light.ttf");

    }

    public CustomEditText_Light(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        applyFont(context,"Roboto-Light.ttf");
    }


    /**
     * Applies the typeface that loadTypeface gives for fileName; the boolean result is always true
     * and carries no status.
     */
    public boolean applyFont(Context context,String fileName){
        setTypeface(TypefaceLoader.loadTypeface(context, fileName));
        return true;
    }
}
