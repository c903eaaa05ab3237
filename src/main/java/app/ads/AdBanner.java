package app.ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.cyvirel.luckyclockfree2.R;

import java.util.ArrayList;
import java.util.List;

import app.utils.AppHelper;

public class AdBanner {

    /**
     * Hides the container when no network is connected. With ensureOrientation set, the banner is
     * kept only in portrait; any other orientation hides it.
     */
    public static void showBannerAd(Activity activity, final FrameLayout layout,boolean ensureOrientation) {
        if (activity == null || activity.isFinishing())
            return;

        if (layout == null)
            return;

        boolean b_network_connected = AppHelper.isNetworkConnected(activity);
        if (!b_network_connected) {
            layout.setVisibility(View.GONE);
            return;
        }

        if (ensureOrientation) {
            if (!AppHelper.isFinishingOrPortrait(activity)) {
                layout.setVisibility(View.GONE);
                return;
            }
        }

        String appid = activity.getString(R.string.appid);
        // MobileAds is initialized only when the appid resource is non-blank. Loading is still
        // scheduled either way.
        if (appid != null && !appid.trim().isEmpty()) {
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    MobileAds.setAppMuted(true);//mute the sound!
                }
            });
        }

        //then choose to load ad.
        layout.post(new Runnable() {
            @Override
            public void run() {
                // Posting to the layout defers loading until after layout, so getBannerSize can
                // read the container's measured width.
                loadBannerAd(activity, layout);
            }
        });
    }

    /**
     * return banner size Adjust to the screen size.
     */
    private static AdSize getBannerSize(Activity activity, FrameLayout adContainerView) {
        if (adContainerView == null)
            return null;

        // Determine the screen width (less decorations) to use for the ad width.
        // If the ad hasn't been laid out, default to the full screen width
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Uses the container width in pixels, or the screen width if the container has not been
        // laid out yet (width 0). Example: 1080 px at density 2.75 gives 392 dp, truncated from
        // 392.7.
        float adWidthPixels = adContainerView.getWidth();
        if (adWidthPixels == 0)
            adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity, adWidth);
    }

    //ensure always use not null activity.
    private static void loadBannerAd(Activity activity, FrameLayout layout) {
        if (activity == null || activity.isFinishing() || layout ==null)
            return;

        try {
            AdView adView = new AdView(activity);
            adView.setAdUnitId(activity.getString(R.string.admob_unit_id_320));
            // Clearing first keeps exactly one AdView in the container across repeated calls.
            layout.removeAllViews();// remove the tmp ad view.
            layout.addView(adView);// add whole and attached after constructed.
            if (!layout.isShown())
                layout.setVisibility(View.VISIBLE);

            AdSize adSize = getBannerSize(activity, layout);
            if (adSize == null)
                return;
            adView.setAdSize(adSize);

            AdRequest adRequest = new AdRequest.Builder().build();

            //register the test device id.
            List<String> testDeviceIds = new ArrayList<>();
            // The test device list is set globally before loadAd, so this request already uses it.
            testDeviceIds.add(activity.getResources().getString(R.string.test_device_id_mi_max3));
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            // Start loading the ad
            adView.loadAd(adRequest);
        } catch (Exception e) {
            // Any failure while building or loading hides the container.
            e.printStackTrace();
            layout.setVisibility(View.GONE);
        }
    }
}
