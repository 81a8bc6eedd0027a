/*
 * Manages one Facebook Audience Network interstitial at a time, with a 45-minute lifetime kept in
 * SharedPreferences. initializeInterstitial discards any previous ad, requests a new one and
 * writes its expiry time. The listener sets mLoaded when the ad arrives and tears the ad down on
 * error or dismissal. isReadyToShow and showInterstitial both check the loaded state and the
 * stored expiry, and discard a stale ad. Every teardown goes through destroyAd, which also resets
 * mLoaded.
 */
package com.mivorio.dev540689.app529331;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FacebookInterstitialHelper extends InterstitialHelperBase {
    /**
     * The single live ad; it is null between teardown and the next initializeInterstitial.
     */
    InterstitialAd mInterstitial;
    /**
     * Set only by onAdLoaded for the current instance and cleared by destroyAd, so it tells a
     * finished load apart from one still in progress.
     */
    boolean mLoaded;
    private String mAdID = null;
    private final String mPrefsName;
    private final String mExpirationKey;
    /**
     * These fields hold the same preference file, key and lifetime that the methods below write
     * out as literals.
     */
    private final long mExpirationMillis;

    public FacebookInterstitialHelper(String adID) {
        mPrefsName = "com.mivorio.dev540689.app529331.fan_interstitial";
        mExpirationKey = "fanInterstitialAdExpiration";
        mExpirationMillis = 2700000L;
        mAdID = adID;
    }

    /**
     * While a load is still running (mLoaded false), nothing is torn down and the result is false.
     * If mLoaded is set but the SDK no longer reports a loaded ad, or the expiry has passed, the
     * ad and its stored expiry are cleared, so the next initializeInterstitial starts fresh.
     */
    @Override
    protected final boolean isReadyToShow(Context context) {
        boolean ready = false;
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // interstitials are only shown for installs from Google Play
        if (installerPackageName != null && installerPackageName.equals("com.android.vending")) {
            if (mInterstitial != null) {
                if (this.mLoaded && this.mInterstitial.isAdLoaded()) {
                    if (!isExpired(context)) {
                        ready = true;
                    } else {
                        destroyAd();
                        clearExpiration(context);
                    }
                } else if (this.mLoaded) {
                    destroyAd();
                    clearExpiration(context);
                }
            }
            return ready;
        } else {
            return false;
        }
    }

    @Override
    protected final int getIconResId() {
        return AdNetworkIcons.FACEBOOK;
    }

    /**
     * Returns true once a load request is under way, not when the ad has arrived.
     */
    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        boolean initialized = false;
        if (activity != null && isAdNetworkEnabled()) {
            // Clearing the old ad and expiry first keeps only one live instance and stops a stale
            // expiry from applying to the new ad.
            destroyAd();
            clearExpiration(activity.getApplicationContext());
            mInterstitial = new InterstitialAd(activity, mAdID);
            if (mInterstitial != null) {
                InterstitialAdListener listener = new InterstitialAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        final String action = "Ad failed";
                        if (!"".equals(mAdID)) {
                            Analytics.trackEvent("Facebook Interstitial", action, null);
                        }
                        destroyAd();
                        onAdFailed();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The identity check stops a late callback from an already destroyed
                        // instance from marking the current one as loaded.
                        if (FacebookInterstitialHelper.this.mInterstitial != null && ad == mInterstitial) {
                            mLoaded = true;
                            final String action = "Ad loaded";
                            if (!"".equals(mAdID)) {
                                Analytics.trackEvent("Facebook Interstitial", action, null);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        final String action = "Ad dismissed";
                        if (!"".equals(mAdID)) {
                            Analytics.trackEvent("Facebook Interstitial", action, null);
                        }
                        // The ad is destroyed before the base class is told the interstitial
                        // closed and the helper is dismissed.
                        destroyAd();
                        InterstitialHelperBase.notifyInterstitialClosed();
                        FacebookInterstitialHelper.this.onAdDismissed();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        final String action = "Ad clicked";
                        if (!"".equals(mAdID)) {
                            Analytics.trackEvent("Facebook Interstitial", action, null);
                        }
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        final String action = "Ad displayed";
                        if (!"".equals(mAdID)) {
                            Analytics.trackEvent("Facebook Interstitial", action, null);
                        }
                    }
                };
                mInterstitial.loadAd(mInterstitial.buildLoadAdConfig().withAdListener(listener).build());
                // the loaded ad expires after 45 minutes
                SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("com.mivorio.dev540689.app529331.fan_interstitial", Context.MODE_PRIVATE).edit();
                // The expiry is counted from the request time: a request at time t expires once
                // the clock passes t + 2700000 ms.
                edit.putLong("fanInterstitialAdExpiration", System.currentTimeMillis() + 2700000L);
                edit.apply();
            }
            if (this.mInterstitial != null) {
                initialized = true;
            }
            return initialized;
        }
        return false;
    }

    /**
     * onAdShown runs only when show() succeeds, and an expired ad is discarded instead of shown.
     */
    @Override
    protected final boolean showInterstitial(Activity activity) {
        if (isAdNetworkEnabled()) {
            if (!isExpired(activity.getApplicationContext())) {
                if (this.mInterstitial != null && this.mInterstitial.isAdLoaded()) {
                    boolean shown = mInterstitial.show();
                    if (shown) {
                        onAdShown(activity);
                    }
                    return shown;
                }
            } else {
                destroyAd();
                clearExpiration(activity.getApplicationContext());
            }
        }
        return false;
    }

    /**
     * mLoaded is reset even when there is no ad to destroy.
     */
    @Override
    protected final void destroyAd() {
        if (this.mInterstitial != null) {
            mInterstitial.destroy();
            this.mInterstitial = null;
        }
        this.mLoaded = false;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        destroyAd();
    }

    @Override
    public final String getNetworkName() {
        return "facebook";
    }

    @Override
    protected final boolean isAdNetworkEnabled() {
        return AdNetworkConfig.getInstance().isNetworkEnabled("facebook");
    }

    /**
     * -1 is the marker for no expiry recorded.
     */
    private static void clearExpiration(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("com.mivorio.dev540689.app529331.fan_interstitial", Context.MODE_PRIVATE).edit();
        edit.putLong("fanInterstitialAdExpiration", -1L);
        edit.apply();
    }

    /**
     * A missing key reads as -1, which counts as not expired. Example: with a stored expiry of
     * 1000, a clock of 1000 is still valid and 1001 is expired.
     */
    private static boolean isExpired(Context context) {
        long expiration = context.getSharedPreferences("com.mivorio.dev540689.app529331.fan_interstitial", Context.MODE_PRIVATE)
                .getLong("fanInterstitialAdExpiration", -1L);
        long currentTimeMillis = System.currentTimeMillis();
        if (expiration <= -1 || currentTimeMillis <= expiration) {
            return false;
        }
        return true;
    }
}
