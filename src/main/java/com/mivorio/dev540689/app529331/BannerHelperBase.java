package com.mivorio.dev540689.app529331;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** A banner ad network: AdManager puts its layout into a screen's ad container, then it loads. */
public abstract class BannerHelperBase {
    protected boolean mAnalyticsDisabled;
    private View mBannerView;

    protected abstract int getLayoutResId();

    protected abstract boolean isBannerEnabled();

    protected abstract boolean loadBanner(Activity activity, View view);

    protected abstract void onActivityDestroyed(Activity activity);

    /** Adds the banner layout to the container, hidden until the ad has loaded, and loads it. */
    final boolean attach(Activity activity, LinearLayout container) {
        if (!isBannerEnabled()) {
            return false;
        }
        View view = LayoutInflater.from(activity).inflate(getLayoutResId(), container, false);
        view.setVisibility(View.GONE);
        container.addView(view);
        mBannerView = view;
        if (!loadBanner(activity, view)) {
            onBannerLoadFailed(activity, view);
            return false;
        }
        return true;
    }

    protected void onBannerLoaded() {
        if (mBannerView != null) {
            mBannerView.setVisibility(View.VISIBLE);
        }
    }

    /** Takes the banner layout out of the screen again. */
    protected void onBannerLoadFailed(Activity activity, View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        mBannerView = null;
    }
}
