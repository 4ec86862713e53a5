/*
 * main starts a local backend server on port 8765, seeded from a JSON file. It then runs the
 * Screen test through JUnitCore, prints each failure's trace, stops the server and exits with 0 or
 * 1. Screen first marks the first run done. It builds MainActivity under Robolectric with native
 * graphics at 360x640 dp and lets the main looper run two seconds of queued work. It then draws
 * the window's decor view into a bitmap and writes it as PNG.
 */
package com.fenravex.xgpstracker

import android.graphics.Bitmap
import android.graphics.Canvas
import com.fenravex.xgpstracker.server.BackendServer
import com.fenravex.xgpstracker.ui.activities.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.nio.file.Paths
import kotlin.system.exitProcess

/**
 * The app's start in its host here: starts the backend stand-in, launches MainActivity in Robolectric
 * (past the walkthrough) and writes its window to target/screen.png.
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = BackendServer.start(8765, Paths.get("stubs/server/seed.json"))
        val result = JUnitCore.runClasses(Screen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // The server is stopped before exitProcess, because that call ends the JVM.
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    class Screen {
        @Test
        fun launch() {
            firstRunDone()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("AppLauncher: MainActivity shown, window written to target/screen.png")
        }
    }
}
