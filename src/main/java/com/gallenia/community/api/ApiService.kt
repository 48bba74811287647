/*
 * Declares the HTTP calls the app makes to the community backend, grouped by area: system, auth,
 * users, posts, comments, boards, notifications, the signed-in user's own data, search and admin.
 * Retrofit turns the interface into a client, and each call is a suspend function whose reply is
 * converted into an ApiResp wrapper around the typed payload. Relative paths resolve against the
 * base URL the Retrofit instance is built with. Request bodies are plain maps, which RequestBodies
 * can build while dropping null entries.
 */
package com.gallenia.community.api

import com.gallenia.community.model.AdminPost
import com.gallenia.community.model.ApiResp
import com.gallenia.community.model.AuthData
import com.gallenia.community.model.Board
import com.gallenia.community.model.BoardStat
import com.gallenia.community.model.Comment
import com.gallenia.community.model.FollowsData
import com.gallenia.community.model.HotPost
import com.gallenia.community.model.MeData
import com.gallenia.community.model.Notification
import com.gallenia.community.model.Paged
import com.gallenia.community.model.Post
import com.gallenia.community.model.SearchResult
import com.gallenia.community.model.StatOverview
import com.gallenia.community.model.TagItem
import com.gallenia.community.model.TrendPoint
import com.gallenia.community.model.User
import com.gallenia.community.model.UserProfile
import com.gallenia.community.model.VersionInfo
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit API definitions.
 */
interface ApiService {

    // ===== SYSTEM =====
    @GET("version")
    suspend fun version(): ApiResp<VersionInfo>

    // ===== AUTH =====
    @POST("auth/register")
    suspend fun register(@Body body: Map<String, String>): ApiResp<AuthData>

    /**
     * Login and register take the same free-form map and both return AuthData; the keys sent are
     * set by the caller, not by this interface.
     */
    @POST("auth/login")
    suspend fun login(@Body body: Map<String, String>): ApiResp<AuthData>

    @POST("auth/change-password")
    suspend fun changePassword(@Body body: Map<String, String>): ApiResp<Any?>

    @GET("auth/me")
    suspend fun me(): ApiResp<MeData>

    /**
     * Sends a POST with no body; the reply carries a points count together with the User, read
     * into SignInData.
     */
    @POST("auth/sign-in")
    suspend fun signIn(): ApiResp<SignInData>

    @PUT("auth/profile")
    suspend fun updateProfile(@Body body: Map<String, String>): ApiResp<User>

