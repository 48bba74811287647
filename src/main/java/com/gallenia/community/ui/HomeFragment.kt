/*
 * Shows the home feed: a header with sort tabs, an announcement banner and hot tag chips, above a
 * paged list of posts. onViewCreated builds the header view, joins it and PostAdapter in one
 * ConcatAdapter, and calls refresh. refresh resets paging and starts three separate coroutines:
 * one for the post page, one for the banner and one for the tags. The paging fields are shared by
 * the scroll listener, the tab listener, swipe refresh and loadPage. Every launch runs on one
 * main-thread scope, which is cancelled in onDestroy.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.gallenia.community.R
import com.gallenia.community.adapter.PostAdapter
import com.gallenia.community.api.ApiClient
import com.gallenia.community.util.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 首页：头部（搜索/排序/公告/标签）+ 帖子列表 */
class HomeFragment : Fragment() {

    /**
     * Runs on the main dispatcher, so results can update views without switching threads; it lives
     * until onDestroy, not onDestroyView.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var adapter: PostAdapter
    private lateinit var header: View
    private lateinit var tabSort: TabLayout
    private lateinit var bannerContainer: LinearLayout
    private lateinit var tagContainer: LinearLayout

    private var page = 1
    /**
     * Holds "latest" or "hot", which is sent to the posts call; only the tab listener changes it.
     */
    private var sort = "latest"
    /**
     * Becomes false once the last page has arrived, which stops the scroll listener; refresh sets
     * it back to true.
     */
    private var hasMore = true
    private var loading = false
    /**
     * Only the post-page load is tracked here; the banner and tag launches are not.
     */
    private var pageJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, b: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, c, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        recycler = v.findViewById(R.id.recycler)
        swipe = v.findViewById(R.id.swipe)
        v.findViewById<ImageView>(R.id.ivSearch).setOnClickListener {
            startActivity(Intent(requireContext(), SearchActivity::class.java))
        }

        // 首页头部
        // Inflated against the RecyclerView, which needs its layout manager first, so that the
        // header keeps its match_parent width.
        recycler.layoutManager = LinearLayoutManager(requireContext())
        header = LayoutInflater.from(requireContext()).inflate(R.layout.item_home_header, recycler, false)
        tabSort = header.findViewById(R.id.tabSort)
        bannerContainer = header.findViewById(R.id.llBanner)
        tagContainer = header.findViewById(R.id.llTags)
        tabSort.addTab(tabSort.newTab().setText("最新"))
        tabSort.addTab(tabSort.newTab().setText("热门"))
        // The tabs are added before this listener exists, so the first tab's automatic selection
        // does not refresh; the refresh() call at the end of onViewCreated does the first load
        // instead.
        tabSort.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Position 0 maps to "latest" and any other position to "hot"; selecting a tab reloads
            // from page 1.
            override fun onTabSelected(tab: TabLayout.Tab) { sort = if (tab.position == 0) "latest" else "hot"; refresh() }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Tapping a row opens the post by id; tapping the avatar (next line) opens its author by
        // userId.
        adapter = PostAdapter { p -> startActivity(Intent(requireContext(), PostDetailActivity::class.java).putExtra("post_id", p.id)) }
        adapter.setAvatarClick { p -> startActivity(Intent(requireContext(), UserDetailActivity::class.java).putExtra("user_id", p.userId)) }
        // 头+列表组合适配器
        val headerAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(header) {}
            override fun getItemCount() = 1
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        // The header comes first, so each post sits one position after its index in PostAdapter.
        recycler.adapter = ConcatAdapter(headerAdapter, adapter)

