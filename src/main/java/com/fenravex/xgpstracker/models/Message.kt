/*
 * A message between two users, and the list wrapper the messages endpoints return; snake_case JSON
 * keys map to senderId, senderName, receiverId and createdAt.
 */
package com.fenravex.xgpstracker.models

import com.google.gson.annotations.SerializedName

data class Message(
    val id: Int,
    @SerializedName("sender_id") val senderId: Int,
    @SerializedName("sender_name") val senderName: String?,
    @SerializedName("receiver_id") val receiverId: Int,
    val title: String?,
    val body: String,
    val read: Boolean,
    @SerializedName("created_at") val createdAt: Long
)

data class MessagesResponse(val data: List<Message>)
