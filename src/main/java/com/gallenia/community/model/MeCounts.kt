/*
 * Holds six integer counters, each zero by default, whose JSON keys match the camelCase property
 * names.
 */
package com.gallenia.community.model

data class MeCounts(
    val postCount: Int = 0,
    val followCount: Int = 0,
    val fanCount: Int = 0,
    val favoriteCount: Int = 0,
    val unreadCount: Int = 0,
    val likeReceived: Int = 0
)
