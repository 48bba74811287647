/*
 * Login screen. It checks that an account and a password were typed, sends them to the login call,
 * and on success stores the returned token and user in Session before replacing itself with
 * MainActivity. Requests run in a main-thread scope that onDestroy cancels, so a reply that
 * arrives later is dropped.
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

/** 登录页 */
class LoginActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etAccount = findViewById<TextInputEditText>(R.id.etAccount)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)

        findViewById<MaterialButton>(R.id.btnLogin).setOnClickListener {
            // The account is trimmed but the password is not, so any leading or trailing spaces in
            // it are sent as typed.
            val acc = etAccount.text.toString().trim()
            val pwd = etPassword.text.toString()
            when {
                acc.isEmpty() -> Util.toast(this, "请输入账号")
                pwd.isEmpty() -> Util.toast(this, "请输入密码")
                else -> doLogin(acc, pwd)
            }
        }

        findViewById<TextView>(R.id.tvGoRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun doLogin(account: String, password: String) {
        scope.launch {
            try {
                val resp = ApiClient.service.login(mapOf("account" to account, "password" to password))
                // Success needs both code 0 and a data body; any other reply shows the server's
                // msg as the toast.
                if (resp.code == 0 && resp.data != null) {
                    // The token and the user are both stored before MainActivity starts, so the
                    // screens opened next find a logged-in Session.
                    Session.setToken(resp.data.token)
                    Session.saveUser(resp.data.user)
                    Util.toast(this@LoginActivity, "登录成功")
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                } else {
                    Util.toast(this@LoginActivity, resp.msg)
                }
            } catch (e: Exception) {
                // Cancelling the scope in onDestroy arrives here as a CancellationException;
                // isActive is then false, so a closed screen shows no toast.
                if (isActive) Util.toast(this@LoginActivity, "网络连接失败，请检查网络")
            }
        }
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
