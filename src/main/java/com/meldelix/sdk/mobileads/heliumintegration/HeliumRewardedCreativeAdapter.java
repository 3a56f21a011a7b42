/*
 * Adapts a Helium rewarded ad to the creative-adapter callbacks, including reward credit. loadAd
 * hands any earlier ad to the base class, creates a HeliumRewardedAd whose listener maps cache,
 * show, click, close and reward events onto CreativeAdapterDelegate, and then starts loading.
 * showDirectAd attaches custom data built for the requested surface just before it shows a ready
 * ad. mRewardedAd is shared by the listener, showDirectAd and destroyAd; a failed cache clears it,
 * while a close releases the ad without clearing the field.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.ad.HeliumRewardedAdListener;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

import org.json.JSONObject;

public class HeliumRewardedCreativeAdapter extends BaseHeliumCreativeAdapter {

  private static final String LOG_TAG = HeliumRewardedCreativeAdapter.class.getSimpleName();

  private HeliumRewardedAd mRewardedAd;

  /**
   * Also forwards an AdConfiguration to the base constructor, which the interstitial adapter does
   * not.
   */
  HeliumRewardedCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfig) {
    super(lineItem, delegate, reportService, adConfig);
  }

  /**
   * Puts the placement name into the given custom-data JSON under AD_UNIT_ID; a JSONException from
   * put escapes through the declared throws clause.
   */
  @Override
  protected void addAdUnitId(JSONObject customDataForReward) throws Exception {
    customDataForReward.put(AD_UNIT_ID, getPlacementName());
  }

  @Override
  protected void addCreativeId(JSONObject customDataForReward) throws Exception {
    // Same pattern, storing the creative id under CREATIVE_ID.
    customDataForReward.put(CREATIVE_ID, getCreativeId());
  }

   public void loadAd(Context context) {
    if (mDelegate == null) { // if we were invalidated, don't do anything.
      return;
    }

    // Must run before mRewardedAd is reassigned below, so the base class gets the ad from the
    // previous load, or null on the first one.
    loadAd(context, mRewardedAd);

    mRewardedAd = new HeliumRewardedAd(mPlacementName, new HeliumRewardedAdListener() {
      @Override
      public void didCache(String placementName, HeliumAdError error) {
        if (error != null) {
          AdLog.e(LOG_TAG, placementName + "(HeliumRewardedAd) didCache failed with error: " + error.getMessage());
          // Clearing the field on a cache error makes showDirectAd take its "wasn't ready yet"
          // branch until loadAd runs again.
          mRewardedAd = null;
          if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(HeliumRewardedCreativeAdapter.this, error.getMessage());
          }
        } else {
          AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didCache");
          if (mDelegate != null) {
            mDelegate.onLoadedAd(HeliumRewardedCreativeAdapter.this);
          }
        }
      }

      @Override
      public void didReceiveWinningBid(String placementName, HashMap<String, String> winningBidInfo) {
        AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didReceiveWinningBid");
        AdLog.d(LOG_TAG, "bidInfo: " + winningBidInfo.toString());
      }

      @Override
      public void didClick(String placementName, HeliumAdError error) {
        onAdClicked(error);
      }

      @Override
      public void didClose(String placementName, HeliumAdError error) {
        if (error != null) {
          AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didClose failed with error: " + error.getMessage());
        } else {
          AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didClose");
        }

        destroyHeliumAd(mRewardedAd);

        if (mDelegate != null) {
          // The delegate gets the close request first and then the closed notice; the ad has
          // already been released before either call.
          mDelegate.onCreativeAdapterRequestClose(HeliumRewardedCreativeAdapter.this);
          mDelegate.onDirectAdClosed(HeliumRewardedCreativeAdapter.this);
        }
      }

      @Override
      public void didShow(String placementName, HeliumAdError error) {
        // A failed show only notifies the delegate and leaves mRewardedAd set, unlike a failed
        // cache.
        if (error != null) {
          AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didShow failed with error: " + error.getMessage());
          if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(HeliumRewardedCreativeAdapter.this);
          }
        } else {
          AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didShow");
          if (mDelegate != null) {
            mDelegate.onDisplayedDirectAd(HeliumRewardedCreativeAdapter.this);
          }
        }
      }

      @Override
      public void didReceiveReward(String placementName, String reward) {
        AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didReceiveReward: " + reward);
        if (mDelegate != null) {
          // Only the credit event is passed on; the reward string is logged but not forwarded.
          mDelegate.onIncentivizedAdCredit();
        }
      }
    });

    mRewardedAd.load();
  }

  @Override
  public void showDirectAd(String surfaceName) {
    AdLog.d(LOG_TAG, "showDirectAd: placementName=" + mPlacementName);

    if (mRewardedAd != null) {
      if (mRewardedAd.readyToShow()) {
        // Custom data is set on every show, just before show(), so it reflects this call's
        // surfaceName; createCustomData is inherited from the base class.
        mRewardedAd.setCustomData(createCustomData(surfaceName));
        mRewardedAd.show();
      } else {
        AdLog.d(LOG_TAG, "Rewarded ad " + mPlacementName + " not ready to show");
      }
    } else {
      AdLog.d(LOG_TAG, "The rewarded ad " + mPlacementName + " wasn't ready yet.");
    }
  }

  /**
   * Rewarded ads have no AdContainer view, so this does nothing.
   */
  @Override
  public void showAd(AdContainer adContainer) {
  }

  @Override
  public void destroyAd() {
    AdLog.d(LOG_TAG, "destroyAd: placementName=" + mPlacementName);

    // Same order as the interstitial adapter: the Helium ad is released first, then the base
    // teardown runs.
    destroyHeliumAd(mRewardedAd);

    // Complete the destruction of the ad
    super.destroyAd();
  }

  @Override
  protected String getReportingAdType() {
    // Tags this adapter's reports with the rewarded slot type.
    return RWD_ADSLOT_REPORTING;
  }
}
