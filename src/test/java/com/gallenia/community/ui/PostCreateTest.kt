/*
 * Drives PostCreateActivity through its views under Robolectric, then reads back what the server
 * stored through TestSupport.call. The first test fills in every part of a new post and publishes
 * it: the board, title, content, tags, one emoji, a two-option poll and one picked image. It then
 * checks each field of the single post that results. The second test opens the screen with an
 * edit_post_id extra, changes only the title and checks that the board and tags survive the save.
 * Both tests query the server only after the screen is finishing.
 */
package com.gallenia.community.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.gallenia.community.BuildConfig
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.net.URL

/** Job 9: publishing a post and editing it. */
@RunWith(RobolectricTestRunner::class)
class PostCreateTest {
    @Before
    fun setUp() = TestSupport.start()

    /**
     * Puts each (view id, text) pair into the EditText with that id, so several fields can be
     * filled in one call.
     */
    private fun type(screen: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> screen.findViewById<EditText>(id).setText(text) }

    @Test
    fun publishesWithBoardTagsImagePollAndEmoji() {
        val board = TestSupport.newBoard("观星")
        TestSupport.newUser()
        val screen = launch(PostCreateActivity::class.java)
        // Until the boards have loaded a tap only says so; the list comes once they are there.
        TestSupport.idleUntil {
            screen.findViewById<View>(R.id.tvBoardSelect).performClick()
            ShadowDialog.getLatestDialog()?.isShowing == true
        }
        // Position 0 of the board list must be the board made above, because the label then has to
        // read its name after the 板块： prefix.
        TestSupport.dialog().listView.performItemClick(null, 0, 0)
        assertEquals("板块：观星", screen.findViewById<TextView>(R.id.tvBoardSelect).text)
        // The tag text mixes a full-width comma, a space and a '#'-prefixed repeat. The post must
        // end up with exactly [流星, 夜空], so each separator splits, the '#' is dropped and the
        // duplicate is removed.
        type(screen, R.id.etTitle to "英仙座流星雨", R.id.etContent to "凌晨最多", R.id.etTags to "流星，夜空 #流星")

        // The first emoji in the grid must land at the front of the content, giving 😀凌晨最多 in the
        // saved post.
        screen.findViewById<View>(R.id.btnEmoji).performClick()
        screen.findViewById<GridView>(R.id.gridEmoji).performItemClick(null, 0, 0)

        // Opening the poll adds two empty option fields, which are then filled by position.
        screen.findViewById<View>(R.id.btnPoll).performClick()
        val options = screen.findViewById<LinearLayout>(R.id.llPollOptions)
        assertEquals(2, options.childCount)
        type(screen, R.id.etPollQuestion to "去哪看")
        (options.getChildAt(0) as EditText).setText("山顶")
        (options.getChildAt(1) as EditText).setText("海边")

        val picked = Uri.parse("content://gallery.test/picked/1")
        val bytes = byteArrayOf(9, 8, 7, 6)
        // The shadow content resolver serves the picked uri, so these four bytes are what the
        // screen must read and upload.
        shadowOf(screen.contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
        screen.findViewById<View>(R.id.btnAddImage).performClick()
        // Answers the picker request the screen just started with RESULT_OK and the registered
        // uri, as a gallery would.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        TestSupport.idleUntil { screen.findViewById<LinearLayout>(R.id.llImages).childCount == 1 }

        screen.findViewById<View>(R.id.btnPublish).performClick()
        TestSupport.idleUntil { screen.isFinishing }
        // single() also checks that publishing created exactly one post.
        val post = call { posts() }!!.list.single()
        assertEquals(listOf("英仙座流星雨", "😀凌晨最多", board.name), listOf(post.title, post.content, post.board?.name))
        assertEquals(listOf("流星", "夜空"), post.tags)
        assertEquals(listOf("山顶", "海边"), post.poll!!.options.map { it.text })
        // The stored image path, appended to STATIC_BASE, must serve back the same bytes that were
        // picked.
        assertArrayEquals(bytes, URL(BuildConfig.STATIC_BASE + post.images.single()).readBytes())
    }

    @Test
    fun editLoadsThePostAndSavesIt() {
        val board = TestSupport.newBoard()
        TestSupport.newUser()
        val id = TestSupport.newPost(board.id, "初稿", listOf("草稿"))
        // The edit_post_id extra puts the screen in edit mode, and the title field fills in once
        // the post has loaded.
        val screen = launch(PostCreateActivity::class.java, "edit_post_id" to id)
        TestSupport.idleUntil { screen.findViewById<EditText>(R.id.etTitle).text.toString() == "初稿" }
        assertEquals("编辑帖子", screen.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("草稿", screen.findViewById<EditText>(R.id.etTags).text.toString())
        type(screen, R.id.etTitle to "终稿")
        screen.findViewById<View>(R.id.btnPublish).performClick()
        TestSupport.idleUntil { screen.isFinishing }
        val saved = call { postDetail(id) }!!
        assertEquals(listOf("终稿", board.name), listOf(saved.title, saved.board?.name))
        // Only the title was changed, so the board and tags loaded into the screen must be saved
        // unchanged.
        assertTrue(saved.tags == listOf("草稿"))
    }
}
