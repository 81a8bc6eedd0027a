package com.mivorio.dev540689.app529331;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FacebookInterstitialHelper extends InterstitialHelperBase {
    InterstitialAd mInterstitial;
    boolean mLoaded;
    private String mAdID = null;
    private final String mPrefsName;
    private final String mExpirationKey;
    private final long mExpirationMillis;

    public FacebookInterstitialHelper(String adID) {
        mPrefsName = "com.mivorio.dev540689.app529331.fan_interstitial";
        mExpirationKey = "fanInterstitialAdExpiration";
        mExpirationMillis = 2700000L;
        mAdID = adID;
        new StringBuilder("FacebookInterstitialHelper - adID ").append(mAdID);
    }

    @Override
    protected final boolean isReadyToShow(Context context) {
        boolean ready = false;
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // interstitials are only shown for installs from Google Play
        if (installerPackageName != null && installerPackageName.equals("com.android.vending")) {
            new StringBuilder("isReadyToShowInterstitial - mLoaded is : ").append(mLoaded);
            new StringBuilder("isReadyToShowInterstitial - context is : ").append(context);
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

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        boolean initialized = false;
        new StringBuilder("initializeInterstitial - activity is : ").append(activity);
        if (activity != null && isAdNetworkEnabled()) {
            destroyAd();
            clearExpiration(activity.getApplicationContext());
            mInterstitial = new InterstitialAd(activity, mAdID);
            if (mInterstitial != null) {
                InterstitialAdListener listener = new InterstitialAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        new StringBuilder("Facebook onError - Ad failed to load. Code: ").append(adError.getErrorCode()).append(" - ").append(adError.getErrorMessage());
                        final String s = "Ad failed";
                        if (!"".equals(mAdID)) {
                            Analytics.trackEvent("Facebook Interstitial", s, null);
                        }
                        destroyAd();
                        onAdFailed();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (FacebookInterstitialHelper.this.mInterstitial != null && ad == mInterstitial) {
                            mLoaded = true;
                            final String s = "Ad loaded";
                            if (!"".equals(mAdID)) {
                                Analytics.trackEvent("Facebook Interstitial", s, null);
                            }
                        }
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        final String s = "Ad dismissed";
                        if (!"".equals(mAdID)) {
                            Analytics.trackEvent("Facebook Interstitial", s, null);
                        }
                        destroyAd();
                        InterstitialHelperBase.notifyInterstitialClosed();
                        FacebookInterstitialHelper.this.onAdDismissed();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        final String s = "Ad clicked";
                        if (!"".equals(mAdID)) {
                            Analytics.trackEvent("Facebook Interstitial", s, null);
                        }
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        final String s = "Ad displayed";
                        if (!"".equals(mAdID)) {
                            Analytics.trackEvent("Facebook Interstitial", s, null);
                        }
                    }
                };
                mInterstitial.loadAd(mInterstitial.buildLoadAdConfig().withAdListener(listener).build());
                // the loaded ad expires after 45 minutes
                SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("com.mivorio.dev540689.app529331.fan_interstitial", 0).edit();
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

    @Override
    protected final boolean showInterstitial(Activity activity) {
        new StringBuilder("showInterstitial - activity is : ").append(activity);
        if (isAdNetworkEnabled()) {
            if (!isExpired(activity.getApplicationContext())) {
                if (this.mInterstitial != null && this.mInterstitial.isAdLoaded()) {
                    new StringBuilder("showInterstitial - mInterstitial is : ").append(mInterstitial);
                    boolean shown = mInterstitial.show();
                    if (shown) {
                        onAdShown((Context) activity);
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
        new StringBuilder("onActivityDestroyed - activty: ").append(activity);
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

    private static void clearExpiration(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("com.mivorio.dev540689.app529331.fan_interstitial", 0).edit();
        edit.putLong("fanInterstitialAdExpiration", -1L);
        edit.apply();
    }

    private static boolean isExpired(Context context) {
        long expiration = context.getSharedPreferences("com.mivorio.dev540689.app529331.fan_interstitial", 0)
                .getLong("fanInterstitialAdExpiration", -1L);
        long currentTimeMillis = System.currentTimeMillis();
        if (expiration <= -1 || currentTimeMillis <= expiration) {
            return false;
        }
        return true;
    }
}
