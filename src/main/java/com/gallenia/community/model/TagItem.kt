/*
 * Pairs a tag name with its count, defaulting to an empty name and zero.
 */
package com.gallenia.community.model

data class TagItem(
    val name: String = "",
    val count: Int = 0
)
