package com.gallenia.community.model

/**
 * The server's newest version; the defaults (versionCode 0, no apkUrl) never raise the update
 * dialog.
 */
data class VersionInfo(
    val versionCode: Int = 0,
    val version: String = "",
    val updateDesc: String = "",
    val apkUrl: String = "",
    val force: Boolean = false
)
