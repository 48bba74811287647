/*
 * Pairs a User with a MeCounts, each defaulting to a new instance built from its own defaults.
 */
package com.gallenia.community.model

data class MeData(
    val user: User = User(),
    val counts: MeCounts = MeCounts()
)
