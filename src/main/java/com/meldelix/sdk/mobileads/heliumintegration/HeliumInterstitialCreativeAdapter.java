/*
 * Adapts a Helium interstitial to the creative-adapter callbacks. loadAd hands any earlier ad to
 * the base class, builds a new HeliumInterstitialAd whose listener turns cache, show, click and
 * close events into CreativeAdapterDelegate calls, and then starts loading. showDirectAd shows
 * that ad only once it reports readyToShow. mInterstitialAd is shared by the listener,
 * showDirectAd and destroyAd, so loadAd has to run before the other two can do more than log or
 * pass on a null.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAdListener;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

public class HeliumInterstitialCreativeAdapter extends BaseHeliumCreativeAdapter {

  private static final String LOG_TAG = HeliumInterstitialCreativeAdapter.class.getSimpleName();

  private HeliumInterstitialAd mInterstitialAd;
  private Context mContext;

  /**
   * Package-private, so only code in this package can build it; unlike the rewarded adapter, it
   * passes no AdConfiguration to the base constructor.
   */
  HeliumInterstitialCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate,
      AdReportService reportService) {
    super(lineItem, delegate, reportService);
  }

  public void loadAd(Context context) {
    if (mDelegate == null) { // if we were invalidated, don't do anything.
      return;
    }

    // Runs while mInterstitialAd still holds the ad from any earlier load, or null on the first
    // load, so the base class gets the old ad rather than the one created below; moving this after
    // the assignment would change what it receives.
    loadAd(context, mInterstitialAd);

    // Each callback checks mDelegate again because it can be null by the time the callback
    // arrives, even though it was set when loadAd started.
    mInterstitialAd = new HeliumInterstitialAd(mPlacementName, new HeliumInterstitialAdListener() {
      @Override
      public void didCache(String placementName, HeliumAdError error) {
        // A cache error reports a load failure but leaves mInterstitialAd set, so a later
        // showDirectAd reaches the readyToShow check rather than the null branch.
        if (error != null) {
          AdLog.e(LOG_TAG, placementName + "(HeliumInterstitialAd) didCache failed with error: " + error.getMessage());
          if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(HeliumInterstitialCreativeAdapter.this, error.getMessage());
          }
        } else {
          AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didCache");
          if (mDelegate != null) {
            mDelegate.onLoadedAd(HeliumInterstitialCreativeAdapter.this);
          }
        }
      }

      @Override
      public void didReceiveWinningBid(String placementName, HashMap<String, String> winningBidInfo) {
        AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didReceiveWinningBid");
        // The winning-bid details are only logged; nothing here passes them to the delegate or to
        // reporting.
        AdLog.d(LOG_TAG, "bidInfo: " + winningBidInfo.toString());
      }

      @Override
      public void didClick(String placementName, HeliumAdError error) {
        onAdClicked(error);
      }

      @Override
      public void didClose(String placementName, HeliumAdError error) {
        if (error != null) {
          AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didClose failed with error: " + error.getMessage());
        } else {
          AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didClose");
        }

        // The ad is released before the delegate hears of the close; the field is not cleared, so
        // a later destroyAd hands the same object to destroyHeliumAd.
        destroyHeliumAd(mInterstitialAd);

        if (mDelegate != null) {
          mDelegate.onDirectAdClosed(HeliumInterstitialCreativeAdapter.this);
        }
      }

      @Override
      public void didShow(String placementName, HeliumAdError error) {
        if (error != null) {
          AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didShow failed with error: " + error.getMessage());
          if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(HeliumInterstitialCreativeAdapter.this);
          }
          // A failed show clears the field, so a later showDirectAd only logs until loadAd runs
          // again. A shown ad stays set, so didClose and destroyAd release it.
          mInterstitialAd = null;
        } else {
          AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didShow");
          if (mDelegate != null) {
            mDelegate.onDisplayedDirectAd(HeliumInterstitialCreativeAdapter.this);
          }
        }
      }
    });

    // load is called only after the listener is attached, so the cache result reaches this
    // listener.
    mInterstitialAd.load();
  }

  @Override
  public void showDirectAd(String surfaceName) {
    AdLog.d(LOG_TAG, "showDirectAd: placementName=" + mPlacementName);

    // Null means the ad was never loaded or its show failed. readyToShow() being false means it
    // is still caching or has already been shown.
    if (mInterstitialAd != null) {
      if (mInterstitialAd.readyToShow()) {
        mInterstitialAd.show();
      } else {
        AdLog.d(LOG_TAG, "Interstitial ad " + mPlacementName + " not ready to show");
      }
    } else {
      AdLog.d(LOG_TAG, "The interstitial ad " + mPlacementName + " wasn't ready yet.");
    }
  }

  @Override
  public void showAd(AdContainer adContainer) {
    // there is no AdContainer view for an interstitial ad
  }

  public void destroyAd() {
    // Releases the Helium ad while the field still refers to it, before the base class finishes
    // its own teardown.
    destroyHeliumAd(mInterstitialAd);

    // Complete the destruction of the ad
    super.destroyAd();
  }

  @Override
  protected String getReportingAdType() {
    // Tags this adapter's reports with the interstitial slot type.
    return I12_ADSLOT_REPORTING;
  }

}
