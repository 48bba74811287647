package com.gallenia.community

import android.os.Looper
import com.gallenia.community.api.ApiClient
import com.gallenia.community.api.ApiService
import com.gallenia.community.model.ApiResp
import com.gallenia.community.model.AuthData
import com.gallenia.community.util.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import stubs.CommunityStubServer
import stubs.StubSettings
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger

/** The stub server at the address the build points the app at, and the steps that tests share. */
object TestSupport {
    private var server: CommunityStubServer? = null
    private val counter = AtomicInteger()

    fun settings() = StubSettings(port = URI(BuildConfig.API_BASE).port)

    /** Starts the stub once; each test makes its own accounts, so the state may be shared. */
    fun start() {
        if (server == null) server = CommunityStubServer(settings()).start()
    }

    /** Replaces the stub with a fresh one on the same port, e.g. to report another version. */
    fun restart(settings: StubSettings) {
        server?.stop()
        server = CommunityStubServer(settings).start()
    }

    /** Runs the main looper until the condition holds, letting replies from the stub arrive. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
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

    fun keep(auth: AuthData): AuthData {
        Session.setToken(auth.token)
        Session.saveUser(auth.user)
        return auth
    }
}
