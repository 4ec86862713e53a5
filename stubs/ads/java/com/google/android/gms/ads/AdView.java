// Stand-in for the not-served Google Mobile Ads SDK: loads succeed and show nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    /** Nothing is loaded into the view, so there is nothing to release. */
    public void destroy() {}

    public void loadAd(AdRequest request) {
        if (adUnitId == null || adSize == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
    }
}