        // 上拉加载更多
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // adapter.itemCount counts posts only, while positions include the header. With 20
                // posts the load starts once position 17 is visible, which is the 17th post, with
                // three more below it.
                if (!loading && hasMore && lm.findLastVisibleItemPosition() >= adapter.itemCount - 3) loadMore()
            }
        })
        swipe.setOnRefreshListener { refresh() }
        refresh()
    }

    /** 刷新：重置页码 */
    fun refresh() { page = 1; hasMore = true; loadPage(false); loadBanner(); loadHotTags() }
    /**
     * The page is raised before the request; loadPage lowers it again if an appended page fails.
     */
    private fun loadMore() { if (!hasMore) return; page++; loadPage(true) }

    private fun loadPage(append: Boolean) {
        // The loading flag stops the scroll listener from starting a second request while this one
        // runs. The spinner is shown only for a refresh, not for an append. A load still running
        // for the previous sort or page is cancelled, so its reply can't land in the new list.
        loading = true; swipe.isRefreshing = !append
        pageJob?.cancel()
        pageJob = scope.launch {
            try {
                val r = ApiClient.service.posts(page, sort = sort)
                val data = r.data
                // A nonzero code or null data counts as a failure with no toast; on a refresh,
                // submit is not called.
                if (r.code == 0 && data != null) {
                    // Example with pageSize 20 and total 45: page 2 returns 20 items and 40 < 45,
                    // so more remain; page 3 returns 5 < 20, so it stops. With total 40, page 2
                    // stops because 40 >= 40, which saves a request for an empty page.
                    hasMore = !(data.list.size < data.pageSize || page * data.pageSize >= data.total)
                    adapter.submit(data.list, append)
                } else if (append) page--
                // A failed next page is asked for again on the next scroll. A cancelled load
                // (isActive false) leaves the page, the flags and the screen to what cancelled it.
            } catch (_: Exception) { if (isActive) { if (append) page--; Util.toast(requireContext(), "加载失败，请检查网络") } }
            finally { if (isActive) { loading = false; swipe.isRefreshing = false } }
        }
    }

    /** 公告横幅：取第一条公告；没有则隐藏 */
    private fun loadBanner() {
        scope.launch {
            try {
                val r = ApiClient.service.announcements()
                val list = r.data ?: emptyList()
                // Clearing first keeps repeated refreshes from stacking banners.
                bannerContainer.removeAllViews()
                if (list.isNotEmpty()) {
                    // Inflated with no parent, so addView gives it the container's default layout
                    // params.
                    val v = LayoutInflater.from(requireContext()).inflate(R.layout.item_banner, null)
                    // Only the first announcement is shown; tapping it opens it as a post through
                    // its id.
                    v.findViewById<TextView>(R.id.tvBanner).text = "📢 ${list[0].title}"
                    v.setOnClickListener {
                        startActivity(Intent(requireContext(), PostDetailActivity::class.java).putExtra("post_id", list[0].id))
                    }
                    bannerContainer.addView(v)
                    bannerContainer.visibility = View.VISIBLE
                } else bannerContainer.visibility = View.GONE
            } catch (_: Exception) { bannerContainer.visibility = View.GONE }
        }
    }

    /** 热门话题标签 */
    private fun loadHotTags() {
        scope.launch {
            try {
                val r = ApiClient.service.hotTags()
                val tags = r.data ?: emptyList()
                // The views are cleared only after a successful call, so a failed refresh keeps
                // the previous tags.
                tagContainer.removeAllViews()
                tags.forEach { t ->
                    val tv = TextView(requireContext())
                    tv.text = "#${t.name}"
                    tv.textSize = 12f
                    tv.setTextColor(Color.WHITE)
                    tv.setBackgroundResource(R.drawable.bg_badge_purple)
                    tv.setPadding(dp(10), dp(4), dp(10), dp(4))
                    tv.setOnClickListener {
                        // Opens search with the tag name in the "tag" extra.
                        startActivity(Intent(requireContext(), SearchActivity::class.java).putExtra("tag", t.name))
                    }
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.marginEnd = dp(8)
                    tagContainer.addView(tv, lp)
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(10) gives 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Ends the calls still running, so no reply reaches the fragment once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
