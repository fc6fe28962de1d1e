/*
 * Builds a Typeface from a font file in the app's assets, creating a new instance on every call.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceLoader {

    public static Typeface loadTypeface(Context context, String fontPath) {
        return Typeface.createFromAsset(context.getAssets(), fontPath);
    }
}
