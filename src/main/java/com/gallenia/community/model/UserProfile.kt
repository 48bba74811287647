package com.gallenia.community.model

/**
 * Another user's page; isFollowing is the caller's follow state.
 */
data class UserProfile(
    val user: User = User(),
    val counts: MeCounts = MeCounts(),
    val isFollowing: Boolean = false
)
