/*
 * Stand-in for the app's server: a small HTTP server on this machine with its data in memory. It
 * answers the endpoints of the app's HTTP API (co.valmera.app.data.network.ApiService), doing the
 * searching, filtering, paging and counting for real. The tests and the start command run it on
 * the port of the app's base_url setting.
 */
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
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

    data class Video(val id: Int, val playUrl: String, val licenseUrl: String)

    private val gson = Gson()
    private val routes = HashMap<String, (Map<String, String>) -> Any>()

    val recipientTypes = listOf(Entry(1, "Students"), Entry(2, "Parents"), Entry(3, "Tutors"))
    val batches = (1..45).map { Entry(it, "Batch $it") }
    val courses = (1..30).map { Entry(it, "Course $it") }
    val appDownloadOptions = listOf(Entry(APP_DOWNLOADED, "App downloaded"), Entry(APP_NOT_DOWNLOADED, "App not downloaded"))
    val users = (1..60).map {
        val type = recipientTypes[it % 3]
        User(it, "${type.name.dropLast(1)} $it", type.id, it % 45 + 1, it % 30 + 1, it % 2 == 0)
    }
    val videos = (1..5).map { Video(it, "https://media.valmera.test/videos/$it/manifest.mpd", "https://drm.valmera.test/license/$it") }
    /** The license tokens issued so far, each with the id of the one video it unlocks. */
    val licenseTokens = ConcurrentHashMap<String, Int>()

    init {
        routes["GET /chat/recipients"] = ::recipients
        routes["GET /chat/filters"] = ::filters
        routes["GET /player/data"] = ::playerData
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val route = routes["${exchange.requestMethod} ${exchange.requestURI.path}"]
        val (code, body) = if (route == null) 404 to mapOf("message" to "not found")
        else 200 to route(query(exchange.requestURI.rawQuery))
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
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
        const val APP_DOWNLOADED = 1
        const val APP_NOT_DOWNLOADED = 2

        fun start(port: Int): AppServer = AppServer(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))
    }
}
