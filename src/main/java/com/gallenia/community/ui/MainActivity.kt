/*
 * Hosts the four bottom-bar tabs as fragments in one container and switches between them by hiding
 * and showing rather than replacing. It also keeps an unread-message badge on the message tab.
 * Each tab fragment is created once with the activity and reused, and current tracks the one on
 * screen. The badge is refreshed every time the activity resumes, so it catches up after other
 * screens close.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 主页面：底部导航（首页 / 板块 / 发布 / 消息 / 我的） */
class MainActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var bottomNav: BottomNavigationView
    private val home = HomeFragment()
    private val boards = BoardsFragment()
    private val message = MessageFragment()
    private val mine = MineFragment()
    /**
     * Null until the first show; show compares against it by identity to skip the tab that is
     * already on screen.
     */
    private var current: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bottomNav = findViewById(R.id.bottomNav)
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Publish opens its own screen, so the selected tab stays where it was.
                R.id.nav_publish -> {
                    if (Util.requireLogin(this)) startActivity(Intent(this, PostCreateActivity::class.java))
                    false
                }
                R.id.nav_boards -> { show(boards); true }
                R.id.nav_message -> { show(message); true }
                R.id.nav_mine -> { show(mine); true }
                else -> { show(home); true }
            }
        }
        // Home is added directly rather than through the listener, so on creation it is added and
        // loads like any first visit.
        show(home)
    }

    override fun onResume() { super.onResume(); refreshUnreadBadge() }

    /**
     * A fragment is added on its first visit, which loads it; a later visit refreshes it.
     */
    private fun show(f: Fragment) {
        if (f === current) return
        val added = f.isAdded
        val tx = supportFragmentManager.beginTransaction()
        current?.let { tx.hide(it) }
        if (added) tx.show(f) else tx.add(R.id.fragmentContainer, f)
        // commitNow applies the transaction before refresh runs, so the fragment is already shown
        // when it reloads.
        tx.commitNow()
        // Only a fragment that was already added is refreshed; one that was just added loads on
        // its own, so refreshing it as well would load it twice.
        if (added) when (f) {
            is HomeFragment -> f.refresh()
            is BoardsFragment -> f.refresh()
            is MessageFragment -> f.refresh()
            is MineFragment -> f.refresh()
        }
        current = f
    }

    /** 未读消息角标 */
    fun refreshUnreadBadge() {
        scope.launch {
            try {
                val resp = ApiClient.service.unreadCount()
                // A missing data map or count key counts as 0, and both 0 and a failing code
                // remove the badge; a reply of code 0 with count 3 shows 3. A request that throws
                // leaves the badge as it was.
                val count = resp.data?.get("count") ?: 0
                if (resp.code == 0 && count > 0) bottomNav.getOrCreateBadge(R.id.nav_message).number = count
                else bottomNav.removeBadge(R.id.nav_message)
            } catch (_: Exception) {}
        }
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
