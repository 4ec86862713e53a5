/*
 * Suspending MainActivity extension that passes the value unchanged to showMsgBadge.
 */
package com.fenravex.xgpstracker.ui.activities

internal suspend fun MainActivity.showMsgBadgeLater(value: Int) =
    showMsgBadge(value)
