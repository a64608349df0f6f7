/*
 * Stands in for the app's API server, with its upload router and upload server, which can't be had.
 * It serves the ApiService endpoints that the app's jobs call, over plain HTTP on 127.0.0.1, in the envelope
 * ApiResponse reads: {"status": 1000, "msg": "", "data": …}, or a failure status (1003 outdated app with the
 * download link as msg, 1004 token missing or unknown, 1018 lesson already over, 1001 anything else).
 * The caller is the account whose token (from login/register) comes in the "token" header.
 * Accounts, SMS codes (printed to stdout, readable with lastCode), lessons, moments, comments, likes,
 * notices, timetables and uploads are kept in memory. What only the platform creates comes from
 * stubs/server/data.json (system property stubserver.data overrides the path), read anew at every start:
 * in it "{base}" stands for this server's address and non-zero times (createdTime, startTS, …) are minutes
 * from the start; a notice's extra "lesson/<id>" or "moment/<id>" is filled in with that object.
 * Uploads: GET <router path> → data: "<base>/upload"; POST /upload/block?uuid=&idx= (raw bytes) →
 * {idx, blockName}; POST /upload/merge?uuid=&ext=&blockCount= → {original: {downloadUrl: "<base>/files/<uuid>.<ext>"}};
 * GET /files/<name> → the bytes.
 * Tests: val port = ApiServer.start(); System.setProperty("wittyedu.api", "http://127.0.0.1:$port/");
 * ApiServer.lastCode(phone); ApiServer.kept(kind); ApiServer.stop(). Start command: main(port = 8080), class stubserver.ApiServerKt.
 */
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

private class Fail(val code: Int, message: String) : Exception(message)

private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

private val gson = Gson()

private fun tree(value: Any?): JsonElement = value as? JsonElement ?: gson.toJsonTree(value)

private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, tree(v)) } }

private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

private fun JsonObject.num(key: String): Long = get(key)?.takeUnless { it.isJsonNull }?.asLong ?: 0

private fun JsonObject.child(key: String): JsonObject =
    getAsJsonObject(key) ?: JsonObject().also { add(key, it) }

private fun JsonObject.array(key: String): JsonArray =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add(key, it) }

private val JsonObject.id get() = str("_id") ?: ""

private fun newId() = UUID.randomUUID().toString().replace("-", "").take(24)

private fun now() = System.currentTimeMillis()

private val TIME_KEYS = setOf("createdTime", "startTS", "endTS", "finishedTime", "runningTime", "triggerTime")

private class Req(val ex: HttpExchange, val raw: ByteArray, val tail: String) {
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrDefault(JsonObject())
    }
    val query: Map<String, String> by lazy {
        (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    }
    val base get() = "http://" + ex.requestHeaders.getFirst("Host")
    fun str(key: String) = body.str(key)
    fun num(key: String) = body.num(key)
}

object ApiServer {
    private var server: HttpServer? = null

    /** data.json as loaded at start ({base} and times filled in); read at request time, so tests may change it. */
    lateinit var data: JsonObject
        private set

    private val accounts = LinkedHashMap<String, JsonObject>()
    private val tokens = HashMap<String, String>()
    private val codes = HashMap<String, String>()
    private val verified = HashSet<String>()
    private val lessons = ArrayList<JsonObject>()
    private val moments = ArrayList<JsonObject>()
    private val comments = ArrayList<JsonObject>()
    private val likes = ArrayList<JsonObject>()
    private val notices = ArrayList<JsonObject>()
    private val files = HashMap<String, ByteArray>()
    private val blocks = HashMap<String, ByteArray>()
    private val kept = HashMap<String, MutableList<JsonElement>>()
    private val random = SecureRandom()

    /** Starts on 127.0.0.1 ([port] 0 picks a free one) with fresh state, and returns the bound port. */
    fun start(port: Int = 0): Int {
        stop()
        synchronized(this) {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            http.createContext("/") { handle(it) }
            http.start()
            server = http
            load("http://127.0.0.1:${http.address.port}")
            return http.address.port
        }
    }

    /** Stops outside the lock: stopping waits for a request in hand, and its handler takes the lock. */
    fun stop() {
        synchronized(this) { server.also { server = null } }?.stop(0)
    }

