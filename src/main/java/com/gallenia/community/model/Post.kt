/*
 * Models a post read by Gson, which maps snake_case JSON keys through SerializedName and matches
 * the other fields by their property names.
 */
package com.gallenia.community.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor; Gson uses it, and
 * any key missing from the JSON keeps its default here, such as status 1 and myVote -1.
 */
data class Post(
    val id: Long = 0,
    @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("board_id") val boardId: Long = 0,
    val title: String = "",
    val content: String = "",
    val images: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val poll: Poll? = null,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("is_featured") val isFeatured: Boolean = false,
    @SerializedName("is_announcement") val isAnnouncement: Boolean = false,
    val status: Int = 1,
    @SerializedName("view_count") val viewCount: Int = 0,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("comment_count") val commentCount: Int = 0,
    @SerializedName("favorite_count") val favoriteCount: Int = 0,
    @SerializedName("created_at") val createdAt: String = "",
    val user: UserBrief? = null,
    val board: BoardBrief? = null,
    val liked: Boolean = false,
    val favorited: Boolean = false,
    val isFollowing: Boolean = false,
    val myVote: Int = -1
)
