/*
 * Wraps a reply as a code, a message and optional typed data; code defaults to -1.
 */
package com.gallenia.community.model

data class ApiResp<T>(val code: Int = -1, val msg: String = "", val data: T? = null)
