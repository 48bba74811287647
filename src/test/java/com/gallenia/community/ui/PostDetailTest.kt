/*
 * Checks PostDetailActivity against a post built in setUp: an author, one uploaded image, a board,
 * the tag 星云 and a two-option poll (去 / 不去). The page is a RecyclerView whose position 0 holds the
 * post itself, with its title, content, tags, buttons, poll and images. Later positions hold the
 * top-level comments, so the tests reach views through row(). Each tap is confirmed by reading the
 * server state back with TestSupport.call. The tests cover a reader's interactions, comment
 * paging, the refusal of a blank comment, and which menus and deletions a stranger, the author and
 * an admin each get.
 */
package com.gallenia.community.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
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
import com.gallenia.community.api.RequestBodies
import com.gallenia.community.model.AuthData
import com.gallenia.community.model.Poll
import com.gallenia.community.model.PollOption
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Job 8: the post page, its interactions and the owner / admin rules. */
@RunWith(RobolectricTestRunner::class)
class PostDetailTest {
    /**
     * The post's author, passed to TestSupport.keep in the tests that add comments or open the
     * page as the author.
     */
    private lateinit var author: AuthData
    /**
     * Id of the post created in setUp; it is 0 until then.
     */
    private var post = 0L

    @Before
    fun setUp() {
        TestSupport.start()
        val board = TestSupport.newBoard().id
        author = TestSupport.newUser("author")
        // Uploads three bytes as a.png and keeps the url from the reply; that url becomes the
        // post's one image.
        val image = call {
            uploadImage(MultipartBody.Part.createFormData("file", "a.png", byteArrayOf(1, 2, 3).toRequestBody("image/png".toMediaType())))
        }!!.getValue("url")
        // Creates the post through the API rather than the UI, with the poll options in order, so
        // option index 0 is 去.
        post = call {
            createPost(RequestBodies.json("title" to "火星合月", "content" to "今晚可见", "board_id" to board, "tags" to listOf("星云"),
                "images" to listOf(image), "poll" to Poll("去看吗", options = listOf(PollOption("去"), PollOption("不去")))))
        }!!.getValue("id")
    }

    /**
     * Launches the page for the post and returns once row 0 shows the title, that is, once the
     * post has loaded.
     */
    private fun open(): PostDetailActivity {
        val page = launch(PostDetailActivity::class.java, "post_id" to post)
        TestSupport.idleUntil { texts(row(page, 0)).contains("火星合月") }
        return page
    }

