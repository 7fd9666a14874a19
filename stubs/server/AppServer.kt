/*
 * Stand-in for the app's server: a small HTTP server on this machine with its data in memory. It
 * answers the endpoints of the app's HTTP API (co.valmera.app.data.network.ApiService), doing the
 * searching, filtering, paging and counting, and keeping conversations, messages, participants
 * and reports, for real. The tests and the start command run it on the port of the app's base_url
 * setting.
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import live.hms.video.sdk.HmsRooms
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AppServer private constructor(private val http: HttpServer) {
    data class Entry(val id: Int, val name: String)

    data class User(
        val userId: Int,
        val name: String,
        val type: Int,
        val batchId: Int,
        val courseId: Int,
        val appDownloaded: Boolean
    )

    data class Message(
        val messageId: String,
        val conversationId: String,
        val userId: Int,
        val userName: String?,
        val messageText: String?,
        val messageTime: String,
        val messageAttachmentUrl: String? = null,
        val messageAttachmentType: String? = null,
        val messageType: Int = 1,
        val messageIdentifierKey: String? = null,
        val messageStatus: Int = 1
    )

    class Conversation(
        val conversationId: String,
        val conversationName: String,
        val conversationType: Int,
        val participants: MutableList<Int>,
        var isMute: Int = 0,
        var replyStatus: Int = 1,
        var pinnedMessageId: String? = null,
        val messages: MutableList<Message> = mutableListOf()
    )

    /**
     * A live class: its tutor, when it started and ended, whether its screen shows the class timer,
     * the HLS stream that a student reported, and what the room's metadata and the tutor's media
     * state were last set to, and the course it belongs to, if any.
     */
    class LiveSession(val id: Int, val tutorId: Int, val title: String, val course: LiveCourse? = null) {
        var showTimer = true
        var startedAt: Long? = null
        var endedAt: Long? = null
        var streamUrl: String? = null
        var metadata: JsonObject? = null
        val media = JsonObject()
    }

    class LiveCourse(val id: Int, val name: String, val description: String, val imageUrl: String)

    /** A request the server turns down, answered with its status code and message. */
    class Refused(val code: Int, message: String) : Exception(message)

    data class Video(val id: Int, val playUrl: String, val licenseUrl: String)

    private val gson = Gson()
    private val routes = HashMap<String, (Map<String, String>, JsonObject?) -> Any>()
    private var lastId = 0

    val recipientTypes = listOf(Entry(1, "Students"), Entry(2, "Parents"), Entry(3, "Tutors"))
    val batches = (1..45).map { Entry(it, "Batch $it") }
    val courses = (1..30).map { Entry(it, "Course $it") }
    val appDownloadOptions = listOf(Entry(APP_DOWNLOADED, "App downloaded"), Entry(APP_NOT_DOWNLOADED, "App not downloaded"))
    val users = (1..60).map {
        val type = recipientTypes[it % 3]
        User(it, "${type.name.dropLast(1)} $it", type.id, it % 45 + 1, it % 30 + 1, it % 2 == 0)
    }
    val conversations = mutableListOf<Conversation>()
    val reports = mutableListOf<JsonObject>()
    val files = mapOf("notes.txt" to "Notes for Batch 2")
    /** Live class n is taught by user 3n - 1, a tutor; an odd one belongs to course n. */
    val liveSessions = (1..20).map { n ->
        LiveSession(n, 3 * n - 1, "Live class $n", courses[n - 1].takeIf { n % 2 == 1 }?.let {
            LiveCourse(it.id, it.name, "The lessons and tests of ${it.name}", "https://media.valmera.test/courses/${it.id}.png")
        })
    }

    val videos = (1..5).map { Video(it, "https://media.valmera.test/videos/$it/manifest.mpd", "https://drm.valmera.test/license/$it") }
    /** The license tokens issued so far, each with the id of the one video it unlocks. */
    val licenseTokens = ConcurrentHashMap<String, Int>()


    init {
        routes["GET /chat/recipients"] = { query, _ -> recipients(query) }
        routes["GET /chat/filters"] = { query, _ -> filters(query) }
        routes["GET /chat/messages"] = { query, _ -> messages(query) }
        routes["GET /chat/messages/parent"] = { query, _ -> parentMessages(query) }
        routes["POST /chat/messages"] = ::sendMessage
        routes["POST /chat/messages/delete"] = ::deleteMessages
        routes["POST /chat/conversations"] = ::startConversation
        routes["GET /chat/conversation"] = { query, _ -> conversation(query) }
        routes["GET /chat/conversations/check"] = { query, _ -> checkConversation(query) }
        routes["PUT /chat/conversations"] = ::updateConversation
        routes["PUT /chat/conversations/permission"] = ::updateConversation
        routes["POST /chat/conversations/leave"] = ::leaveConversation
        routes["GET /chat/participants"] = { query, _ -> participants(query) }
        routes["GET /chat/report/meta"] = { _, _ -> mapOf("data" to mapOf("reasons" to REPORT_REASONS)) }
        routes["POST /chat/report"] = { _, body -> reports.add(body!!).let { mapOf("message" to "Report submitted") } }
        routes["POST /live/join"] = { query, _ -> mapOf("data" to join(query) + mapOf("dualVideos" to false)) }
        routes["POST /live/v3/join"] = { query, _ ->
            val session = live(query)
            mapOf("data" to mapOf("hms" to join(query), "title" to session.title, "entityType" to "BATCH", "dualVideos" to false, "metadata" to metadata(session)))
        }
        routes["GET /live/existing"] = { query, _ -> existing(query) }
        routes["GET /live/v3/existing"] = { query, _ -> existing(query) }
        routes["POST /live/start"] = { query, _ -> startLive(query) }
        routes["POST /live/end"] = { query, body -> endLive(query, body!!) }
        routes["PUT /live/metadata"] = { query, body -> live(query).metadata = body; mapOf("message" to "Metadata saved") }
        routes["PUT /live/media"] = { query, body ->
            body!!.entrySet().forEach { (key, value) -> live(query).media.add(key, value) }
            mapOf("message" to "Media state saved")
        }
        routes["POST /live/stream"] = { query, _ ->
            val session = live(query)
            if (session.streamUrl == null) session.streamUrl = query["url"]
            mapOf("data" to session.streamUrl)
        }
        routes["GET /live/course"] = { query, _ ->
            val course = live(query).course?.let { mapOf("details" to mapOf("name" to it.name, "description" to it.description, "imageUrl" to it.imageUrl), "metaData" to mapOf("id" to it.id)) }
            mapOf("data" to mapOf("course" to course))
        }
        routes["GET /player/data"] = { query, _ -> playerData(query) }
        seedGroup()
        http.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        http.start()
    }

    /**
     * A group of four with 45 messages, the first of them pinned and the last an attachment.
     */
    private fun seedGroup() {
        val group = Conversation("c1", "Batch 2 group", GROUP, mutableListOf(60, 1, 46, 2))
        for (i in 1..45) {
            val user = users[group.participants[i % 4] - 1]
            val time = "2026-12-01T10:%02d:00.000Z".format(i)
            group.messages += if (i < 45) Message(nextId(), group.conversationId, user.userId, user.name, "Message $i", time)
            else Message(nextId(), group.conversationId, user.userId, user.name, "notes.txt", time, "http://127.0.0.1:${http.address.port}/files/notes.txt", ".txt", 2)
        }
        group.pinnedMessageId = group.messages[0].messageId
        conversations += group
    }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val route = routes["${exchange.requestMethod} $path"]
        val file = files[path.removePrefix("/files/")]
        val request = exchange.requestBody.reader().readText()
        val (code, body) = when {
            file != null -> 200 to file
            route == null -> 404 to mapOf("message" to "not found")
            else -> try {
                200 to route(query(exchange.requestURI.rawQuery), request.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject })
            } catch (refused: Refused) {
                refused.code to mapOf("message" to refused.message)
            }
        }
        val bytes = if (body is String) body.toByteArray() else gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is String) "text/plain" else "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun nextId() = (++lastId).toString()

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun find(id: String?) = conversations.firstOrNull { it.conversationId == id }

    private fun json(conversation: Conversation): Map<String, Any?> {
        val pinned = conversation.messages.firstOrNull { it.messageId == conversation.pinnedMessageId }
        return mapOf(
            "conversationId" to conversation.conversationId,
            "conversationName" to conversation.conversationName,
            "conversationType" to conversation.conversationType,
            "isMute" to conversation.isMute,
            "replyStatus" to conversation.replyStatus,
            "pinnedMessageDetails" to pinned?.let { mapOf("messageId" to it.messageId, "messageText" to it.messageText, "userName" to it.userName) }
        )
    }

    /**
     * A page of 20 messages older than lastMessageId (the newest without it), newest first.
     */
    private fun messages(query: Map<String, String>): Any {
        val conversation = find(query["conversationId"])
        val all = conversation?.messages.orEmpty()
        val end = query["lastMessageId"]?.let { id -> all.indexOfFirst { it.messageId == id } } ?: all.size
        return mapOf("data" to mapOf("messages" to all.subList(maxOf(0, end - PAGE), maxOf(0, end)).reversed(), "conversation" to conversation?.let(::json)))
    }

    /**
     * The thread from the parent message to the message that holds its child, newest first.
     */
    private fun parentMessages(query: Map<String, String>): Any {
        val conversation = find(query["conversationId"])
        val all = conversation?.messages.orEmpty()
        val from = all.indexOfFirst { it.messageId == query["parentId"] }
        val to = all.indexOfFirst { it.messageId == query["childMessageId"] }
        val thread = if (from in 0..to) all.subList(from, to + 1).reversed() else emptyList()
        return mapOf("data" to mapOf("messages" to thread, "conversation" to conversation?.let(::json)))
    }

    private fun sendMessage(query: Map<String, String>, body: JsonObject?): Any {
        val conversation = find(body!!.get("conversationId")?.asString)!!
        val userId = query["userId"]!!.toInt()
        fun field(name: String) = body.get(name)?.takeUnless { it.isJsonNull }?.asString
        val message = Message(
            nextId(), conversation.conversationId, userId, users.firstOrNull { it.userId == userId }?.name,
            field("messageText"), now(), field("messageAttachmentUrl"), field("messageAttachmentType"),
            body.get("messageType")?.asInt ?: 1, field("messageIdentifierKey")
        )
        conversation.messages += message
        return mapOf("data" to message)
    }

    private fun deleteMessages(query: Map<String, String>, body: JsonObject?): Any {
        val ids = body!!.getAsJsonArray("_messageIdList").map { it.asString }.toSet()
        find(body.get("_conversationId").asString)?.messages?.removeAll { it.messageId in ids }
        return mapOf("message" to "Messages deleted")
    }

    /**
     * A one-to-one conversation of the asking user with the listed participant, with its first
     * message when one is given.
     */
    private fun startConversation(query: Map<String, String>, body: JsonObject?): Any {
        val userId = query["userId"]!!.toInt()
        val participant = body!!.getAsJsonArray("participantList")[0].asInt
        val conversation = Conversation("c${nextId()}", users.firstOrNull { it.userId == participant }?.name ?: "", ONE_TO_ONE, mutableListOf(userId, participant))
        body.getAsJsonObject("messageDetails")?.let { details ->
            conversation.messages += Message(
                nextId(), conversation.conversationId, userId, users.firstOrNull { it.userId == userId }?.name,
                details.get("message").asString, now(), details.get("attachmentUrl")?.asString,
                details.get("attachmentType")?.asString, details.get("type").asInt
            )
        }
        conversations += conversation
        return mapOf("conversationDetail" to mapOf("conversationId" to conversation.conversationId, "isExisting" to 0))
    }

    private fun conversation(query: Map<String, String>): Any =
        mapOf("conversationResponse" to mapOf("conversationList" to listOfNotNull(find(query["conversationId"])?.let(::json))))

    private fun checkConversation(query: Map<String, String>): Any {
        val pair = setOf(query["userId"]!!.toInt(), query["participantId"]!!.toInt())
        val found = conversations.firstOrNull { it.conversationType == ONE_TO_ONE && it.participants.toSet() == pair }
        return mapOf("conversationDetail" to mapOf("conversationId" to found?.conversationId, "isExisting" to if (found != null) 1 else 0))
    }

    /**
     * Applies the one field that the request carries: delete, pin, clear, mute or reply status.
     */
    private fun updateConversation(query: Map<String, String>, body: JsonObject?): Any {
        val conversation = find(body!!.get("_conversationId").asString) ?: return mapOf("message" to "not found")
        body.get("deleteConversation")?.let { if (it.asInt == 1) conversations.remove(conversation) }
        body.get("messageId")?.let { conversation.pinnedMessageId = it.asString }
        body.get("clearConversation")?.let { if (it.asInt == 1) conversation.messages.clear() }
        body.get("isMute")?.let { conversation.isMute = it.asInt }
        body.get("replyStatus")?.let { conversation.replyStatus = it.asInt }
        return mapOf("message" to "Conversation updated")
    }

    private fun leaveConversation(query: Map<String, String>, body: JsonObject?): Any {
        find(body!!.get("_conversationId").asString)?.participants?.remove(query["userId"]!!.toInt())
        return mapOf("message" to "You left the group")
    }

    private fun participants(query: Map<String, String>): Any {
        val found = find(query["conversationId"])?.participants.orEmpty().map { id -> users.first { it.userId == id } }
            .filter { query["search"].isNullOrEmpty() || it.name.contains(query["search"]!!, true) }
        val (page, _) = page(found, query)
        return mapOf("participantsResponse" to mapOf("participantList" to page.map { mapOf("userId" to it.userId, "name" to it.name) }))
    }

    private fun live(query: Map<String, String>) =
        liveSessions.firstOrNull { it.id.toString() == query["sessionId"] } ?: throw Refused(404, "No such live session")

    private fun isTutor(session: LiveSession, query: Map<String, String>) = query["userId"] == session.tutorId.toString()

    /** What the server kept of the session's state: the tutor's media state once it was set. */
    private fun metadata(session: LiveSession) =
        mapOf("session" to session.media.takeIf { it.size() > 0 }, "peer" to mapOf("pcSession" to false))

    /**
     * The room of a live session: a token for its room ("live-<id>") with the tutor's role for the
     * session's tutor and "student" for anyone else, the HLS stream once the class started, and the
     * meeting URL that the stream composes.
     */
    private fun join(query: Map<String, String>): Map<String, Any?> {
        val session = live(query)
        if (session.endedAt != null) throw Refused(410, "The live class has ended")
        val room = "live-${session.id}"
        val role = if (isTutor(session, query)) "tutor" else "student"
        return mapOf(
            "token" to token(room, role, query["userId"]), "hlsUrl" to session.streamUrl?.takeIf { session.startedAt != null },
            "streamKey" to "stream-${session.id}", "meetingUrl" to "https://meet.invalid/$room/beam", "rejoinDelay" to 5,
            "seekbar" to true, "entityType" to "BATCH", "screenMirroring" to false, "echoCancellation" to true,
            "doubleStudentCount" to false, "hideStudentCount" to false, "hybridSession" to false, "zeroLag" to false,
            "allowHandraise" to true, "hasRecording" to mapOf("video" to true, "hls" to true), "metadata" to metadata(session)
        )
    }

    /** A JWT-shaped token: "header.payload.signature", the payload {"room_id", "role", "user_id"} in base64url. */
    private fun token(room: String, role: String, userId: String?): String {
        fun part(json: Any) = Base64.getUrlEncoder().withoutPadding().encodeToString(gson.toJson(json).toByteArray())
        // The token carries only room_id, role and user_id and is not signed: its header names alg
        // "none" and its third part is a fixed string, whereas a 100ms auth token is an
        // HS256-signed JWT that also carries the access key, token type, version and time claims.
        return listOf(part(mapOf("alg" to "none", "typ" to "JWT")), part(mapOf("room_id" to room, "role" to role, "user_id" to userId)), part("stand-in")).joinToString(".")
    }

    private fun existing(query: Map<String, String>): Any {
        val session = live(query)
        return mapOf("existingData" to mapOf(
            "sessionId" to session.id, "tutorId" to session.tutorId, "title" to session.title, "batchCode" to "B${session.id}",
            "type" to 1, "expectedDuration" to CLASS_SECONDS, "streamKey" to "stream-${session.id}", "isWeb" to 0, "isSchedule" to 0,
            "isLocalLogEnabled" to false
        ))
    }

    /** The tutor starts the class (once); the answer says how many of its seconds are left. */
    private fun startLive(query: Map<String, String>): Any {
        val session = live(query)
        if (!isTutor(session, query)) throw Refused(403, "Only the tutor can start the live class")
        val started = session.startedAt ?: System.currentTimeMillis().also { session.startedAt = it }
        val left = CLASS_SECONDS - (System.currentTimeMillis() - started) / 1000
        return mapOf("status" to "success", "data" to mapOf("classDuration" to maxOf(0, left), "showTimer" to session.showTimer))
    }

    /** The tutor's end ends the class; anyone else's only leaves it. */
    private fun endLive(query: Map<String, String>, body: JsonObject): Any {
        val session = live(mapOf("sessionId" to body.get("sessionId").asString))
        if (isTutor(session, query)) {
            session.endedAt = System.currentTimeMillis()
            HmsRooms.end("live-${session.id}", "The live class has ended")
        }
        return mapOf("message" to if (session.endedAt != null) "The live class has ended" else "You left the live class", "data" to mapOf("shareabilityDialog" to null))
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun ids(value: String?): Set<Int> = value.orEmpty().split(",").mapNotNull { it.toIntOrNull() }.toSet()

    private fun <T> page(items: List<T>, query: Map<String, String>): Pair<List<T>, Boolean> {
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 20
        return items.drop(offset).take(limit) to (offset + limit < items.size)
    }

    private fun searched(entries: List<Entry>, search: String?) =
        entries.filter { search.isNullOrEmpty() || it.name.contains(search, ignoreCase = true) }

    /**
     * The users that the asking user may write to, narrowed by every filter given: recipient type,
     * batch, course and whether they downloaded the app.
     */
    private fun recipients(query: Map<String, String>): Any {
        val types = ids(query["recipientTypes"])
        val batchIds = ids(query["batchIds"])
        val courseIds = ids(query["courseIds"])
        val downloads = ids(query["appDownloads"])
        val found = users.filter { user ->
            user.userId.toString() != query["userId"] &&
                (types.isEmpty() || user.type in types) &&
                (batchIds.isEmpty() || user.batchId in batchIds) &&
                (courseIds.isEmpty() || user.courseId in courseIds) &&
                (downloads.isEmpty() || (if (user.appDownloaded) APP_DOWNLOADED else APP_NOT_DOWNLOADED) in downloads) &&
                (query["search"].isNullOrEmpty() || user.name.contains(query["search"]!!, ignoreCase = true))
        }
        val (users, hasMore) = page(found, query)
        return mapOf(
            "users" to users.map { mapOf("userId" to it.userId, "name" to it.name) },
            "offset" to (query["offset"]?.toIntOrNull() ?: 0),
            "total" to found.size,
            "hasMore" to hasMore
        )
    }

    /**
     * Type 1 pages the batches, type 2 the courses, by search text; without a type, the first page
     * of each section with the recipient types and the app-download options.
     */
    private fun filters(query: Map<String, String>): Any {
        val (batchPage, moreBatches) = page(searched(batches, query["search"]), query)
        val (coursePage, moreCourses) = page(searched(courses, query["search"]), query)
        val data = when (query["type"]) {
            "1" -> mapOf("batchData" to mapOf("batchesList" to batchPage), "hasMore" to moreBatches)
            "2" -> mapOf("courseData" to mapOf("coursesList" to coursePage), "hasMore" to moreCourses)
            else -> mapOf(
                "recipientsList" to recipientTypes,
                "batchData" to mapOf("batchesList" to batchPage),
                "courseData" to mapOf("coursesList" to coursePage),
                "appDownloads" to mapOf("sectionName" to "App downloads", "appDownloadsList" to appDownloadOptions),
                "hasMore" to false
            )
        }
        return mapOf("data" to data)
    }

    /**
     * The play data of a DRM video, found by its stream URL: the stream, and the video's license
     * URL with a token issued for this play, which unlocks this video only. An unknown video, or a
     * license URL that is not the video's, gets no data but the reason.
     */
    private fun playerData(query: Map<String, String>): Any {
        val video = videos.firstOrNull { it.playUrl == query["playUrl"] } ?: return mapOf("message" to "No such video")
        if (video.licenseUrl != query["licenseUrl"]) return mapOf("message" to "Not this video's license")
        val token = UUID.randomUUID().toString()
        licenseTokens[token] = video.id
        return mapOf("data" to mapOf("videoUrl" to video.playUrl, "licenseUrl" to "${video.licenseUrl}?token=$token"))
    }

    companion object {
        const val PAGE = 20
        const val CLASS_SECONDS = 3600L
        const val ONE_TO_ONE = 1
        const val GROUP = 2
        val REPORT_REASONS = listOf("Spam", "Abusive language", "Harassment")
        const val APP_DOWNLOADED = 1
        const val APP_NOT_DOWNLOADED = 2

        fun start(port: Int): AppServer = AppServer(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))
    }
}
