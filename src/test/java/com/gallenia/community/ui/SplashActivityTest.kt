package com.gallenia.community.ui

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.gallenia.community.TestSupport
import com.gallenia.community.util.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun setUp() = TestSupport.start()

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

        Session.setToken("kept-token")
        splash = launch()
        TestSupport.idleUntil { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun updateDialogLetsGoOnUnlessForced() {
        try {
            for (force in listOf(false, true)) {
                TestSupport.restart(TestSupport.settings().let {
                    stubs.StubSettings(it.port, versionCode = 2, version = "1.1.0", apkUrl = "https://example.invalid/app.apk", force = force)
                })
                val splash = launch()
                TestSupport.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(!force, splash.isFinishing)
                ShadowDialog.reset()
            }
        } finally {
            TestSupport.restart(TestSupport.settings())
        }
    }
}
