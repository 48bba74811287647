/*
 * Holds one post with counters and flags, with snake_case JSON keys bound to camelCase fields
 * through Gson's SerializedName.
 */
package com.gallenia.community.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also gives a no-argument constructor; status falls back
 * to 1 and user to null.
 */
data class AdminPost(
    val id: Long = 0L, val title: String = "", val status: Int = 1,
    @SerializedName("view_count") val viewCount: Int = 0,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("comment_count") val commentCount: Int = 0,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("is_featured") val isFeatured: Boolean = false,
    @SerializedName("is_announcement") val isAnnouncement: Boolean = false,
    @SerializedName("created_at") val createdAt: String = "",
    val user: UserBrief? = null
)
