/*
 * Describes one notification that Gson parses using snake_case keys; isRead is the only var, so a
 * held instance can be marked read in place.
 */
package com.gallenia.community.model

import com.google.gson.annotations.SerializedName

data class Notification(
    val id: Long = 0,
    val type: String = "",
    @SerializedName("from_user_id") val fromUserId: Long = 0,
    @SerializedName("post_id") val postId: Long = 0,
    val content: String = "",
    @SerializedName("is_read") var isRead: Boolean = false,
    @SerializedName("created_at") val createdAt: String = "",
    val from: UserBrief? = null,
    @SerializedName("post_title") val postTitle: String = ""
)
