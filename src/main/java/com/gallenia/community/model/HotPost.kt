/*
 * Holds a post summary of its title and its view, like and comment counts, which Gson reads
 * through snake_case keys.
 */
package com.gallenia.community.model

import com.google.gson.annotations.SerializedName

data class HotPost(
    val id: Long = 0,
    val title: String = "",
    @SerializedName("view_count") val viewCount: Int = 0,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("comment_count") val commentCount: Int = 0
)
