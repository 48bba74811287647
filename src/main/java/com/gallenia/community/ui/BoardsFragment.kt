/*
 * Shows the community's boards in a pull-to-refresh list, lets a signed-in user follow or unfollow
 * a board from its row, and lets an admin create a new board. Loading, following and creating each
 * call the API in a coroutine on the fragment's own scope. They all share one list of boards that
 * the adapter reads. A reload replaces the whole list, while a follow reply changes only the
 * matching row.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.textfield.TextInputEditText
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.model.Board
import com.gallenia.community.util.Session
import com.gallenia.community.util.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BoardsFragment : Fragment() {
    /**
     * Launched blocks run on the main thread, so items, the adapter and swipe are only changed
     * from there.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var recycler: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Owned by this fragment and read directly by the adapter. Its contents must be changed before
     * the adapter is notified.
     */
    private val items = mutableListOf<Board>()
    private lateinit var adapter: RecyclerView.Adapter<*>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_boards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.recycler)
        swipe = view.findViewById(R.id.swipe)
        val tvAdd = view.findViewById<TextView>(R.id.tvAddBoard)
        // Non-admins get no click listener on this label, and its visibility stays as the layout
        // sets it.
        if (Session.isAdmin) {
            tvAdd.visibility = View.VISIBLE
            tvAdd.setOnClickListener { showCreateBoardDialog() }
        }
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_board, parent, false)
                // The holder stores no views, so each bind looks up its child views again.
                return object : RecyclerView.ViewHolder(view) {}
            }
            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val b = items[position]
                val v = holder.itemView
                v.findViewById<TextView>(R.id.tvIcon).text = b.icon
                v.findViewById<TextView>(R.id.tvName).text = b.name
                v.findViewById<TextView>(R.id.tvDesc).text = b.description
                // The count is turned into a string so that setText takes it as text and not as a
                // string resource id.
                v.findViewById<TextView>(R.id.tvPostCount).text = "${b.postCount}"
                val follow = v.findViewById<TextView>(R.id.tvFollow)
                follow.text = if (b.followed) "已关注" else "+ 关注"
                follow.setOnClickListener {
                    // If requireLogin gives false, no follow request is sent.
                    if (!Util.requireLogin(requireActivity())) return@setOnClickListener
                    scope.launch {
                        try {
                            // The board is the one bound to this row when it was drawn, not when
                            // it is clicked.
                            val resp = ApiClient.service.follow(mapOf("target_type" to "board", "target_id" to b.id))
                            if (resp.code == 0) {
                                // A missing data map or key counts as not following.
                                val following = resp.data?.get("following") ?: false
                                // The board is looked up by id, since the list may have been
                                // reloaded while the call ran. Redraws just its row so the follow
                                // label matches the server's answer.
                                val i = items.indexOfFirst { it.id == b.id }
                                if (i >= 0) { items[i].followed = following; notifyItemChanged(i) }
                            } else Util.toast(requireContext(), resp.msg)
                        } catch (_: Exception) { if (isActive) Util.toast(requireContext(), "网络错误") }
                    }
                }
                // Tapping anywhere else on the row opens the board's detail screen, passing only
                // its id.
                v.setOnClickListener {
                    startActivity(Intent(requireContext(), BoardDetailActivity::class.java)
                        .putExtra("board_id", b.id))
                }
            }
        }
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        swipe.setOnRefreshListener { refresh() }
        // Loads the list once when the view is created, with no swipe needed.
        refresh()
    }

    fun refresh() {
        scope.launch {
            // The spinner is shown for both swipe and code-started loads, and finally clears it on
            // success, a server error or an exception.
            swipe.isRefreshing = true
            try {
                val resp = ApiClient.service.boards()
                // A non-zero code or empty data leaves the old list on screen, with no message.
                if (resp.code == 0 && resp.data != null) {
                    items.clear()
                    items.addAll(resp.data)
                    adapter.notifyDataSetChanged()
                }
            } catch (_: Exception) {
                // Cancelling the scope throws inside the call and lands here. The isActive check
                // stops a toast, and the requireContext call, after the fragment is destroyed.
                if (isActive) Util.toast(requireContext(), "加载失败，请检查网络")
            } finally { swipe.isRefreshing = false }
        }
    }

    private fun showCreateBoardDialog() {
        val input = TextInputEditText(requireContext())
        input.hint = "板块名称"
        AlertDialog.Builder(requireContext()).setTitle("新建板块").setView(input)
            .setPositiveButton("创建") { _, _ ->
                val name = input.text.toString().trim()
                // A blank name sends nothing, and the dialog still closes.
                if (name.isEmpty()) return@setPositiveButton
                scope.launch {
                    try {
                        // New boards always get the same pin icon and an empty description.
                        val resp = ApiClient.service.createBoard(mapOf("name" to name, "icon" to "📌", "description" to ""))
                        if (resp.code == 0) {
                            Util.toast(requireContext(), "创建成功")
                            // Reloads the whole list from the server so the new board appears in
                            // the order the server gives.
                            refresh()
                        } else Util.toast(requireContext(), resp.msg)
                    } catch (_: Exception) { if (isActive) Util.toast(requireContext(), "网络错误") }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    /** Ends the calls still running, so no reply reaches the fragment once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
