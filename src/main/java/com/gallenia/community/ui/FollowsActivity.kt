/*
 * Lists the users and boards returned by myFollows in two RecyclerViews and lets each row be
 * unfollowed or opened. onCreate builds two adapters that read straight from the shared users and
 * boards lists, attaches them, then calls load. load refills both lists from one request and
 * notifies both adapters. A successful unfollow from a row calls load again to redraw. Every
 * request runs in one main-thread scope that onDestroy cancels.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.model.Board
import com.gallenia.community.model.User
import com.gallenia.community.util.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FollowsActivity : AppCompatActivity() {
    /**
     * Coroutines resume on the main thread, so the list edits and adapter notifications in load
     * happen on the thread that draws the lists.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * The adapters read these lists directly, so each change must be followed by
     * notifyDataSetChanged on the matching adapter.
     */
    private val users = mutableListOf<User>()
    private val boards = mutableListOf<Board>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follows)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Holders keep no view references; bindUser looks up each child view again on every bind.
        userAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun getItemCount() = users.size
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                bindUser(holder.itemView, users[position])
            }
        }

        boardAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_board, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun getItemCount() = boards.size
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                bindBoard(holder.itemView, boards[position])
            }
        }

        findViewById<RecyclerView>(R.id.recyclerUsers).apply {
            layoutManager = LinearLayoutManager(this@FollowsActivity)
            adapter = userAdapter
        }
        findViewById<RecyclerView>(R.id.recyclerBoards).apply {
            layoutManager = LinearLayoutManager(this@FollowsActivity)
            adapter = boardAdapter
        }
        load()
    }

    /**
     * Both adapters are assigned in onCreate before load runs; calling load before onCreate would
     * throw on the first notifyDataSetChanged.
     */
    private lateinit var userAdapter: RecyclerView.Adapter<*>
    private lateinit var boardAdapter: RecyclerView.Adapter<*>

    /**
     * Only code 0 with non-null data counts as success, and then both lists are replaced together;
     * any other reply leaves them unchanged and shows the server's msg.
     */
    fun load() {
        scope.launch {
            try {
                val resp = ApiClient.service.myFollows()
                val data = resp.data
                if (resp.code == 0 && data != null) {
                    users.clear(); users.addAll(data.users)
                    boards.clear(); boards.addAll(data.boards)
                    // Whole-list refresh, since after an unfollow the reply can drop a row
                    // anywhere in either list.
                    userAdapter.notifyDataSetChanged(); boardAdapter.notifyDataSetChanged()
                    // The empty notice shows only on a successful reply where both lists came back
                    // empty.
                    if (users.isEmpty() && boards.isEmpty()) {
                        Util.toast(this@FollowsActivity, "还没有关注任何人或板块")
                    }
                } else Util.toast(this@FollowsActivity, resp.msg)
            } catch (e: Exception) { if (isActive) Util.toast(this@FollowsActivity, "网络错误") }
        }
    }

    private fun bindUser(v: View, u: User) {
        v.findViewById<TextView>(R.id.tvUsername).text = u.username
        // For level 3, levelName "Novice" and 120 points this reads "Lv.3 Novice · 120 积分".
        v.findViewById<TextView>(R.id.tvInfo).text = "Lv.${u.level} ${u.levelName} · ${u.points} 积分"
        val role = v.findViewById<TextView>(R.id.tvRole)
        // Every branch sets visibility, so a reused row never keeps the badge of the user bound
        // before.
        when(u.role) {
            "superadmin" -> { role.text = "站长"; role.visibility = View.VISIBLE }
            "admin" -> { role.text = "管理员"; role.visibility = View.VISIBLE }
            else -> role.visibility = View.GONE
        }
        val iv = v.findViewById<ImageView>(R.id.ivAvatar)
        // Rows are recycled, so the empty-avatar branch must clear a load still pending for the
        // row and set the placeholder explicitly, or the row would keep the previous user's avatar.
        if (u.avatar.isNotEmpty()) Glide.with(this).load(ApiClient.imageUrl(u.avatar))
            .transform(CircleCrop()).placeholder(R.drawable.ic_person).into(iv)
        else { Glide.with(this).clear(iv); iv.setImageResource(R.drawable.ic_person) }
        // Every row here comes from the follows list, so the label is fixed rather than read from
        // the user.
        v.findViewById<TextView>(R.id.btnAction).text = "已关注"
        // The follow endpoint toggles, so on a followed user this unfollows
        v.findViewById<TextView>(R.id.btnAction).setOnClickListener {
            scope.launch {
                try {
                    val resp = ApiClient.service.follow(mapOf("target_type" to "user", "target_id" to u.id))
                    if (resp.code == 0) { Util.toast(this@FollowsActivity, "已取消关注"); load() } else Util.toast(this@FollowsActivity, resp.msg)
                } catch (_: Exception) { if (isActive) Util.toast(this@FollowsActivity, "网络错误") }
            }
        }
        // UserDetailActivity receives the id under the "user_id" extra.
        v.setOnClickListener { startActivity(Intent(this, UserDetailActivity::class.java).putExtra("user_id", u.id)) }
    }

    /**
     * Binds a board row like bindUser binds a user row, but with no image and no role badge.
     */
    private fun bindBoard(v: View, b: Board) {
        v.findViewById<TextView>(R.id.tvIcon).text = b.icon
        v.findViewById<TextView>(R.id.tvName).text = b.name
        v.findViewById<TextView>(R.id.tvDesc).text = b.description
        // Formatted as a string, since passing the Int to setText would make Android read it as a
        // string resource id.
        v.findViewById<TextView>(R.id.tvPostCount).text = "${b.postCount}"
        v.findViewById<TextView>(R.id.tvFollow).text = "已关注"
        v.findViewById<TextView>(R.id.tvFollow).setOnClickListener {
            scope.launch {
                try {
                    // Same toggle call as for users, with target_type "board" and the board's id.
                    val resp = ApiClient.service.follow(mapOf("target_type" to "board", "target_id" to b.id))
                    if (resp.code == 0) { Util.toast(this@FollowsActivity, "已取消关注"); load() } else Util.toast(this@FollowsActivity, resp.msg)
                } catch (_: Exception) { if (isActive) Util.toast(this@FollowsActivity, "网络错误") }
            }
        }
        // BoardDetailActivity receives the id under the "board_id" extra.
        v.setOnClickListener { startActivity(Intent(this, BoardDetailActivity::class.java).putExtra("board_id", b.id)) }
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
