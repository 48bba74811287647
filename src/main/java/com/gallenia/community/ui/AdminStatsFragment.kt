/*
 * Loads five sets of admin statistics from ApiClient.service and draws them on one screen: summary
 * counters, a line chart of trends, a bar chart per board, a ranked user list and a ranked post
 * list. onViewCreated binds the chart and list views, then loadAll starts one coroutine per
 * section on the main dispatcher. Each section writes only to its own views, so replies may arrive
 * in any order. A section renders only when its response has code 0 and non-null data; any
 * exception is swallowed and leaves that section as inflated.
 */
package com.gallenia.community.ui

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.model.BoardStat
import com.gallenia.community.model.HotPost
import com.gallenia.community.model.TrendPoint
import com.gallenia.community.model.User
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AdminStatsFragment : Fragment() {
    /**
     * Tied to the fragment rather than the view lifecycle, so coroutines keep running across view
     * destruction until onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var chartTrend: ChartView
    private lateinit var chartBoards: ChartView
    private lateinit var llTopUsers: LinearLayout
    private lateinit var llHotPosts: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_admin_stats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chartTrend = view.findViewById(R.id.chartTrend)
        chartBoards = view.findViewById(R.id.chartBoards)
        llTopUsers = view.findViewById(R.id.llTopUsers)
        llHotPosts = view.findViewById(R.id.llHotPosts)
        loadAll()
    }

    /**
     * Each loader returns as soon as its coroutine is launched, so the five requests run
     * concurrently and none waits for another.
     */
    private fun loadAll() {
        loadOverview()
        loadTrends()
        loadBoards()
        loadTopUsers()
        loadHotPosts()
    }

    private fun loadOverview() {
        scope.launch {
            try {
                val resp = ApiClient.service.statsOverview()
                // Null data skips rendering even when code is 0; totals pass through
                // Util.formatCount while the three daily figures are shown as plain numbers.
                resp.data?.let { s ->
                    if (resp.code == 0) {
                        // The view is looked up again on each line, so a reply that arrives after
                        // the view is gone turns these assignments into no-ops.
                        view?.findViewById<TextView>(R.id.tvUsers)?.text = Util.formatCount(s.userTotal)
                        view?.findViewById<TextView>(R.id.tvPosts)?.text = Util.formatCount(s.postTotal)
                        view?.findViewById<TextView>(R.id.tvComments)?.text = Util.formatCount(s.commentTotal)
                        view?.findViewById<TextView>(R.id.tvToday)?.text = "${s.todayNewUsers}"
                        view?.findViewById<TextView>(R.id.tvTodayPosts)?.text = "${s.todayNewPosts}"
                        view?.findViewById<TextView>(R.id.tvSignIns)?.text = "${s.todaySignIns}"
                    }
                }
            } catch (_: Exception) {}
        }
    }

    private fun loadTrends() {
        scope.launch {
            try {
                // An empty list or a non-zero code leaves the chart untouched rather than clearing
                // it.
                val resp = ApiClient.service.statsTrends(30)
                resp.data?.let { points ->
                    if (resp.code == 0 && points.isNotEmpty()) renderTrends(points)
                }
            } catch (_: Exception) {}
        }
    }

    private fun renderTrends(points: List<TrendPoint>) {
        chartTrend.mode = ChartView.Mode.LINE
        chartTrend.showLegend = false
        chartTrend.labels = points.map { it.date }
        // Three series in a fixed order (users, posts, comments), where element i of each series
        // lines up with labels[i]. With the legend hidden, this order is not shown on the chart
        // itself.
        chartTrend.series = listOf(
            points.map { it.users.toFloat() },
            points.map { it.posts.toFloat() },
            points.map { it.comments.toFloat() }
        )
        // Needed because only fields were changed above, so without it the chart would not redraw
        // with the new data.
        chartTrend.invalidate()
    }

    private fun loadBoards() {
        scope.launch {
            try {
                val resp = ApiClient.service.statsBoards()
                resp.data?.let { list ->
                    if (resp.code == 0 && list.isNotEmpty()) renderBoards(list)
                }
            } catch (_: Exception) {}
        }
    }

    private fun renderBoards(list: List<BoardStat>) {
        chartBoards.mode = ChartView.Mode.BAR
        chartBoards.showLegend = false
        // Labels keep only the first four characters, so a six-character board name is shown cut
        // to four; the chart has a single series of post counts.
        chartBoards.labels = list.map { it.name.take(4) }
        chartBoards.series = listOf(list.map { it.posts.toFloat() })
        chartBoards.invalidate()
    }

    private fun loadTopUsers() {
        scope.launch {
            try {
                val resp = ApiClient.service.statsTopUsers()
                resp.data?.let { users ->
                    if (resp.code == 0) renderTopUsers(users)
                }
            } catch (_: Exception) {}
        }
    }

    private fun renderTopUsers(users: List<User>) {
        // Cleared first so that rendering again replaces the rows instead of stacking them under
        // the old ones.
        llTopUsers.removeAllViews()
        if (users.isEmpty()) {
            llTopUsers.addView(emptyText("暂无用户数据"))
            return
        }
        val medals = listOf("🥇", "🥈", "🥉")
        users.forEachIndexed { i, u ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(8), dp(8), dp(8), dp(8))
            }
            row.addView(TextView(requireContext()).apply {
                // Indexes 0 to 2 get the three medals, and later rows show their 1-based rank, so
                // the fourth user is labelled "4.".
                text = if (i < 3) medals[i] else "${i + 1}."
                setTextSize(14f)
            })
            row.addView(TextView(requireContext()).apply {
                text = u.username
                setTextSize(14f)
                setTextColor(Color.parseColor("#1A1A2E"))
                setPadding(dp(8), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(requireContext()).apply {
                text = "${u.points}分"
                setTextSize(13f)
                setTextColor(Color.parseColor("#FFA000"))
            })
            llTopUsers.addView(row)
        }
    }

    private fun loadHotPosts() {
        scope.launch {
            try {
                val resp = ApiClient.service.statsHotPosts()
                resp.data?.let { posts ->
                    if (resp.code == 0) renderHotPosts(posts)
                }
            } catch (_: Exception) {}
        }
    }

    private fun renderHotPosts(posts: List<HotPost>) {
        llHotPosts.removeAllViews()
        if (posts.isEmpty()) {
            llHotPosts.addView(emptyText("暂无帖子数据"))
            return
        }
        // Rows mirror the user list, except that every rank is numeric and the title is held to
        // one line with a trailing ellipsis.
        posts.forEachIndexed { i, p ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(8), dp(6), dp(8), dp(6))
            }
            row.addView(TextView(requireContext()).apply {
                text = "${i + 1}."
                setTextSize(13f)
                setTextColor(Color.parseColor("#7C4DFF"))
            })
            row.addView(TextView(requireContext()).apply {
                text = p.title
                setTextSize(13f)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(Color.parseColor("#1A1A2E"))
                setPadding(dp(6), 0, dp(6), 0)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(requireContext()).apply {
                text = "${p.viewCount}阅 · ${p.likeCount}赞"
                setTextSize(11f)
                setTextColor(Color.parseColor("#8A8FA3"))
            })
            llHotPosts.addView(row)
        }
    }

    /**
     * Placeholder row used by both lists when the server returns an empty list.
     */
    private fun emptyText(msg: String) = TextView(requireContext()).apply {
        text = msg
        setTextSize(13f)
        setTextColor(Color.parseColor("#8A8FA3"))
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    /**
     * Converts dp to pixels by screen density and truncates the result, so 8 at density 2.75 gives
     * 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Ends the calls still running, so no reply reaches the fragment once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
