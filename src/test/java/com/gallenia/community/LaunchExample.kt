package com.gallenia.community

import android.app.Activity
import android.os.Looper
import com.gallenia.community.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part of starting the app (see README): starts the launcher activity under
 * Robolectric, lets the main looper run, starts each activity that the app opens in turn, and
 * prints the screen it reaches. Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun launch() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(500)
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen reached: ${activity.javaClass.simpleName}")
        TestSupport.texts(activity.window.decorView).forEach { println("  $it") }
    }
}
