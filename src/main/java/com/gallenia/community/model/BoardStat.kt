/*
 * Pairs an id, name and icon with post and view counts, both Int and defaulting to 0.
 */
package com.gallenia.community.model

data class BoardStat(val id: Long = 0L, val name: String = "", val icon: String = "", val posts: Int = 0, val views: Int = 0)
