/*
 * Describes a poll: its question, a multi flag, options and a total.
 */
package com.gallenia.community.model

data class Poll(
    val question: String = "",
    val multi: Boolean = false,
    val options: List<PollOption> = emptyList(),
    val total: Int = 0
)
