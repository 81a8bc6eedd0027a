package com.mivorio.dev540689.app529331;

/** The icon of each ad network. */
public final class AdNetworkIcons {
    public static final int FACEBOOK = R.drawable.ic_ad_network_facebook;

    private AdNetworkIcons() {
    }
}
