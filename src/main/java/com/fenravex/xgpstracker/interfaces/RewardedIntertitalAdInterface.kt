/*
 * Callbacks for a rewarded interstitial ad: one fires when the ad has loaded, the other when the
 * viewer earns its reward.
 */
package com.fenravex.xgpstracker.interfaces

import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

interface RewardedIntertitalAdInterface {
    fun onRewardedAdReady(rewardedAd: RewardedInterstitialAd)
    fun onEarnedRewardedAd(rewardItem: RewardItem)
}
