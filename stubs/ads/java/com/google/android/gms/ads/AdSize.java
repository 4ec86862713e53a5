// Stand-in for the not-served Google Mobile Ads SDK: loads succeed and show nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Anchored adaptive banner: 15% of the screen height, kept between 50 and 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int h = Math.round(context.getResources().getConfiguration().screenHeightDp * 0.15f);
        return new AdSize(width, Math.max(50, Math.min(90, h)));
    }
}
