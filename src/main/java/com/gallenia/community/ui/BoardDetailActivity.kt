/*
 * Shows one board's header and a paged list of its posts, sortable two ways and pulled in more
 * pages by scrolling. onCreate wires the buttons, the scroll listener and the swipe, then calls
 * refresh. refresh and loadMore set the page fields and hand off to loadPage, which fetches one
 * page on the main-thread scope, fills the header and hands the posts to the adapter. The page,
 * hasMore, loading and pageJob fields are shared by these steps, and board, filled only by a
 * successful load, is what the follow button acts on.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gallenia.community.R
import com.gallenia.community.adapter.PostAdapter
import com.gallenia.community.api.ApiClient
import com.gallenia.community.model.Board
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BoardDetailActivity : AppCompatActivity() {
    /**
     * Runs on the main dispatcher, so replies can update views directly; onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var adapter: PostAdapter
    /**
     * Stays 0 when the intent carries no board_id, and is then sent as is.
     */
    private var boardId = 0L
    private var sort = "latest"
    private var page = 1
    private var hasMore = true
    /**
     * Keeps the scroll listener from starting a new load while one is running.
     */
    private var loading = false
    private var pageJob: Job? = null
    /**
     * Null until the first successful load, so follow clicks before then do nothing.
     */
    private var board: Board? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_detail)
        boardId = intent.getLongExtra("board_id", 0)
        recycler = findViewById(R.id.recycler); swipe = findViewById(R.id.swipe)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnSort).setOnClickListener {
            // The sort change is followed by refresh, so the list restarts from page 1 in the new
            // order.
            sort = if (sort == "latest") "hot" else "latest"
            findViewById<TextView>(R.id.btnSort).text = if (sort == "latest") "最新" else "热门"
            refresh()
        }
        // Toggles following the board; requires a loaded board and a logged-in user
        findViewById<TextView>(R.id.btnFollowBoard).setOnClickListener {
            val b = board ?: return@setOnClickListener
            if (!Util.requireLogin(this)) return@setOnClickListener
            scope.launch {
                try {
                    val r = ApiClient.service.follow(mapOf("target_type" to "board", "target_id" to b.id))
                    if (r.code == 0) {
                        // A missing "following" value is shown as not following.
                        val following = r.data?.get("following") ?: false
                        findViewById<TextView>(R.id.btnFollowBoard).text = if (following) "已关注" else "+ 关注"
                        Util.toast(this@BoardDetailActivity, if (following) "关注成功" else "已取消关注")
                    } else Util.toast(this@BoardDetailActivity, r.msg)
                } catch (_: Exception) { if (isActive) Util.toast(this@BoardDetailActivity, "网络错误") }
            }
        }
        adapter = PostAdapter { p -> startActivity(Intent(this, PostDetailActivity::class.java).putExtra("post_id", p.id)) }
        adapter.setAvatarClick { p -> startActivity(Intent(this, UserDetailActivity::class.java).putExtra("user_id", p.userId)) }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // Fires near the end of the list: with 20 items, reaching position 17 starts the
                // next page.
                if (!loading && hasMore && lm.findLastVisibleItemPosition() >= adapter.itemCount - 3) loadMore()
            }
        })
        swipe.setOnRefreshListener { refresh() }
        refresh()
    }
    /**
     * Resetting hasMore lets paging resume after an earlier load reached the end.
     */
    private fun refresh() { page = 1; hasMore = true; loadPage(false) }
    /**
     * The page is raised before the load; loadPage lowers it again if that load fails.
     */
    private fun loadMore() { if (!hasMore) return; page++; loadPage(true) }
    private fun loadPage(append: Boolean) {
        // The swipe spinner shows only for a full refresh, never while appending. A load still
        // running for the previous sort or page is cancelled, so its reply can't land in the new
        // list.
        loading = true; swipe.isRefreshing = !append
        pageJob?.cancel()
        pageJob = scope.launch {
            try {
                val r = ApiClient.service.boardDetail(boardId, page, sort)
                val d = r.data
                if (r.code == 0 && d != null) {
                    board = d.board
                    findViewById<TextView>(R.id.tvTitle).text = d.board.name
                    findViewById<TextView>(R.id.tvBoardIcon).text = d.board.icon
                    findViewById<TextView>(R.id.tvBoardName).text = d.board.name
                    findViewById<TextView>(R.id.tvBoardDesc).text = d.board.description
                    findViewById<TextView>(R.id.btnFollowBoard).text = if (d.board.followed) "已关注" else "+ 关注"
                    // More pages remain only if this page came back full and has not reached
                    // total: with pageSize 20 and total 45, page 2 returning 20 items gives 40 <
                    // 45 and stays true, while page 3 returning 5 items ends paging.
                    hasMore = !(d.list.size < d.pageSize || page * d.pageSize >= d.total)
                    // With append false the adapter receives only this page's posts, as after
                    // refresh; with append true they follow the posts already shown.
                    adapter.submit(d.list, append)
                } else { if (append) page--; Util.toast(this@BoardDetailActivity, r.msg) }
                // A failed next page is asked for again on the next scroll. A cancelled load
                // (isActive false) leaves the page, the flags and the screen to what cancelled it.
            } catch (_: Exception) { if (isActive) { if (append) page--; Util.toast(this@BoardDetailActivity, "加载失败，请检查网络") } }
            finally { if (isActive) { loading = false; swipe.isRefreshing = false } }
        }
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
