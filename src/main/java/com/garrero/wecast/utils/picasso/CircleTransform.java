/*
 * Picasso transformation that makes a round image: it cuts the largest centred square from the
 * input, then paints it through a shader as a circle on a new transparent bitmap. The input and
 * the square are both recycled, so only the returned circle stays in use.
 */
package com.garrero.wecast.utils.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the centre square of the image into a circle; the corners become transparent.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Offsets centre the square, e.g. 300×200 gives size 200, x 50, y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        // createBitmap may return the source itself when the square is the whole image, which is
        // why recycling depends on the check below.
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        if (squared != source) {
            source.recycle();
        }

        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        squared.recycle();
        return circle;
    }

    /**
     * Picasso caches transformed images under this key.
     */
    @Override
    public String key() {
        return "circle";
    }
}
