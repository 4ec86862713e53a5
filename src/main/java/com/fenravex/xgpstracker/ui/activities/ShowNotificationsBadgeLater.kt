/*
 * Suspending MainActivity extension that passes the value unchanged to showNotificationsBadge.
 */
package com.fenravex.xgpstracker.ui.activities

internal suspend fun MainActivity.showNotificationsBadgeLater(value: Int) =
    showNotificationsBadge(value)
