/*
 * A notification, and the list wrapper the notifications endpoint returns; created_at maps to
 * createdAt.
 */
package com.fenravex.xgpstracker.models

import com.google.gson.annotations.SerializedName

data class Notification(
    val id: Int,
    val title: String,
    val body: String,
    val seen: Boolean,
    @SerializedName("created_at") val createdAt: Long
)

data class NotificationsResponse(val data: List<Notification>)
