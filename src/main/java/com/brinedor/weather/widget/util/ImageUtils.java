/*
 * Bitmap helpers for the widget: loading a stored background, shrinking a bitmap by an integer
 * factor, and drawing text into a bitmap sized to fit it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;

public class ImageUtils {

    /**
     * Null when there is no such file or it is no image.
     */
    public static Bitmap loadBitmap(String path) {
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    /**
     * Scales the bitmap down to 1/scale of its size, so a RemoteViews bitmap stays small. Null stays null.
     */
    public static Bitmap processBitmap(Bitmap bitmap, int scale) {
        if (bitmap == null) {
            return null;
        }
        // Integer division with a floor of one pixel: a 101 x 50 bitmap at scale 2 becomes 50 x
        // 25, and a 1 x 1 bitmap stays 1 x 1; scale 0 throws ArithmeticException.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / scale),
                Math.max(1, bitmap.getHeight() / scale), true);
    }

    /**
     * Draws the text in a bitmap just large enough to hold it.
     */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface, int textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // Ascent is negative, so descent - ascent is the full line height, and drawing at y =
        // -ascent puts the top of the ascent at row 0; ascent -30.2 and descent 7.8 give a bitmap
        // 38 px high with the baseline at 30.2.
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
