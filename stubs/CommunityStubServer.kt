/*
 * Stand-in for the community server that the app talks to (api/ApiService.kt), which can't be had
 * here. A small working server on the JDK's own HTTP server with Gson: every endpoint of ApiService
 * under /api/, state in memory, every reply computed from what clients did before. Uploaded files
 * are served at the paths it hands out (/uploads/...).
 *
 * Replies are the app's ApiResp envelope {code, msg, data}, always with HTTP 200: code 0 on
 * success, 401 when a token is needed and missing or unknown, 403 for a non-admin on admin calls,
 * 400 or 404 for other refusals, each with the message the app shows.
 *
 * Where the app is silent, it and this server agree on: login body {account, password};
 * unread-count reply {count}; upload and avatar replies {url}; version fields as model.VersionInfo;
 * new-post body {title, content, board_id, tags, images, poll: {question, multi, options: [{text}]}};
 * times as "yyyy-MM-dd HH:mm:ss".
 *
 * Settings (system properties): stub.port (8080), stub.admin and stub.adminPassword (the first
 * superadmin's account, admin / admin123), stub.versionCode (1), stub.version (1.0.0),
 * stub.apkUrl (empty), stub.updateDesc (empty), stub.force (false). It listens on loopback only.
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class ApiError(val code: Int, override val message: String) : Exception(message)

/** A success reply with a message for the app to show; other successes carry an empty msg. */
class Msg(val msg: String, val data: Any?)

class StubSettings(
    val port: Int = 8080,
    val adminAccount: String = "admin",
    val adminPassword: String = "admin123",
    val versionCode: Int = 1,
    val version: String = "1.0.0",
    val apkUrl: String = "",
    val updateDesc: String = "",
    val force: Boolean = false,
) {
    companion object {
        fun fromSystem() = StubSettings(
            port = System.getProperty("stub.port", "8080").toInt(),
            adminAccount = System.getProperty("stub.admin", "admin"),
            adminPassword = System.getProperty("stub.adminPassword", "admin123"),
            versionCode = System.getProperty("stub.versionCode", "1").toInt(),
            version = System.getProperty("stub.version", "1.0.0"),
            apkUrl = System.getProperty("stub.apkUrl", ""),
            updateDesc = System.getProperty("stub.updateDesc", ""),
            force = System.getProperty("stub.force", "false").toBoolean(),
        )
    }
}

class UserRec(
    val id: Long, var username: String, val account: String, var password: String,
    var role: String = "user", val createdAt: String = now(),
) {
    var avatar = ""; var bio = ""; var points = 0; var status = 1; var lastSignIn = ""
}

class BoardRec(val id: Long, var name: String, var icon: String, var description: String, val createdAt: String = now())

class PollRec(val question: String, val multi: Boolean, val options: List<String>) {
    val votes = mutableMapOf<Long, MutableSet<Int>>()
}

class PostRec(
    val id: Long, val userId: Long, var boardId: Long, var title: String, var content: String,
    var images: List<String>, var tags: List<String>, var poll: PollRec?, val createdAt: String = now(),
) {
    var isPinned = false; var isFeatured = false; var isAnnouncement = false; var status = 1; var viewCount = 0
    val likes = mutableSetOf<Long>()
    val favorites = mutableSetOf<Long>()
}

class CommentRec(
    val id: Long, val postId: Long, val parentId: Long, val userId: Long, val replyToUid: Long,
    val content: String, val createdAt: String = now(),
) {
    val likes = mutableSetOf<Long>()
}

class NotificationRec(
    val id: Long, val userId: Long, val type: String, val fromUserId: Long, val postId: Long,
    val content: String, var isRead: Boolean = false, val createdAt: String = now(),
)

private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
fun now(): String = synchronized(timeFormat) { timeFormat.format(Date()) }

/** One request: its caller (null when no valid token), path segments after /api/, query and JSON body. */
class Req(val method: String, val path: List<String>, val query: Map<String, String>, val body: Map<String, Any?>, val uid: Long?) {
    var file: Pair<String, ByteArray>? = null
    fun int(key: String, default: Int) = query[key]?.toIntOrNull() ?: default
    fun str(key: String) = body[key]?.toString()?.trim() ?: ""
    fun num(key: String) = (body[key] as? Number)?.toLong()
}

