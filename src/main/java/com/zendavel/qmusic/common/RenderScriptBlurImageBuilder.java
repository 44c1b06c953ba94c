/*
 * Both methods return a new bitmap the size of the source and do not write to the source. blur()
 * runs the intrinsic blur on an ARGB_8888 copy and falls back to fastBlur() if any step throws.
 * fastBlur() shrinks the image, box-blurs the pixel array horizontally and then vertically twice,
 * and scales the result back up.
 */
package com.zendavel.qmusic.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.lanmetro.debugtools.DebugLog;

/**
 * Blurred copies of a cover for the player background: blur() with RenderScript's intrinsic blur,
 * fastBlur() in plain Java on a scaled-down copy.
 */
public class RenderScriptBlurImageBuilder {

    /**
     * ScriptIntrinsicBlur accepts radii up to 25, so this value is in range.
     */
    private static final float BLUR_RADIUS = 20f;
    /**
     * Each side is divided by this, so a 400x300 cover is blurred at 100x75.
     */
    private static final int SCALE_DOWN = 4;

    public static Bitmap blur(Context context, Bitmap bitmap) {
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        try {
            RenderScript rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, output);
            // The intrinsic reads input and writes to a separate allocation of the same type. That
            // result is then copied back over output.
            Allocation result = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(BLUR_RADIUS);
            script.setInput(input);
            script.forEach(result);
            result.copyTo(output);
            rs.destroy();
            return output;
        } catch (Throwable e) {
            // RenderScript is missing where no native runtime exists: the Java blur does the same job.
            DebugLog.log(e);
            return fastBlur(bitmap);
        }
    }

    /**
     * Box blur (two passes, radius 3) of a quarter-size copy, scaled back up.
     */
    public static Bitmap fastBlur(Bitmap bitmap) {
        // Each side is kept at one pixel or more, so a 3-pixel-wide image still blurs at width 1
        // rather than zero.
        int width = Math.max(1, bitmap.getWidth() / SCALE_DOWN);
        int height = Math.max(1, bitmap.getHeight() / SCALE_DOWN);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Repeating the two box passes gives a smoother, wider blur than a single pass.
        for (int pass = 0; pass < 2; pass++) {
            pixels = boxBlur(pixels, width, height, 3, true);
            pixels = boxBlur(pixels, width, height, 3, false);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(blurred, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    private static int[] boxBlur(int[] in, int width, int height, int radius, boolean horizontal) {
        int[] out = new int[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = -radius; k <= radius; k++) {
                    int px = horizontal ? x + k : x;
                    int py = horizontal ? y : y + k;
                    // Neighbours past the edge are skipped, and count covers only the pixels used.
                    // For example, x = 0 averages 4 pixels, not 7, and k = 0 always keeps count
                    // above zero.
                    if (px < 0 || py < 0 || px >= width || py >= height)
                        continue;
                    int c = in[py * width + px];
                    // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                out[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return out;
    }
}
