package com.ixtavia.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Renders the ad bar that text ads are drawn on.
 */
final class AdBarRenderer {

    /**
     * The color of ad text.
     */
    static int textColor = Color.WHITE;

    private AdBarRenderer() {
    }

    /**
     * Renders a bar of the given size filled with the given background color.
     */
    static Drawable render(final Rect rect, final Context context, final int color) {
        // Each call makes a new ARGB_8888 bitmap at 4 bytes per pixel, so 320 by 48 takes 61,440
        // bytes. Width and height must be positive or createBitmap throws.
        final Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
