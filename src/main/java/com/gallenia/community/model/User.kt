/*
 * Holds a full user profile. Every field has a default, so Kotlin also generates a no-argument
 * constructor.
 */
package com.gallenia.community.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: Long = 0,
    val username: String = "",
    val account: String = "",
    val avatar: String = "",
    val bio: String = "",
    val role: String = "user",
    val points: Int = 0,
    val level: Int = 1,
    val levelName: String = "",
    val status: Int = 1,
    @SerializedName("created_at") val createdAt: String = ""
)
