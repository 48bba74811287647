/*
 * Builds one shared HTTP client and Retrofit ApiService on first use. The ApiService sends through
 * that client, so every API call shares its timeouts and auth header. imageUrl turns stored image
 * paths into URLs that can be loaded.
 */
package com.gallenia.community.api

import com.gallenia.community.BuildConfig
import com.gallenia.community.util.Session

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = Session.token
                // The token is read per request, so login or logout takes effect without
                // rebuilding the client. A null or empty token sends the request unchanged.
                val request = if (!token.isNullOrEmpty())
                    chain.request().newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build()
                else chain.request()
                chain.proceed(request)
            }
            .build()
    }

    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** 解析图片路径：相对路径拼域名，完整URL原样返回 */
    fun imageUrl(path: String?): String {
        if (path.isNullOrEmpty()) return ""
        // "http" also matches https. Relative paths are appended as-is with no slash added.
        return if (!path.startsWith("http")) BuildConfig.STATIC_BASE + path else path
    }
}
