/*
 * Hands out unstarted Retrofit calls for the unseen-notification count and the notification list;
 * the caller enqueues or executes them.
 */
package com.fenravex.xgpstracker.database.repositories

import com.fenravex.xgpstracker.models.NotificationsResponse
import com.fenravex.xgpstracker.network.ApiService
import retrofit2.Call

class NotificationRepository(private val apiService: ApiService) {
    fun getUnseenNotificationTotal(): Call<Int> = apiService.getUnseenNotificationTotal()

    fun getNotifications(): Call<NotificationsResponse> = apiService.getNotifications()
}
