/*
 * Covers the board list tab and a single board's page. An admin adds a board through a dialog, a
 * logged-out visitor who taps follow is sent to login, and an ordinary user follows the board and
 * opens it. The board page shows its header, switches its sort, follows and loads more posts as it
 * scrolls. Rows are found by their text through the row helper once that text has appeared, and
 * page contents are read straight from the PostAdapter.
 */
package com.gallenia.community.ui

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.launch
import com.gallenia.community.TestSupport.started
import com.gallenia.community.adapter.PostAdapter
import com.gallenia.community.util.Session
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6 and 7: the board list and a board's page. */
@RunWith(RobolectricTestRunner::class)
class BoardsTest {
    @Before
    fun setUp() = TestSupport.start()

    /**
     * Returns the activity and the fragment's root view. It is called again after each login
     * change so that the tab is built for the new session.
     */
    private fun boardsTab() = TestSupport.tab(R.id.nav_boards, BoardsFragment::class.java)

    /**
     * Waits for the name to appear anywhere in the view before searching the rows, because the
     * list fills in after a request; first throws if no laid-out row shows the name.
     */
    private fun row(v: View, name: String): View {
        TestSupport.idleUntil { TestSupport.texts(v).contains(name) }
        val recycler = v.findViewById<RecyclerView>(R.id.recycler)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { TestSupport.texts(it).contains(name) }
    }

    @Test
    fun adminCreatesBoardAndUsersFollowAndOpenIt() {
        TestSupport.loginAdmin()
        var (main, v) = boardsTab()
        val add = v.findViewById<TextView>(R.id.tvAddBoard)
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        // The dialog must hold exactly one TextInputEditText, or single throws.
        TestSupport.find(TestSupport.dialog().window!!.decorView, TextInputEditText::class.java).single().setText("天文摄影")
        TestSupport.press(DialogInterface.BUTTON_POSITIVE)
        row(v, "天文摄影")

        Session.logout()
        // main and v are reassigned so that later checks read the new screen, not the one built
        // for the admin.
        boardsTab().let { main = it.first; v = it.second }
        row(v, "天文摄影").findViewById<View>(R.id.tvFollow).performClick()
        assertEquals(LoginActivity::class.java.name, started(main)?.component?.className)

        TestSupport.newUser()
        boardsTab().let { main = it.first; v = it.second }
        // Only the admin sees the add-board entry.
        assertEquals(View.GONE, v.findViewById<View>(R.id.tvAddBoard).visibility)
        row(v, "天文摄影").findViewById<View>(R.id.tvFollow).performClick()
        TestSupport.idleUntil { TestSupport.texts(v).contains("已关注") }
        // The backend's follow list confirms the tap was sent, not only that the label changed.
        assertEquals(listOf("天文摄影"), call { myFollows() }!!.boards.map { it.name })

        row(v, "天文摄影").performClick()
        assertEquals(BoardDetailActivity::class.java.name, started(main)?.component?.className)
    }

    private fun posts(page: BoardDetailActivity) = (page.findViewById<RecyclerView>(R.id.recycler).adapter as PostAdapter).getItems()

    @Test
    fun boardPageShowsHeaderSortsAndFollows() {
        // The header assertion below expects this board's description and icon.
        val board = TestSupport.newBoard("深空")
        TestSupport.newUser()
        val old = TestSupport.newPost(board.id, "旧帖")
        TestSupport.newPost(board.id, "新帖")
        // The older post gets the only like, so the hot sort puts it first while the latest sort
        // puts it second.
        call { likePost(old) }

        val page = launch(BoardDetailActivity::class.java, "board_id" to board.id)
        TestSupport.idleUntil { posts(page).size == 2 }
        assertEquals(listOf("深空", "关于深空", "🌌"), listOf(R.id.tvBoardName, R.id.tvBoardDesc, R.id.tvBoardIcon).map { page.findViewById<TextView>(it).text.toString() })
        // The default order is newest first.
        assertEquals(listOf("新帖", "旧帖"), posts(page).map { it.title })

        page.findViewById<View>(R.id.btnSort).performClick()
        TestSupport.idleUntil { posts(page).first().title == "旧帖" }
        // The sort button's label names the order that is now shown.
        assertEquals("热门", page.findViewById<TextView>(R.id.btnSort).text)

        page.findViewById<View>(R.id.btnFollowBoard).performClick()
        TestSupport.idleUntil { page.findViewById<TextView>(R.id.btnFollowBoard).text == "已关注" }
        // boards() returns only this one board here, so single holds.
        assertTrue(call { boards() }!!.single().followed)
    }

    @Test
    fun boardPageLoadsTheNextPageOnScroll() {
        val board = TestSupport.newBoard().id
        TestSupport.newUser()
        // Eleven posts make a full first page of ten and leave one for the second page.
        repeat(11) { TestSupport.newPost(board, "帖子$it") }
        val page = launch(BoardDetailActivity::class.java, "board_id" to board)
        TestSupport.idleUntil { posts(page).size == 10 }
        val recycler = page.findViewById<RecyclerView>(R.id.recycler)
        // A next page lost to a network drop is asked for again on the next scroll.
        TestSupport.offline { recycler.scrollToPosition(9); TestSupport.idleUntil { TestSupport.toast() == "加载失败，请检查网络" } }
        // A one-pixel scroll back raises a new scroll event, which asks again for the page that
        // was lost.
        recycler.scrollBy(0, -1)
        TestSupport.idleUntil { posts(page).size == 11 }
        // The posts were made as 帖子0 to 帖子10, so the oldest arrives last, on the second page.
        assertEquals("帖子0", posts(page).last().title)
    }
}
