package com.fenravex.xgpstracker.network

import com.fenravex.xgpstracker.App
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.TokenManager
import androidx.core.content.ContextCompat
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitBuilder {
    @JvmStatic
    fun <T> createServiceWithAuth(service: Class<T>, tokenManager: TokenManager): T {
        // The token is read at each request, so a sign-in after creation is picked up.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            tokenManager.token.accessToken?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        return Retrofit.Builder()
            .baseUrl(App.getInstance().getString(R.string.server_url))
            .client(client)
            // As Retrofit does on Android: answers reach the callbacks on the main thread (also on a JVM host).
            .callbackExecutor(ContextCompat.getMainExecutor(App.getInstance()))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }
}
