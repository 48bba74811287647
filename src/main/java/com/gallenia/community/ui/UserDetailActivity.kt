/*
 * Shows another user's profile for the id in the "user_id" extra. loadProfile fills in the name,
 * bio, counts and avatar and sets up the follow button. loadPosts fills the list with that user's
 * posts, and toggleFollow sends a follow request and redraws the button from the reply. All three
 * share isFollowing and run on one main-thread scope that onDestroy cancels. The profile loads
 * again on every onResume.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.gallenia.community.R
import com.gallenia.community.adapter.PostAdapter
import com.gallenia.community.api.ApiClient
import com.gallenia.community.util.Session
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 他人主页：头像/简介 + 粉丝/发帖/获赞 + 关注 + 该用户的帖子 */
class UserDetailActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var btnFollow: TextView
    /**
     * Stays 0 when the extra is missing, so onCreate finishes before btnFollow is set. For that
     * reason onResume checks this value before loading.
     */
    private var userId = 0L
    /**
     * Set by each profile load and each follow reply. It never flips locally, so the button shows
     * the server's state.
     */
    private var isFollowing = false
    private lateinit var postAdapter: PostAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        userId = intent.getLongExtra("user_id", 0)
        if (userId <= 0) { finish(); return }

        btnFollow = findViewById(R.id.btnFollow)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // A tapped post opens its detail screen, keyed by the post's id.
        postAdapter = PostAdapter { p ->
            startActivity(Intent(this, PostDetailActivity::class.java).putExtra("post_id", p.id))
        }
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@UserDetailActivity)
            adapter = postAdapter
        }

        loadProfile()
        loadPosts(1, false)
    }

    private fun loadProfile() {
        scope.launch {
            try {
                val resp = ApiClient.service.userProfile(userId)
                val d = resp.data
                // A non-zero code or missing data shows the server's message and leaves every view
                // as it was.
                if (resp.code != 0 || d == null) { Util.toast(this@UserDetailActivity, resp.msg); return@launch }
                val user = d.user; isFollowing = d.isFollowing
                findViewById<TextView>(R.id.tvUsername).text = user.username
                findViewById<TextView>(R.id.tvBio).text =
                    if (user.bio.isEmpty()) "这位星友很神秘，还没有签名～" else user.bio
                findViewById<TextView>(R.id.tvPostCount).text = d.counts.postCount.toString()
                findViewById<TextView>(R.id.tvFanCount).text = d.counts.fanCount.toString()
                findViewById<TextView>(R.id.tvLikeCount).text = d.counts.likeReceived.toString()
                val iv = findViewById<ImageView>(R.id.ivAvatar)
                if (user.avatar.isNotEmpty())
                    Glide.with(this@UserDetailActivity).load(ApiClient.imageUrl(user.avatar))
                        .transform(CircleCrop()).placeholder(R.drawable.ic_person).into(iv)
                else iv.setImageResource(R.drawable.ic_person)

                // On the viewer's own profile the button is hidden, so it has no click handler.
                if (user.id == Session.userId) btnFollow.visibility = View.GONE
                else {
                    btnFollow.visibility = View.VISIBLE
                    btnFollow.text = if (isFollowing) "已关注" else "+ 关注"
                    // Each reload sets a new listener in place of the previous one.
                    btnFollow.setOnClickListener { toggleFollow() }
                }
            } catch (e: Exception) {
                // Leaving the screen cancels the call with an exception, and isActive is then
                // false, so no toast is shown on a closed screen.
                if (isActive) Util.toast(this@UserDetailActivity, "加载失败，请检查网络")
            }
        }
    }

    private fun toggleFollow() {
        // When requireLogin returns false, no request is sent.
        if (!Util.requireLogin(this)) return
        scope.launch {
            try {
                val resp = ApiClient.service.follow(mapOf("target_type" to "user", "target_id" to userId))
                if (resp.code == 0) {
                    // A reply without "following" counts as not following.
                    isFollowing = resp.data?.get("following") ?: false
                    btnFollow.text = if (isFollowing) "已关注" else "+ 关注"
                    Util.toast(this@UserDetailActivity, resp.msg)
                } else Util.toast(this@UserDetailActivity, resp.msg)
            } catch (e: Exception) { if (isActive) Util.toast(this@UserDetailActivity, "网络错误") }
        }
    }

    private fun loadPosts(page: Int, append: Boolean) {
        scope.launch {
            try {
                val resp = ApiClient.service.userPosts(userId, page)
                val d = resp.data
                // With append false the list is replaced. Failed or non-zero replies leave it
                // unchanged and show no error.
                if (resp.code == 0 && d != null) postAdapter.submit(d.list, append)
            } catch (_: Exception) { }
        }
    }

    override fun onResume() { super.onResume(); if (userId > 0) loadProfile() }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
