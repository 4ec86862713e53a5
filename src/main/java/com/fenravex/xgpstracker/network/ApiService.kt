/*
 * Declares the backend's HTTP endpoints for Retrofit: sign-in, groups and their members,
 * positions, messages, notifications, alerts and usage reports. Callers that block or use
 * callbacks run the Call methods with execute or enqueue. Coroutine callers use the suspend
 * methods, which return the Response directly. The groups and group-users endpoints have both
 * forms. Callers build the JsonObject bodies with the keys given in each method's comment.
 */
package com.fenravex.xgpstracker.network

import com.fenravex.xgpstracker.models.AccessToken
import com.fenravex.xgpstracker.models.GroupsResponse
import com.fenravex.xgpstracker.models.LoginRequest
import com.fenravex.xgpstracker.models.MessagesResponse
import com.fenravex.xgpstracker.models.NotificationsResponse
import com.fenravex.xgpstracker.models.Position
import com.fenravex.xgpstracker.models.UserLocationInfo
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The tracking backend; paths are relative to the server_url setting. */
interface ApiService {
    @POST("login")
    fun login(@Body body: LoginRequest): Call<AccessToken>

    @GET("groups")
    suspend fun getUserJoinedGroups(): Response<List<GroupsResponse>>

    @GET("groups")
    fun getUserGroups(): Call<List<GroupsResponse>>

    @GET("groups/{id}/users")
    suspend fun getGroupUsers(@Path("id") id: Int): Response<List<UserLocationInfo>>

    @GET("groups/{id}/users")
    fun getGroupUsersCall(@Path("id") id: Int): Call<List<UserLocationInfo>>

    /** Body: {"code": ...} */
    @POST("groups/join")
    fun joinGroup(@Body body: JsonObject): Call<GroupsResponse>

    /**
     * The reply is taken as raw JSON and not mapped to a model.
     */
    @POST("positions")
    fun sendPosition(@Body body: Position): Call<JsonElement>

    @GET("users/{id}/positions")
    fun getUserPositions(@Path("id") id: Int): Call<List<Position>>

    @GET("messages")
    fun getMessages(): Call<MessagesResponse>

    @GET("messages/chat/{userId}")
    fun getChatMessages(@Path("userId") userId: Int): Call<MessagesResponse>

    /** Body: {user, title, body} */
    @POST("messages")
    fun sendMessage(@Body body: JsonObject): Call<JsonElement>

    /**
     * Suspending, so it must be called from a coroutine.
     */
    @POST("messages/{id}/read")
    suspend fun markMessageAsRead(@Path("id") id: Int): Response<JsonElement>

    /**
     * The reply body is a bare JSON number that Gson converts to an Int.
     */
    @GET("messages/unread")
    fun getUnreadMessagesTotal(): Call<Int>

    @GET("notifications")
    fun getNotifications(): Call<NotificationsResponse>

    @GET("notifications/unseen")
    fun getUnseenNotificationTotal(): Call<Int>

    /** Body: {user_id, group_id, title, body} */
    @POST("alerts")
    fun sendAlert(@Body body: JsonObject): Call<JsonElement>

    /** Body: {use_times, duration} */
    @POST("usage")
    fun sendUsage(@Body body: JsonObject): Call<JsonElement>
}
