/*
 * Checks MainActivity's bottom navigation: each tab shows its fragment and Publish needs a login.
 * It also checks that tab requests failing offline while the activity is torn down raise nothing,
 * and that the message tab's badge counts unread notifications. Fragments are found by their
 * visibility in the support fragment manager, and started gives the intent the activity last
 * launched.
 */
package com.gallenia.community.ui

import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.launch
import com.gallenia.community.TestSupport.started
import com.gallenia.community.util.Session
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 4: the bottom bar, Publish behind login, and the unread badge. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = TestSupport.start()

    /**
     * Exactly one fragment must be visible at a time, or single throws.
     */
    private fun shown(main: MainActivity) = main.supportFragmentManager.fragments.single { it.isVisible }

    @Test
    fun bottomBarSwitchesScreensAndPublishNeedsLogin() {
        val main = launch(MainActivity::class.java)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        assertTrue(shown(main) is HomeFragment)
        // The loop ends back on home, which checks that returning to a tab shows it again.
        for ((item, screen) in listOf(R.id.nav_boards to BoardsFragment::class.java, R.id.nav_message to MessageFragment::class.java,
            R.id.nav_mine to MineFragment::class.java, R.id.nav_home to HomeFragment::class.java)) {
            nav.selectedItemId = item
            TestSupport.settle()
            assertTrue(screen.isInstance(shown(main)))
        }

        nav.selectedItemId = R.id.nav_publish
        assertEquals(LoginActivity::class.java.name, started(main)?.component?.className)
        // Publish does not stay selected when it only leads to login.
        assertEquals(R.id.nav_home, nav.selectedItemId)

        TestSupport.newUser()
        nav.selectedItemId = R.id.nav_publish
        assertEquals(PostCreateActivity::class.java.name, started(main)?.component?.className)
    }

    @Test
    fun leavingWhileEveryTabsRequestFailsCrashesNothing() {
        TestSupport.newUser()
        // The activity is built through its controller so that the test can pause, stop and
        // destroy it itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = main.get().findViewById<BottomNavigationView>(R.id.bottomNav)
        // Collects every throwable raised inside; the list must stay empty.
        val crashes = TestSupport.crashes {
            TestSupport.offline {
                // Each tab is opened while offline so its request fails, and then the activity is
                // destroyed before those failures are handled.
                for (item in listOf(R.id.nav_boards, R.id.nav_message, R.id.nav_mine, R.id.nav_home)) nav.selectedItemId = item
                main.pause().stop().destroy()
                TestSupport.settle()
            }
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun unreadBadgeShowsUnreadCountAndClearsWhenRead() {
        val board = TestSupport.newBoard().id
        val author = TestSupport.newUser("author")
        val post = TestSupport.newPost(board, "有人吗")
        TestSupport.newUser("fan")
        // The like and the comment each notify the author, which gives two unread notifications.
        call { likePost(post) }
        call { addComment(post, mapOf("content" to "有")) }
        TestSupport.keep(author)

        val main = launch(MainActivity::class.java)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        // The badge on the message item must show 2.
        TestSupport.idleUntil { nav.getBadge(R.id.nav_message)?.number == 2 }

        call { markAllRead() }
        // refreshUnreadBadge is called directly because everything was marked read through the API
        // and not through the screen.
        main.refreshUnreadBadge()
        TestSupport.idleUntil { nav.getBadge(R.id.nav_message) == null }
        // The session is still the author's, so the cleared badge reflects the author's unread
        // count.
        assertEquals(author.user.id, Session.userId)
        assertNull(nav.getBadge(R.id.nav_message))
    }
}
