/*
 * Shows one post and its paged comments in a single list, where the first row is the post header
 * and every other row is a comment. onCreate reads post_id from the intent, builds the adapter and
 * the scroll listener, then starts loadPost and loadComments. Each network call runs in a
 * main-thread coroutine scope and stores its result in post or comments before asking the adapter
 * to rebind. Header and comment rows rebuild their dynamic child views on every bind. The reply
 * buttons set replyTarget, which sendComment reads; after a comment is sent, the first comment
 * page and the post are both reloaded.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.textfield.TextInputEditText
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.model.Comment
import com.gallenia.community.model.Post
import com.gallenia.community.util.Session
import com.gallenia.community.util.Util

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PostDetailActivity : AppCompatActivity() {

    /**
     * Runs on the main dispatcher, so code after each suspending API call may touch views
     * directly; onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Stays 0 if the intent has no post_id extra, and onResume then never reloads.
     */
    private var postId = 0L
    /**
     * Null until the first successful loadPost. bindHeader, showMoreMenu and votePoll all do
     * nothing while it is null.
     */
    private var post: Post? = null
    /**
     * Comments in list order. Comment i is shown at adapter position i + 1 because the header
     * takes position 0.
     */
    private val comments = mutableListOf<Comment>()
    /**
     * Last page merged into comments. A first load resets it to 1; an appended page sets it only
     * after that request succeeds, so a failed page is asked for again on the next scroll.
     */
    private var commentPage = 1
    /**
     * Total comment count reported by the server with the last page. The scroll listener stops
     * paging once comments.size reaches it.
     */
    private var commentTotal = 0
    private var commentLoading = false

    /**
     * The anonymous adapter built in onCreate; other methods only call its notify methods.
     */
    private lateinit var adapter: RecyclerView.Adapter<*>
    private lateinit var recycler: RecyclerView
    private lateinit var etComment: TextInputEditText

    // 当前回复目标（null=回复楼主）
    private var replyTarget: Comment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detail)

        postId = intent.getLongExtra("post_id", 0)
        recycler = findViewById(R.id.recycler)
        etComment = findViewById(R.id.etComment)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btnMore).setOnClickListener { showMoreMenu() }
        findViewById<ImageView>(R.id.btnSend).setOnClickListener { sendComment() }

        // View type 0 is the post header and type 1 is a comment. getItemViewType gives type 0
        // only to position 0.
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return if (viewType == 0) {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.item_post_header, parent, false)
                    object : RecyclerView.ViewHolder(v) {}
                } else {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
                    object : RecyclerView.ViewHolder(v) {}
                }
            }
            // One extra row for the header, so an empty comment list still shows the post. For
            // example, 5 comments give 6 rows.
            override fun getItemCount() = comments.size + 1
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
                // Position 3 binds comments[2]; the header row is bound from post, not from the
                // list.
                if (pos == 0) bindHeader(holder.itemView)
                else bindComment(holder.itemView, comments[pos - 1])
            }
            override fun getItemViewType(pos: Int) = if (pos == 0) 0 else 1
        }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        // 上拉加载更多评论
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Example: with 20 comments loaded and commentTotal 45, reaching position 18
                // requests page commentPage + 1; commentLoading blocks repeat requests while it
                // runs.
                val lm = rv.layoutManager as LinearLayoutManager
                // The last comment sits at position comments.size, so the next page is requested
                // once the last three come into view, while fewer than commentTotal are listed.
                if (!commentLoading && comments.size < commentTotal &&
                    lm.findLastVisibleItemPosition() >= comments.size - 2) loadComments(commentPage + 1, true)
            }
        })

        // The two requests run on their own; the header stays as inflated until the post arrives
        // and notifyItemChanged(0) rebinds it.
        loadPost()
        loadComments(1, false)
    }

    private fun loadPost() {
        scope.launch {
            try {
                val resp = ApiClient.service.postDetail(postId)
                // A nonzero code or missing data closes the screen after showing the server
                // message.
                if (resp.code == 0 && resp.data != null) {
                    post = resp.data
                    adapter.notifyItemChanged(0)
                } else {
                    Util.toast(this@PostDetailActivity, resp.msg)
                    finish()
                }
            } catch (e: Exception) {
                // Cancelling the scope throws inside the call; isActive is then false, so a closed
                // screen shows no network toast.
                if (isActive) Util.toast(this@PostDetailActivity, "加载失败，请检查网络")
            }
        }
    }

    private fun bindHeader(v: View) {
        // Called for position 0 even before the post loads; in that case the header views are left
        // untouched.
        val p = post ?: return
        v.findViewById<TextView>(R.id.tvTitle).text = p.title
        v.findViewById<TextView>(R.id.tvUsername).text = p.user?.username ?: "星友"
        v.findViewById<TextView>(R.id.tvTime).text =
            Util.formatTime(p.createdAt) + " · ${p.board?.name ?: ""} · ${p.viewCount} 次浏览"
        val ivAvatar = v.findViewById<ImageView>(R.id.ivAvatar)
        if (!p.user?.avatar.isNullOrEmpty()) {
            Glide.with(this).load(ApiClient.imageUrl(p.user?.avatar)).transform(CircleCrop())
                .placeholder(R.drawable.ic_person).into(ivAvatar)
        } else ivAvatar.setImageResource(R.drawable.ic_person)
        // goUser ignores ids that are zero or below.
        ivAvatar.setOnClickListener { goUser(p.userId) }

        // 关注按钮
        val btnFollow = v.findViewById<TextView>(R.id.btnFollow)
        // Users never get a follow button on their own post.
        if (p.userId == Session.userId) {
            btnFollow.visibility = View.GONE
        } else {
            btnFollow.visibility = View.VISIBLE
            btnFollow.text = if (p.isFollowing) "已关注" else "+ 关注"
            btnFollow.setOnClickListener {
                if (!Util.requireLogin(this)) return@setOnClickListener
                scope.launch {
                    try {
                        val resp = ApiClient.service.follow(mapOf("target_type" to "user", "target_id" to p.userId))
                        if (resp.code == 0) {
                            // A missing "following" value is treated as not following.
                            val following = resp.data?.get("following") ?: false
                            // Only the button text changes; post.isFollowing keeps its old value
                            // until the post is loaded again.
                            btnFollow.text = if (following) "已关注" else "+ 关注"
                            Util.toast(this@PostDetailActivity, if (following) "关注成功" else "已取消关注")
                        }
                    } catch (_: Exception) {}
                }
            }
        }

        // 正文 + 图片
        v.findViewById<TextView>(R.id.tvContent).text = p.content
        val llImages = v.findViewById<LinearLayout>(R.id.llImages)
        // The header is bound again after every notify, so earlier image rows are removed before
        // new ones are added.
        llImages.removeAllViews()
        if (p.images.isNotEmpty()) {
            llImages.visibility = View.VISIBLE
            // Rows of up to three. For example, 7 images make rows of 3, 3 and 1.
            for (chunk in p.images.chunked(3)) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(6)
                    }
                }
                // Square side for each image. For example, width 1080px at density 3: (1080 - 132)
                // / 3 = 316px.
                val sz = (resources.displayMetrics.widthPixels - dp(44)) / 3
                for (img in chunk) {
                    val iv = ImageView(this).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        layoutParams = LinearLayout.LayoutParams(sz, sz).apply { marginEnd = dp(4) }
                    }
                    Glide.with(this).load(ApiClient.imageUrl(img)).into(iv)
                    // Tapping opens the image full width in a dialog.
                    iv.setOnClickListener { showFullImage(img) }
                    row.addView(iv)
                }
                llImages.addView(row)
            }
        } else llImages.visibility = View.GONE

        // 投票
        val pollCard = v.findViewById<LinearLayout>(R.id.pollCard)
        // Cleared for the same reason as the image rows, since each bind adds the poll views
        // again.
        pollCard.removeAllViews()
        if (p.poll != null) {
            pollCard.visibility = View.VISIBLE
            val poll = p.poll
            val ctx = this
            // Raised to at least 1 so the percentage division never divides by zero.
            val total = poll.options.sumOf { it.count }.coerceAtLeast(1)
            // myVote is an option index; a negative value means the user has not voted. Vote bars
            // only appear after voting, and only the chosen option is marked.
            val voted = p.myVote >= 0

            val title = TextView(ctx).apply {
                text = "📊 ${poll.question}"
                textSize = 14f
                setTextColor(Color.BLACK)
                setTypeface(null, Typeface.BOLD)
            }
            pollCard.addView(title)

            poll.options.forEachIndexed { i, opt ->
                val pct = if (poll.total > 0) (opt.count.toFloat() / total * 100) else 0f
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, dp(8), 0, 0)
                }
                val optView = TextView(ctx).apply {
                    text = "${if (p.myVote == i) "●" else "○"} ${opt.text}  ${opt.count}票 (${pct.roundToInt()}%)"
                    textSize = 13f
                    setTextColor(Color.parseColor("#333A4A"))
                    // Each option row votes for its own index i through votePoll, after the login
                    // check passes.
                    setOnClickListener {
                        if (!Util.requireLogin(ctx)) return@setOnClickListener
                        votePoll(i)
                    }
                }
                row.addView(optView)
                if (voted) {
                    // 进度条
                    val bar = View(ctx).apply {
                        setBackgroundColor(Color.parseColor("#DDDDDD"))
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)).apply { topMargin = dp(4) }
                    }
                    // Width scales with pct. For example, width 1080px at density 3: (1080 - 216)
                    // × 75 / 100 = 648px.
                    val fill = View(ctx).apply {
                        setBackgroundColor(Color.parseColor("#7C4DFF"))
                        layoutParams = LinearLayout.LayoutParams(
                            ((resources.displayMetrics.widthPixels - dp(72)) * pct / 100f).toInt(),
                            dp(6)
                        ).apply { topMargin = dp(4) }
                    }
                    // The FrameLayout stacks the coloured fill on top of the full-width grey bar.
                    val barContainer = FrameLayout(ctx).apply {
                        addView(bar); addView(fill)
                    }
                    row.addView(barContainer)
                }
                pollCard.addView(row)
            }
        } else pollCard.visibility = View.GONE

        // 标签
        val llTags = v.findViewById<LinearLayout>(R.id.llTags)
        llTags.removeAllViews()
        // Each tag becomes a chip with a leading "#"; the row is hidden when there are none.
        p.tags.forEach { t ->
            val tv = TextView(this).apply {
                text = "#$t"; textSize = 12f
                setTextColor(Color.parseColor("#7C4DFF"))
                setBackgroundResource(R.drawable.bg_tag)
                setPadding(dp(10), dp(4), dp(10), dp(4))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) }
            }
            llTags.addView(tv)
        }
        llTags.visibility = if (p.tags.isEmpty()) View.GONE else View.VISIBLE

        // 互动行
        val btnLike = v.findViewById<LinearLayout>(R.id.btnLike)
        val ivLike = v.findViewById<ImageView>(R.id.ivLike)
        val tvLikeCount = v.findViewById<TextView>(R.id.tvLikeCount)
        val btnFav = v.findViewById<LinearLayout>(R.id.btnFavorite)
        val ivFav = v.findViewById<ImageView>(R.id.ivFavorite)
        val tvFavCount = v.findViewById<TextView>(R.id.tvFavoriteCount)

        // Purple when liked and grey otherwise; the favorite icon uses amber and grey in the same
        // way.
        ivLike.setColorFilter(if (p.liked) Color.parseColor("#7C4DFF") else Color.parseColor("#8A8FA3"))
        tvLikeCount.text = Util.formatCount(p.likeCount)
        ivFav.setColorFilter(if (p.favorited) Color.parseColor("#FFA000") else Color.parseColor("#8A8FA3"))
        tvFavCount.text = Util.formatCount(p.favoriteCount)

        btnLike.setOnClickListener {
            if (!Util.requireLogin(this)) return@setOnClickListener
            scope.launch {
                try {
                    val resp = ApiClient.service.likePost(p.id)
                    // Only the icon and count change from the reply; post keeps its earlier liked
                    // and likeCount.
                    if (resp.code==0 && resp.data!=null) {
                        val d = resp.data
                        ivLike.setColorFilter(Color.parseColor(if(d.liked) "#7C4DFF" else "#8A8FA3"))
                        tvLikeCount.text = Util.formatCount(d.likeCount)
                    }
                } catch (_: Exception) {}
            }
        }
        btnFav.setOnClickListener {
            if (!Util.requireLogin(this)) return@setOnClickListener
            scope.launch {
                try {
                    val resp = ApiClient.service.favoritePost(p.id)
                    if (resp.code==0) {
                        // A missing "favorited" value is treated as not favorited. The favorite
                        // count is not updated here.
                        val fav = resp.data?.get("favorited") ?: false
                        ivFav.setColorFilter(Color.parseColor(if(fav) "#FFA000" else "#8A8FA3"))
                        Util.toast(this@PostDetailActivity, if(fav) "已收藏" else "已取消收藏")
                    }
                } catch (_: Exception) {}
            }
        }

        // 分享
        v.findViewById<LinearLayout>(R.id.btnShare).setOnClickListener {
            // Plain-text share of the title plus a fixed link, sent through the system chooser.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "【星域社区】${p.title} — 点击查看：https://community.example")
            }
            startActivity(Intent.createChooser(shareIntent, "分享帖子"))
        }

        // 评论标题
        v.findViewById<TextView>(R.id.tvCommentTitle).text = "全部评论 (${p.commentCount})"
    }

    private fun votePoll(optIdx: Int) {
        scope.launch {
            try {
                // The server returns the new poll and myVote, which replace those fields in a copy
                // of post.
                val resp = ApiClient.service.votePoll(postId, mapOf("option_index" to optIdx))
                if (resp.code == 0 && resp.data != null) {
                    val d = resp.data
                    val current = post ?: return@launch
                    // The copy and notifyItemChanged(0) redraw the header, which now shows the
                    // bars and the chosen mark.
                    post = current.copy(poll = d.poll, myVote = d.myVote)
                    adapter.notifyItemChanged(0)
                    Util.toast(this@PostDetailActivity, resp.msg)
                } else Util.toast(this@PostDetailActivity, resp.msg)
            } catch (_: Exception) { if (isActive) Util.toast(this@PostDetailActivity, "网络错误") }
        }
    }

    /**
     * append false replaces the list and resets paging to page 1; append true adds the page to the
     * end.
     */
    private fun loadComments(page: Int, append: Boolean) {
        // One request at a time: the scroll listener waits until this one ends.
        commentLoading = true
        scope.launch {
            try {
                val resp = ApiClient.service.comments(postId, page)
                if (resp.code == 0 && resp.data != null) {
                    // A first load also runs again after sendComment, which drops any pages
                    // fetched earlier.
                    if (!append) {
                        comments.clear()
                        commentPage = 1
                    } else commentPage = page
                    comments.addAll(resp.data.list)
                    commentTotal = resp.data.total
                    // Rebinds every row, header included, because the list may have been cleared
                    // or extended.
                    adapter.notifyDataSetChanged()
                }
            } catch (_: Exception) { if (!append && isActive) Util.toast(this@PostDetailActivity, "加载失败，请检查网络") }
            finally { commentLoading = false }
        }
    }

    private fun bindComment(v: View, c: Comment) {
        v.findViewById<TextView>(R.id.tvUsername).text = c.user?.username ?: "星友"
        v.findViewById<TextView>(R.id.tvTime).text = Util.formatTime(c.createdAt)
        // Example: a comment replying to a user shows as "回复 @name：text".
        val content = if (c.replyTo != null) "回复 @${c.replyTo.username}：${c.content}" else c.content
        v.findViewById<TextView>(R.id.tvContent).text = content
        val iv = v.findViewById<ImageView>(R.id.ivAvatar)
        // A recycled row without an avatar first clears a load still pending for its earlier comment.
        if (!c.user?.avatar.isNullOrEmpty()) {
            Glide.with(this).load(ApiClient.imageUrl(c.user?.avatar)).transform(CircleCrop()).into(iv)
        } else { Glide.with(this).clear(iv); iv.setImageResource(R.drawable.ic_person) }
        // With no user the id is 0, which goUser ignores.
        iv.setOnClickListener { goUser(c.user?.id ?: 0) }

        // 赞
        v.findViewById<TextView>(R.id.tvLikeCount).text = if(c.likeCount>0) "${c.likeCount}" else "赞"
        v.findViewById<LinearLayout>(R.id.btnLike).setOnClickListener {
            if (!Util.requireLogin(this)) return@setOnClickListener
            scope.launch {
                try {
                    val resp = ApiClient.service.likeComment(c.id)
                    if (resp.code==0 && resp.data!=null) {
                        val d = resp.data
                        // Looks the comment up by id, because positions may have moved since this
                        // row was bound.
                        val idx = comments.indexOfFirst { it.id == c.id }
                        // The list slot gets a copy with the server's count and liked state; idx +
                        // 1 skips the header.
                        if(idx>=0){ comments[idx] = c.copy(likeCount=d.likeCount, liked=d.liked); adapter.notifyItemChanged(idx+1) }
                    }
                } catch (_: Exception) {}
            }
        }

        // 回复
        v.findViewById<TextView>(R.id.btnReply).setOnClickListener {
            // Top-level reply; sendComment sends this comment's own id as parent_id.
            replyTarget = c
            etComment.hint = "回复 @${c.user?.username ?: "星友"}"
            etComment.requestFocus()
        }

        // 二级回复
        val llReplies = v.findViewById<LinearLayout>(R.id.llReplies)
        llReplies.removeAllViews()
        if (c.replies.isNotEmpty()) {
            llReplies.visibility = View.VISIBLE
            // Shows at most the first 10 nested replies.
            c.replies.take(10).forEach { r ->
                val tv = TextView(this).apply {
                    text = "${r.user?.username ?: "星友"}：${r.content}"
                    textSize = 12f; setTextColor(Color.parseColor("#666E80"))
                    setPadding(0, dp(3), 0, dp(3))
                    setOnClickListener {
                        // replyTarget is the nested reply r, so the request carries its root
                        // (r's parent_id) as parent_id and r's author, the one the hint names, as
                        // reply_to_uid.
                        replyTarget = r
                        etComment.hint = "回复 @${r.user?.username ?: "星友"}"
                        etComment.requestFocus()
                    }
                }
                llReplies.addView(tv)
            }
        } else llReplies.visibility = View.GONE

        // 长按删除
        v.setOnLongClickListener {
            // The delete dialog appears only for the comment's author or an admin; the long press
            // is consumed either way.
            if (c.user?.id == Session.userId || Session.isAdmin) {
                AlertDialog.Builder(this)
                    .setTitle("删除评论").setMessage("确定删除这条评论吗？")
                    .setPositiveButton("删除") { _, _ ->
                        scope.launch {
                            try {
                                val resp = ApiClient.service.deleteComment(c.id)
                                // The comment is removed only after the server confirms, then
                                // every row is rebound.
                                if (resp.code==0) { comments.remove(c); adapter.notifyDataSetChanged(); Util.toast(this@PostDetailActivity, "已删除") }
                            } catch (_: Exception) {}
                        }
                    }.setNegativeButton("取消", null).show()
            }
            true
        }
    }

    private fun sendComment() {
        val content = etComment.text.toString().trim()
        // Text is trimmed, so input made only of spaces counts as empty.
        if (content.isEmpty()) { Util.toast(this, "请输入评论内容"); return }
        if (!Util.requireLogin(this)) return
        val payload: MutableMap<String, Any> = mutableMapOf("content" to content)
        replyTarget?.let {
            // 二级回复：parent_id 指向根评论
            val rootId = it.parentId.takeIf { p -> p > 0 } ?: it.id
            payload["parent_id"] = rootId
            // A target without a user sends 0.
            payload["reply_to_uid"] = it.user?.id ?: 0L
        }
        scope.launch {
            try {
                val resp = ApiClient.service.addComment(postId, payload)
                if (resp.code==0) {
                    // Input, hint and reply target are reset only on success, so a failed send
                    // keeps the text.
                    etComment.setText(""); etComment.hint = "说点什么..."
                    replyTarget = null
                    Util.toast(this@PostDetailActivity, resp.msg)
                    // Reloads page 1 to show the new comment and reloads the post to update
                    // commentCount.
                    loadComments(1, false)
                    loadPost()
                } else Util.toast(this@PostDetailActivity, resp.msg)
            } catch (_: Exception) { if (isActive) Util.toast(this@PostDetailActivity, "网络错误") }
        }
    }

    private fun showMoreMenu() {
        // Does nothing until the post has loaded.
        val p = post ?: return
        val isOwner = p.userId == Session.userId
        val isAdmin = Session.isAdmin
        // Other users get no menu at all.
        if (!isOwner && !isAdmin) return

        val popup = PopupMenu(this, findViewById(R.id.btnMore))
        // Only the owner can edit; the owner or an admin can delete.
        if (isOwner) popup.menu.add("编辑帖子")
        if (isOwner || isAdmin) popup.menu.add("删除帖子")

        // Items are matched by their title text, so the strings added above and the when branches
        // must stay the same.
        popup.setOnMenuItemClickListener { item ->
            when (item.title.toString()) {
                "编辑帖子" -> {
                    // Editing happens in PostCreateActivity; on return, onResume reloads the post.
                    startActivity(Intent(this, PostCreateActivity::class.java).putExtra("edit_post_id", p.id))
                }
                "删除帖子" -> {
                    AlertDialog.Builder(this)
                        .setTitle("删除帖子").setMessage("确定删除这篇帖子吗？")
                        .setPositiveButton("删除") { _, _ ->
                            scope.launch {
                                try {
                                    val resp = ApiClient.service.deletePost(p.id)
                                    // A deleted post closes this screen.
                                    if (resp.code==0) { Util.toast(this@PostDetailActivity, "已删除"); finish() }
                                    else Util.toast(this@PostDetailActivity, resp.msg)
                                } catch (_: Exception) { if (isActive) Util.toast(this@PostDetailActivity, "网络错误") }
                            }
                        }.setNegativeButton("取消", null).show()
                }
            }
            true
        }
        popup.show()
    }

    private fun showFullImage(url: String) {
        // A bare dialog holding only the image; tapping the image dismisses it.
        val dlg = AlertDialog.Builder(this).create()
        val iv = ImageView(this).apply {
            setPadding(dp(8), dp(8), dp(8), dp(8))
            // The dialog gives the view no content height, so the size is fixed to the screen width.
            Glide.with(this@PostDetailActivity).load(ApiClient.imageUrl(url))
                .override(resources.displayMetrics.widthPixels).into(this)
        }
        dlg.setView(iv)
        // The transparent window background leaves only the image and its padding visible.
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dlg.show()
        iv.setOnClickListener { dlg.dismiss() }
    }

    /**
     * Ids of zero or below are ignored, which covers missing authors.
     */
    private fun goUser(uid: Long) {
        if (uid <= 0) return
        startActivity(Intent(this, UserDetailActivity::class.java).putExtra("user_id", uid))
    }

    /**
     * Converts dp to pixels and truncates. For example, 6dp at density 2.625 is 15.75, which
     * becomes 15px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Reloads the post only once it has loaded, so the first resume after onCreate does not
     * request it again while later returns do.
     */
    override fun onResume() { super.onResume(); if(postId>0 && post!=null) loadPost() }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
