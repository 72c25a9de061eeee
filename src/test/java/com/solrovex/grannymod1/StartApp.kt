package com.solrovex.grannymod1

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/**
 * Starts the app in its host, Robolectric, as a phone would: `mvn -q test -Dtest=StartApp`.
 * Not a test: it asserts nothing and the plain test run leaves it out. It launches the manifest's
 * launcher activity and each activity the app starts in turn, printing every screen that comes to
 * the front, and ends when a screen with buttons waits for the user and starts nothing more.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        var quiet = 0
        while (true) {
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<out Activity>
                screen = Robolectric.buildActivity(type, next).setup().get()
                println("${type.simpleName} ${buttons(screen.window.decorView)}")
                quiet = 0
            } else if (buttons(screen!!.window.decorView).isNotEmpty() && ++quiet >= 20) {
                return
            }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(app).nextStartedActivity
        }
    }

    private fun buttons(view: View): List<String> = when (view) {
        is Button -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
