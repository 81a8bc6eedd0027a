/*
 * Shows a Facebook Audience Network banner inside the adHeader container of a view, and reports
 * the SDK's callbacks to analytics and the base class. loadBanner stores the activity and root
 * view, creates the AdView and starts loading it with this object as listener. onError uses the
 * stored activity and root view to hand control back through onBannerLoadFailed, and onAdLoaded
 * calls onBannerLoaded. onActivityDestroyed tears the AdView down again.
 */
package com.mivorio.dev540689.app529331;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FacebookBannerHelper extends BannerHelperBase implements AdListener {
    /**
     * The placement ID passed to every new AdView.
     */
    private String mAdID = null;
    /**
     * The AdView being loaded; callbacks from any other Ad instance are ignored.
     */
    private AdView mBanner = null;
    private Activity mActivity = null;
    /**
     * The root view that onError passes to onBannerLoadFailed; failure is reported only while it
     * is set.
     */
    private View mRootView = null;

    public FacebookBannerHelper(String adID) {
        mAdID = adID;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.facebook_audience_network_layout;
    }

    @Override
    protected final boolean isBannerEnabled() {
        return true;
    }

    /**
     * Returns true once a load request has been issued; the actual result arrives later through
     * onAdLoaded or onError. Any Throwable while building the banner makes it return false.
     */
    @Override
    protected final boolean loadBanner(Activity activity, View view) {
        String installerPackageName = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        // banners are only loaded for installs from Google Play
        if (installerPackageName != null && installerPackageName.equals("com.android.vending")) {
            try {
                mActivity = activity;
                mRootView = view;
                boolean loaded = false;
                if (view != null) {
                    LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.adHeader);
                    if (linearLayout != null) {
                        String adID = mAdID;
                        // The 50-high size is the default; it is kept when there is no container
                        // or when the measured height is not positive.
                        AdSize adSize = AdSize.BANNER_HEIGHT_50;
                        if (activity != null) {
                            LinearLayout container = AdManager.getBannerContainer(activity);
                            if (container != null) {
                                int height = AdManager.getBannerHeight(container);
                                if (height > 0) {
                                    // Example: a measured height of 60 selects BANNER_HEIGHT_90,
                                    // and 40 or 50 keeps BANNER_HEIGHT_50.
                                    if (height <= 50) {
                                        adSize = AdSize.BANNER_HEIGHT_50;
                                    } else {
                                        adSize = AdSize.BANNER_HEIGHT_90;
                                    }
                                }
                            }
                        }
                        mBanner = new AdView(activity, adID, adSize);
                        if (mBanner != null) {
                            mBanner.setId(R.id.adView);
                            linearLayout.addView(mBanner);
                            mBanner.loadAd(mBanner.buildLoadAdConfig().withAdListener(this).build());
                            loaded = true;
                        }
                    }
                }
                return loaded;
            } catch (Throwable e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Finds the last AdView child in the activity's adHeader container and destroys it. The stored
     * activity is cleared only when it is the one being destroyed.
     */
    @Override
    protected final void onActivityDestroyed(Activity activity) {
        if (activity != null) {
            LinearLayout linearLayout;
            AdView adView;
            if (activity != null && (linearLayout = (LinearLayout) activity.findViewById(R.id.adHeader)) != null) {
                int childCount = linearLayout.getChildCount();
                adView = null;
                for (int i = 0; i < childCount; i++) {
                    View childAt = linearLayout.getChildAt(i);
                    if (childAt instanceof AdView) {
                        adView = (AdView) childAt;
                    }
                }
            } else {
                adView = null;
            }
            if (adView != null) {
                adView.removeAllViews();
                adView.destroy();
            }
            if (activity == this.mActivity) {
                this.mActivity = null;
                return;
            }
        }
    }

    /**
     * Destroys the banner first, so that onAdLoaded cannot match it later, then reports the
     * failure to the base class.
     */
    @Override
    public final void onError(Ad ad, AdError adError) {
        if (ad == this.mBanner) {
            logEvent("Ad failed");
            if (this.mBanner != null) {
                mBanner.destroy();
                this.mBanner = null;
            }
            if (mRootView != null) {
                onBannerLoadFailed(mActivity, mRootView);
            }
        }
    }

    @Override
    public final void onAdLoaded(Ad ad) {
        if (ad == mBanner) {
            this.logEvent("Ad loaded");
            onBannerLoaded();
        }
    }

    @Override
    public final void onAdClicked(Ad ad) {
        this.logEvent("Ad clicked");
    }

    @Override
    public final void onLoggingImpression(Ad ad) {
        this.logEvent("Ad shown");
    }

    /**
     * Events are sent only while analytics has not been disabled through the base-class flag.
     */
    private void logEvent(final String value) {
        if (!this.mAnalyticsDisabled) {
            Analytics.trackEvent("Facebook Audience Network Banner", value, null);
        }
    }
}
