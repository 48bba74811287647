package com.gallenia.community.util

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.gallenia.community.ui.LoginActivity

import java.text.SimpleDateFormat
import java.util.Locale

object Util {
    fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()

    /** True when a token is kept; otherwise says so, opens the login screen and returns false. */
    fun requireLogin(ctx: Context): Boolean {
        if (!Session.token.isNullOrEmpty()) return true
        toast(ctx, "请先登录")
        ctx.startActivity(Intent(ctx, LoginActivity::class.java))
        return false
    }

    /**
     * The server's "yyyy-MM-dd HH:mm:ss" as a relative time: 刚刚, N分钟前, N小时前, N天前 within a week,
     * then the date. Text that doesn't parse is shown as it came.
     */
    fun formatTime(time: String): String {
        val date = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time)
        } catch (_: Exception) { null } ?: return time
        val minutes = (System.currentTimeMillis() - date.time) / 60_000
        return when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "${minutes}分钟前"
            minutes < 24 * 60 -> "${minutes / 60}小时前"
            minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)}天前"
            else -> time.take(10)
        }
    }

    /** Counts of 10000 or more in units of 10000 with one decimal: 12345 gives "1.2w". */
    fun formatCount(count: Int): String =
        if (count >= 10000) String.format(Locale.US, "%.1fw", count / 10000f) else count.toString()
}
