/*
 * Tests the notification list in the message tab: the text for each kind of notification, opening
 * the related post, and marking one or all notifications read together with the badge that
 * follows. It also covers paging on scroll and the avatar on a reused row. setUp makes a board, an
 * author and the author's post, and each test then acts as other users on that post. messages
 * opens the tab after calling keep with the author.
 */
package com.gallenia.community.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.launch
import com.gallenia.community.TestSupport.started
import com.gallenia.community.TestSupport.texts
import com.gallenia.community.model.AuthData
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: notifications, reading them, and their paging. */
@RunWith(RobolectricTestRunner::class)
class MessageFragmentTest {
    /**
     * The post's author, who receives the notifications these tests look at.
     */
    private lateinit var author: AuthData
    private var post = 0L

    @Before
    fun setUp() {
        TestSupport.start()
        val board = TestSupport.newBoard().id
        author = TestSupport.newUser("author")
        post = TestSupport.newPost(board, "银河")
    }

    private fun messages(): Pair<MainActivity, RecyclerView> {
        // keep is called with the author before the tab opens, because the notifications under
        // test are the author's.
        TestSupport.keep(author)
        val (main, view) = TestSupport.tab(R.id.nav_message, MessageFragment::class.java)
        return main to view.findViewById(R.id.recycler)
    }

    @Test
    fun listsNotificationsAndMarksThemRead() {
        val fan = TestSupport.newUser("fan").user.username
        call { likePost(post) }
        // A like and then a follow give two notifications, and the newer follow is listed first.
        call { follow(mapOf("target_type" to "user", "target_id" to author.user.id)) }

        val (main, recycler) = messages()
        TestSupport.idleUntil { recycler.childCount == 2 }
        // The first text in each row is the notification's message.
        assertEquals(listOf("$fan 关注了你", "$fan 赞了你的帖子《银河》"), (0..1).map { texts(recycler.getChildAt(it)).first() })

        // Row 1 is the like on the post, so tapping it opens that post.
        recycler.getChildAt(1).performClick()
        assertEquals(post, started(main)?.getLongExtra("post_id", 0))
        // Opening one notification marks it read: the unread count drops from 2 to 1 and that
        // row's dot is hidden.
        TestSupport.idleUntil { call { unreadCount() }!!["count"] == 1 && recycler.getChildAt(1).findViewById<View>(R.id.dotUnread).visibility == View.GONE }

        main.findViewById<View>(R.id.btnReadAll).performClick()
        TestSupport.idleUntil { recycler.getChildAt(0).findViewById<View>(R.id.dotUnread).visibility == View.GONE }
        assertEquals(0, call { unreadCount() }!!["count"])
        // Reading all also clears the badge on the bottom bar.
        TestSupport.idleUntil { main.findViewById<BottomNavigationView>(R.id.bottomNav).getBadge(R.id.nav_message) == null }
    }

    @Test
    fun scrollingLoadsTheNextPage() {
        TestSupport.newUser("fan")
        // Twenty-five comments give a first page of twenty and a second page of five.
        repeat(25) { call { addComment(post, mapOf("content" to "评论$it")) } }
        val (_, recycler) = messages()
        TestSupport.idleUntil { recycler.adapter!!.itemCount == 20 }
        // A next page lost to a network drop is asked for again on the next scroll.
        TestSupport.offline { recycler.scrollToPosition(19); TestSupport.settle() }
        // A one-pixel scroll back raises another scroll event, which asks again for that page.
        recycler.scrollBy(0, -1)
        TestSupport.idleUntil { recycler.adapter!!.itemCount == 25 }
        // Another scroll to the end with all 25 shown must add nothing.
        recycler.scrollToPosition(24)
        TestSupport.settle()
        assertEquals(25, recycler.adapter!!.itemCount)
        assertTrue(texts(recycler).isNotEmpty())
    }

    @Test
    fun aReusedRowDropsTheEarlierSendersAvatar() {
        TestSupport.newUser("fan")
        // This first fan has an avatar, and the second fan made below has none.
        TestSupport.newAvatar()
        call { likePost(post) }
        TestSupport.newUser("fan")
        call { likePost(post) }
        val (_, recycler) = messages()
        // Newest first: position 0 is the second fan's like and position 1 the like from the fan
        // with the avatar.
        TestSupport.idleUntil { recycler.adapter!!.itemCount == 2 }
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is bound by hand so the test decides which notification it shows.
        val row = adapter.onCreateViewHolder(recycler, 0)
        val avatar = row.itemView.findViewById<ImageView>(R.id.ivAvatar)
        adapter.onBindViewHolder(row, 1)
        // The avatar for position 1 loads into the row.
        TestSupport.idleUntil { avatar.drawable != null }
        val loaded = avatar.drawable
        adapter.onBindViewHolder(row, 0)
        // Rebinding to the sender without an avatar must replace the loaded picture.
        assertNotSame(loaded, avatar.drawable)
    }
}
