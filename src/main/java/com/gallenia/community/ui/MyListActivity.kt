/*
 * Shows one page of the signed-in user's own posts or favourites, chosen by the "mode" extra, and
 * lets a tap open a post's detail screen. onCreate sets the title, wires the back button, list and
 * pull-to-refresh, then starts the first load. load runs the matching ApiClient call in a
 * coroutine on the main thread, stops the spinner, and either hands the list to PostAdapter or
 * shows a message. onDestroy cancels the shared scope.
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
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 我的帖子 / 我的收藏 */
class MyListActivity : AppCompatActivity() {

    private lateinit var adapter: PostAdapter
    private lateinit var swipe: SwipeRefreshLayout
    private var page = 1
    private var total = 0
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Only equality with "favorites" is ever tested, so any other value behaves as the posts list.
     */
    private var mode = "posts" // posts | favorites

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_list)

        // A missing extra falls back to "posts".
        mode = intent.getStringExtra("mode") ?: "posts"
        findViewById<TextView>(R.id.tvTitle).text = if (mode == "favorites") "我的收藏" else "我的帖子"

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        swipe = findViewById(R.id.swipe)
        adapter = PostAdapter {
            // The tapped item's id is passed on as the "post_id" extra.
            startActivity(Intent(this, PostDetailActivity::class.java).putExtra("post_id", it.id))
        }
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@MyListActivity)
            // The label is needed because inside apply a bare adapter would mean the
            // RecyclerView's own property.
            adapter = this@MyListActivity.adapter
        }

        // Both the refresh and the first load ask for page 1 with append false, so the adapter
        // gets a fresh list rather than an added one.
        swipe.setOnRefreshListener { load(1, false) }
        load(1, false)
    }

    private fun load(p: Int, append: Boolean) {
        // Only page-1 requests show the spinner; the success path and the catch block both turn it
        // off.
        if (p == 1) swipe.isRefreshing = true
        scope.launch {
            try {
                val resp = if (mode == "favorites") ApiClient.service.myFavorites(p) else ApiClient.service.myPosts(p)
                val data = resp.data
                swipe.isRefreshing = false
                // A nonzero code or null data shows resp.msg and leaves the list as it was.
                if (resp.code == 0 && data != null) {
                    total = data.total
                    adapter.submit(data.list, append)
                    // The empty-list hint shows only on a fresh load, never when appending.
                    if (data.list.isEmpty() && !append) {
                        Util.toast(this@MyListActivity, if (mode == "favorites") "还没有收藏任何帖子" else "还没有发布过帖子")
                    }
                } else Util.toast(this@MyListActivity, resp.msg)
            } catch (e: Exception) {
                swipe.isRefreshing = false
                // After onDestroy cancels the scope, isActive is false, so the cancellation
                // exception shows no toast.
                if (isActive) Util.toast(this@MyListActivity, "网络错误")
            }
        }
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
