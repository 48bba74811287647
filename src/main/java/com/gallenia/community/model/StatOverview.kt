/*
 * Holds site-wide totals and today's counts, every field defaulting to zero, so an absent figure
 * reads as 0.
 */
package com.gallenia.community.model

data class StatOverview(
    val userTotal: Int = 0, val postTotal: Int = 0, val commentTotal: Int = 0, val boardTotal: Int = 0,
    val todayNewUsers: Int = 0, val todayNewPosts: Int = 0, val todayComments: Int = 0,
    val todayViews: Int = 0, val todaySignIns: Int = 0, val likeTotal: Int = 0
)
