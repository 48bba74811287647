/*
 * Exercises the home feed fragment: its latest and hot tabs, the announcement banner, hot tags and
 * the taps that open other screens. It also covers paging on scroll with a retry after a network
 * failure, pull to refresh, and avatar loads on recycled rows. The feed's RecyclerView uses a
 * ConcatAdapter whose second adapter is the PostAdapter holding the loaded posts, and posts reads
 * from it directly. Data is created through TestSupport and the API before the tab opens, so each
 * check waits for the loaded result before it asserts.
 */
package com.gallenia.community.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.started
import com.gallenia.community.adapter.PostAdapter
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: the home feed. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Before
    fun setUp() = TestSupport.start()

    private fun home() = TestSupport.tab(R.id.nav_home, HomeFragment::class.java)

    /**
     * Takes index 1 of the ConcatAdapter as the PostAdapter; the cast fails if the adapters are
     * ordered differently.
     */
    private fun posts(v: View) = ((v.findViewById<RecyclerView>(R.id.recycler).adapter as ConcatAdapter).adapters[1] as PostAdapter).getItems()

    @Test
    fun feedShowsLatestAndHotWithBannerAndHotTags() {
        val board = TestSupport.newBoard().id
        TestSupport.newUser()
        // The first post is the only one with a tag and, below, the only one that is liked.
        val first = TestSupport.newPost(board, "第一帖", listOf("星空"))
        val second = TestSupport.newPost(board, "第二帖")
        call { likePost(first) }
        TestSupport.loginAdmin()
        // The admin marks the second post as an announcement, which the banner shows with a 📢
        // prefix.
        call { adminUpdatePost(second, mapOf("is_announcement" to true)) }

        val (main, v) = home()
        TestSupport.idleUntil { posts(v).size == 2 && TestSupport.texts(v).containsAll(listOf("#星空", "📢 第二帖")) }
        // The latest tab lists the newest post first, so the later post leads.
        assertEquals(listOf("第二帖", "第一帖"), posts(v).map { it.title })
        assertEquals("📢 第二帖", v.findViewById<android.widget.TextView>(R.id.tvBanner).text.toString())

        val tabs = v.findViewById<TabLayout>(R.id.tabSort)
        // The sort tabs must be as wide as the list.
        assertEquals(v.findViewById<View>(R.id.recycler).width, tabs.width)
        // Tab 1 is the hot order, where the liked post rises to the top.
        tabs.selectTab(tabs.getTabAt(1))
        TestSupport.idleUntil { posts(v).firstOrNull()?.title == "第一帖" }

        TestSupport.find(v, android.widget.TextView::class.java).first { it.text == "#星空" }.performClick()
        assertEquals("星空", started(main)?.getStringExtra("tag"))
        v.findViewById<View>(R.id.ivSearch).performClick()
        assertEquals(SearchActivity::class.java.name, started(main)?.component?.className)

        val recycler = v.findViewById<RecyclerView>(R.id.recycler)
        // Under the hot order, recycler position 1 holds 第一帖, and tapping it passes on that post's
        // id.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(first, started(main)?.getLongExtra("post_id", 0))
        // The avatar on the same row opens the author's page rather than the post.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ivAvatar).performClick()
        assertEquals(UserDetailActivity::class.java.name, started(main)?.component?.className)
    }

    @Test
    fun scrollingLoadsTheNextPageUntilAllAreShownAndPullRefreshes() {
        val board = TestSupport.newBoard().id
        TestSupport.newUser()
        // Twelve posts make a first page of ten and a second page of two.
        repeat(12) { TestSupport.newPost(board, "帖子$it") }
        val (_, v) = home()
        TestSupport.idleUntil { posts(v).size == 10 }

        val recycler = v.findViewById<RecyclerView>(R.id.recycler)
        // A next page lost to a network drop is asked for again on the next scroll.
        TestSupport.offline { recycler.scrollToPosition(10); TestSupport.idleUntil { TestSupport.toast() == "加载失败，请检查网络" } }
        // A one-pixel scroll raises another scroll event, which asks again for the lost page.
        recycler.scrollBy(0, -1)
        TestSupport.idleUntil { posts(v).size == 12 }
        // Scrolling to the end once all twelve are shown must neither fetch more nor add
        // duplicates.
        recycler.scrollToPosition(12)
        TestSupport.settle()
        assertEquals(12, posts(v).size)

        TestSupport.newPost(board, "新帖")
        // Pull to refresh reloads page 1 in place of the list.
        v.findViewById<SwipeRefreshLayout>(R.id.swipe).let { swipe ->
            SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        }
        // The refresh above reaches its listener through SwipeRefreshLayout's private mListener
        // field by reflection and calls it, as no swipe gesture is performed; the new post should
        // then head the list.
        TestSupport.idleUntil { posts(v).firstOrNull()?.title == "新帖" }
        // Thirteen posts now exist, but the refresh replaces the list with page 1, so only ten
        // remain.
        assertEquals(10, posts(v).size)
    }

    @Test
    fun aReusedRowDropsTheAvatarStillLoadingForItsEarlierPost() {
        val board = TestSupport.newBoard().id
        TestSupport.newUser()
        // Only the first user has an avatar, and only the post made next is theirs.
        TestSupport.newAvatar()
        TestSupport.newPost(board, "有头像")
        TestSupport.newUser()
        // The six later posts are newer, so the avatar post comes last, at PostAdapter position 6.
        repeat(6) { TestSupport.newPost(board, "无头像$it") }
        val (_, v) = home()
        TestSupport.idleUntil { posts(v).size == 7 }
        // The post with an avatar is last, below the screen, so no row has loaded its picture yet.
        val recycler = v.findViewById<RecyclerView>(R.id.recycler)
        val adapter = (recycler.adapter as ConcatAdapter).adapters[1] as PostAdapter
        // Two fresh view holders are bound by hand, so the test controls which post each one shows
        // regardless of what the RecyclerView has laid out.
        val (row, witness) = List(2) { adapter.onCreateViewHolder(recycler, 0) }
        val (avatar, shown) = listOf(row, witness).map { it.itemView.findViewById<ImageView>(R.id.ivAvatar) }
        // Binding both holders to position 6 starts the same avatar load for each.
        adapter.onBindViewHolder(row, 6)
        adapter.onBindViewHolder(witness, 6)
        // Rebinding row to a post without an avatar must drop its pending load.
        adapter.onBindViewHolder(row, 0)
        val placeholder = avatar.drawable
        // The same picture loading for another row tells when the first row's load would land.
        val loading = shown.drawable
        // Once witness's drawable changes, the shared load has finished, so row's earlier load
        // would have landed by now.
        TestSupport.idleUntil { shown.drawable !== loading }
        // row still shows what it showed right after rebinding, so the earlier post's avatar did
        // not overwrite it.
        assertSame(placeholder, avatar.drawable)
    }
}
