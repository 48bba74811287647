/*
 * Exercises SearchActivity against two posts, tagged 木星 and 土星, and a user named 木星迷, all created
 * in setUp. Results are read as titles from the PostAdapter of the posts list. The tests cover a
 * typed query, a tap on a hot-tag chip, a blank query and a launch with the tag extra.
 */
package com.gallenia.community.ui

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.launch
import com.gallenia.community.TestSupport.texts
import com.gallenia.community.TestSupport.toast
import com.gallenia.community.adapter.PostAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 14: search by query, by hot tag chip and by the tag extra. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @Before
    fun setUp() {
        TestSupport.start()
        val board = TestSupport.newBoard().id
        TestSupport.newUser("木星迷")
        TestSupport.newPost(board, "大红斑又变小了", listOf("木星"))
        TestSupport.newPost(board, "土星环", listOf("土星"))
    }

    /**
     * Titles of the posts the adapter holds, read from its items rather than from bound views.
     */
    private fun found(screen: SearchActivity) = (screen.findViewById<RecyclerView>(R.id.recyclerPosts).adapter as PostAdapter).getItems().map { it.title }

    @Test
    fun queryFindsUsersAndPostsAndChipsSearchTags() {
        val screen = launch(SearchActivity::class.java)
        // Before any search, the hot-tag chips show each tag with a '#' prefix.
        TestSupport.idleUntil { texts(screen.findViewById(R.id.llTags)) == listOf("#土星", "#木星") }
        screen.findViewById<EditText>(R.id.etSearch).setText("木星")
        screen.findViewById<View>(R.id.btnSearch).performClick()
        TestSupport.idleUntil { found(screen).isNotEmpty() }
        assertEquals(listOf("大红斑又变小了"), found(screen))
        val users = screen.findViewById<RecyclerView>(R.id.recyclerUsers)
        // The same query also matches the user, whose row text starts with the username.
        assertTrue(texts(users).first().startsWith("木星迷"))
        // The tag title is hidden once results show, but after a refused query below it stays
        // visible.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvTagTitle).visibility)

        val again = launch(SearchActivity::class.java)
        TestSupport.idleUntil { texts(again.findViewById(R.id.llTags)).size == 2 }
        // On a fresh screen, tapping the #土星 chip must list only the post with that tag.
        TestSupport.find(again.findViewById(R.id.llTags), android.widget.TextView::class.java).first { it.text == "#土星" }.performClick()
        TestSupport.idleUntil { found(again) == listOf("土星环") }
    }

    @Test
    fun emptyQueryIsRefusedAndTagExtraSearchesAtOnce() {
        val screen = launch(SearchActivity::class.java)
        TestSupport.settle()
        screen.findViewById<EditText>(R.id.etSearch).setText("  ")
        screen.findViewById<View>(R.id.btnSearch).performClick()
        TestSupport.settle()
        assertEquals("请输入搜索关键词", toast())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvTagTitle).visibility)

        // The tag extra runs the search at launch and also puts the tag into the search box.
        val tagged = launch(SearchActivity::class.java, "tag" to "木星")
        TestSupport.idleUntil { found(tagged).isNotEmpty() }
        assertEquals(listOf("大红斑又变小了"), found(tagged))
        assertEquals("木星", tagged.findViewById<EditText>(R.id.etSearch).text.toString())
    }
}
