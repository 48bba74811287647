/*
 * Describes one board; followed is its only var, so it can change on an instance without copy().
 */
package com.gallenia.community.model

import com.google.gson.annotations.SerializedName

data class Board(
    val id: Long = 0L, val name: String = "", val icon: String = "📌",
    val description: String = "", val sort: Int = 0,
    @SerializedName("post_count") val postCount: Int = 0,
    var followed: Boolean = false,
    @SerializedName("created_at") val createdAt: String = ""
)
