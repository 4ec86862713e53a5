/*
 * Callback through which a loaded interstitial ad is handed to its listener.
 */
package com.fenravex.xgpstracker.interfaces

import com.google.android.gms.ads.interstitial.InterstitialAd

interface InterstitialAdInterface {
    fun onInterstitialAdReady(interstitialAd: InterstitialAd)
}
