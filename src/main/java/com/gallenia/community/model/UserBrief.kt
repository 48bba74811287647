/*
 * Holds a reduced user view with the same defaults as User for the fields they share.
 */
package com.gallenia.community.model

data class UserBrief(
    val id: Long = 0,
    val username: String = "",
    val avatar: String = "",
    val role: String = "user",
    val points: Int = 0,
    val level: Int = 1
)