    @Multipart
    @POST("auth/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): ApiResp<Map<String, String>>

    // ===== USERS =====
    @GET("users/{id}")
    suspend fun userProfile(@Path("id") id: Long): ApiResp<UserProfile>

    /**
     * page is a Kotlin default, so page 1 is sent when the caller leaves it out.
     */
    @GET("users/{id}/posts")
    suspend fun userPosts(
        @Path("id") id: Long, @Query("page") page: Int = 1
    ): ApiResp<Paged<Post>>

    // ===== POSTS =====
    @GET("posts/announcements")
    suspend fun announcements(): ApiResp<List<Post>>

    @GET("posts/tags/hot")
    suspend fun hotTags(): ApiResp<List<TagItem>>

    /**
     * Retrofit leaves null query values out of the URL, so posts() with no arguments sends only
     * page=1&pageSize=10&sort=latest, while posts(boardId = 3) also adds board_id=3. Query names
     * mix camel case (pageSize) and snake case (board_id) and must match the server exactly.
     */
    @GET("posts")
    suspend fun posts(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 10,
        @Query("sort") sort: String = "latest",
        @Query("board_id") boardId: Long? = null,
        @Query("tag") tag: String? = null,
        @Query("keyword") keyword: String? = null,
    ): ApiResp<Paged<Post>>

    @GET("posts/{id}")
    suspend fun postDetail(@Path("id") id: Long): ApiResp<Post>

    @POST("posts")
    suspend fun createPost(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, Long>>

    /**
     * The reply type is ApiResp<Any?>, so the payload is left untyped and callers can only rely on
     * the wrapper.
     */
    @PUT("posts/{id}")
    suspend fun updatePost(
        @Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResp<Any?>

    @DELETE("posts/{id}")
    suspend fun deletePost(@Path("id") id: Long): ApiResp<Any?>

    /**
     * Returns LikeData, the same shape likeComment uses, so the new liked state and count come
     * straight from the reply.
     */
    @POST("posts/{id}/like")
    suspend fun likePost(@Path("id") id: Long): ApiResp<LikeData>

    @POST("posts/{id}/favorite")
    suspend fun favoritePost(@Path("id") id: Long): ApiResp<Map<String, Boolean>>

    /**
     * The body is an Int-valued map, and the reply holds the updated Poll together with the
     * caller's vote.
     */
    @POST("posts/{id}/poll")
    suspend fun votePoll(@Path("id") id: Long, @Body body: Map<String, Int>): ApiResp<PollVoteData>

    // ===== COMMENTS =====
    @GET("posts/{id}/comments")
    suspend fun comments(
        @Path("id") id: Long, @Query("page") page: Int = 1
    ): ApiResp<Paged<Comment>>

    @POST("posts/{id}/comments")
    suspend fun addComment(
        @Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResp<Comment>

    @DELETE("comments/{id}")
    suspend fun deleteComment(@Path("id") id: Long): ApiResp<Any?>

    @POST("comments/{id}/like")
    suspend fun likeComment(@Path("id") id: Long): ApiResp<LikeData>

    // ===== BOARDS =====
    @GET("boards")
    suspend fun boards(): ApiResp<List<Board>>

    /**
     * Unlike posts, this returns a single object holding the Board and its page of posts instead
     * of a Paged list.
     */
    @GET("boards/{id}")
    suspend fun boardDetail(
        @Path("id") id: Long, @Query("page") page: Int = 1, @Query("sort") sort: String = "latest",
    ): ApiResp<BoardDetailData>

    // ===== NOTIFICATIONS =====
    @GET("notifications")
    suspend fun notifications(@Query("page") page: Int = 1): ApiResp<Paged<Notification>>

    /**
     * The count comes back inside a map, keyed by whatever name the server sends.
     */
    @GET("notifications/unread-count")
    suspend fun unreadCount(): ApiResp<Map<String, Int>>

    @POST("notifications/read-all")
    suspend fun markAllRead(): ApiResp<Any?>

    @POST("notifications/{id}/read")
    suspend fun markRead(@Path("id") id: Long): ApiResp<Any?>

    // ===== ME =====
    @GET("me/posts")
    suspend fun myPosts(@Query("page") page: Int = 1): ApiResp<Paged<Post>>

    @GET("me/favorites")
    suspend fun myFavorites(@Query("page") page: Int = 1): ApiResp<Paged<Post>>

    @GET("me/follows")
    suspend fun myFollows(): ApiResp<FollowsData>

    /**
     * One endpoint serves follow actions: the body names the target, and the reply is a
     * Boolean-valued map.
     */
    @POST("follow")
    suspend fun follow(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResp<Map<String, Boolean>>

    /**
     * Retrofit ignores annotation order, so this works the same way as uploadAvatar apart from the
     * path.
     */
    @POST("upload/image")
    @Multipart
    suspend fun uploadImage(@Part file: MultipartBody.Part): ApiResp<Map<String, String>>

    // ===== SEARCH =====
    @GET("search")
    suspend fun search(@Query("q") q: String): ApiResp<SearchResult>

    // ===== ADMIN =====
    @GET("admin/users")
    suspend fun adminUsers(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("keyword") keyword: String? = null,
    ): ApiResp<Paged<User>>

    @PUT("admin/users/{id}")
    suspend fun adminUpdateUser(
        @Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResp<Any?>

    /**
     * Admin lists default to pageSize 20, against 10 for posts. A null status adds no status
     * parameter at all.
     */
    @GET("admin/posts")
    suspend fun adminPosts(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("status") status: Int? = null,
    ): ApiResp<Paged<AdminPost>>

    @PUT("admin/posts/{id}")
    suspend fun adminUpdatePost(
        @Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResp<Any?>

    @DELETE("admin/posts/{id}")
    suspend fun adminDeletePost(@Path("id") id: Long): ApiResp<Any?>

    @GET("admin/stats/overview")
    suspend fun statsOverview(): ApiResp<StatOverview>

    @GET("admin/stats/boards")
    suspend fun statsBoards(): ApiResp<List<BoardStat>>

    /**
     * days defaults to 30 and is sent as days=30.
     */
    @GET("admin/stats/trends")
    suspend fun statsTrends(@Query("days") days: Int = 30): ApiResp<List<TrendPoint>>

    @GET("admin/stats/top-users")
    suspend fun statsTopUsers(): ApiResp<List<User>>

    @GET("admin/stats/hot-posts")
    suspend fun statsHotPosts(): ApiResp<List<HotPost>>

    // admin board management
    @POST("boards")
    suspend fun createBoard(@Body body: Map<String, String>): ApiResp<Any?>

    /**
     * Board writes share the boards and boards/{id} paths with the public reads and differ only by
     * HTTP method; their bodies are String-only maps.
     */
    @PUT("boards/{id}")
    suspend fun updateBoard(
        @Path("id") id: Long, @Body body: Map<String, String>
    ): ApiResp<Any?>

    @DELETE("boards/{id}")
    suspend fun deleteBoard(@Path("id") id: Long): ApiResp<Any?>
}
