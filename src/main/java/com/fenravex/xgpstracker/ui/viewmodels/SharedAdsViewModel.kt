/*
 * Keeps the interstitial, rewarded interstitial and native ads that other code loads, so screens
 * sharing this ViewModel read the same instances through its getters after the matching init call.
 * Until then the getters return null or an empty list. It also decides, from usage counters in the
 * "prefs" SharedPreferences file, whether to show the pro-offer dialog, and records when it last
 * did.
 */
package com.fenravex.xgpstracker.ui.viewmodels

import android.content.Context

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.fenravex.xgpstracker.ui.fragments.dialogs.MyProOfferDialog
import com.fenravex.xgpstracker.utils.AppExecutors

class SharedAdsViewModel : ViewModel() {
    private var interstitialAd: InterstitialAd? = null
    private var mNativeAds: NativeAd? = null
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    private var mListNativeAds: List<NativeAd> = ArrayList()

    fun getNativeAd(): NativeAd? = mNativeAds

    fun getListOfNativeAds(): List<NativeAd> = mListNativeAds

    fun getRewardedInterstitialAd(): RewardedInterstitialAd? = rewardedInterstitialAd

    fun getInterstitialAd(): InterstitialAd? = interstitialAd

    fun initRewardedInterstitialAd(rewardedInterstitialAd: RewardedInterstitialAd) {
        this.rewardedInterstitialAd = rewardedInterstitialAd
    }

    fun initInterstitialAd(interstitialAd: InterstitialAd) {
        this.interstitialAd = interstitialAd
    }

    fun initNativeAds(nativeAd: NativeAd) {
        mNativeAds = nativeAd
    }

    fun initListOfNativeAds(mListNativeAds: List<NativeAd>) {
        // Stores a new copy, so later changes to the caller's list do not show up here.
        this.mListNativeAds = mListNativeAds.toMutableList()
    }

    fun launchProVersionDialog(context: Context, supportFragment: FragmentManager) {
        val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val useTimes = prefs.getInt("APP_USE_TIMES", 0)
        val usageDuration = prefs.getInt("APP_USAGE_DURATION", 0)
        try {
            Thread.sleep(1000)
        } catch (exception: InterruptedException) {
            exception.printStackTrace()
        }
        // Eligible when the app has been used more than four times or the duration counter is
        // above 180. For example, 4 uses with 180 gives no dialog, while 5 uses or 181 does.
        if (useTimes > 4 || usageDuration > 180) {
            if (prefs.getInt("SHOW_PRO_DIALOG", 0) == 0) {
                // Showing the dialog and saving the date run in a task on the mainThread executor.
                // An exception there is printed and dropped, and if show() throws, SHOW_PRO_DATE
                // keeps its old value.
                AppExecutors.getInstance().mainThread().execute {
                    try {
                        // Show the offer at most once every two days
                        if (System.currentTimeMillis() / 1000 - prefs.getLong(
                                "SHOW_PRO_DATE",
                                0
                            ) >= 60 * 60 * 24 * 2
                        ) {
                            val dialog = MyProOfferDialog()
                            dialog.show(supportFragment, null)
                            prefs.edit().putLong(
                                "SHOW_PRO_DATE",
                                System.currentTimeMillis() / 1000
                            ).apply()
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }
        }
    }

}
