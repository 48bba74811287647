package com.gallenia.community.util

import android.content.Context
import android.content.SharedPreferences

import com.gallenia.community.model.User
import com.google.gson.Gson

/**
 * The logged-in state, kept in SharedPreferences so the token and the user outlive an app
 * restart. App calls init before any screen reads it.
 */
object Session {
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    }

    val token: String? get() = prefs.getString("token", null)

    fun setToken(token: String) = prefs.edit().putString("token", token).apply()

    fun saveUser(user: User) = prefs.edit().putString("user", gson.toJson(user)).apply()

    /** The user saved by the last login, register or profile load; null when logged out. */
    fun cachedUser(): User? = prefs.getString("user", null)?.let { gson.fromJson(it, User::class.java) }

    /** 0 when no user is cached, which matches no real user id. */
    val userId: Long get() = cachedUser()?.id ?: 0L

    val isAdmin: Boolean get() = cachedUser()?.let { it.role == "admin" || it.role == "superadmin" } == true

    fun logout() = prefs.edit().remove("token").remove("user").apply()
}