class CommunityStubServer(val settings: StubSettings) {
    private val gson = Gson()
    private val users = mutableListOf<UserRec>()
    private val boards = mutableListOf<BoardRec>()
    private val posts = mutableListOf<PostRec>()
    private val comments = mutableListOf<CommentRec>()
    private val notifications = mutableListOf<NotificationRec>()
    private val userFollows = mutableSetOf<Pair<Long, Long>>()   // follower to followed user
    private val boardFollows = mutableSetOf<Pair<Long, Long>>()  // user to board
    private val tokens = mutableMapOf<String, Long>()
    private val uploads = mutableMapOf<String, ByteArray>()
    private val signIns = mutableListOf<String>()                // dates of sign-ins
    private val views = mutableListOf<String>()                  // dates of post views
    private var nextId = 1L
    private lateinit var server: HttpServer

    init {
        users += UserRec(nextId++, "站长", settings.adminAccount, settings.adminPassword, "superadmin")
    }

    fun start(): CommunityStubServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), settings.port), 0)
        server.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            if (path.startsWith("/uploads/")) {
                val bytes = uploads[path]
                if (bytes == null) ex.sendResponseHeaders(404, -1)
                else { ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes) }
                return
            }
            val reply = try {
                if (!path.startsWith("/api/")) throw ApiError(404, "接口不存在")
                val req = read(ex, path.removePrefix("/api/").trim('/').split("/"))
                val out = route(req)
                if (out is Msg) mapOf("code" to 0, "msg" to out.msg, "data" to out.data) else mapOf("code" to 0, "msg" to "", "data" to out)
            } catch (e: ApiError) {
                mapOf("code" to e.code, "msg" to e.message)
            }
            val bytes = gson.toJson(reply).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun read(ex: HttpExchange, path: List<String>): Req {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val uid = tokens[token]?.takeIf { id -> user(id).status == 1 }
        val multipart = type.startsWith("multipart/")
        @Suppress("UNCHECKED_CAST")
        val body = if (multipart || raw.isEmpty()) emptyMap()
        else gson.fromJson(String(raw, Charsets.UTF_8), Map::class.java) as Map<String, Any?>
        return Req(ex.requestMethod, path, query, body, uid).apply {
            if (multipart) file = filePart(raw, type.substringAfter("boundary=").trim('"'))
        }
    }

    /** The first part of a multipart body that carries a filename: (extension, bytes). */
    private fun filePart(raw: ByteArray, boundary: String): Pair<String, ByteArray>? {
        val text = String(raw, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            return name.substringAfterLast(".", "jpg") to data.toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    private fun route(r: Req): Any? {
        val p = r.path
        val id = p.getOrNull(1)?.toLongOrNull() ?: 0L
        return when ("${r.method} ${p[0]}") {
            "GET version" -> mapOf(
                "versionCode" to settings.versionCode, "version" to settings.version,
                "updateDesc" to settings.updateDesc, "apkUrl" to settings.apkUrl, "force" to settings.force,
            )
            "POST auth", "GET auth", "PUT auth" -> auth(r)
            "GET users" -> if (p.getOrNull(2) == "posts") paged(visible().filter { it.userId == id }, r, r.uid)
            else user(id).let { mapOf("user" to userJson(it), "counts" to counts(it.id), "isFollowing" to ((r.uid to id) in userFollows)) }
            "GET posts" -> when {
                p.getOrNull(1) == "announcements" -> visible().filter { it.isAnnouncement }.map { postJson(it, r.uid) }
                p.getOrNull(1) == "tags" -> hotTags()
                p.size == 3 -> commentsPage(post(id), r)
                p.size == 2 -> postDetail(post(id), r.uid)
                else -> listPosts(r)
            }
            "POST posts" -> when (p.getOrNull(2)) {
                null -> createPost(r)
                "like" -> toggleLike(post(id), login(r))
                "favorite" -> toggleFavorite(post(id), login(r))
                "poll" -> vote(post(id), login(r), r.num("option_index")?.toInt() ?: -1)
                else -> addComment(post(id), r)
            }
            "PUT posts" -> updatePost(post(id), r)
            "DELETE posts" -> deletePost(post(id), login(r), false)
            "DELETE comments" -> deleteComment(comment(id), login(r))
            "POST comments" -> likeComment(comment(id), login(r))
            "GET boards" -> if (p.size == 1) boards.map { boardJson(it, r.uid) } else boardPage(board(id), r)
            "POST boards", "PUT boards", "DELETE boards" -> manageBoard(r, id)
            "GET notifications" -> if (p.getOrNull(1) == "unread-count") {
                mapOf("count" to notifications.count { it.userId == login(r) && !it.isRead })
            } else {
                val uid = login(r)
                page(notifications.filter { it.userId == uid }.sortedByDescending { it.id }, r, 20) { notificationJson(it) }
            }
            "POST notifications" -> {
                val uid = login(r)
                notifications.filter { it.userId == uid && (p[1] == "read-all" || it.id == id) }.forEach { it.isRead = true }
                null
            }
            "GET me" -> me(r, p[1])
            "POST follow" -> follow(r)
            "POST upload" -> mapOf("url" to store(r))
            "GET search" -> search(r.query["q"]?.trim() ?: "", r.uid)
            "GET admin", "PUT admin", "DELETE admin" -> admin(r)
            else -> throw ApiError(404, "接口不存在")
        }
    }

    // ===== helpers =====
    private fun login(r: Req) = r.uid ?: throw ApiError(401, "请先登录")
    private fun user(id: Long) = users.find { it.id == id } ?: throw ApiError(404, "用户不存在")
    private fun post(id: Long) = posts.find { it.id == id } ?: throw ApiError(404, "帖子不存在")
    private fun board(id: Long) = boards.find { it.id == id } ?: throw ApiError(404, "板块不存在")
    private fun comment(id: Long) = comments.find { it.id == id } ?: throw ApiError(404, "评论不存在")
    private fun isAdmin(uid: Long?) = uid != null && user(uid).role in setOf("admin", "superadmin")
    private fun visible() = posts.filter { it.status == 1 }
    private fun today() = now().take(10)

    private fun level(points: Int): Pair<Int, String> {
        val steps = listOf(0 to "新星", 100 to "恒星", 300 to "巨星", 600 to "星云", 1000 to "星系", 2000 to "宇宙")
        val i = steps.indexOfLast { points >= it.first }
        return i + 1 to steps[i].second
    }

    private fun notify(to: Long, from: Long, type: String, postId: Long, content: String) {
        if (to != from) notifications += NotificationRec(nextId++, to, type, from, postId, content)
    }

    private fun store(r: Req): String {
        val (ext, bytes) = r.file ?: throw ApiError(400, "请选择文件")
        val path = "/uploads/${UUID.randomUUID()}.$ext"
        uploads[path] = bytes
        return path
    }

    private fun <T> page(list: List<T>, r: Req, size: Int, json: (T) -> Any): Map<String, Any> {
        val page = r.int("page", 1).coerceAtLeast(1)
        val pageSize = r.int("pageSize", size).coerceAtLeast(1)
        val items = list.drop((page - 1) * pageSize).take(pageSize).map(json)
        return mapOf("list" to items, "page" to page, "pageSize" to pageSize, "total" to list.size)
    }

    private fun paged(list: List<PostRec>, r: Req, uid: Long?) = page(list.sortedByDescending { it.id }, r, 10) { postJson(it, uid) }

    // ===== JSON shapes of the app's models =====
    private fun brief(u: UserRec) = mapOf(
        "id" to u.id, "username" to u.username, "avatar" to u.avatar, "role" to u.role, "points" to u.points, "level" to level(u.points).first,
    )

    private fun userJson(u: UserRec) = brief(u) + mapOf(
        "account" to u.account, "bio" to u.bio, "levelName" to level(u.points).second, "status" to u.status, "created_at" to u.createdAt,
    )

    private fun counts(uid: Long) = mapOf(
        "postCount" to visible().count { it.userId == uid },
        "followCount" to userFollows.count { it.first == uid },
        "fanCount" to userFollows.count { it.second == uid },
        "favoriteCount" to visible().count { uid in it.favorites },
        "unreadCount" to notifications.count { it.userId == uid && !it.isRead },
        "likeReceived" to posts.filter { it.userId == uid }.sumOf { it.likes.size } +
            comments.filter { it.userId == uid }.sumOf { it.likes.size },
    )

    private fun pollJson(poll: PollRec): Map<String, Any> {
        val options = poll.options.mapIndexed { i, text -> mapOf("text" to text, "count" to poll.votes.values.count { i in it }) }
        return mapOf("question" to poll.question, "multi" to poll.multi, "options" to options, "total" to poll.votes.size)
    }

    private fun postJson(p: PostRec, uid: Long?): Map<String, Any?> {
        val board = boards.find { it.id == p.boardId }
        return mapOf(
            "id" to p.id, "user_id" to p.userId, "board_id" to p.boardId, "title" to p.title, "content" to p.content,
            "images" to p.images, "tags" to p.tags, "poll" to p.poll?.let { pollJson(it) },
            "is_pinned" to p.isPinned, "is_featured" to p.isFeatured, "is_announcement" to p.isAnnouncement,
            "status" to p.status, "view_count" to p.viewCount, "like_count" to p.likes.size,
            "comment_count" to comments.count { it.postId == p.id }, "favorite_count" to p.favorites.size,
            "created_at" to p.createdAt, "user" to users.find { it.id == p.userId }?.let { brief(it) },
            "board" to board?.let { mapOf("id" to it.id, "name" to it.name, "icon" to it.icon) },
            "liked" to (uid in p.likes), "favorited" to (uid in p.favorites),
            "isFollowing" to ((uid to p.userId) in userFollows),
            "myVote" to (p.poll?.votes?.get(uid)?.minOrNull() ?: -1),
        )
    }

    private fun commentJson(c: CommentRec, uid: Long?): Map<String, Any?> = mapOf(
        "id" to c.id, "post_id" to c.postId, "parent_id" to c.parentId, "content" to c.content,
        "like_count" to c.likes.size, "created_at" to c.createdAt, "liked" to (uid in c.likes),
        "user" to users.find { it.id == c.userId }?.let { brief(it) },
        "reply_to" to users.find { it.id == c.replyToUid && c.parentId > 0 }?.let { mapOf("id" to it.id, "username" to it.username) },
        "replies" to comments.filter { it.parentId == c.id }.map { commentJson(it, uid) },
    )

    private fun boardJson(b: BoardRec, uid: Long?) = mapOf(
        "id" to b.id, "name" to b.name, "icon" to b.icon, "description" to b.description, "sort" to 0,
        "post_count" to visible().count { it.boardId == b.id }, "followed" to ((uid to b.id) in boardFollows),
        "created_at" to b.createdAt,
    )

    private fun notificationJson(n: NotificationRec) = mapOf(
        "id" to n.id, "type" to n.type, "from_user_id" to n.fromUserId, "post_id" to n.postId, "content" to n.content,
        "is_read" to n.isRead, "created_at" to n.createdAt, "from" to users.find { it.id == n.fromUserId }?.let { brief(it) },
        "post_title" to (posts.find { it.id == n.postId }?.title ?: ""),
    )

    // ===== auth =====
    private fun auth(r: Req): Any? = when (r.path.getOrNull(1)) {
        "register" -> {
            val (name, account, password) = listOf(r.str("username"), r.str("account"), r.str("password"))
            if (name.isEmpty() || account.isEmpty()) throw ApiError(400, "昵称和账号不能为空")
            if (password.length < 6) throw ApiError(400, "密码至少6位")
            if (users.any { it.account == account }) throw ApiError(400, "该账号已被注册")
            val u = UserRec(nextId++, name, account, password)
            users += u
            session(u)
        }
        "login" -> {
            val u = users.find { it.account == r.str("account") && it.password == r.body["password"] }
                ?: throw ApiError(400, "账号或密码错误")
            if (u.status != 1) throw ApiError(403, "账号已被封禁")
            session(u)
        }
        "change-password" -> {
            val u = user(login(r))
            if (u.password != r.body["oldPassword"]) throw ApiError(400, "旧密码错误")
            if (r.str("newPassword").length < 6) throw ApiError(400, "新密码至少6位")
            u.password = r.body["newPassword"].toString()
            null
        }
        "me" -> user(login(r)).let { mapOf("user" to userJson(it), "counts" to counts(it.id)) }
        "sign-in" -> {
            val u = user(login(r))
            if (u.lastSignIn == today()) throw ApiError(400, "今天已经签到过了")
            u.lastSignIn = today()
            signIns += today()
            u.points += 10
            Msg("签到成功，积分 +10", mapOf("points" to 10, "user" to userJson(u)))
        }
        "profile" -> {
            val u = user(login(r))
            if (r.str("username").isEmpty()) throw ApiError(400, "昵称不能为空")
            u.username = r.str("username"); u.bio = r.str("bio")
            userJson(u)
        }
        "avatar" -> user(login(r)).let { u -> u.avatar = store(r); mapOf("url" to u.avatar) }
        else -> throw ApiError(404, "接口不存在")
    }

    private fun session(u: UserRec): Map<String, Any> {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return mapOf("token" to token, "user" to userJson(u))
    }

    // ===== posts =====
    private fun listPosts(r: Req): Map<String, Any> {
        val keyword = r.query["keyword"]
        var list = visible().filter { p ->
            (r.query["board_id"] == null || p.boardId.toString() == r.query["board_id"]) &&
                (r.query["tag"] == null || r.query["tag"] in p.tags) &&
                (keyword == null || keyword in p.title || keyword in p.content)
        }
        list = if (r.query["sort"] == "hot") list.sortedByDescending { hotScore(it) }
        else list.sortedWith(compareByDescending<PostRec> { it.isPinned }.thenByDescending { it.id })
        return page(list, r, 10) { postJson(it, r.uid) }
    }

    private fun hotScore(p: PostRec) = p.viewCount + p.likes.size * 3 + comments.count { it.postId == p.id } * 2

    private fun postDetail(p: PostRec, uid: Long?): Map<String, Any?> {
        if (p.status != 1 && p.userId != uid && !isAdmin(uid)) throw ApiError(404, "帖子不存在")
        p.viewCount++
        views += today()
        return postJson(p, uid)
    }

    private fun hotTags() = visible().flatMap { it.tags }.groupingBy { it }.eachCount().entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(10).map { mapOf("name" to it.key, "count" to it.value) }

    @Suppress("UNCHECKED_CAST")
    private fun fill(p: PostRec, r: Req) {
        if (r.str("title").isEmpty() || r.str("content").isEmpty()) throw ApiError(400, "标题和内容不能为空")
        p.boardId = board(r.num("board_id") ?: 0).id
        p.title = r.str("title"); p.content = r.str("content")
        p.tags = (r.body["tags"] as? List<Any?>)?.map { it.toString() } ?: emptyList()
        p.images = (r.body["images"] as? List<Any?>)?.map { it.toString() } ?: emptyList()
        val poll = r.body["poll"] as? Map<String, Any?>
        val options = (poll?.get("options") as? List<Any?>)?.map { (it as? Map<String, Any?>)?.get("text")?.toString() ?: it.toString() }
        if (poll == null) p.poll = null
        else if (p.poll?.question != poll["question"] || p.poll?.options != options) {
            if ((options?.size ?: 0) < 2) throw ApiError(400, "投票至少需要2个选项")
            p.poll = PollRec(poll["question"].toString(), poll["multi"] == true, options!!)
        }
    }

    private fun createPost(r: Req): Map<String, Long> {
        val p = PostRec(nextId++, login(r), 0, "", "", emptyList(), emptyList(), null)
        fill(p, r)
        posts += p
        return mapOf("id" to p.id)
    }

    private fun updatePost(p: PostRec, r: Req): Any? {
        if (p.userId != login(r)) throw ApiError(403, "只能编辑自己的帖子")
        fill(p, r)
        return null
    }

    private fun deletePost(p: PostRec, uid: Long, asAdmin: Boolean): Any? {
        if (p.userId != uid && !isAdmin(uid)) throw ApiError(403, "没有权限删除")
        posts.remove(p)
        comments.removeAll { it.postId == p.id }
        return if (asAdmin) Msg("已彻底删除", null) else null
    }

    private fun toggleLike(p: PostRec, uid: Long): Map<String, Any> {
        val liked = p.likes.add(uid) || !p.likes.remove(uid)
        if (liked) notify(p.userId, uid, "like", p.id, "赞了你的帖子《${p.title}》")
        return mapOf("liked" to liked, "like_count" to p.likes.size)
    }

    /** Only the flag: the app reads this reply as Map<String, Boolean>. */
    private fun toggleFavorite(p: PostRec, uid: Long): Map<String, Boolean> {
        val favorited = p.favorites.add(uid) || !p.favorites.remove(uid)
        return mapOf("favorited" to favorited)
    }

    private fun vote(p: PostRec, uid: Long, option: Int): Msg {
        val poll = p.poll ?: throw ApiError(400, "该帖子没有投票")
        if (option !in poll.options.indices) throw ApiError(400, "选项不存在")
        val mine = poll.votes.getOrPut(uid) { mutableSetOf() }
        if (mine.isNotEmpty() && !poll.multi || option in mine) throw ApiError(400, "你已经投过票了")
        mine += option
        return Msg("投票成功", mapOf("poll" to pollJson(poll), "myVote" to (mine.minOrNull() ?: -1)))
    }

    // ===== comments =====
    private fun commentsPage(p: PostRec, r: Req) =
        page(comments.filter { it.postId == p.id && it.parentId == 0L }, r, 20) { commentJson(it, r.uid) }

    private fun addComment(p: PostRec, r: Req): Msg {
        val uid = login(r)
        if (r.str("content").isEmpty()) throw ApiError(400, "评论内容不能为空")
        val parent = r.num("parent_id")?.takeIf { it > 0 }?.let { comment(it) }
        val c = CommentRec(nextId++, p.id, parent?.id ?: 0, uid, r.num("reply_to_uid") ?: 0, r.str("content"))
        comments += c
        if (parent == null) notify(p.userId, uid, "comment", p.id, "评论了你的帖子：${c.content}")
        else notify(c.replyToUid.takeIf { it > 0 } ?: parent.userId, uid, "comment", p.id, "回复了你的评论：${c.content}")
        return Msg(if (parent == null) "评论成功" else "回复成功", commentJson(c, uid))
    }

    private fun deleteComment(c: CommentRec, uid: Long): Any? {
        if (c.userId != uid && !isAdmin(uid)) throw ApiError(403, "没有权限删除")
        comments.removeAll { it.id == c.id || it.parentId == c.id }
        return null
    }

    private fun likeComment(c: CommentRec, uid: Long): Map<String, Any> {
        val liked = c.likes.add(uid) || !c.likes.remove(uid)
        if (liked) notify(c.userId, uid, "like", c.postId, "赞了你的评论")
        return mapOf("liked" to liked, "like_count" to c.likes.size)
    }

    // ===== boards =====
    private fun boardPage(b: BoardRec, r: Req): Map<String, Any> {
        val list = visible().filter { it.boardId == b.id }
        val sorted = if (r.query["sort"] == "hot") list.sortedByDescending { hotScore(it) } else list.sortedByDescending { it.id }
        return mapOf("board" to boardJson(b, r.uid)) + page(sorted, r, 10) { postJson(it, r.uid) }
    }

    private fun manageBoard(r: Req, id: Long): Any? {
        if (!isAdmin(login(r))) throw ApiError(403, "没有管理员权限")
        when (r.method) {
            "POST" -> {
                if (r.str("name").isEmpty()) throw ApiError(400, "板块名称不能为空")
                boards += BoardRec(nextId++, r.str("name"), r.str("icon").ifEmpty { "📌" }, r.str("description"))
            }
            "PUT" -> board(id).apply {
                name = r.str("name").ifEmpty { name }; icon = r.str("icon").ifEmpty { icon }
                description = r.body["description"]?.toString() ?: description
            }
            else -> { boards.remove(board(id)); boardFollows.removeAll { it.second == id } }
        }
        return null
    }

    // ===== me, follow, search =====
    private fun me(r: Req, what: String): Any {
        val uid = login(r)
        return when (what) {
            "posts" -> paged(posts.filter { it.userId == uid }, r, uid)
            "favorites" -> paged(visible().filter { uid in it.favorites }, r, uid)
            else -> mapOf(
                "users" to userFollows.filter { it.first == uid }.map { userJson(user(it.second)) },
                "boards" to boardFollows.filter { it.first == uid }.mapNotNull { f -> boards.find { it.id == f.second } }.map { boardJson(it, uid) },
            )
        }
    }

    private fun follow(r: Req): Msg {
        val uid = login(r)
        val target = r.num("target_id") ?: 0
        val set = if (r.str("target_type") == "board") boardFollows.also { board(target) } else userFollows.also { user(target) }
        if (set === userFollows && target == uid) throw ApiError(400, "不能关注自己")
        val following = set.add(uid to target) || !set.remove(uid to target)
        if (following && set === userFollows) notify(target, uid, "follow", 0, "")
        return Msg(if (following) "关注成功" else "已取消关注", mapOf("following" to following))
    }

    private fun search(q: String, uid: Long?): Map<String, Any> {
        if (q.isEmpty()) throw ApiError(400, "请输入搜索关键词")
        val found = visible().filter { p -> q in p.title || q in p.content || p.tags.any { q in it } }
        return mapOf(
            "posts" to found.sortedByDescending { it.id }.map { postJson(it, uid) },
            "users" to users.filter { q in it.username }.map { userJson(it) },
            "tags" to hotTags().filter { q in it["name"].toString() },
        )
    }

    // ===== admin =====
    private fun admin(r: Req): Any? {
        val uid = login(r)
        if (!isAdmin(uid)) throw ApiError(403, "没有管理员权限")
        val id = r.path.getOrNull(2)?.toLongOrNull() ?: 0
        return when ("${r.method} ${r.path[1]}") {
            "GET users" -> {
                val k = r.query["keyword"]
                page(users.filter { k == null || k in it.username || k in it.account }, r, 20) { userJson(it) }
            }
            "PUT users" -> {
                val u = user(id)
                if (u.role == "superadmin") throw ApiError(403, "不能修改站长账号")
                r.num("status")?.let { u.status = it.toInt() }
                r.body["role"]?.let { u.role = it.toString() }
                r.num("points")?.let { u.points = it.toInt() }
                Msg("已更新", null)
            }
            "GET posts" -> {
                val status = r.query["status"]?.toIntOrNull()
                page(posts.filter { status == null || it.status == status }.sortedByDescending { it.id }, r, 20) { p ->
                    postJson(p, uid).filterKeys { it in ADMIN_POST_KEYS }
                }
            }
            "PUT posts" -> {
                val p = post(id)
                (r.body["is_pinned"] as? Boolean)?.let { p.isPinned = it }
                (r.body["is_featured"] as? Boolean)?.let { p.isFeatured = it }
                (r.body["is_announcement"] as? Boolean)?.let { p.isAnnouncement = it }
                r.num("status")?.let { p.status = it.toInt() }
                Msg("已更新", null)
            }
            "DELETE posts" -> deletePost(post(id), uid, true)
            "GET stats" -> stats(r)
            else -> throw ApiError(404, "接口不存在")
        }
    }

    private fun stats(r: Req): Any = when (r.path.getOrNull(2)) {
        "overview" -> mapOf(
            "userTotal" to users.size, "postTotal" to posts.size, "commentTotal" to comments.size, "boardTotal" to boards.size,
            "todayNewUsers" to users.count { it.createdAt.startsWith(today()) },
            "todayNewPosts" to posts.count { it.createdAt.startsWith(today()) },
            "todayComments" to comments.count { it.createdAt.startsWith(today()) },
            "todayViews" to views.count { it == today() }, "todaySignIns" to signIns.count { it == today() },
            "likeTotal" to posts.sumOf { it.likes.size } + comments.sumOf { it.likes.size },
        )
        "boards" -> boards.map { b ->
            val list = posts.filter { it.boardId == b.id }
            mapOf("id" to b.id, "name" to b.name, "icon" to b.icon, "posts" to list.size, "views" to list.sumOf { it.viewCount })
        }
        "trends" -> (r.int("days", 30) - 1 downTo 0).map { back ->
            val day = synchronized(timeFormat) { timeFormat.format(Date(System.currentTimeMillis() - back * 86_400_000L)) }.take(10)
            mapOf(
                "date" to day.substring(5), "users" to users.count { it.createdAt.startsWith(day) },
                "posts" to posts.count { it.createdAt.startsWith(day) }, "comments" to comments.count { it.createdAt.startsWith(day) },
            )
        }
        "top-users" -> users.sortedByDescending { it.points }.take(10).map { userJson(it) }
        "hot-posts" -> posts.sortedByDescending { hotScore(it) }.take(10).map { p -> postJson(p, null).filterKeys { it in HOT_POST_KEYS } }
        else -> throw ApiError(404, "接口不存在")
    }

    companion object {
        val ADMIN_POST_KEYS = setOf(
            "id", "title", "status", "view_count", "like_count", "comment_count", "is_pinned", "is_featured",
            "is_announcement", "created_at", "user",
        )
        val HOT_POST_KEYS = setOf("id", "title", "view_count", "like_count", "comment_count")
    }
}

fun main() {
    val server = CommunityStubServer(StubSettings.fromSystem()).start()
    println("community stub server on http://127.0.0.1:${server.settings.port}/api/")
}
