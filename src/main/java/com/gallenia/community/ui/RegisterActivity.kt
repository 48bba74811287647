/*
 * Collects a nickname, account and two password entries, checks them on the device, then sends a
 * register request. On success it stores the returned token and user in Session, opens
 * MainActivity and closes itself; otherwise it shows the server's message. The request runs on a
 * main-thread scope, which onDestroy cancels.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.util.Session
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 注册页 */
class RegisterActivity : AppCompatActivity() {
    /**
     * The Main dispatcher lets code after the register call touch views and start activities
     * directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val etName = findViewById<TextInputEditText>(R.id.etUsername)
        val etAccount = findViewById<TextInputEditText>(R.id.etAccount)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)
        val etPassword2 = findViewById<TextInputEditText>(R.id.etPassword2)

        findViewById<MaterialButton>(R.id.btnRegister).setOnClickListener {
            // Name and account are trimmed, so input made only of spaces counts as empty;
            // passwords are not trimmed, so spaces count toward their length.
            val name = etName.text.toString().trim()
            val acc = etAccount.text.toString().trim()
            val pwd = etPassword.text.toString()
            val pwd2 = etPassword2.text.toString()
            // The checks run in order and only the first failure is shown; for example, an empty
            // name with a short password reports only the name.
            when {
                name.isEmpty() -> Util.toast(this, "请输入昵称")
                acc.isEmpty() -> Util.toast(this, "请输入账号")
                // A password of "12345" (5 characters) fails this check, while "123456" passes.
                pwd.length < 6 -> Util.toast(this, "密码至少6位")
                pwd != pwd2 -> Util.toast(this, "两次密码不一致")
                else -> doRegister(name, acc, pwd)
            }
        }

        // Closes this screen without registering.
        findViewById<TextView>(R.id.tvGoLogin).setOnClickListener { finish() }
    }

    private fun doRegister(username: String, account: String, password: String) {
        scope.launch {
            try {
                // The body is a map of three string fields.
                val resp = ApiClient.service.register(
                    mapOf("username" to username, "account" to account, "password" to password)
                )
                if (resp.code == 0 && resp.data != null) {
                    // The token and user are both stored before MainActivity starts, so they are
                    // already in Session when it opens.
                    Session.setToken(resp.data.token)
                    Session.saveUser(resp.data.user)
                    Util.toast(this@RegisterActivity, "注册成功，欢迎加入星域社区！")
                    startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                    // Finishing takes this screen off the back stack, so Back from MainActivity
                    // does not return here.
                    finish()
                } else {
                    Util.toast(this@RegisterActivity, resp.msg)
                }
            } catch (e: Exception) {
                // Any thrown exception, not only a lost connection, shows this message; the
                // cancellation that leaving brings (isActive false) shows nothing.
                if (isActive) Util.toast(this@RegisterActivity, "网络连接失败，请检查网络")
            }
        }
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