    /** The code last sent to [phone] and not used yet. */
    @Synchronized
    fun lastCode(phone: String): String? = codes[phone]

    /** What was sent to an endpoint that only keeps its body ("feedback/<account id>", "complaints", …). */
    @Synchronized
    fun kept(kind: String): List<JsonElement> = kept[kind].orEmpty().toList()

    private fun load(base: String) {
        val file = File(System.getProperty("stubserver.data") ?: "stubs/server/data.json")
        data = JsonParser.parseString(file.readText().replace("{base}", base)).asJsonObject
        shiftTimes(data, now())
        listOf(accounts, tokens, codes, files, blocks, kept).forEach { it.clear() }
        listOf(lessons, moments, comments, likes, notices).forEach { it.clear() }
        verified.clear()
        platform("accounts").forEach { accounts[it.id] = it }
        lessons += platform("lessons")
        moments += platform("moments")
        notices += platform("notices")
        data.getAsJsonObject("files")?.entrySet()?.forEach { (name, b64) -> files[name] = Base64.getDecoder().decode(b64.asString) }
    }

    private fun shiftTimes(e: JsonElement, start: Long) {
        if (e.isJsonArray) e.asJsonArray.forEach { shiftTimes(it, start) }
        if (!e.isJsonObject) return
        val o = e.asJsonObject
        o.entrySet().forEach { entry ->
            val v = entry.value
            if (entry.key in TIME_KEYS && v.isJsonPrimitive && v.asJsonPrimitive.isNumber && v.asLong != 0L) entry.setValue(JsonPrimitive(start + v.asLong * 60_000))
            else shiftTimes(v, start)
        }
    }

    private fun platform(key: String): List<JsonObject> = data.get(key)?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

    // ---------------------------------------------------------------- the one route table
    // Keys ending in "/" match any path below them (Req.tail is the rest).

