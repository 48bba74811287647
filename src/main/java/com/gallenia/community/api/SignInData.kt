/*
 * Reply to a sign-in: a points count plus the user, both defaulted when absent.
 */
package com.gallenia.community.api

import com.gallenia.community.model.User

data class SignInData(val points: Int = 0, val user: User = User())
