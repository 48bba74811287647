/*
 * Checks where SplashActivity goes once its wait ends, that leaving during the wait opens nothing,
 * and how the negative button of its update dialog behaves.
 */
package com.gallenia.community.ui

import android.content.DialogInterface
import android.os.Looper
import com.gallenia.community.TestSupport
import com.gallenia.community.util.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun setUp() = TestSupport.start()

    /**
     * Creates and resumes the splash, then advances the main looper by 900 ms so that its delayed
     * step can run.
     */
    private fun launch(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        return splash
    }

    @Test
    fun opensLoginWithoutTokenAndMainWithOne() {
        var splash = launch()
        TestSupport.idleUntil { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)

        // A token set directly, with no login, is enough to open the main screen.
        Session.setToken("kept-token")
        splash = launch()
        TestSupport.idleUntil { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun backDuringTheWaitOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The splash is torn down before the looper is advanced, so any pending navigation must
        // not happen.
        splash.pause().stop().destroy()
        TestSupport.settle()
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun updateDialogLetsGoOnUnlessForced() {
        for (force in listOf(false, true)) {
            // Restarts on the same port with a server reporting versionCode 2, so that the update
            // dialog appears. The loop runs once unforced and once forced.
            TestSupport.start(StubSettings(TestSupport.settings().port, versionCode = 2, apkUrl = "https://example.invalid/app.apk", force = force))
            val splash = launch()
            TestSupport.press(DialogInterface.BUTTON_NEGATIVE)
            // "暂不更新" goes on to the next screen unless the update is forced.
            assertEquals(!force, splash.isFinishing)
        }
    }
}