    private val routes: Map<String, Req.() -> Any?> = mapOf(
        // account
        "POST /sms/login" to { sendCode(str("user")) },
        "POST /sms/change-phone" to { sendCode(str("phone")) },
        "POST /login/teacher" to {
            val phone = str("user") ?: ""
            useCode(phone, str("code"))
            accounts.values.firstOrNull { it.str("user") == phone }?.let { signIn(it) }
                ?: obj("status" to 0, "user" to phone).also { verified += phone }
        },
        "POST /account/new/teacher" to {
            val phone = str("user") ?: ""
            if (phone !in verified) fail(1001, "请先验证手机号")
            if (accounts.values.any { it.str("user") == phone }) fail(1001, "该手机号已注册")
            verified -= phone
            val account = obj("_id" to newId(), "user" to phone, "info" to (body["info"] ?: JsonObject()),
                "createdTime" to now(), "type" to 2, "status" to 1)
            accounts[account.id] = account
            signIn(account)
        },
        "PUT /account-device-information/device/logout/" to { me; tokens.remove(token()); null },
        "PUT /account-device-information/" to { keep("pushToken/$tail", body) },
        "POST /account/change-phonenumber" to {
            val account = me
            val old = str("old") ?: ""
            val new = str("new") ?: ""
            if (account.str("user") != old) fail(1001, "原手机号不正确")
            if (accounts.values.any { it.str("user") == new }) fail(1001, "该手机号已注册")
            useCode(old, str("oldCode"))
            useCode(new, str("newCode"))
            account.addProperty("user", new)
            null
        },
        "POST /account/update/teacher/avatar" to { me.child("teacherInfo").child("verifyInfo").addProperty("avatar", str("url")); null },
        "POST /account/query/query-by-id" to { public(str("byId")) ?: fail(1001, "账户不存在") },
        "POST /backup-transaction/" to { keep("backup/${me.id}", body) },
        "POST /feedback" to { keep("feedback/${me.id}", body) },
        "POST /sync/version/update" to {
            val version = data.getAsJsonObject("version")
            if (older(str("appVersion"), version.str("latest"))) fail(1003, version.str("link") ?: "")
            null
        },
        "POST /teacher/refresh/my/data" to {
            val account = me
            if (account["teacherInfo"] == null) fail(1001, "尚未通过老师认证")
            obj("lessonCnt" to lessons.count { teacherOf(it) == account.id && it.num("status") == 2L },
                "walletInfo" to (account["walletInfo"] ?: obj("income" to obj("free" to 0, "resolve" to 0, "wait" to 0))))
        },
        "POST /family/teacher/query/by-child" to { obj("member" to (data.getAsJsonObject("families")?.get(str("childUser")) ?: JsonArray())) },
        // courses
        "POST /apply/teach/query/study" to { applies(0L..2L) },
        "POST /apply/teach/query/interview" to { applies(3L..6L).filter { body["status"] == null || it.num("status") == num("status") } },
        "POST /coursera/teacher/teachable/query" to {
            val blocked = blockList(me)
            platform("teachable").map { t -> t.deepCopy().apply { addProperty("teachable", !blocked.contains(tree(t.str("name") + t.str("remark")))) } }
        },
        "POST /coursera/open/query" to { page(platform("courses").filter { body["level"] == null || it.num("level") == num("level") }) },
        "POST /search/coursera" to {
            val keyword = str("keyword") ?: ""
            page(platform("courses").filter { c -> listOf("name", "intro", "remark").any { c.str(it)?.contains(keyword) == true } })
        },
        "POST /teacher/set-block" to { blockList(me).let { if (!it.contains(tree(blockId()))) it.add(blockId()) }; null },
        "POST /teacher/unset-block" to { blockList(me).remove(tree(blockId())); null },
        "POST /teacher/set-timetable" to { me.child("teacherInfo").add("timetable", body["timetable"]); null },
        "POST /setting/teach-sample" to { data["samples"] },
        // lessons
        "POST /lesson/teacher/query/id" to { me; lessonOut(lesson(str("byId"))) },
        "POST /lesson/preview/teacher-timetable" to {
            me
            lessons.filter { teacherOf(it) == str("teacher") && it.getAsJsonObject("teaching").num("startTS") in num("startTS")..num("endTS") }
                .map { lessonOut(it)["teaching"] }
        },
        "POST /lesson/query/lesson/desc" to {
            lessons.firstOrNull { it.str("courseraId") == str("courseraId") && it.str("lessonUniqueId") == str("lessonUniqueId") }?.str("desc") ?: fail(1001, "课时不存在")
        },
        "POST /lesson/teacher/query/waiting" to {
            page(myLessons().filter { it.num("status") in 0L..1L }, ascending = true) { it.getAsJsonObject("teaching").num("startTS") }.map { lessonOut(it) }
        },
        "POST /lesson/teacher/query/finished" to {
            page(myLessons().filter { it.num("status") == 2L }) { it.num("finishedTime") }.map { lessonOut(it) }
        },
        "POST /lesson/teacher/ware" to {
            me
            val lesson = lesson(str("lessonId"))
            obj("_id" to newId(), "createdTime" to now(), "courseraId" to lesson.str("courseraId"),
                "lessonUniqueId" to lesson.str("lessonUniqueId"), "ware" to body["ware"]).also { lesson.add("ware", it) }
        },
        "POST /lesson/running" to {
            me
            lesson(str("lessonId")).apply { addProperty("status", 1); addProperty("runningTime", now()) }
            null
        },
        "POST /lesson/finished" to {
            me
            val lesson = lesson(str("lessonId"))
            if (lesson.num("status") == 2L) fail(1018, "此课时已结束")
            lesson.addProperty("status", 2)
            lesson.addProperty("finishedTime", now())
            null
        },
        "POST /lesson/report/event" to { me; lesson(str("lessonId")).array("events").add(body["event"]); null },
        "POST /homework/new" to {
            me
            val work = body.deepCopy().apply { addProperty("_id", newId()); addProperty("createdTime", now()) }
            lesson(work.str("lessonId")).add("_homeworkInfo", work)
            obj("_id" to work.id, "createdTime" to work.num("createdTime"))
        },
        // moments
        "POST /moment/new/teacher" to {
            val moment = body.deepCopy().apply {
                addProperty("_id", newId()); addProperty("user", me.id); addProperty("createdTime", now())
                addProperty("shareCount", 0); remove("info"); remove("userInfo")
            }
            moments += moment
            obj("moment" to momentOut(moment))
        },
        "POST /moment/query/teacher/all" to {
            val all = moments.filter { it.num("category") == 2L }.sortedByDescending { it.num("createdTime") }
            val index = num("index").toInt().coerceAtLeast(1)
            val size = num("limit").toInt().takeIf { it > 0 } ?: 20
            obj("page" to obj("total" to all.size, "index" to index, "pageSize" to size),
                "data" to all.drop((index - 1) * size).take(size).map { momentOut(it) })
        },
        "POST /moment/query/teacher/self" to { page(moments.filter { it.str("user") == str("teacher") }).map { momentOut(it) } },
        "POST /moment/query/by-id" to { momentOut(moment(str("momentId"))) },
        "POST /home/un-login/init/teacher" to { obj("rankName" to data["ranks"]) },
        "POST /moment/query/teacher/by-rank-id" to {
            val level = platform("ranks").firstOrNull { it.id == str("rankId") }?.num("level") ?: fail(1001, "等级不存在")
            moments.filter { accounts[it.str("user")]?.getAsJsonObject("teacherInfo")?.getAsJsonObject("scoreInfo")?.num("level") == level }
                .sortedByDescending { it.num("createdTime") }.map { momentOut(it) }
        },
        "POST /search/teacher/moment" to {
            val keyword = str("keyword") ?: ""
            page(moments.filter { m ->
                m.str("text")?.contains(keyword) == true || accounts[m.str("user")]?.getAsJsonObject("info")?.str("name")?.contains(keyword) == true
            }).map { momentOut(it) }
        },
        "POST /moment/share" to {
            val moment = moment(str("momentId"))
            moment.addProperty("shareCount", moment.num("shareCount") + 1)
            obj("moment" to momentOut(moment))
        },
        "POST /moment/del-by-id" to {
            val moment = mine(moment(str("momentId")))
            moments.remove(moment)
            comments.removeAll { it.str("momentId") == moment.id }
            likes.removeAll { it.str("momentId") == moment.id }
            null
        },
        "POST /complaint/moment" to { moment(str("momentId")); keep("complaints", body) },
        "POST /moment/like" to {
            val moment = moment(str("momentId"))
            val like = likes.firstOrNull { it.str("momentId") == moment.id && it.str("user") == me.id }
                ?: body.deepCopy().apply { addProperty("_id", newId()); addProperty("user", me.id); addProperty("createdTime", now()) }
                    .also { likes += it; noticeTo(moment, 27) }
            obj("moment" to momentOut(moment), "like" to like)
        },
        "POST /moment/unlike" to {
            likes.removeAll { it.id == str("likeId") && it.str("user") == me.id }
            obj("moment" to momentOut(moment(str("momentId"))))
        },
        // comments
        "POST /moment/comment" to {
            val moment = moment(str("momentId"))
            val comment = body.deepCopy().apply {
                addProperty("_id", newId()); addProperty("user", me.id); addProperty("createdTime", now())
                addProperty("isTop", false); add("likes", JsonArray()); remove("replyInfo")
            }
            comments += comment
            noticeTo(moment, 23)
            obj("moment" to momentOut(moment), "comment" to commentOut(comment))
        },
        "POST /moment/comment/query" to {
            page(comments.filter { it.str("momentId") == str("momentId") && origin(it) == null }).map { commentOut(it) }
        },
        "POST /moment/comment/re/query" to { replies(comment(str("commentId"))).map { commentOut(it) } },
        "POST /moment/query/moment-and-comment" to {
            obj("moment" to momentOut(moment(str("momentId"))), "comment" to commentOut(comment(str("commentId"))))
        },
        "POST /moment/comment/like" to {
            comment(str("commentId")).array("likes").apply { if (!contains(tree(me.id))) add(me.id) }
            obj("moment" to momentOut(moment(str("momentId"))))
        },
        "POST /moment/comment/unlike" to {
            comment(str("commentId")).array("likes").remove(tree(me.id))
            obj("moment" to momentOut(moment(str("momentId"))))
        },
        "POST /moment/comment/del-by-id" to {
            val moment = moment(str("momentId"))
            val comment = comment(str("commentId"))
            if (comment.str("user") != me.id) mine(moment)
            comments.removeAll(replies(comment) + comment)
            obj("moment" to momentOut(moment))
        },
        // notices
        "POST /notice/teacher/query" to {
            val types = body.array("type").map { it.asLong }
            page(notices.filter { it.str("target") == me.id && it.num("type") in types }) { it.num("triggerTime") }.map { noticeOut(it) }
        },
        // uploads
        "GET /management/file-upload/load-balancer-new/get-upload" to { "$base/upload" },
        "POST /upload/block" to {
            val uuid = query["uuid"] ?: fail(1001, "缺少uuid")
            val idx = query["idx"]?.toIntOrNull() ?: fail(1001, "缺少idx")
            blocks["$uuid/$idx"] = raw
            obj("idx" to idx, "blockName" to "${uuid}_$idx")
        },
        "POST /upload/merge" to {
            val uuid = query["uuid"] ?: fail(1001, "缺少uuid")
            val count = query["blockCount"]?.toIntOrNull() ?: fail(1001, "缺少blockCount")
            val name = "$uuid.${query["ext"] ?: "bin"}"
            files[name] = (0 until count).fold(ByteArray(0)) { all, i -> all + (blocks.remove("$uuid/$i") ?: fail(1001, "分块${i}缺失")) }
            obj("original" to obj("downloadUrl" to "$base/files/$name"))
        },
        "GET /files/" to { files[tail] ?: fail(404, "文件不存在") },
    )

