/*
 * Pairs one poll option's text with its count.
 */
package com.gallenia.community.model

data class PollOption(
    val text: String = "",
    val count: Int = 0
)
