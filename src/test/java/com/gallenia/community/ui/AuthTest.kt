/*
 * Drives the register, login and change-password screens under Robolectric by filling their
 * EditText fields and clicking their buttons. It then checks the toasts, the activity started
 * next, the Session state and what the backend answers through ApiClient. Invalid input is tried
 * first, in a loop of input-to-message cases, and then the valid submission. Because type only
 * overwrites the fields it is given, later steps change a single field and rely on the others
 * keeping their earlier text.
 */
package com.gallenia.community.ui

import android.widget.EditText
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.launch
import com.gallenia.community.TestSupport.settle
import com.gallenia.community.TestSupport.started
import com.gallenia.community.TestSupport.toast
import com.gallenia.community.api.ApiClient
import com.gallenia.community.util.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2, 3 and 17: register, log in, change password, and their input checks. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Runs before every test, so each one starts from whatever TestSupport.start sets up.
     */
    @Before
    fun setUp() = TestSupport.start()

    /**
     * Each pair is a view id and the text for it. Fields not named keep the text they had, which
     * the login and change-password steps rely on when they retype only one field.
     */
    private fun type(activity: android.app.Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    @Test
    fun registerKeepsTokenAndUserThenOpensMain() {
        val register = launch(RegisterActivity::class.java)
        // Both passwords match and have seven characters, so none of the input checks in the next
        // test fire.
        type(register, R.id.etUsername to "小星", R.id.etAccount to "star01", R.id.etPassword to "secret1", R.id.etPassword2 to "secret1")
        register.findViewById<android.view.View>(R.id.btnRegister).performClick()
        // The register screen finishes only after the request has come back, so the assertions
        // below wait for it rather than race it.
        TestSupport.idleUntil { register.isFinishing }
        assertEquals(MainActivity::class.java.name, started(register)?.component?.className)
        assertEquals("star01", Session.cachedUser()?.account)
        // me() asks the backend, so this shows the nickname was stored on the server and not only
        // in the cached user.
        assertEquals("小星", call { me() }?.user?.username)
    }

    @Test
    fun registerRefusesBadInputAndTakenAccount() {
        val register = launch(RegisterActivity::class.java)
        // Each case breaks one rule: an empty nickname, an account of only a space, a
        // five-character password, and then two passwords that differ in their last two digits.
        val cases = listOf(
            listOf("", "acc", "secret1", "secret1") to "请输入昵称",
            listOf("星友", " ", "secret1", "secret1") to "请输入账号",
            listOf("星友", "acc", "12345", "12345") to "密码至少6位",
            listOf("星友", "acc", "123456", "123465") to "两次密码不一致",
        )
        for ((input, message) in cases) {
            type(register, R.id.etUsername to input[0], R.id.etAccount to input[1], R.id.etPassword to input[2], R.id.etPassword2 to input[3])
            register.findViewById<android.view.View>(R.id.btnRegister).performClick()
            // These cases are refused before anything is sent, as the checks after the loop show,
            // so settling is enough before reading the toast.
            settle()
            assertEquals(message, toast())
        }
        // Nothing was sent: the account is still free.
        assertNull(Session.token)
        // A login for the account used in the cases is answered with code 400, which shows that
        // none of the refused registrations created it.
        assertEquals(400, runBlocking { ApiClient.service.login(mapOf("account" to "acc", "password" to "secret1")) }.code)

        // The account is created and then logged out, so the register screen meets an account that
        // is taken while no session is active.
        TestSupport.newUser().also { Session.logout() }.user.account.let { taken ->
            type(register, R.id.etUsername to "星友", R.id.etAccount to taken, R.id.etPassword to "secret1", R.id.etPassword2 to "secret1")
            register.findViewById<android.view.View>(R.id.btnRegister).performClick()
            TestSupport.idleUntil { toast() == "该账号已被注册" }
        }
        // A refused registration leaves the screen open for another try.
        assertFalse(register.isFinishing)
    }

    @Test
    fun loginKeepsSessionAndOpensMainAndItsLinkOpensRegister() {
        // newUser leaves that user logged in, so logout is needed before the login screen is
        // tested.
        val user = TestSupport.newUser().user
        Session.logout()
        val login = launch(LoginActivity::class.java)
        login.findViewById<android.view.View>(R.id.tvGoRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, started(login)?.component?.className)

        // The wrong password must leave Session.token null, which is checked below.
        type(login, R.id.etAccount to user.account, R.id.etPassword to "wrong-pw")
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        TestSupport.idleUntil { toast() == "账号或密码错误" }
        assertNull(Session.token)

        // Only the password is retyped and the account stays from the previous step; "secret1" is
        // the password the created user then logs in with.
        type(login, R.id.etPassword to "secret1")
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        TestSupport.idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, started(login)?.component?.className)
        assertEquals(user.id, Session.userId)
    }

    @Test
    fun changePasswordChecksThenCalls() {
        // The password change applies to the user newUser has just logged in, whose password is
        // "secret1".
        val account = TestSupport.newUser().user.account
        val screen = launch(ChangePasswordActivity::class.java)
        // The cases are an empty old password, a new password of three characters, and two new
        // passwords that differ in their last letter.
        val cases = listOf(
            listOf("", "abcdef", "abcdef") to "请填写完整信息",
            listOf("secret1", "abc", "abc") to "新密码至少6位",
            listOf("secret1", "abcdef", "abcdeg") to "两次输入的新密码不一致",
        )
        for ((input, message) in cases) {
            type(screen, R.id.etOld to input[0], R.id.etNew to input[1], R.id.etNew2 to input[2])
            screen.findViewById<android.view.View>(R.id.btnSubmit).performClick()
            settle()
            assertEquals(message, toast())
        }
        // All local checks pass here, so the request reaches the backend, which refuses it because
        // of the old password.
        type(screen, R.id.etOld to "not-mine", R.id.etNew to "abcdef", R.id.etNew2 to "abcdef")
        screen.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        TestSupport.idleUntil { toast() == "旧密码错误" }

        type(screen, R.id.etOld to "secret1")
        screen.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        TestSupport.idleUntil { screen.isFinishing }
        // Code 0 from a login with the new password shows the change was saved.
        assertEquals(0, runBlocking { ApiClient.service.login(mapOf("account" to account, "password" to "abcdef")) }.code)
    }
}
