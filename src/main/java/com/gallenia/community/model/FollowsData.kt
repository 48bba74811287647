/*
 * Groups a list of users and a list of boards, each empty by default.
 */
package com.gallenia.community.model

data class FollowsData(
    val users: List<User> = emptyList(),
    val boards: List<Board> = emptyList()
)
