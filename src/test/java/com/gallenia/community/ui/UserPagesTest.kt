/*
 * Covers UserDetailActivity and EditProfileActivity. The first test views one user's page as that
 * user, then as another user, and follows from there. The second tries a blank nickname, then
 * picks an avatar and saves a new name and bio. Each step is checked against what the server and
 * Session hold.
 */
package com.gallenia.community.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallenia.community.BuildConfig
import com.gallenia.community.R
import com.gallenia.community.TestSupport
import com.gallenia.community.TestSupport.call
import com.gallenia.community.TestSupport.launch
import com.gallenia.community.TestSupport.toast
import com.gallenia.community.util.Session
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.URL

/** Jobs 15 and 16: a user's page and editing one's own profile. */
@RunWith(RobolectricTestRunner::class)
class UserPagesTest {
    @Before
    fun setUp() = TestSupport.start()

    /**
     * Text of the TextView with that id, as a String for comparison.
     */
    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun userPageShowsProfileCountsPostsAndFollows() {
        val board = TestSupport.newBoard().id
        val star = TestSupport.newUser("star")
        TestSupport.newPost(board, "第一次观星")
        val own = launch(UserDetailActivity::class.java, "user_id" to star.user.id)
        // On one's own page the follow button is hidden.
        TestSupport.idleUntil { text(own, R.id.tvUsername) == star.user.username }
        assertEquals(View.GONE, own.findViewById<View>(R.id.btnFollow).visibility)

        TestSupport.newUser("reader")
        val page = launch(UserDetailActivity::class.java, "user_id" to star.user.id)
        // Waits for the profile name and for that user's one post to be bound in the list.
        TestSupport.idleUntil { text(page, R.id.tvUsername) == star.user.username && page.findViewById<RecyclerView>(R.id.recycler).childCount == 1 }
        // A user without a bio shows the fallback text, and the counts are one post and no fans
        // yet.
        assertEquals(listOf("这位星友很神秘，还没有签名～", "1", "0"), listOf(R.id.tvBio, R.id.tvPostCount, R.id.tvFanCount).map { text(page, it) })

        page.findViewById<View>(R.id.btnFollow).performClick()
        TestSupport.idleUntil { text(page, R.id.btnFollow) == "已关注" }
        // The follow is checked on the server too, where the fan count becomes 1.
        assertEquals(1, call { userProfile(star.user.id) }!!.counts.fanCount)
    }

    @Test
    fun editProfileUploadsAvatarThenSavesAndRefusesEmptyName() {
        val me = TestSupport.newUser().user
        val screen = launch(EditProfileActivity::class.java)
        assertEquals(me.username, screen.findViewById<EditText>(R.id.etUsername).text.toString())
        // A blank nickname is refused with a toast, and the stored name is left as it was.
        screen.findViewById<EditText>(R.id.etUsername).setText(" ")
        screen.findViewById<View>(R.id.btnSave).performClick()
        TestSupport.settle()
        assertEquals("昵称不能为空", toast())
        assertEquals(me.username, call { me() }!!.user.username)

        val picked = Uri.parse("content://gallery.test/avatar/1")
        val bytes = byteArrayOf(4, 2, 4, 2)
        // The shadow content resolver supplies these avatar bytes for the picked uri.
        shadowOf(screen.contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
        screen.findViewById<View>(R.id.tvChangeAvatar).performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        screen.findViewById<EditText>(R.id.etUsername).setText("新名字")
        screen.findViewById<EditText>(R.id.etBio).setText("爱看星星")
        screen.findViewById<View>(R.id.btnSave).performClick()
        // The screen finishes once the save is done, and only then are the server and Session
        // read.
        TestSupport.idleUntil { screen.isFinishing }

        val saved = call { me() }!!.user
        assertEquals(listOf("新名字", "爱看星星"), listOf(saved.username, saved.bio))
        // The saved name must also reach the user cached in Session.
        assertEquals("新名字", Session.cachedUser()?.username)
        // The stored avatar path, appended to STATIC_BASE, must serve back the picked bytes.
        assertArrayEquals(bytes, URL(BuildConfig.STATIC_BASE + saved.avatar).readBytes())
    }
}
