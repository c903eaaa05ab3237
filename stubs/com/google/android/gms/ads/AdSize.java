// Stand-in for the ad SDK's AdSize (the SDK is not served here): a banner of the given width in dp,
// with the height of a plain phone banner.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int widthDp;
    final int heightDp = 50;

    private AdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
