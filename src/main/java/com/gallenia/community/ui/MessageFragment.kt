package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.model.Notification
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessageFragment : Fragment() {

    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout

    private val items = ArrayList<Notification>()
    private lateinit var adapter: RecyclerView.Adapter<*>
    private var page = 1; private var loading = false; private var hasMore = true
    private var pageJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.recycler)
        swipe = view.findViewById(R.id.swipe)

        view.findViewById<TextView>(R.id.btnReadAll).setOnClickListener {
            scope.launch {
                try {
                    ApiClient.service.markAllRead()
                    // Local flags change only after the server call succeeds. On failure the list
                    // and badge stay as they were.
                    items.forEach { it.isRead = true }
                    adapter.notifyDataSetChanged()
                    (activity as? MainActivity)?.refreshUnreadBadge()
                } catch (_: Exception) {}
            }
        }

        // Must be assigned before refresh() runs below, because loadPage calls
        // notifyDataSetChanged on it.
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_notification, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun getItemCount() = items.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
                val n = items[pos]
                val v = holder.itemView

                v.findViewById<ImageView>(R.id.ivAvatar).also { iv ->
                    // A recycled row first drops the earlier sender's image and any load pending for it.
                    Glide.with(v).clear(iv); iv.setImageResource(R.drawable.ic_person)
                    n.from?.let { u ->
                        if (u.avatar.isNotEmpty())
                            Glide.with(v).load(ApiClient.imageUrl(u.avatar))
                                .transform(CircleCrop()).into(iv)
                    }
                }

                // Falls back to "星友" when the sender is null. A follow ignores content.
                val typeText = when (n.type) {
                    "like"    -> "${n.from?.username ?: "星友"} ${n.content}"
                    "follow"  -> "${n.from?.username ?: "星友"} 关注了你"
                    "comment" -> "${n.from?.username ?: "星友"} ${n.content}"
                    else      -> n.content
                }
                v.findViewById<TextView>(R.id.tvContent).text = typeText
                v.findViewById<TextView>(R.id.tvTime).text = Util.formatTime(n.createdAt)
                v.findViewById<View>(R.id.dotUnread).visibility =
                    if (n.isRead) View.GONE else View.VISIBLE

                v.setOnClickListener {
                    if (!n.isRead) {
                        scope.launch {
                            try {
                                ApiClient.service.markRead(n.id)
                                n.isRead = true
                                notifyItemChanged(pos)
                                (activity as? MainActivity)?.refreshUnreadBadge()
                            } catch (_: Exception) {}
                        }
                    }
                    // The post opens whether or not the mark-read call succeeds.
                    if (n.postId > 0) {
                        startActivity(
                            Intent(requireContext(), PostDetailActivity::class.java)
                                .putExtra("post_id", n.postId)
                        )
                    }
                }
            }
        }

        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // Load the next page once the last three items come into view
                if (!loading && hasMore &&
                    lm.findLastVisibleItemPosition() >= items.size - 3) loadMore()
            }
        })

        swipe.setOnRefreshListener { refresh() }
        refresh()
    }

    fun refresh() {
        if (items.isEmpty()) loadPage(false)
        else { page = 1; hasMore = true; loadPage(false) }
    }

    private fun loadMore() {
        if (!hasMore) return; page++; loadPage(true)
    }

    private fun loadPage(append: Boolean) {
        // Set before the coroutine starts so scroll events that arrive while the request is in
        // flight don't start another load. A refresh cancels a next page still loading.
        loading = true
        pageJob?.cancel()
        pageJob = scope.launch {
            try {
                val resp = ApiClient.service.notifications(page)
                val data = resp.data
                if (resp.code == 0 && data != null) {
                    // A refresh replaces the list, while a next-page load appends to it.
                    if (!append) items.clear()
                    items.addAll(data.list)
                    // More pages remain while the items seen so far fall short of the total. For
                    // example, with pageSize 20 and total 45, page 2 gives 40 < 45 and keeps
                    // paging, but page 3 gives 60 ≥ 45 and stops.
                    hasMore = page * data.pageSize < data.total
                    adapter.notifyDataSetChanged()
                } else if (append) page--
            } catch (_: Exception) {
                // Only a first-page load or refresh shows a toast. A failed next-page load stays
                // silent and is asked for again on the next scroll. A cancelled load (isActive
                // false) leaves the page, the flags and the screen to what cancelled it.
                if (isActive) { if (append) page-- else Util.toast(requireContext(), "加载失败，请检查网络") }
            } finally {
                // Cleared on every outcome but a cancellation, so the scroll listener can trigger
                // the next page and the refresh spinner stops.
                if (isActive) { loading = false; swipe.isRefreshing = false }
            }
        }
    }

    /** Ends the calls still running, so no reply reaches the fragment once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
