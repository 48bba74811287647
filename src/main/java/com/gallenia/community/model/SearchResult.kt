/*
 * Holds search hits split into posts, users and tags, each list empty by default.
 */
package com.gallenia.community.model

data class SearchResult(
    val posts: List<Post> = emptyList(),
    val users: List<User> = emptyList(),
    val tags: List<TagItem> = emptyList()
)
