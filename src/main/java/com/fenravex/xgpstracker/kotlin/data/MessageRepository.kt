/*
 * Thin wrapper over ApiService for messages: the non-suspend methods return unstarted Retrofit
 * calls, while marking a message read is a suspend call.
 */
package com.fenravex.xgpstracker.kotlin.data

import com.fenravex.xgpstracker.models.MessagesResponse
import com.fenravex.xgpstracker.network.ApiService
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Call

class MessageRepository(private val apiService: ApiService) {
    fun getMessages(): Call<MessagesResponse> = apiService.getMessages()

    fun getChatMessages(userId: Int): Call<MessagesResponse> = apiService.getChatMessages(userId)

    fun sendUserMessage(user: Int, title: String?, body: String): Call<JsonElement> =
        apiService.sendMessage(JsonObject().apply {
            addProperty("user", user)
            addProperty("title", title)
            addProperty("body", body)
        })

    /** Returns null when the request fails, so the caller's coroutine does not crash. */
    suspend fun markMessageAsRead(msgId: Int) = runCatching { apiService.markMessageAsRead(msgId) }.getOrNull()

    fun getUnreadMessagesTotal(): Call<Int> = apiService.getUnreadMessagesTotal()
}
