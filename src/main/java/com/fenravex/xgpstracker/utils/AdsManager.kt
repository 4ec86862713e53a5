/*
 * Loads banner, interstitial and rewarded interstitial ads with the Google Mobile Ads SDK. It
 * takes the ad unit ids from string resources and hands each loaded full-screen ad to the caller's
 * listener.
 */
package com.fenravex.xgpstracker.utils

import android.app.Activity
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.interfaces.InterstitialAdInterface
import com.fenravex.xgpstracker.interfaces.RewardedIntertitalAdInterface
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

object AdsManager {
    /** adaptive: an anchored adaptive banner as wide as the screen; otherwise a standard banner. */
    @JvmStatic
    fun loadBanner(activity: Activity, adView: AdView, adaptive: Boolean) {
        // The size must be set before loadAd, because an AdView accepts its size only once. The
        // adaptive width is the screen width in dp, for example 411 on a phone 411 dp wide.
        adView.setAdSize(
            if (adaptive) AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity, activity.resources.configuration.screenWidthDp
            ) else AdSize.BANNER
        )
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadIntertitialAd(activity: Activity, listener: InterstitialAdInterface) {
        InterstitialAd.load(activity, activity.getString(R.string.interstitial_ad_unit_id),
            AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                // Only a successful load is handled; on a load failure the listener is not called.
                override fun onAdLoaded(ad: InterstitialAd) = listener.onInterstitialAdReady(ad)
            })
    }

    fun loadRewardedIntertitialAd(activity: Activity, listener: RewardedIntertitalAdInterface) {
        RewardedInterstitialAd.load(activity, activity.getString(R.string.rewarded_interstitial_ad_unit_id),
            AdRequest.Builder().build(), object : RewardedInterstitialAdLoadCallback() {
                // As with the interstitial, the listener hears only of success.
                override fun onAdLoaded(ad: RewardedInterstitialAd) = listener.onRewardedAdReady(ad)
            })
    }
}
