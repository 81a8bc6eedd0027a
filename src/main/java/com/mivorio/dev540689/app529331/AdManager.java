package com.mivorio.dev540689.app529331;

import android.app.Activity;
import android.widget.LinearLayout;

/** Puts the Facebook banner into a screen's ad container (R.id.contentAdLayout). */
public final class AdManager {

    private AdManager() {
    }

    /** Loads the banner into the container, unless it already holds one (onDelayedAdLoad comes again). */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (activity == null || container == null || container.findViewById(R.id.adHeader) != null) {
            return;
        }
        new FacebookBannerHelper(activity.getString(R.string.facebook_banner_placement_id)).attach(activity, container);
    }

    /** On a screen's restart: the Audience Network banner refreshes itself, so there is nothing to do. */
    public static void refresh() {
    }

    public static LinearLayout getBannerContainer(Activity activity) {
        return (LinearLayout) activity.findViewById(R.id.contentAdLayout);
    }

    /** The container's height in dp, 0 before it is laid out. */
    public static int getBannerHeight(LinearLayout container) {
        return Math.round(container.getHeight() / container.getResources().getDisplayMetrics().density);
    }
}
