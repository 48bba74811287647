/*
 * Holds a board with one page of its posts; missing fields fall back to defaults.
 */
package com.gallenia.community.api

import com.gallenia.community.model.Board
import com.gallenia.community.model.Post

data class BoardDetailData(
    val board: Board = Board(),
    val list: List<Post> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 10,
    val total: Int = 0,
)
