/*
 * Computes the pixel width and height for a video view from the video size, the decoded buffer
 * size, a sample aspect pair and a display ratio, following one of seven scaling modes.
 */
package com.zendavel.media.util;

import android.content.Context;
import android.content.res.Configuration;

public class ViewSizeUtil {
    /**
     * Values for screenType. An unlisted value leaves the possibly swapped video size unscaled,
     * the same as FILL.
     */
    public static final int BEST_FIT = 0;
    public static final int FIT_HORIZONTAL = 1;
    public static final int FIT_VERTICAL = 2;
    public static final int FILL = 3;
    public static final int ASPECT_RATIO_16_9 = 4;
    public static final int ASPECT_RATIO_4_3 = 5;
    public static final int ORIGINAL = 6;

    /**
     * Returns {width, height}, or null when the video or buffer area is zero.
     */
    public static int[] getProperViewSize(Context context, int screenType, int vwidth, int vheight, int bufferWidth, int bufferHeight,
                                             int sarNum, int sarDen, int dispWidth, int dispHeight) {
        int[] viewSize = new int[2];

        double dw = vwidth, dh = vheight;
        boolean isPortrait;

        // check if player should be displayed in portrait or landscape format
        isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Swaps the dimensions when the video's orientation differs from the device's; for
        // example, 1920x1080 viewed in portrait becomes 1080x1920.
        if (vwidth > vheight && isPortrait || vwidth < vheight && !isPortrait) {
            dw = vheight;
            dh = vwidth;
        }

        // sanity check
        if (dw * dh == 0 || bufferWidth * bufferHeight == 0) {
            return null;
        }

        // compute the aspect ratio
        double dar, dsar, sarWidth;

        // Unless the display ratio is exactly 1.0, it scales the sample numerator, and dividing by
        // sarDen then gives the effective aspect. Example: with display 4/3 and a sample pair of
        // 1/1, sarWidth is 1.333 and dsar is 1.333.
        dsar = (double) dispWidth / dispHeight;

        if(dsar == 1.0d){
            sarWidth = sarNum/1.0d;
        }else{
            sarWidth = (sarNum/1.0d) * dsar;
        }
        dsar = sarWidth / sarDen;
        dar =  dw / dh;

        switch (screenType) {
            case BEST_FIT:
                // Shrinks one side so the picture fits at ratio dsar. Example: dw 1920, dh 1080
                // (dar 1.78) and dsar 1.333 give dw = 1080 × 1.333 = 1440.
                if (dar < dsar) dh = dw / dsar;
                else dw = dh * dsar;
                break;
            case FIT_HORIZONTAL:
                dh = dw / dsar;
                break;
            case FIT_VERTICAL:
                dw = dh * dsar;
                break;
            case FILL:
                break;
            case ASPECT_RATIO_16_9:
                dsar = (double) 16 / 9;
                if (dar < dsar) dh = dw / dsar;
                else dw = dh * dsar;
                break;
            case ASPECT_RATIO_4_3:
                dsar = (double) 4 / 3;
                if (dar < dsar) dh = dw / dsar;
                else dw = dh * dsar;
                break;
            case ORIGINAL:
                // Uses the aspect pair itself, so the final step yields bufferWidth times the
                // display ratio (plain bufferWidth when that ratio is 1) by bufferHeight.
                dw = sarWidth;
                dh = sarDen;
                break;
        }

        // compute final size:
        viewSize[0] = (int) Math.ceil(dw * bufferWidth / sarNum);
        viewSize[1] = (int) Math.ceil(dh * bufferHeight / sarDen);

        return viewSize;
    }

}
