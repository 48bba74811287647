package com.gallenia.community.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.util.Session
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // 启动画面展示 900ms 后再决策
        Handler(Looper.getMainLooper()).postDelayed({ checkUpdateThenEnter() }, 900)
    }

    /**
     * Any exception from the version call but the cancellation that leaving brings falls through
     * to enter(), so a failed check never blocks startup; only the dialog path returns early.
     */
    private fun checkUpdateThenEnter() {
        scope.launch {
            try {
                val resp = ApiClient.service.version()
                val v = resp.data
                // 版本号大于 1 且有下载地址才弹窗
                if (v != null && v.versionCode > 1 && v.apkUrl.isNotEmpty()) {
                    // The dialog now decides navigation. The button handlers are the only routes
                    // onward, since the dialog cannot be cancelled.
                    showUpdateDialog(v.version, v.updateDesc, v.apkUrl, v.force)
                    return@launch
                }
            } catch (_: Exception) { /* 版本接口失败不阻塞进入 */ }
            // Not after Back: leaving cancels the scope (isActive false), and nothing opens.
            if (isActive) enter()
        }
    }

    private fun showUpdateDialog(version: String, desc: String, url: String, force: Boolean) {
        AlertDialog.Builder(this)
            .setTitle("发现新版本 v$version")
            .setMessage(desc)
            .setPositiveButton("立即更新") { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) { Util.toast(this, "无法打开下载链接") }
                // With force set, neither button calls enter() or finish(), so the app stays on
                // this screen.
                if (!force) finish()  // 强更则不进主页面
            }
            .setNegativeButton("暂不更新") { _, _ -> if (!force) enter() }
            .setCancelable(false)
            .show()
    }

    private fun enter() {
        // A null or empty token counts as logged out. finish() removes the splash so Back does not
        // return to it.
        val token = Session.token
        if (!token.isNullOrEmpty()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        finish()
    }

    /**
     * Back during the wait or the version call ends here. The delayed check then launches on a
     * cancelled scope, which runs nothing.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
