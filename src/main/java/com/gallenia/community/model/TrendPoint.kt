/*
 * Holds one dated sample of user, post and comment counts, with the date kept as a string.
 */
package com.gallenia.community.model

data class TrendPoint(
    val date: String = "", val users: Int = 0, val posts: Int = 0, val comments: Int = 0
)
