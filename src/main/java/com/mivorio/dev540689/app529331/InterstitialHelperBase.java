package com.mivorio.dev540689.app529331;

import android.app.Activity;
import android.content.Context;

/**
 * An interstitial ad network. Nothing in the app shows interstitials yet, so the hooks the
 * helpers call on dismiss, failure and show have nobody to tell and do nothing.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isReadyToShow(Context context);

    protected abstract int getIconResId();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void destroyAd();

    protected abstract void onActivityDestroyed(Activity activity);

    protected abstract boolean isAdNetworkEnabled();

    public abstract String getNetworkName();

    static void notifyInterstitialClosed() {
    }

    protected void onAdDismissed() {
    }

    protected void onAdFailed() {
    }

    protected void onAdShown(Context context) {
    }
}
