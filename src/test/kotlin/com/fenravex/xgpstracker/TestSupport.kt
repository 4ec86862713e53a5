package com.fenravex.xgpstracker

import android.os.Looper
import com.fenravex.xgpstracker.models.LoginRequest
import com.fenravex.xgpstracker.network.ApiService
import com.fenravex.xgpstracker.network.RetrofitBuilder
import com.fenravex.xgpstracker.server.BackendServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths

/** A fresh backend stand-in on the port of the server_url setting, for each test. */
class Backend : ExternalResource() {
    private lateinit var server: BackendServer
    override fun before() { server = BackendServer.start(8765, Paths.get("stubs/server/seed.json")) }
    override fun after() = server.stop()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds (the app's network answers arrive on it). */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(20)
    }
}

fun api(): ApiService = RetrofitBuilder.createServiceWithAuth(ApiService::class.java, TokenManager.getInstance(App.prefs))

/** Signs in through the backend as Login does and stores the token and user. */
fun signIn(email: String = "alice@example.com", password: String = "secret1") {
    val token = api().login(LoginRequest(email, password)).execute().body()!!
    TokenManager.getInstance(App.prefs).run { saveToken(token); saveUser(token.user!!) }
}

fun firstRunDone() {
    App.getInstance().getSharedPreferences("FIRST_RUN", 0).edit().putBoolean("first_run", true).commit()
}
