/*
 * Calls Session.init with the application context at process start.
 */
package com.gallenia.community

import android.app.Application

import com.gallenia.community.util.Session

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
    }
}
