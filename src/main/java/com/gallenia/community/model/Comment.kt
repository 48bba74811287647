/*
 * Describes one comment for JSON parsing with Gson; SerializedName maps the snake_case keys, and
 * every field has a default value.
 */
package com.gallenia.community.model

import com.google.gson.annotations.SerializedName

/**
 * Child comments nest in replies, so one instance can carry a whole reply tree.
 */
data class Comment(
    val id: Long = 0,
    @SerializedName("post_id") val postId: Long = 0,
    @SerializedName("parent_id") val parentId: Long = 0,
    val content: String = "",
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("created_at") val createdAt: String = "",
    val user: UserBrief? = null,
    @SerializedName("reply_to") val replyTo: ReplyTo? = null,
    val replies: List<Comment> = emptyList(),
    val liked: Boolean = false
)
