/*
 * Shows the admin back office as three swipeable pages: statistics, post management and user
 * management. A tab strip sits over the pager. The titles list sets both the page count and the
 * tab labels, and getItem builds each page's fragment by its position.
 */
package com.gallenia.community.ui

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.gallenia.community.R

/** 管理后台：数据统计 / 帖子管理 / 用户管理 */
class AdminActivity : AppCompatActivity() {
    private val titles = listOf("数据统计", "帖子管理", "用户管理")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        val pager = findViewById<ViewPager>(R.id.pager)
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen reaches the resumed
        // state; any other page the pager keeps alive stays at started.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = titles.size
            override fun getPageTitle(position: Int) = titles[position]
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> AdminStatsFragment()
                1 -> AdminPostsFragment()
                else -> AdminUsersFragment()
            }
        }
        // Tab labels are read from getPageTitle, so titles needs an entry for every position that
        // getCount reports.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pager)
    }
}
