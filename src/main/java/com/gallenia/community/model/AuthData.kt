/*
 * Pairs a token string with a User, which defaults to a fresh User().
 */
package com.gallenia.community.model

data class AuthData(val token: String = "", val user: User = User())
