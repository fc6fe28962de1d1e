package com.mobile.android.grptalk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the source to a centered square and draws circles onto a new
 * bitmap of that size.
 */
public class ProfileTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        // The square's side is the shorter edge. For example, a 300x200 source gives size 200, x
        // 50 and y 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        // Crop a centered square out of the source
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // The source is recycled only when a new bitmap was cut from it. A crop covering the whole
        // image can return the source itself, and that bitmap is still drawn below.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setStrokeWidth(5);

        paint.setColor(Color.WHITE);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // The image fills a circle of radius half the side, and the 5-px ring drawn on it lies half
        // outside the bitmap edge. For example, size 200 gives r 100.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // Yellow ring on top of the image circle
        Paint paint2 = new Paint();
        paint2.setStrokeWidth(5);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(Color.YELLOW);
        paint2.setAntiAlias(true);

        canvas.drawCircle(r, r, r, paint2);

        squaredBitmap.recycle();
        return bitmap;
    }

    /**
     * This key labels the transformed result in Picasso's cache, so changing the drawing needs a
     * new key.
     */
    @Override
    public String key() {
        return "circle";
    }
}
