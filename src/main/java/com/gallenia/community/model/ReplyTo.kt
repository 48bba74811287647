/*
 * Pairs an id with a username, each with a default value.
 */
package com.gallenia.community.model

data class ReplyTo(
    val id: Long = 0,
    val username: String = ""
)
