/*
 * Checks that the login token is sent with requests and comes back when the preferences are read
 * again. It also checks how ApiClient.imageUrl builds addresses and the list and body rules of
 * PostAdapter.submit and RequestBodies.
 */
package com.gallenia.community

import com.gallenia.community.adapter.PostAdapter
import com.gallenia.community.api.ApiClient
import com.gallenia.community.api.RequestBodies
import com.gallenia.community.model.Post
import com.gallenia.community.util.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 19 (session and client) and the rules of PostAdapter.submit and RequestBodies. */
@RunWith(RobolectricTestRunner::class)
class SessionAndRulesTest {
    @Test
    fun tokenGoesOnEveryRequestAndOutlivesARestart() {
        TestSupport.start()
        val auth = TestSupport.newUser()
        // me() answers with the new user only if the stored token went out with the request.
        assertEquals(auth.user.id, TestSupport.call { me() }!!.user.id)

        // Initialising Session again from the application acts as a restart: the token and user id
        // must come back from the stored preferences.
        Session.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf(auth.token, auth.user.id), listOf(Session.token, Session.userId))
        Session.logout()
        // After logout no token is sent, so the server answers 401.
        assertEquals(401, runBlocking { ApiClient.service.me() }.code)
    }

    @Test
    fun imageUrlResolvesServerPathsAgainstTheStaticBase() {
        assertEquals(BuildConfig.STATIC_BASE + "/uploads/a.png", ApiClient.imageUrl("/uploads/a.png"))
        assertEquals("https://cdn.example/a.png", ApiClient.imageUrl("https://cdn.example/a.png"))
        assertEquals("", ApiClient.imageUrl(null))
    }

    @Test
    fun submitReplacesOrAppends() {
        val adapter = PostAdapter {}
        adapter.submit(listOf(Post(id = 1), Post(id = 2)), append = false)
        // Appending keeps duplicates, so id 2 appears twice.
        adapter.submit(listOf(Post(id = 2)), append = true)
        assertEquals(listOf(1L, 2L, 2L), adapter.getItems().map { it.id })
        adapter.submit(listOf(Post(id = 3)), append = false)
        assertEquals(listOf(3L), adapter.getItems().map { it.id })
    }

    @Test
    fun requestBodiesDropNullsAndKeepOrder() {
        // A repeated key keeps its first position but takes its last value, and null values are
        // left out.
        val body = RequestBodies.json("b" to 1, "gone" to null, "a" to 2, "b" to 3)
        assertEquals(listOf("b" to 3, "a" to 2), body.toList())
        assertEquals(mapOf("k" to "last"), RequestBodies.str("k" to "first", "k" to "last"))
    }
}
