/*
 * Scales a bitmap to fit inside a destination box while keeping its proportions.
 */
package com.dratavel.lib.utils;

import android.graphics.Bitmap;

/**
 * Bitmap scaling to a destination size.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        // Keep the aspect ratio and fit entirely inside the destination size
        FIT
    }

    // Null for a null or empty bitmap
    public static Bitmap createScaledBitmap(Bitmap src, int dstW, int dstH, ScalingLogic logic) {
        if (src == null || src.getWidth() <= 0 || src.getHeight() <= 0) return null;
        // The smaller ratio fits both sides: 400x200 into 100x100 gives 0.25 and a 100x50 result,
        // and Math.max keeps each side at least one pixel.
        float scale = Math.min((float) dstW / src.getWidth(), (float) dstH / src.getHeight());
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        return Bitmap.createScaledBitmap(src, w, h, true);
    }
}
