// Stand-in for the ad SDK's AdView (the SDK is not served here): an empty view of the banner's size
// that fetches no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void loadAd(AdRequest adRequest) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        if (adSize == null)
            setMeasuredDimension(0, 0);
        else
            setMeasuredDimension((int) (adSize.widthDp * density), (int) (adSize.heightDp * density));
    }
}
