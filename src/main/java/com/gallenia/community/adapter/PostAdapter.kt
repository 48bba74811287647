/*
 * Shows a scrolling list of posts from a private in-memory list. submit replaces or extends that
 * list, and updateItem swaps a single entry by id; both notify the RecyclerView so rows are
 * rebound. VH.bind fills each item_post row, building tag labels and image thumbnails as new views
 * on every bind. Row taps go to the constructor callback, and avatar taps go to the optional
 * callback set through setAvatarClick.
 */
package com.gallenia.community.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.model.Post
import com.gallenia.community.util.Util

class PostAdapter(private val onClick: (Post) -> Unit) :
    RecyclerView.Adapter<PostAdapter.VH>() {

    /**
     * This is read when the avatar is tapped, not at bind time. Rows bound before setAvatarClick
     * still use the new callback, and a tap before it is set does nothing.
     */
    private var onAvatarClick: ((Post) -> Unit)? = null

    /**
     * List order is display order; positions in onBindViewHolder index straight into it.
     */
    private val items = mutableListOf<Post>()

    fun setAvatarClick(l: (Post) -> Unit) {
        onAvatarClick = l
    }

    /**
     * With append false the old items are dropped first. With append true, 20 items plus 10 gives
     * 30. Either way every row is rebound.
     */
    fun submit(list: List<Post>, append: Boolean) {
        if (!append) items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, so later submit or updateItem calls show through it.
     */
    fun getItems(): List<Post> = items

    /** 按 id 替换某条帖子并刷新该项 */
    fun updateItem(post: Post) {
        // Only the first post with a matching id is replaced. If no id matches, nothing is
        // inserted and no row is refreshed.
        val idx = items.indexOfFirst { it.id == post.id }
        if (idx >= 0) {
            items[idx] = post
            notifyItemChanged(idx)
        }
    }

    /**
     * Inner, so bind can reach the adapter's onClick and onAvatarClick.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val avatar = v.findViewById<ImageView>(R.id.ivAvatar)
        private val username = v.findViewById<TextView>(R.id.tvUsername)
        private val time = v.findViewById<TextView>(R.id.tvTime)
        private val title = v.findViewById<TextView>(R.id.tvTitle)
        private val content = v.findViewById<TextView>(R.id.tvContent)
        private val imgContainer = v.findViewById<LinearLayout>(R.id.llImages)
        private val tagsRow = v.findViewById<LinearLayout>(R.id.llTags)
        private val boardTag = v.findViewById<TextView>(R.id.tvBoard)
        private val viewCount = v.findViewById<TextView>(R.id.tvViewCount)
        private val likeCount = v.findViewById<TextView>(R.id.tvLikeCount)
        private val commentCount = v.findViewById<TextView>(R.id.tvCommentCount)
        private val pinBadge = v.findViewById<TextView>(R.id.tvPin)
        private val featBadge = v.findViewById<TextView>(R.id.tvFeatured)
        private val pollBadge = v.findViewById<TextView>(R.id.tvPoll)

        /**
         * Rows are recycled, so every view and visibility is set on both branches; otherwise
         * values from an earlier post would remain.
         */
        fun bind(p: Post) {
            val ctx = itemView.context
            // Falls back to a fixed name when the user or the username is null.
            username.text = p.user?.username ?: "星友"
            val avatarPath = p.user?.avatar
            // A null or empty path shows the placeholder directly, since imageUrl would return "".
            // A recycled row's load still pending for its earlier post is cleared first.
            if (!avatarPath.isNullOrEmpty()) {
                Glide.with(ctx).load(ApiClient.imageUrl(avatarPath))
                    .transform(CircleCrop())
                    .placeholder(R.drawable.ic_person).into(avatar)
            } else {
                Glide.with(ctx).clear(avatar)
                avatar.setImageResource(R.drawable.ic_person)
            }
            avatar.setOnClickListener { onAvatarClick?.invoke(p) }
            time.text = Util.formatTime(p.createdAt)
            title.text = p.title
            content.text = p.content
            // An empty body hides the content view instead of leaving a blank line.
            content.visibility = if (p.content.isNotEmpty()) View.VISIBLE else View.GONE

            pinBadge.visibility = if (p.isPinned) View.VISIBLE else View.GONE
            featBadge.visibility = if (p.isFeatured) View.VISIBLE else View.GONE
            pollBadge.visibility = if (p.poll != null) View.VISIBLE else View.GONE
            // With no board the text is cleared, but the view stays visible.
            boardTag.text = p.board?.name ?: ""

            viewCount.text = Util.formatCount(p.viewCount)
            likeCount.text = Util.formatCount(p.likeCount)
            commentCount.text = Util.formatCount(p.commentCount)

            // Draw tags
            tagsRow.removeAllViews()
            // At most three tags are shown. With five tags the last two are dropped, with no "+n"
            // marker.
            p.tags.take(3).forEach { t ->
                val tv = TextView(ctx)
                tv.text = "#$t"
                tv.setTextColor(0xFF7C4DFF.toInt())
                tv.textSize = 12f
                tv.setPadding(0, 0, dp(8), 0)
                tagsRow.addView(tv)
            }
            // Hidden only when the post has no tags at all.
            tagsRow.visibility = if (p.tags.isEmpty()) View.GONE else View.VISIBLE

            // Draw image preview (first 3 images)
            imgContainer.removeAllViews()
            // The old thumbnails were removed just above, so a recycled row never stacks images
            // from two posts.
            imgContainer.visibility = if (p.images.isNotEmpty()) View.VISIBLE else View.GONE
            p.images.take(3).forEach { src ->
                val iv = ImageView(ctx)
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                // Each thumbnail is a fixed 96dp square with a 4dp gap after it.
                val lp = LinearLayout.LayoutParams(dp(96), dp(96))
                lp.marginEnd = dp(4)
                iv.layoutParams = lp
                Glide.with(ctx).load(ApiClient.imageUrl(src)).placeholder(R.drawable.ic_image).into(iv)
                imgContainer.addView(iv)
            }
            // Counts the images not shown. With 7 images there are three thumbnails followed by
            // "+4".
            if (p.images.size > 3) {
                val tv = TextView(ctx)
                tv.text = "+${p.images.size - 3}"
                tv.textSize = 14f
                tv.setTextColor(0xFF666666.toInt())
                imgContainer.addView(tv)
            }

            itemView.setOnClickListener { onClick(p) }
        }

        /**
         * Converts dp to pixels and truncates. At density 2.75, 8dp gives 22px and 96dp gives
         * 264px.
         */
        private fun dp(dp: Int): Int {
            val d = itemView.context.resources.displayMetrics.density
            return (dp * d).toInt()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_post, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
}
