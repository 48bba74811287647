/*
 * Carries one page of a list plus its paging counts.
 */
package com.gallenia.community.model

data class Paged<T>(
    val list: List<T> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 10,
    val total: Int = 0
)
