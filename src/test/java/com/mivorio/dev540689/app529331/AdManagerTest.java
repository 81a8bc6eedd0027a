package com.mivorio.dev540689.app529331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** A screen whose content is the ad container, installed by the given installer (null: none). */
    private static AppCompatActivity screen(String installer) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        container.setId(R.id.contentAdLayout);
        activity.setContentView(container);
        // AdManager decides from the installer whether to show a banner at all, so every screen
        // sets one, or null for none.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), installer);
        return activity;
    }

    private static LinearLayout container(AppCompatActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.contentAdLayout);
    }

    /** Installed from Google Play: the AdView goes into adHeader and loads; a second load adds no second banner. */
    @Test
    public void loadsTheBannerIntoTheContainer() {
        AppCompatActivity activity = screen("com.android.vending");
        AdManager.loadBanner(activity, container(activity));
        // The second call must reuse the existing header rather than stack another banner in the
        // container.
        AdManager.loadBanner(activity, container(activity));

        assertEquals(1, container(activity).getChildCount());
        LinearLayout header = (LinearLayout) container(activity).getChildAt(0);
        assertEquals(R.id.adHeader, header.getId());
        // The header is still hidden right after the load starts.
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(1, header.getChildCount());
        assertTrue(header.getChildAt(0) instanceof AdView);
        assertEquals(R.id.adView, header.getChildAt(0).getId());
    }

    /** Offline the SDK reports onError: the helper destroys the AdView and the banner leaves the screen. */
    @Test
    public void aFailedLoadTakesTheBannerAway() {
        AppCompatActivity activity = screen("com.android.vending");
        AdManager.loadBanner(activity, container(activity));
        assertEquals(1, container(activity).getChildCount());

        // A second of main-looper time lets the SDK's offline failure arrive and the helper remove
        // the banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, container(activity).getChildCount());
        assertEquals(null, activity.findViewById(R.id.adView));
        // onDelayedAdLoad then tries again
        AdManager.loadBanner(activity, container(activity));
        assertEquals(1, container(activity).getChildCount());
    }

    /** No installer, or another store: nothing is added and nothing loads. */
    @Test
    public void onlyPlayStoreInstallsGetBanners() {
        for (String installer : new String[] {null, "com.amazon.venezia"}) {
            AppCompatActivity activity = screen(installer);
            AdManager.loadBanner(activity, container(activity));
            // The installer is the assertion message, so a failure names the case; the null case
            // prints "null".
            assertEquals(installer, 0, container(activity).getChildCount());
        }
    }

    /** The banner size rests on the container's height in dp, not in pixels. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerHeightIsInDp() {
        // The installer does not matter here; only the container's height is read.
        AppCompatActivity activity = screen(null);
        // At xhdpi one dp is two pixels, so 180 px of height is 90 dp.
        container(activity).layout(0, 0, 640, 180);
        assertEquals(90, AdManager.getBannerHeight(AdManager.getBannerContainer(activity)));
    }
}
