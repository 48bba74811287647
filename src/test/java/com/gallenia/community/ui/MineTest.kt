/*
 * Covers the Mine tab and the screens it leads to: the profile header when logged out and logged
 * in, daily sign-in points, the admin entry and logout. It also covers the my-posts and favourites
 * lists and the follows screen with unfollow. Menu rows are picked from menuContainer by the first
 * text each row shows, and lists are read from their adapters once data has loaded.
 */
package com.gallenia.community.ui

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.launch
import com.gallenia.community.TestSupport.started
import com.gallenia.community.TestSupport.texts
import com.gallenia.community.TestSupport.toast
import com.gallenia.community.adapter.PostAdapter
import com.gallenia.community.util.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11, 12 and 13: the Mine tab, my posts and favourites, and follows. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    @Before
    fun setUp() = TestSupport.start()

    private fun mine() = TestSupport.tab(R.id.nav_mine, MineFragment::class.java)

    /**
     * first throws if no menu row's first text equals the label.
     */
    private fun menuRow(v: View, label: String) =
        v.findViewById<LinearLayout>(R.id.menuContainer).let { menu -> (0 until menu.childCount).map { menu.getChildAt(it) } }
            .first { texts(it).first() == label }

    @Test
    fun showsProfileSignsInOncePerDayAndLogsOut() {
        var (main, v) = mine()
        assertEquals("未登录", v.findViewById<TextView>(R.id.tvUsername).text)
        // When logged out, the sign-in button leads to login instead.
        v.findViewById<View>(R.id.btnSignIn).performClick()
        assertEquals(LoginActivity::class.java.name, started(main)?.component?.className)

        val name = TestSupport.newUser().user.username
        // The tab is opened again so it loads the new session's profile.
        mine().let { main = it.first; v = it.second }
        TestSupport.idleUntil { v.findViewById<TextView>(R.id.tvUsername).text == name }
        // A new user starts at level 1.
        assertEquals("Lv.1 新星", v.findViewById<TextView>(R.id.tvLevel).text)
        // An ordinary user gets no admin row.
        assertFalse(texts(v.findViewById(R.id.menuContainer)).any { it.contains("管理后台") })

        v.findViewById<View>(R.id.btnSignIn).performClick()
        // The first sign-in of the day brings the points shown to 10.
        TestSupport.idleUntil { v.findViewById<TextView>(R.id.tvPoints).text == "10" }
        assertEquals("签到成功，积分 +10", toast())
        v.findViewById<View>(R.id.btnSignIn).performClick()
        TestSupport.idleUntil { toast() == "今天已经签到过了" }
        // The refused second sign-in leaves the points at 10 on the backend.
        assertEquals(10, call { me() }!!.user.points)

        menuRow(v, "📄 我的帖子").performClick()
        // The my-posts row opens the list screen in posts mode.
        assertEquals("posts", started(main)?.getStringExtra("mode"))
        menuRow(v, "🚪 退出登录").performClick()
        // Logout first asks for confirmation, and the positive button confirms it.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE)
        assertNull(Session.token)
        assertEquals(LoginActivity::class.java.name, started(main)?.component?.className)
        // Logging out clears the token, opens login and finishes the main screen.
        assertTrue(main.isFinishing)
    }

    @Test
    fun adminsGetTheAdminEntry() {
        TestSupport.loginAdmin()
        val (main, v) = mine()
        menuRow(v, "📊 管理后台 · 大数据中心").performClick()
        assertEquals(AdminActivity::class.java.name, started(main)?.component?.className)
    }

    /**
     * Reads the posts straight from the PostAdapter the screen shows.
     */
    private fun listed(screen: MyListActivity) = (screen.findViewById<RecyclerView>(R.id.recycler).adapter as PostAdapter).getItems()

    @Test
    fun myPostsAndMyFavorites() {
        val board = TestSupport.newBoard().id
        TestSupport.newUser()
        // This post is made by the first user, and the second user below favourites it.
        val theirs = TestSupport.newPost(board, "别人的帖子")
        TestSupport.newUser()
        TestSupport.newPost(board, "我的帖子")
        call { favoritePost(theirs) }

        val posts = launch(MyListActivity::class.java, "mode" to "posts")
        TestSupport.idleUntil { listed(posts).isNotEmpty() }
        // My posts lists only the current user's post.
        assertEquals(listOf("我的帖子"), listed(posts).map { it.title })
        val favorites = launch(MyListActivity::class.java, "mode" to "favorites")
        TestSupport.idleUntil { listed(favorites).isNotEmpty() }
        assertEquals(listOf("别人的帖子"), listed(favorites).map { it.title })
        // Favourites mode also changes the screen's title.
        assertEquals("我的收藏", favorites.findViewById<TextView>(R.id.tvTitle).text)
    }

    @Test
    fun followsListsUsersAndBoardsAndUnfollowReloads() {
        val board = TestSupport.newBoard("星座")
        val star = TestSupport.newUser("star").user
        TestSupport.newUser()
        // The third user follows one user and one board.
        call { follow(mapOf("target_type" to "user", "target_id" to star.id)) }
        call { follow(mapOf("target_type" to "board", "target_id" to board.id)) }

        val screen = launch(FollowsActivity::class.java)
        val users = screen.findViewById<RecyclerView>(R.id.recyclerUsers)
        val boards = screen.findViewById<RecyclerView>(R.id.recyclerBoards)
        // Both lists must show one row before their texts are compared.
        TestSupport.idleUntil { users.childCount == 1 && boards.childCount == 1 }
        assertTrue(texts(users).contains(star.username) && texts(boards).contains("星座"))

        // The action button on a followed user's row unfollows that user.
        users.getChildAt(0).findViewById<View>(R.id.btnAction).performClick()
        // Unfollowing reloads the users list, which is now empty.
        TestSupport.idleUntil { users.adapter!!.itemCount == 0 }
        assertEquals(0, call { myFollows() }!!.users.size)
        // The boards list stays as it was.
        assertEquals(1, boards.adapter!!.itemCount)
    }
}