    /**
     * RecyclerView only has holders for laid-out positions, and findViewHolderForAdapterPosition
     * gives null for others. The position is therefore scrolled into view and waited for before
     * its view is read.
     */
    private fun row(page: PostDetailActivity, position: Int): View {
        val recycler = page.findViewById<RecyclerView>(R.id.recycler)
        recycler.scrollToPosition(position)
        TestSupport.idleUntil { recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Types the comment and taps send; the caller does any waiting for the result.
     */
    private fun send(page: PostDetailActivity, text: String) {
        page.findViewById<EditText>(R.id.etComment).setText(text)
        page.findViewById<View>(R.id.btnSend).performClick()
    }

    @Test
    fun readerLikesVotesCommentsRepliesAndFollows() {
        val reader = TestSupport.newUser("reader")
        val page = open()
        // A reader who doesn't follow the author sees the content, the tag with a '#' prefix and
        // the + 关注 button on row 0. After the follow tap below, the same button reads 已关注.
        assertTrue(texts(row(page, 0)).containsAll(listOf("今晚可见", "#星云", "+ 关注")))

        row(page, 0).findViewById<View>(R.id.btnLike).performClick()
        TestSupport.idleUntil { row(page, 0).findViewById<TextView>(R.id.tvLikeCount).text == "1" }
        row(page, 0).findViewById<View>(R.id.btnFavorite).performClick()
        TestSupport.idleUntil { toast() == "已收藏" }
        row(page, 0).findViewById<View>(R.id.btnFollow).performClick()
        TestSupport.idleUntil { toast() == "关注成功" }
        assertEquals("已关注", row(page, 0).findViewById<TextView>(R.id.btnFollow).text)

        // Before voting, poll options are TextViews starting with ○; the one for 去 is tapped.
        TestSupport.find(row(page, 0), TextView::class.java).first { it.text.startsWith("○ 去") }.performClick()
        TestSupport.idleUntil { texts(row(page, 0)).contains("● 去  1票 (100%)") }
        // Takes the first FrameLayout in the poll card, where child 0 is the bar and child 1 the
        // fill. The fill must share the bar's top and bottom and have a non-zero width for its
        // 100% share.
        val (bar, fill) = TestSupport.find(row(page, 0).findViewById(R.id.pollCard), FrameLayout::class.java).first().let { it.getChildAt(0) to it.getChildAt(1) }
        assertEquals(listOf(bar.top, bar.bottom), listOf(fill.top, fill.bottom))
        assertTrue(fill.width > 0)

        send(page, "一起去")
        // Two adapter items means the post row plus the one new comment, and the header must count
        // that comment.
        TestSupport.idleUntil { page.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 2 && texts(row(page, 0)).contains("全部评论 (1)") }
        row(page, 1).findViewById<View>(R.id.btnReply).performClick()
        // Tapping reply on the comment aims the input at that comment's writer, here the reader.
        assertEquals("回复 @${reader.user.username}", page.findViewById<EditText>(R.id.etComment).hint)
        send(page, "好")
        // The reply must show within the comment's row as name：text.
        TestSupport.idleUntil { texts(row(page, 1)).contains("${reader.user.username}：好") }
        row(page, 1).findViewById<View>(R.id.btnLike).performClick()
        TestSupport.idleUntil { row(page, 1).findViewById<TextView>(R.id.tvLikeCount).text == "1" }

        val saved = call { postDetail(post) }!!
        // Expected values are likeCount 1, favoriteCount 1, myVote 0 (the index of 去) and
        // commentCount 2, which counts the reply as well as the comment.
        assertEquals(listOf(1, 1, 0, 2), listOf(saved.likeCount, saved.favoriteCount, saved.myVote, saved.commentCount))
        // The comments list has exactly one entry, the top-level comment; the reply is not a
        // separate item there.
        assertEquals("一起去", call { comments(post) }!!.list.single().content)

        // Tapping the post's one image opens a dialog, and share starts a chooser intent.
        row(page, 0).findViewById<LinearLayout>(R.id.llImages).let { TestSupport.find(it, ImageView::class.java).single() }.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        row(page, 0).findViewById<View>(R.id.btnShare).performClick()
        assertEquals(Intent.ACTION_CHOOSER, started(page)?.action)
    }

    @Test
    fun scrollingListsEveryCommentPastTheFirstPage() {
        TestSupport.keep(author)
        // The author adds 45 comments, more than fit on one page.
        repeat(45) { call { addComment(post, mapOf("content" to "评论$it")) } }
        val page = open()
        val recycler = page.findViewById<RecyclerView>(R.id.recycler)
        // Each scroll to the last item lets the next page load. 21 is the post row plus 20
        // comments, 41 adds 20 more and 46 adds the last 5.
        for (shown in listOf(21, 41, 46)) {
            TestSupport.idleUntil { recycler.adapter!!.itemCount == shown }
            recycler.scrollToPosition(shown - 1)
        }
        TestSupport.settle()
        // Rows 1 to 45 are compared as a set, so comment order isn't checked. The final count of
        // 46 also shows that no page was added twice.
        val listed = (1..45).map { row(page, it).findViewById<TextView>(R.id.tvContent).text.toString() }
        assertEquals((0 until 45).map { "评论$it" }.toSet(), listed.toSet())
        assertEquals(46, recycler.adapter!!.itemCount)
    }

    @Test
    fun emptyCommentIsRefusedAndNothingSent() {
        TestSupport.newUser()
        val page = open()
        // A comment of spaces only must be refused with a toast, and nothing may reach the server.
        send(page, "   ")
        TestSupport.settle()
        assertEquals("请输入评论内容", toast())
        assertEquals(0, call { comments(post) }!!.total)
    }

    @Test
    fun menuAndCommentDeletionFollowOwnerAndAdminRules() {
        TestSupport.keep(author)
        // The comment is the author's, so the stranger below owns neither the post nor the
        // comment.
        call { addComment(post, mapOf("content" to "作者的评论")) }
        TestSupport.newUser("stranger")
        var page = open()
        TestSupport.idleUntil { page.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 2 }
        // The stranger gets no post menu, and long-pressing the author's comment shows no dialog.
        page.findViewById<View>(R.id.btnMore).performClick()
        assertNull(ShadowPopupMenu.getLatestPopupMenu())
        row(page, 1).performLongClick()
        assertNull(ShadowDialog.getLatestDialog())

        TestSupport.keep(author)
        page = open()
        page.findViewById<View>(R.id.btnMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The owner's menu holds edit and delete, and edit opens the editor with this post's id as
        // edit_post_id.
        assertEquals(listOf("编辑帖子", "删除帖子"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        assertEquals(post, started(page)?.getLongExtra("edit_post_id", 0))

        // An admin who is not the owner can delete the author's comment after confirming.
        TestSupport.loginAdmin()
        page = open()
        TestSupport.idleUntil { page.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 2 }
        row(page, 1).performLongClick()
        TestSupport.press(DialogInterface.BUTTON_POSITIVE)
        TestSupport.idleUntil { toast() == "已删除" }
        assertEquals(0, call { comments(post) }!!.total)

        page.findViewById<View>(R.id.btnMore).performClick()
        val adminMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The admin's menu has a single item, which deletes the post after confirmation and closes
        // the page.
        assertEquals(1, adminMenu.menu.size())
        shadowOf(adminMenu).onMenuItemClickListener.onMenuItemClick(adminMenu.menu.getItem(0))
        TestSupport.press(DialogInterface.BUTTON_POSITIVE)
        TestSupport.idleUntil { page.isFinishing }
        assertFalse(call { posts() }!!.list.any { it.id == post })
    }
}