    // ---------------------------------------------------------------- shared helpers

    private val Req.me: JsonObject
        get() = tokens[token()]?.let { accounts[it] } ?: fail(1004, "账户已过期，请重新登录")

    private fun Req.token(): String? = ex.requestHeaders.getFirst("token")

    private fun sendCode(phone: String?): Any? {
        if (phone.isNullOrEmpty()) fail(1001, "手机号无效")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[phone] = code
        println("stubserver: SMS code for $phone: $code")
        return null
    }

    private fun useCode(phone: String, code: String?) {
        if (code == null || codes[phone] != code) fail(1001, "验证码错误")
        codes.remove(phone)
    }

    private fun signIn(account: JsonObject): JsonObject {
        val token = newId()
        tokens[token] = account.id
        account.addProperty("token", token)
        account.child("info").addProperty("lastLoginTime", now())
        return obj("status" to 1, "user" to account.str("user"), "account" to account)
    }

    private fun keep(kind: String, body: JsonElement): Any? {
        kept.getOrPut(kind) { ArrayList() } += body
        return null
    }

    private fun public(id: String?): JsonObject? = accounts[id]?.deepCopy()?.apply { remove("token"); remove("walletInfo") }

    private fun older(version: String?, latest: String?): Boolean {
        val a = version.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        val b = latest.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        return ((0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 }.compareTo(b.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0) < 0
    }

    /** A block-list entry is TeachableInfo.id: name + remark. */
    private fun Req.blockId() = (str("name") ?: "") + (str("remark") ?: "")

    private fun blockList(account: JsonObject) = account.child("teacherInfo").array("blockList")

    private fun Req.applies(statuses: LongRange): List<JsonObject> {
        val courses = platform("courses")
        return platform("applies").filter { it.str("teacher") == me.id && it.num("status") in statuses }
            .map { a -> a.deepCopy().apply { add("courseraInfo", courses.firstOrNull { courseId(it) == a.str("courseraId") }) } }
    }

    private fun courseId(group: JsonObject) = group.array("stageList").firstOrNull()?.asJsonObject?.id

    /** mode 1: the first page; mode 0: the page after the timestamp cursor, in list order. */
    private fun Req.page(list: List<JsonObject>, ascending: Boolean = false, key: (JsonObject) -> Long = { it.num("createdTime") }): List<JsonObject> {
        val sorted = if (ascending) list.sortedBy(key) else list.sortedByDescending(key)
        val cursor = num("timestamp")
        val rest = if (num("mode") == 1L) sorted else sorted.filter { if (ascending) key(it) > cursor else key(it) < cursor }
        return rest.take(num("limit").toInt().takeIf { it > 0 } ?: 20)
    }

    private fun teacherOf(lesson: JsonObject) = lesson.getAsJsonObject("teaching")?.str("teacher")

    private fun Req.myLessons() = me.id.let { id -> lessons.filter { teacherOf(it) == id } }

    private fun lesson(id: String?) = lessons.firstOrNull { it.id == id } ?: fail(1001, "课时不存在")

    private fun lessonOut(lesson: JsonObject) = lesson.deepCopy().apply {
        getAsJsonObject("teaching")?.let { it.add("teacher", public(it.str("teacher"))) }
    }

    private fun moment(id: String?) = moments.firstOrNull { it.id == id } ?: fail(1001, "动态不存在")

    private fun Req.mine(moment: JsonObject) = moment.takeIf { it.str("user") == me.id } ?: fail(1001, "无权操作")

    private fun Req.momentOut(moment: JsonObject, viewer: String? = tokens[token()]) = moment.deepCopy().apply {
        val momentComments = comments.filter { it.str("momentId") == moment.id }
        val momentLikes = likes.filter { it.str("momentId") == moment.id }
        add("userInfo", public(moment.str("user")))
        add("info", obj(
            "likeInfo" to obj("likeId" to momentLikes.firstOrNull { it.str("user") == viewer }?.id, "count" to momentLikes.size),
            "commentInfo" to obj("count" to momentComments.size, "topCount" to momentComments.count { it.get("isTop")?.asBoolean == true })))
    }

    private fun comment(id: String?) = comments.firstOrNull { it.id == id } ?: fail(1001, "评论不存在")

    private fun origin(comment: JsonObject) = comment.getAsJsonObject("info")?.str("originId")

    private fun root(comment: JsonObject): JsonObject {
        var current = comment
        while (true) current = comments.firstOrNull { it.id == origin(current) } ?: return current
    }

    private fun replies(comment: JsonObject) = comments.filter { it !== comment && root(it) === comment }.sortedBy { it.num("createdTime") }

    private fun commentOut(comment: JsonObject): JsonObject = comment.deepCopy().apply {
        val replies = replies(comment)
        add("replyInfo", obj("count" to replies.size, "comments" to replies.take(2)))
    }

    /** A like (27) or comment (23) notice to the moment's author, unless the author did it. */
    private fun Req.noticeTo(moment: JsonObject, type: Int) {
        val target = moment.str("user")
        if (target == me.id) return
        val sender = me.getAsJsonObject("info")?.str("name") ?: ""
        notices += obj("_id" to newId(), "triggerTime" to now(), "type" to type, "sender" to me.id, "target" to target,
            "title" to if (type == 27) "点赞" else "评论", "content" to "$sender${if (type == 27) "赞了你的动态" else "评论了你的动态"}",
            "extra" to "moment/${moment.id}", "sound" to "0", "flow" to listOf(1))
    }

    private fun Req.noticeOut(notice: JsonObject) = notice.deepCopy().apply {
        val ref = notice.get("extra")?.takeIf { it.isJsonPrimitive }?.asString ?: return@apply
        val id = ref.substringAfter("/")
        add("extra", when (ref.substringBefore("/")) {
            "lesson" -> lessons.firstOrNull { it.id == id }?.let { lessonOut(it) }
            "moment" -> moments.firstOrNull { it.id == id }?.let { momentOut(it) }
            else -> null
        } ?: JsonNull.INSTANCE)
    }

    // ---------------------------------------------------------------- HTTP

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val key = "${ex.requestMethod} ${ex.requestURI.path}"
        val raw = ex.requestBody.readBytes()
        val route = routes.keys.filter { it == key || (it.endsWith("/") && key.startsWith(it)) }.maxByOrNull { it.length }
        val (status, answer) = try {
            route ?: fail(404, "no such endpoint")
            1000 to routes.getValue(route)(Req(ex, raw, key.removePrefix(route)))
        } catch (e: Fail) {
            e.code to e.message
        } catch (e: Exception) {
            500 to e.toString()
        }
        println("stubserver: $key -> $status")
        val bytes = if (answer is ByteArray) answer
        else gson.toJson(if (status == 1000) obj("status" to status, "msg" to "", "data" to (answer ?: JsonObject()))
                         else obj("status" to status, "msg" to answer)).toByteArray()
        ex.responseHeaders.add("Content-Type", if (answer is ByteArray) contentType(key) else "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (answer is ByteArray || status != 404) 200 else 404, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { if (bytes.isNotEmpty()) it.write(bytes) }
    }

    private fun contentType(path: String) = when (path.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }
}

fun main(args: Array<String>) {
    val port = ApiServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("stubserver: listening on http://127.0.0.1:$port/")
}
