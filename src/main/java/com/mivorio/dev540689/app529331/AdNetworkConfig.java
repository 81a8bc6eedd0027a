package com.mivorio.dev540689.app529331;

/** Which ad networks the app uses. */
public final class AdNetworkConfig {
    private static final AdNetworkConfig sInstance = new AdNetworkConfig();

    private AdNetworkConfig() {
    }

    public static AdNetworkConfig getInstance() {
        return sInstance;
    }

    /** Facebook Audience Network is the app's only ad network. */
    public boolean isNetworkEnabled(String network) {
        return "facebook".equals(network);
    }
}
