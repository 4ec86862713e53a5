/*
 * Suspending MainActivity extension that only forwards to loadIntertitial, returning its result.
 */
package com.fenravex.xgpstracker.ui.activities

internal suspend fun MainActivity.loadInterstitialLater() =
    loadIntertitial()
