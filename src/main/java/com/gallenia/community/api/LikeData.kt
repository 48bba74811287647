/*
 * Reply to a like: the new state, with like_count mapped to likeCount.
 */
package com.gallenia.community.api

import com.google.gson.annotations.SerializedName

data class LikeData(
    val liked: Boolean = false,
    @SerializedName("like_count") val likeCount: Int = 0,
)
