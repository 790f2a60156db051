/*
 * Stand-in for the live-TV JSON service, which can't be had here: a small working replacement of
 * the API that TellarelApi calls, written from TellarelApi's requests and parsers alone. Its data
 * is stubs/service-data.json. It keeps likes and favourites per device, counts shares, stores
 * comments and tracks view sessions in memory, and it serves the channels' stream sources itself
 * (a generated HLS stream of silent MP3 segments and a generated WAV tone; every other stream
 * path is missing, so a source that names one fails).
 *
 * Run by itself: see the README. Tests start it in-process on a free port through StandInRule.
 */
package tech.tellarel.livetv.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Answers every /api/v1/ request with a JSON envelope: success true with a data field, or success
 * false with a message and a 4xx status, including 400 for any exception raised while parsing or
 * routing. Requests are served one at a time because route runs inside a lock on the service. The
 * device comes from the X-Device-Id header, else the body's device_id, else the default in
 * answerApi, and it keys the like and favourite toggles. Each stats call first drops view sessions
 * silent for three heartbeat intervals. start must run first, since it sets the origin that
 * share_url and source URLs are built from.
 */
class StandInService(dataFile: File = File("stubs/service-data.json")) {
    private val data = JSONObject(dataFile.readText())
    private val categories = data.getJSONArray("categories").objects()
    private val channels = data.getJSONArray("channels").objects()
    private val heartbeatSeconds = data.optInt("view_heartbeat_seconds", 30)
    private val likes = mutableMapOf<String, MutableSet<String>>()
    private val favorites = mutableMapOf<String, MutableSet<String>>()
    private val shares = mutableMapOf<String, Int>()
    private val comments = channels.associate { it.getString("slug") to (it.optJSONArray("comments")?.objects() ?: emptyList()).toMutableList() }
    private val totalViews = mutableMapOf<String, Int>()
    private val sessions = mutableMapOf<String, ViewSession>()
    private var nextCommentId = 1000L
    private lateinit var server: HttpServer
    private lateinit var origin: String

    private class ViewSession(val slug: String, var lastSeen: Long)
    private class Reply(val status: Int, val body: JSONObject)

