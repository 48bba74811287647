/*
 * Carries just an id, name and icon, a smaller shape than Board.
 */
package com.gallenia.community.model

data class BoardBrief(val id: Long = 0L, val name: String = "", val icon: String = "")
