/*
 * Drives AdminActivity against a fresh stub server. The server holds one board and one ordinary
 * user who posted, commented and signed in, with the superadmin logged in. Each test opens a pager
 * page and waits for its list or figures to load. It then acts through row buttons and dialogs and
 * checks the result both on screen and through the app's own client. A separate test draws
 * ChartView on a recording canvas to check where its bars and points land.
 */
package com.gallenia.community.ui

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.launch
import com.gallenia.community.TestSupport.texts
import com.gallenia.community.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 18: the admin screen's statistics, post management and user management, and ChartView's scaling. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Opened while logged in as the superadmin, after all the data it shows has been made.
     */
    private lateinit var admin: AdminActivity
    private var post = 0L
    private var account = ""
    private var name = ""

    @Before
    fun setUp() {
        TestSupport.start()
        val board = TestSupport.newBoard("流星雨观测")
        // The account and the generated username are kept to check the user row and the refused
        // login later on.
        TestSupport.newUser("watcher").user.let { account = it.account; name = it.username }
        post = TestSupport.newPost(board.id, "双子座流星雨")
        call { addComment(post, mapOf("content" to "冷但值得")) }
        call { signIn() }
        // Logging in as admin last replaces the watcher's session, so the comment and sign-in
        // belong to the watcher and the screens run as admin.
        TestSupport.loginAdmin()
        admin = launch(AdminActivity::class.java)
    }

    /**
     * Setting currentItem makes the pager create that page's fragment; its view is read only once
     * it exists.
     */
    private fun <T : Fragment> page(index: Int, cls: Class<T>): View {
        admin.findViewById<ViewPager>(R.id.pager).currentItem = index
        TestSupport.idleUntil { admin.supportFragmentManager.fragments.any { cls.isInstance(it) && it.view != null } }
        return admin.supportFragmentManager.fragments.single { cls.isInstance(it) }.requireView()
    }

    /**
     * Waits until the list has bound at least one row and returns the first one.
     */
    private fun row(v: View): View {
        val recycler = v.findViewById<RecyclerView>(R.id.recycler)
        TestSupport.idleUntil { recycler.childCount > 0 }
        return recycler.getChildAt(0)
    }

    @Test
    fun statsCountWhatUsersDid() {
        val v = page(0, AdminStatsFragment::class.java)
        // The five sections load independently; wait for each of them.
        TestSupport.idleUntil {
            texts(v.findViewById(R.id.llHotPosts)).contains("双子座流星雨") && v.findViewById<LinearLayout>(R.id.llTopUsers).childCount > 0 &&
                v.findViewById<ChartView>(R.id.chartBoards).labels.isNotEmpty() && v.findViewById<ChartView>(R.id.chartTrend).labels.isNotEmpty() &&
                v.findViewById<TextView>(R.id.tvSignIns).text.isNotEmpty()
        }
        val figures = listOf(R.id.tvUsers, R.id.tvPosts, R.id.tvComments, R.id.tvToday, R.id.tvTodayPosts, R.id.tvSignIns)
        // Users counts two, the superadmin and the watcher; the single post, comment and sign-in
        // all come from setUp.
        assertEquals(listOf("2", "1", "1", "2", "1", "1"), figures.map { v.findViewById<TextView>(it).text.toString() })
        val trend = v.findViewById<ChartView>(R.id.chartTrend)
        assertEquals(30, trend.labels.size)
        // Only the last point of each of the three trend series is checked.
        assertEquals(listOf(2f, 1f, 1f), trend.series.map { it.last() })
        // The board label is expected as the first four characters of the board name 流星雨观测.
        assertEquals(listOf("流星雨观"), v.findViewById<ChartView>(R.id.chartBoards).labels)
        // The top row is the watcher under the first-place medal, with 10 points.
        assertEquals(listOf("🥇", name, "10分"), texts(v.findViewById<LinearLayout>(R.id.llTopUsers).getChildAt(0)))
    }

    @Test
    fun postTogglesSendTheNegatedStateAndDeleteAsksFirst() {
        val v = page(1, AdminPostsFragment::class.java)
        // Each click sends the opposite of the state shown and the label follows the reply, so
        // pinning twice returns the label to 置顶.
        row(v).findViewById<View>(R.id.btnPin).performClick()
        TestSupport.idleUntil { row(v).findViewById<TextView>(R.id.btnPin).text == "取消置顶" }
        assertTrue(call { postDetail(post) }!!.isPinned)
        row(v).findViewById<View>(R.id.btnPin).performClick()
        TestSupport.idleUntil { row(v).findViewById<TextView>(R.id.btnPin).text == "置顶" }
        row(v).findViewById<View>(R.id.btnHide).performClick()
        TestSupport.idleUntil { row(v).findViewById<TextView>(R.id.btnHide).text == "恢复显示" }
        // Hiding keeps the post but with status 0 and unpinned, and the public list no longer
        // counts it.
        assertEquals(listOf(false, 0), call { postDetail(post) }!!.let { listOf(it.isPinned, it.status) })
        assertEquals(0, call { posts() }!!.total)

        row(v).findViewById<View>(R.id.btnDelete).performClick()
        // Delete goes ahead only after the positive button of the confirmation dialog.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE)
        TestSupport.idleUntil { v.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 0 }
        // Once deleted, the detail call answers 404.
        assertEquals(404, runBlocking { ApiClient.service.postDetail(post) }.code)
    }

    @Test
    fun usersAreSearchedBannedPromotedAndGivenPoints() {
        val v = page(2, AdminUsersFragment::class.java)
        // Before the search both users are listed: the superadmin and the watcher.
        TestSupport.idleUntil { v.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 2 }
        // The search runs on the keyboard's search action rather than on each change of the text.
        v.findViewById<EditText>(R.id.etKeyword).apply { setText("watcher") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.idleUntil { v.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 1 }

        // Ban, then make admin: each row is rebound from the server's answer.
        for ((option, shown) in listOf(0 to "已封禁", 1 to "管理员")) {
            row(v).findViewById<View>(R.id.btnAction).performClick()
            // Option 0 bans and option 1 makes admin; each step waits for the row text that the
            // reply produces.
            TestSupport.dialog().listView.performItemClick(null, option, 0)
            TestSupport.idleUntil { texts(row(v)).any { it.contains(shown) } }
        }
        row(v).findViewById<View>(R.id.btnAction).performClick()
        // Option 2 opens a second dialog with one number field for the points.
        TestSupport.dialog().listView.performItemClick(null, 2, 0)
        TestSupport.find(TestSupport.dialog().window!!.decorView, EditText::class.java).single().setText("99")
        TestSupport.press(DialogInterface.BUTTON_POSITIVE)
        TestSupport.idleUntil { texts(row(v)).any { it.contains("99分 · 已封禁") } }

        val user = call { adminUsers(keyword = "watcher") }!!.list.single()
        // The server kept all three changes: banned status 0, role admin and 99 points.
        assertEquals(listOf(0, "admin", 99), listOf(user.status, user.role, user.points))
        // A banned account is refused at login with the server's message.
        assertEquals("账号已被封禁", runBlocking { ApiClient.service.login(mapOf("account" to account, "password" to "secret1")) }.msg)
    }

    @Test
    fun leavingWhilePostAndUserListsFailCrashesNothing() {
        val screen = Robolectric.buildActivity(AdminActivity::class.java)
        val crashes = TestSupport.crashes {
            TestSupport.offline {
                // The screen starts and moves to the users page while the stub is down, so its
                // requests fail, and it is destroyed before they settle.
                screen.setup().get().findViewById<ViewPager>(R.id.pager).currentItem = 2
                screen.pause().stop().destroy()
                TestSupport.settle()
            }
        }
        // Any exception reaching the main thread's handler would be a crash, and none is expected.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun chartScalesEverySeriesToTheLargestValue() {
        val tops = mutableListOf<Float>()
        // The canvas records the top of each rounded bar and the centre of each point, in drawing
        // order.
        val canvas = object : Canvas(Bitmap.createBitmap(450, 270, Bitmap.Config.ARGB_8888)) {
            override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) { tops += top }
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { tops += cy }
        }
        val chart = ChartView(RuntimeEnvironment.getApplication())
        chart.layout(0, 0, 450, 270)
        // Plot area: top 30, bottom 270 - 40 = 230.
        for (mode in ChartView.Mode.values()) {
            chart.mode = mode
            chart.series = listOf(listOf(50f, 100f), listOf(0f, 25f))
            chart.draw(canvas)
            // With a plot height of 200 and a largest value of 100: 50 gives 230 - 100 = 130, 100
            // gives 30, 0 stays at 230 and 25 gives 180.
            assertEquals(listOf(130f, 30f, 230f, 180f), tops)
            tops.clear()
        }
        // All zero: the floor of 1 keeps every point on the baseline.
        chart.series = listOf(listOf(0f, 0f))
        chart.draw(canvas)
        assertEquals(listOf(230f, 230f), tops)
    }
}
