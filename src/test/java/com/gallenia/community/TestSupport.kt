package com.gallenia.community

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.gallenia.community.api.RequestBodies
import com.gallenia.community.model.Board
import com.gallenia.community.model.Poll
import com.gallenia.community.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gallenia.community.api.ApiClient
import com.gallenia.community.api.ApiService
import com.gallenia.community.model.ApiResp
import com.gallenia.community.model.AuthData
import com.gallenia.community.util.Session
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.CommunityStubServer
import stubs.StubSettings
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The stub server at the address the build points the app at, and the steps that tests share. */
object TestSupport {
    private var server: CommunityStubServer? = null
    private val counter = AtomicInteger()

    fun settings() = StubSettings(port = URI(BuildConfig.API_BASE).port)

    /** A fresh stub for each test (only the first superadmin in it), so each starts from nothing. */
    fun start(settings: StubSettings = settings()) {
        server?.stop()
        server = CommunityStubServer(settings).start()
    }

    /** Runs the block with the stub unreachable, as in a brief network drop; it comes back with its data. */
    fun offline(block: () -> Unit) {
        server!!.stop()
        try { block() } finally { server!!.start() }
    }

    /** What the block let go uncaught on the main thread, where the app would crash. */
    fun crashes(block: () -> Unit): List<Throwable> {
        val caught = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> caught += e }
        try { block() } finally { Thread.currentThread().uncaughtExceptionHandler = null }
        return caught
    }

    /** Runs the main looper until the condition holds, letting replies from the stub arrive. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Lets pending requests finish when nothing on screen is expected to change. */
    fun settle() {
        val end = System.currentTimeMillis() + 1500
        idleUntil { System.currentTimeMillis() > end }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The visible texts under a view, as a person reads the screen. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.toString() ?: "" }).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> find(root: View, cls: Class<T>): List<T> = when {
        cls.isInstance(root) -> listOf(cls.cast(root))
        root is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it), cls) }
        else -> emptyList()
    }

    /** The dialog on screen, waiting for it to show. */
    fun dialog(): AlertDialog {
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Clicks a dialog button, e.g. DialogInterface.BUTTON_POSITIVE. */
    fun press(button: Int) {
        dialog().getButton(button).performClick()
        ShadowDialog.reset()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** MainActivity on one bottom-bar tab, and that tab's fragment view. */
    fun tab(item: Int, cls: Class<out Fragment>): Pair<MainActivity, View> {
        val main = launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item
        return main to main.supportFragmentManager.fragments.single { cls.isInstance(it) }.requireView()
    }

    fun <T : Activity> launch(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        extras.forEach { (k, v) -> if (v is Long) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** A call of the app's own client as the current session; the reply must succeed. */
    fun <T> call(block: suspend ApiService.() -> ApiResp<T>): T? = runBlocking {
        val resp = ApiClient.service.block()
        assertEquals(resp.msg, 0, resp.code)
        resp.data
    }

    /** Registers a new user and keeps it as the session, as RegisterActivity does. */
    fun newUser(name: String = "user"): AuthData = keep(call {
        register(mapOf("username" to "$name${counter.incrementAndGet()}", "account" to "acc${System.nanoTime()}", "password" to "secret1"))
    }!!)

    fun loginAdmin(): AuthData = keep(call {
        login(mapOf("account" to settings().adminAccount, "password" to settings().adminPassword))
    }!!)

    /** A board made by the superadmin; the session is left logged out. */
    fun newBoard(name: String = "板块${counter.incrementAndGet()}"): Board {
        loginAdmin()
        call { createBoard(mapOf("name" to name, "icon" to "🌌", "description" to "关于$name")) }
        Session.logout()
        return call { boards() }!!.first { it.name == name }
    }

    /** A post by the session's user. */
    fun newPost(board: Long, title: String, tags: List<String> = emptyList(), poll: Poll? = null): Long = call {
        createPost(RequestBodies.json("title" to title, "content" to "$title 的内容", "board_id" to board, "tags" to tags, "poll" to poll))
    }!!.getValue("id")

    /** Gives the session's user an avatar, a real picture that Glide decodes. */
    fun newAvatar() = call {
        uploadAvatar(MultipartBody.Part.createFormData("file", "a.png", File("src/main/res/drawable/bg_banner.png").readBytes().toRequestBody("image/png".toMediaType())))
    }

    fun keep(auth: AuthData): AuthData {
        Session.setToken(auth.token)
        Session.saveUser(auth.user)
        return auth
    }
}
