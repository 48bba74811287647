/*
 * Runs a search screen that shows trending tags first, then user and post matches for a typed or
 * tapped query. Requests run as coroutines on the main thread, so replies update views directly.
 * Typing, a search key, a tag chip or an incoming "tag" extra all lead to doSearch, which reads
 * its query from the text field. Users go into a local list read by an inline adapter, and posts
 * go to PostAdapter.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.textfield.TextInputEditText
import com.gallenia.community.R
import com.gallenia.community.adapter.PostAdapter
import com.gallenia.community.api.ApiClient
import com.gallenia.community.model.User
import com.gallenia.community.util.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchActivity : AppCompatActivity() {
    /**
     * Work launched here runs on the main thread, so coroutines can touch views, and onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var etSearch: TextInputEditText
    private lateinit var llTags: LinearLayout
    private lateinit var tvTagTitle: TextView
    private lateinit var recyclerUsers: RecyclerView
    private lateinit var tvUserTitle: TextView
    private lateinit var tvPostTitle: TextView
    private lateinit var postAdapter: PostAdapter
    /**
     * Both the inline adapter and doSearch use this list, which is why doSearch clears and refills
     * it rather than replacing it.
     */
    private val users = mutableListOf<User>()
    private lateinit var userAdapter: RecyclerView.Adapter<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        etSearch = findViewById(R.id.etSearch)
        llTags = findViewById(R.id.llTags)
        tvTagTitle = findViewById(R.id.tvTagTitle)
        recyclerUsers = findViewById(R.id.recyclerUsers)
        tvUserTitle = findViewById(R.id.tvUserTitle)
        tvPostTitle = findViewById(R.id.tvPostTitle)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnSearch).setOnClickListener { doSearch() }
        // Returns true only for the search action, which marks it handled; any other action goes
        // to default handling.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }

        // User list adapter
        userAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Rows get a bare ViewHolder, so bindUser looks up each child view again on every
            // bind.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun getItemCount() = users.size
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                bindUser(holder.itemView, users[position])
            }
        }
        recyclerUsers.layoutManager = LinearLayoutManager(this)
        recyclerUsers.adapter = userAdapter

        // Post list adapter
        postAdapter = PostAdapter { startActivity(Intent(this, PostDetailActivity::class.java).putExtra("post_id", it.id)) }
        findViewById<RecyclerView>(R.id.recyclerPosts).apply {
            layoutManager = LinearLayoutManager(this@SearchActivity)
            adapter = postAdapter
        }

        // Runs at the same time as any search started below, since each call launches its own
        // coroutine.
        loadHotTags()

        // Support incoming tag search
        intent.getStringExtra("tag")?.let {
            // An empty extra is ignored; otherwise the text goes into the field first, because
            // doSearch reads the field.
            if (it.isNotEmpty()) {
                etSearch.setText(it)
                doSearch()
            }
        }
    }

    /**
     * Fills the tag row with one tappable chip per tag. A failed call or a nonzero code leaves the
     * row unchanged with no message.
     */
    private fun loadHotTags() {
        scope.launch {
            try {
                val resp = ApiClient.service.hotTags()
                if (resp.code == 0 && resp.data != null) {
                    // Clears old chips first, so calling this again does not add duplicates.
                    llTags.removeAllViews()
                    // With no tags the title is hidden and the loop is skipped.
                    if (resp.data.isEmpty()) { tvTagTitle.visibility = View.GONE; return@launch }
                    tvTagTitle.visibility = View.VISIBLE
                    for (t in resp.data) {
                        val chip = TextView(this@SearchActivity).apply {
                            text = "#${t.name}"
                            textSize = 13f
                            setTextColor(0xFF7C4DFF.toInt())
                            setBackgroundResource(R.drawable.bg_tag)
                            setPadding(dp(12), dp(6), dp(12), dp(6))
                            // The field gets the plain name without the "#" shown on the chip.
                            setOnClickListener { etSearch.setText(t.name); doSearch() }
                        }
                        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            marginEnd = dp(8)
                        }
                        llTags.addView(chip, lp)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Blank or whitespace-only input only shows a toast and sends no request. A reply with a
     * nonzero code or no data shows the server's msg. On cancellation the catch sees isActive
     * false and shows nothing.
     */
    private fun doSearch() {
        val q = etSearch.text.toString().trim()
        if (q.isEmpty()) { Util.toast(this, "请输入搜索关键词"); return }
        scope.launch {
            try {
                val resp = ApiClient.service.search(q)
                if (resp.code == 0 && resp.data != null) {
                    // After a successful search the tag section is hidden, and nothing in this
                    // file shows it again.
                    tvTagTitle.visibility = View.GONE
                    llTags.visibility = View.GONE
                    // Users
                    users.clear(); users.addAll(resp.data.users)
                    // Every row is refreshed because the whole list was replaced.
                    userAdapter.notifyDataSetChanged()
                    tvUserTitle.visibility = if (users.isEmpty()) View.GONE else View.VISIBLE
                    recyclerUsers.visibility = if (users.isEmpty()) View.GONE else View.VISIBLE
                    // Posts
                    postAdapter.submit(resp.data.posts, append = false)
                    tvPostTitle.visibility = if (resp.data.posts.isNotEmpty()) View.VISIBLE else View.GONE
                    // The tags list is only read here, so a toast appears only when users, posts
                    // and tags are all empty.
                    if (users.isEmpty() && resp.data.posts.isEmpty() && resp.data.tags.isEmpty()) {
                        Util.toast(this@SearchActivity, "没有找到相关内容")
                    }
                } else Util.toast(this@SearchActivity, resp.msg)
            } catch (e: Exception) { if (isActive) Util.toast(this@SearchActivity, "网络错误") }
        }
    }

    /**
     * Rows are recycled, so every view is set on each bind, including hiding the role badge for
     * roles other than "superadmin" and "admin".
     */
    private fun bindUser(v: View, u: User) {
        v.findViewById<TextView>(R.id.tvUsername).text = u.username
        // For example, level 3 with 120 points gives "Lv.3", the level name, a dot, then "120" and
        // a fixed suffix.
        v.findViewById<TextView>(R.id.tvInfo).text = "Lv.${u.level} ${u.levelName} · ${u.points} 积分"
        val roleBadge = v.findViewById<TextView>(R.id.tvRole)
        if (u.role == "superadmin") { roleBadge.text = "站长"; roleBadge.visibility = View.VISIBLE }
        else if (u.role == "admin") { roleBadge.text = "管理员"; roleBadge.visibility = View.VISIBLE }
        else roleBadge.visibility = View.GONE
        val iv = v.findViewById<ImageView>(R.id.ivAvatar)
        // Recycled rows keep their last image, so an empty avatar must set the placeholder
        // explicitly rather than skip loading, after clearing a load still pending for the row.
        if (u.avatar.isNotEmpty()) Glide.with(this).load(ApiClient.imageUrl(u.avatar)).transform(CircleCrop()).placeholder(R.drawable.ic_person).into(iv)
        else { Glide.with(this).clear(iv); iv.setImageResource(R.drawable.ic_person) }
        // The button only gets a fixed label; taps on it or anywhere in the row open the user's
        // detail screen.
        v.findViewById<TextView>(R.id.btnAction).text = "查看"
        v.setOnClickListener { startActivity(Intent(this, UserDetailActivity::class.java).putExtra("user_id", u.id)) }
    }

    /**
     * Multiplies by screen density and truncates, so at density 2.75 dp(12) gives 33 and dp(6)
     * gives 16.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
