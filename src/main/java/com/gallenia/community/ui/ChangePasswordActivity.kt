/*
 * Collects the old password, a new password and its confirmation from three fields and checks them
 * locally before anything is sent. It then posts the old and new passwords through ApiClient's
 * changePassword on a main-thread coroutine. Every outcome is reported as a toast, and the screen
 * closes only when the response code is 0.
 */
package com.gallenia.community.ui

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.api.RequestBodies
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 修改密码页面
 *
 * 输入旧密码 + 新密码，成功后关闭页面。
 */
class ChangePasswordActivity : AppCompatActivity() {

    private lateinit var etOld: TextInputEditText
    private lateinit var etNew: TextInputEditText
    private lateinit var etNew2: TextInputEditText
    /**
     * Bound to Dispatchers.Main, so the suspend call resumes on the UI thread and the toasts and
     * finish() that follow it run there.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        etOld = findViewById(R.id.etOld)
        etNew = findViewById(R.id.etNew)
        etNew2 = findViewById(R.id.etNew2)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener { submit() }
    }

    private fun submit() {
        val oldPwd = etOld.text.toString()
        val newPwd = etNew.text.toString()
        val confirm = etNew2.text.toString()

        // Checks run in order and stop at the first failure. An empty confirmation is caught by
        // the mismatch check, not here. For example, "abc" passes this check but fails the length
        // check because 3 < 6.
        if (oldPwd.isEmpty() || newPwd.isEmpty()) {
            Util.toast(this, "请填写完整信息")
            return
        }
        if (newPwd.length < 6) {
            Util.toast(this, "新密码至少6位")
            return
        }
        if (newPwd != confirm) {
            Util.toast(this, "两次输入的新密码不一致")
            return
        }

        scope.launch {
            try {
                val resp = ApiClient.service.changePassword(
                    RequestBodies.str("oldPassword" to oldPwd, "newPassword" to newPwd)
                )
                // A code of 0 means success, and an empty msg falls back to the default text. On
                // any other code, msg is shown as-is and the page stays open.
                if (resp.code == 0) {
                    Util.toast(this@ChangePasswordActivity, resp.msg.ifEmpty { "修改成功，请重新登录" })
                    finish()
                } else {
                    Util.toast(this@ChangePasswordActivity, resp.msg)
                }
            } catch (e: Exception) {
                // Any exception thrown by the call ends up in this single generic toast, and the
                // page stays open; the cancellation that leaving brings (isActive false) shows
                // nothing.
                if (isActive) Util.toast(this@ChangePasswordActivity, "网络错误")
            }
        }
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
