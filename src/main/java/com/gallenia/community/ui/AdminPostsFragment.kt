/*
 * Lists posts for an administrator and lets each row toggle its pinned, featured, announcement or
 * visible state, or delete the post. load fills the shared posts list, and the adapter reads that
 * list directly. Each button sends one change to the server and then calls load again, so a row
 * shows the server's state rather than a local edit. The adapter must be assigned in onViewCreated
 * before load touches it. All calls run in one main-thread scope, which is cancelled in onDestroy.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.api.RequestBodies
import com.gallenia.community.model.AdminPost
import com.gallenia.community.util.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 管理员帖子管理：置顶 / 精华 / 公告 / 隐藏（下架）/ 彻底删除 */
class AdminPostsFragment : Fragment() {

    /**
     * Main dispatcher, so code after each suspending call can touch views and show toasts
     * directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Backing list for the adapter: load replaces its contents, and getItemCount and
     * onBindViewHolder read it as is.
     */
    private val posts = mutableListOf<AdminPost>()
    /**
     * lateinit: reading it before onViewCreated assigns it throws, and load relies on it being
     * set.
     */
    private lateinit var adapter: RecyclerView.Adapter<*>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_admin_posts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The holder keeps no view references, so bind looks each view up by id on every bind.
            override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_admin_post, parent, false)
                ) {}

            override fun getItemCount() = posts.size
            // Each bind sets fresh click listeners that capture the post at this position,
            // replacing those from the row's earlier post.
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) = bind(h.itemView, posts[i])
        }
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(requireContext()); adapter = this@AdminPostsFragment.adapter
        }
        // Fetches the list once the adapter is attached.
        load()
    }

    fun load() {
        scope.launch {
            // The catch skips its toast once the scope is cancelled, so a cancelled call shows no
            // network error.
            try {
                // Requests page 1 with size 100 and a null third argument, so the list holds at
                // most that first page.
                val resp = ApiClient.service.adminPosts(1, 100, null)
                val data = resp.data
                // Needs both code 0 and non-null data; otherwise the server's msg is shown and the
                // list is left as it was.
                if (resp.code == 0 && data != null) {
                    // Clear then addAll replaces the list, and notifyDataSetChanged redraws every
                    // row.
                    posts.clear(); posts.addAll(data.list); adapter.notifyDataSetChanged()
                } else Util.toast(requireContext(), resp.msg)
            } catch (e: Exception) { if (isActive) Util.toast(requireContext(), "网络错误") }
        }
    }

    private fun bind(v: View, p: AdminPost) {
        // The tags keep a fixed order: a pinned, featured post gets "【置顶】【精华】" in front of its
        // title.
        val prefix = buildString {
            if (p.isPinned) append("【置顶】")
            if (p.isFeatured) append("【精华】")
            if (p.isAnnouncement) append("【公告】")
        }
        v.findViewById<TextView>(R.id.tvTitle).text = prefix + p.title
        // Any status other than 1 counts as hidden.
        val status = if (p.status == 1) "显示中" else "已隐藏"
        // A null user shows the deleted-account label in place of a username.
        v.findViewById<TextView>(R.id.tvInfo).text = "${p.user?.username ?: "已注销"} · " +
            "${Util.formatTime(p.createdAt)} · ${p.viewCount}阅 · ${p.likeCount}赞 · ${p.commentCount}评 · $status"

        val btnPin = v.findViewById<TextView>(R.id.btnPin)
        val btnFeatured = v.findViewById<TextView>(R.id.btnFeatured)
        val btnAnnounce = v.findViewById<TextView>(R.id.btnAnnounce)
        val btnHide = v.findViewById<TextView>(R.id.btnHide)
        val btnDelete = v.findViewById<TextView>(R.id.btnDelete)

        btnPin.text = if (p.isPinned) "取消置顶" else "置顶"
        btnFeatured.text = if (p.isFeatured) "取消精华" else "精华"
        btnAnnounce.text = if (p.isAnnouncement) "取消公告" else "公告"
        // 隐藏 ≠ 删除：status=0 隐藏帖子，可恢复显示
        btnHide.text = if (p.status == 1) "隐藏" else "恢复显示"

        // Sends the opposite of the current flag: a pinned post sends is_pinned=false.
        btnPin.setOnClickListener { update(p, mapOf("is_pinned" to !p.isPinned)) }
        btnFeatured.setOnClickListener { update(p, mapOf("is_featured" to !p.isFeatured)) }
        btnAnnounce.setOnClickListener { update(p, mapOf("is_announcement" to !p.isAnnouncement)) }
        // Status 1 becomes 0, and any other value becomes 1.
        btnHide.setOnClickListener { update(p, mapOf("status" to if (p.status == 1) 0 else 1)) }
        btnDelete.setOnClickListener {
            // Only the positive button calls deletePost; cancel just closes the dialog.
            AlertDialog.Builder(requireContext())
                .setTitle("彻底删除")
                .setMessage("将永久删除《${p.title}》及其全部评论，且无法恢复。确定吗？")
                .setPositiveButton("删除") { _, _ -> deletePost(p) }
                .setNegativeButton("取消", null)
                .show()
        }
        // Tapping the row outside the buttons opens the detail screen with the post's id under
        // "post_id".
        v.setOnClickListener {
            startActivity(Intent(requireContext(), PostDetailActivity::class.java).putExtra("post_id", p.id))
        }
    }

    private fun update(p: AdminPost, patch: Map<String, Any>) {
        scope.launch {
            try {
                // Spreads the patch's key/value pairs into the vararg JSON builder.
                val body = RequestBodies.json(*patch.map { it.key to it.value }.toTypedArray())
                val resp = ApiClient.service.adminUpdatePost(p.id, body)
                // Both outcomes show the server's msg; only success reloads the list.
                if (resp.code == 0) { Util.toast(requireContext(), resp.msg); load() } else Util.toast(requireContext(), resp.msg)
            } catch (e: Exception) { if (isActive) Util.toast(requireContext(), "网络错误") }
        }
    }

    private fun deletePost(p: AdminPost) {
        scope.launch {
            try {
                val resp = ApiClient.service.adminDeletePost(p.id)
                // After a successful delete, reloading drops the removed post from the list.
                if (resp.code == 0) { Util.toast(requireContext(), resp.msg); load() } else Util.toast(requireContext(), resp.msg)
            } catch (e: Exception) { if (isActive) Util.toast(requireContext(), "网络错误") }
        }
    }

    /** Ends the calls still running, so no reply reaches the fragment once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