    /** Starts on 127.0.0.1 (port 0 takes a free one) and returns the API's base address. */
    fun start(port: Int): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        origin = "http://127.0.0.1:${server.address.port}"
        server.createContext("/api/v1/") { exchange -> answerApi(exchange) }
        server.createContext("/streams/") { exchange -> answerStream(exchange) }
        server.start()
        return "$origin/api/v1"
    }

    fun stop() = server.stop(0)

    private fun answerApi(exchange: HttpExchange) {
        val reply = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val device = exchange.requestHeaders.getFirst("X-Device-Id") ?: body.optString("device_id", "anonymous")
            val path = exchange.requestURI.rawPath.removePrefix("/api/v1/").trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            synchronized(this) { route(exchange.requestMethod, path, query, body, device) }
        } catch (error: Exception) {
            failure(400, error.message ?: "Bad request.")
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, body: JSONObject, device: String): Reply {
        if (method == "GET" && path == listOf("bootstrap")) return success(bootstrap())
        if (method == "GET" && path == listOf("home")) return success(home())
        if (path.firstOrNull() != "channels") return failure(404, "Not found.")
        if (method == "GET" && path.size == 1) {
            val category = query["category"]?.takeIf { it.isNotBlank() }
            val listed = channels.filter { category == null || it.getString("category") == category }
            return success(JSONArray(listed.take(query["per_page"]?.toIntOrNull() ?: 20).map(::channelJson)))
        }
        val channel = channels.firstOrNull { it.getString("slug") == path.getOrNull(1) }
            ?: return failure(404, "Channel not found.")
        val slug = channel.getString("slug")
        return when {
            method == "GET" && path.size == 2 -> success(detail(channel, device))
            method == "GET" && path.drop(2) == listOf("schedule") -> {
                val programmes = channel.optJSONArray("programmes")?.objects().orEmpty()
                success(JSONObject().put("items", JSONArray(programmes.take(query["limit"]?.toIntOrNull() ?: 24))))
            }
            method == "GET" && path.drop(2) == listOf("engagement") -> success(
                JSONObject().put("stats", stats(slug, device)).put("comments_enabled", commentsOpen(channel))
                    .put("comments", JSONObject().put("items", JSONArray(comments.getValue(slug)))),
            )
            method != "POST" -> failure(404, "Not found.")
            path.drop(2) == listOf("like") -> { toggle(likes, slug, device); statsReply(slug, device) }
            path.drop(2) == listOf("favorite") -> { toggle(favorites, slug, device); statsReply(slug, device) }
            path.drop(2) == listOf("share") -> {
                shares[slug] = (shares[slug] ?: 0) + 1
                statsReply(slug, device)
            }
            path.drop(2) == listOf("comments") -> comment(channel, body, device)
            path.drop(2) == listOf("views", "start") -> {
                val uuid = UUID.randomUUID().toString()
                sessions[uuid] = ViewSession(slug, System.currentTimeMillis())
                totalViews[slug] = (totalViews[slug] ?: 0) + 1
                success(JSONObject().put("session_uuid", uuid).put("heartbeat_interval_seconds", heartbeatSeconds).put("stats", stats(slug, device)))
            }
            path.size == 5 && path[2] == "views" && path[4] in setOf("heartbeat", "end") -> {
                val session = sessions[path[3]]?.takeIf { it.slug == slug } ?: return failure(404, "View session not found.")
                if (path[4] == "end") sessions.remove(path[3]) else session.lastSeen = System.currentTimeMillis()
                statsReply(slug, device)
            }
            else -> failure(404, "Not found.")
        }
    }

    private fun bootstrap() = JSONObject()
        .put("branding", data.getJSONObject("branding"))
        .put("legal", data.getJSONObject("legal"))
        .put("social", data.getJSONObject("social"))
        .put("features", data.getJSONObject("features"))
        .put("engagement", JSONObject().put("view_heartbeat_seconds", heartbeatSeconds))
        .put("ad_slots", data.getJSONObject("ad_slots"))

    private fun home() = JSONObject()
        .put("categories", JSONArray(categories.map(::categoryJson)))
        .put("featured_channels", JSONArray(channels.filter { it.optBoolean("is_featured") }.map(::channelJson)))
        .put("live_channels", JSONArray(channels.map(::channelJson)))
        .put("ad_slots", data.getJSONObject("ad_slots").getJSONArray("home"))

    private fun categoryJson(category: JSONObject) = JSONObject(category.toString())
        .put("channel_count", channels.count { it.getString("category") == category.getString("slug") })

    private fun channelJson(channel: JSONObject): JSONObject {
        val json = JSONObject()
        for (key in listOf("id", "name", "slug", "short_description", "language", "country", "state", "district", "is_featured", "is_verified", "comments_enabled", "ads_enabled")) {
            json.put(key, channel.opt(key))
        }
        return json.put("category", categoryJson(categories.first { it.getString("slug") == channel.getString("category") }))
            .put("share_url", "$origin/channels/${channel.getString("slug")}")
    }

    private fun detail(channel: JSONObject, device: String): JSONObject {
        val sources = channel.getJSONArray("sources").objects().map { source ->
            JSONObject(source.toString()).put("url", origin + source.getString("path")).apply { remove("path") }
        }
        val slug = channel.getString("slug")
        return channelJson(channel)
            .put("description", channel.optString("description"))
            .put("owner", JSONObject().put("business_name", channel.optString("owner")))
            .put("playback", sources.firstOrNull())
            .put("fallback_streams", JSONArray(sources.drop(1)))
            .put("engagement", stats(slug, device))
            .put("related_channels", JSONArray(channels.filter { it.getString("category") == channel.getString("category") && it !== channel }.map(::channelJson)))
            .put("category_navigation", JSONArray(categories.map(::categoryJson)))
            .put("ad_slots", if (channel.optBoolean("ads_enabled")) data.getJSONObject("ad_slots").getJSONArray("channel") else JSONArray())
    }

    private fun commentsOpen(channel: JSONObject) =
        data.getJSONObject("features").optBoolean("comments") && channel.optBoolean("comments_enabled")

    private fun comment(channel: JSONObject, body: JSONObject, device: String): Reply {
        val name = body.optString("guest_name").trim()
        val text = body.optString("body").trim()
        if (!commentsOpen(channel)) return failure(422, "Comments are turned off for this channel.")
        if (name.length !in 2..80 || text.length !in 2..2_000) return failure(422, "The name and the comment must each be at least 2 characters.")
        val comment = JSONObject().put("id", nextCommentId++).put("viewer_name", name).put("avatar_url", JSONObject.NULL)
            .put("body", text).put("like_count", 0).put("created_at", java.time.Instant.now().toString())
        val slug = channel.getString("slug")
        comments.getValue(slug).add(0, comment)
        return success(JSONObject().put("comment", comment).put("stats", stats(slug, device)))
    }

    private fun toggle(table: MutableMap<String, MutableSet<String>>, slug: String, device: String) {
        val devices = table.getOrPut(slug) { mutableSetOf() }
        if (!devices.remove(device)) devices.add(device)
    }

    private fun stats(slug: String, device: String): JSONObject {
        // A session not heard from for three intervals no longer counts as watching.
        val cutoff = System.currentTimeMillis() - heartbeatSeconds * 3_000L
        sessions.values.removeAll { it.lastSeen < cutoff }
        return JSONObject()
            .put("current_viewers", sessions.values.count { it.slug == slug })
            .put("total_views", totalViews[slug] ?: 0)
            .put("total_comments", comments.getValue(slug).size)
            .put("total_likes", likes[slug]?.size ?: 0)
            .put("total_shares", shares[slug] ?: 0)
            .put("total_favorites", favorites[slug]?.size ?: 0)
            .put("liked", likes[slug]?.contains(device) == true)
            .put("favorited", favorites[slug]?.contains(device) == true)
    }

    private fun statsReply(slug: String, device: String) = success(JSONObject().put("stats", stats(slug, device)))
    private fun success(value: Any) = Reply(200, JSONObject().put("success", true).put("data", value))
    private fun failure(status: Int, message: String) = Reply(status, JSONObject().put("success", false).put("message", message))

    /** tone.m3u8: 100 segments of 115 silent MPEG-1 Layer III frames (3 s each); tone.wav: 60 s of 440 Hz. */
    private fun answerStream(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/streams/")
        val stream = when {
            name == "tone.m3u8" -> "application/vnd.apple.mpegurl" to buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n")
                repeat(100) { append("#EXTINF:3.0,\ntone/$it.mp3\n") }
                append("#EXT-X-ENDLIST\n")
            }.toByteArray()
            name.matches(Regex("tone/\\d+\\.mp3")) -> "audio/mpeg" to ByteArray(417 * 115).also { frames ->
                for (frame in 0 until 115) byteArrayOf(-1, -5, -112, 100).copyInto(frames, frame * 417)
            }
            name == "tone.wav" -> "audio/wav" to wav(8_000, 60)
            else -> null
        }
        if (stream == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        exchange.responseHeaders.add("Content-Type", stream.first)
        exchange.sendResponseHeaders(200, stream.second.size.toLong())
        exchange.responseBody.use { it.write(stream.second) }
    }

    private fun wav(rate: Int, seconds: Int): ByteArray {
        val samples = rate * seconds
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (index in 0 until samples) buffer.putShort((Math.sin(index * 2 * Math.PI * 440 / rate) * 8_000).toInt().toShort())
        return buffer.array()
    }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
}

/** For tests: the stand-in on a free port, with the app's address setting pointed at it. */
class StandInRule : ExternalResource() {
    val service = StandInService()
    lateinit var base: String
    override fun before() { base = service.start(0); System.setProperty("tellarel.api.base", base) }
    override fun after() = service.stop()
}

/** Runs the stand-in by itself: the first argument is the loopback port (default 8080). */
fun main(args: Array<String>) {
    val base = StandInService().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in service at $base (Ctrl+C stops it)")
}
