/*
 * Wraps a JSON HTTP API for live channels and turns its replies into the app's data classes. Each
 * public suspend method moves to the IO dispatcher and builds a path. It calls request, which adds
 * the device query parameter, and then requestAbsolute, which opens the connection, sends headers
 * and any body, and enforces the success flag. The private parse helpers then map the "data"
 * object, filling a default for every missing field. The persisted deviceId and the computed
 * deviceType go with every call. Viewing follows startView, then heartbeat calls, then endView,
 * all with the returned session uuid.
 */
package tech.tellarel.livetv.data

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance reads or creates the same persisted installation id, so separate instances send
 * the same X-Device-Id.
 */
class TellarelApi(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("tellarel_installation", Context.MODE_PRIVATE)
    // Installation id, generated once and kept in preferences
    val deviceId: String = preferences.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        // apply() writes in the background, so the new id is returned at once, before the write is
        // stored.
        preferences.edit().putString("device_id", it).apply()
    }
    /**
     * Masking uiMode keeps only the device-type bits; a television UI gives "android_tv" and every
     * other type "android_mobile". The value goes out both as the device query parameter and as
     * X-Device-Type.
     */
    val deviceType: String = if ((appContext.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) "android_tv" else "android_mobile"

    /**
     * Every section is optional: a missing one becomes an empty JSONObject, so each of its fields
     * takes the default written below.
     */
    suspend fun bootstrap(): BootstrapConfig = withContext(Dispatchers.IO) {
        val data = request("/bootstrap").getJSONObject("data")
        val branding = data.optJSONObject("branding") ?: JSONObject()
        val legal = data.optJSONObject("legal") ?: JSONObject()
        val social = data.optJSONObject("social") ?: JSONObject()
        val features = data.optJSONObject("features") ?: JSONObject()
        val engagement = data.optJSONObject("engagement") ?: JSONObject()
        val ads = data.optJSONObject("ad_slots") ?: JSONObject()
        // Legal values use optString, so a present but empty string is kept. Social values go
        // through nullableString, so blank or "null" text also falls back to the default.
        BootstrapConfig(
            branding = Branding(branding.optString("app_name", "Channel Hub"), branding.optString("heading", "Watch Live TV"), branding.optString("tagline", "Live channels, direct to your device."), branding.nullableString("logo_url")),
            legal = LegalLinks(
                legal.optString("about_url", "https://tv.channelhub.example/about-us"),
                legal.optString("contact_url", "https://tv.channelhub.example/contact-us"),
                legal.optString("privacy_policy_url", "https://tv.channelhub.example/privacy-policy"),
                legal.optString("terms_url", "https://tv.channelhub.example/terms-and-conditions"),
                legal.optString("cookie_policy_url", "https://tv.channelhub.example/cookie-policy"),
                legal.optString("advertising_policy_url", "https://tv.channelhub.example/advertising-policy"),
                legal.optString("disclaimer_url", "https://tv.channelhub.example/disclaimer"),
            ),
            social = SocialLinks(
                social.nullableString("facebook_url") ?: "https://www.facebook.com/",
                social.nullableString("whatsapp_url") ?: "https://www.whatsapp.com/",
                social.nullableString("youtube_url") ?: "https://www.youtube.com/",
            ),
            features = FeatureFlags(features.optBoolean("comments", true), features.optBoolean("programme_guide", true), features.optBoolean("custom_ads", true)),
            homeAds = parseAds(ads.optJSONArray("home")),
            channelAds = parseAds(ads.optJSONArray("channel")),
            heartbeatSeconds = engagement.optInt("view_heartbeat_seconds", 30).coerceAtLeast(15),
        )
    }

    /**
     * Absent arrays become empty lists, so the payload is complete even when the server leaves
     * sections out.
     */
    suspend fun home(): HomePayload = withContext(Dispatchers.IO) {
        val data = request("/home").getJSONObject("data")
        HomePayload(
            categories = parseCategories(data.optJSONArray("categories")),
            featured = parseChannels(data.optJSONArray("featured_channels")),
            live = parseChannels(data.optJSONArray("live_channels")),
            adSlots = parseAds(data.optJSONArray("ad_slots")),
        )
    }

    /**
     * Builds the query with Uri.Builder and calls requestAbsolute directly, so the device
     * parameter is added here instead of by request. per_page=100 goes out in a single call.
     */
    suspend fun channels(category: String? = null): List<Channel> = withContext(Dispatchers.IO) {
        val builder = Uri.parse("$API_BASE_URL/channels").buildUpon()
            .appendQueryParameter("per_page", "100")
            .appendQueryParameter("device", deviceType)
        // A null or blank category omits the filter and lists channels of all categories.
        if (!category.isNullOrBlank()) builder.appendQueryParameter("category", category)
        // Here "data" must be an array; any other shape makes getJSONArray throw a JSONException
        // here, outside requestAbsolute's error wrapping.
        parseChannels(requestAbsolute(builder.build().toString()).getJSONArray("data"))
    }

    /**
     * Uri.encode escapes the slug for the path, e.g. "news 24" becomes "news%2024".
     */
    suspend fun channel(slug: String): ChannelDetail = withContext(Dispatchers.IO) {
        val data = request("/channels/${Uri.encode(slug)}").getJSONObject("data")
        // Reuses parseChannel on the same object, so the basic channel fields come from the top
        // level of "data".
        val baseChannel = parseChannel(data)
        ChannelDetail(
            channel = baseChannel,
            description = data.optString("description", baseChannel.shortDescription),
            ownerName = data.optJSONObject("owner")?.optString("business_name", "Channel owner").orEmpty(),
            playback = data.optJSONObject("playback")?.let(::parseStream),
            fallbacks = parseStreams(data.optJSONArray("fallback_streams")),
            engagement = parseStats(data.optJSONObject("engagement")),
            related = parseChannels(data.optJSONArray("related_channels")),
            categoryNavigation = parseCategories(data.optJSONArray("category_navigation")),
            adSlots = parseAds(data.optJSONArray("ad_slots")),
        )
    }

    suspend fun schedule(slug: String): List<Programme> = withContext(Dispatchers.IO) {
        // The path already has "?limit=24", so request joins the device parameter with "&":
        // "/channels/x/schedule?limit=24&device=android_tv". Missing items yield an empty list.
        val items = request("/channels/${Uri.encode(slug)}/schedule?limit=24").getJSONObject("data").optJSONArray("items") ?: JSONArray()
        buildList(items.length()) {
            for (index in 0 until items.length()) items.getJSONObject(index).let { item ->
                add(Programme(item.optLong("id"), item.optString("title", "Programme"), item.optString("description", ""), item.optString("starts_at", ""), item.optString("ends_at", ""), item.optString("timezone", ""), item.optString("status", "scheduled")))
            }
        }
    }

    suspend fun engagement(slug: String): EngagementPayload = withContext(Dispatchers.IO) {
        parseEngagement(request("/channels/${Uri.encode(slug)}/engagement").getJSONObject("data"))
    }

    suspend fun toggleLike(slug: String): EngagementStats = withContext(Dispatchers.IO) {
        // The POST body is empty, but requestAbsolute still adds device_id. The reply must hold
        // data.stats, or getJSONObject throws.
        parseStats(request("/channels/${Uri.encode(slug)}/like", "POST", JSONObject()).getJSONObject("data").getJSONObject("stats"))
    }

    suspend fun toggleFavorite(slug: String): EngagementStats = withContext(Dispatchers.IO) {
        parseStats(request("/channels/${Uri.encode(slug)}/favorite", "POST", JSONObject()).getJSONObject("data").getJSONObject("stats"))
    }

    suspend fun recordShare(slug: String): EngagementStats = withContext(Dispatchers.IO) {
        // Unlike like and favorite, the share body also names the platform as "android".
        parseStats(request("/channels/${Uri.encode(slug)}/share", "POST", JSONObject().put("platform", "android")).getJSONObject("data").getJSONObject("stats"))
    }

    /**
     * The result holds only the new comment, or no comments if the reply lacks one.
     * commentsEnabled is set to true here, not read from the reply.
     */
    suspend fun postComment(slug: String, name: String, body: String): EngagementPayload = withContext(Dispatchers.IO) {
        val data = request("/channels/${Uri.encode(slug)}/comments", "POST", JSONObject().put("guest_name", name).put("body", body)).getJSONObject("data")
        EngagementPayload(
            stats = parseStats(data.optJSONObject("stats")),
            commentsEnabled = true,
            comments = listOfNotNull(data.optJSONObject("comment")?.let(::parseComment)),
        )
    }

    /**
     * session_uuid is required (getString throws when it is absent). The interval falls back to 30
     * and is floored at 15, as in bootstrap.
     */
    suspend fun startView(slug: String): ViewSession = withContext(Dispatchers.IO) {
        val data = request("/channels/${Uri.encode(slug)}/views/start", "POST", JSONObject()).getJSONObject("data")
        ViewSession(data.getString("session_uuid"), data.optInt("heartbeat_interval_seconds", 30).coerceAtLeast(15), parseStats(data.optJSONObject("stats")))
    }

    /**
     * The uuid must come from startView for the same slug; it is URL-encoded into the path.
     */
    suspend fun heartbeat(slug: String, sessionUuid: String): EngagementStats = withContext(Dispatchers.IO) {
        val data = request("/channels/${Uri.encode(slug)}/views/${Uri.encode(sessionUuid)}/heartbeat", "POST", JSONObject()).getJSONObject("data")
        parseStats(data.optJSONObject("stats"))
    }

    /**
     * Ends the session startView opened; a missing stats object yields default EngagementStats.
     */
    suspend fun endView(slug: String, sessionUuid: String): EngagementStats = withContext(Dispatchers.IO) {
        val data = request("/channels/${Uri.encode(slug)}/views/${Uri.encode(sessionUuid)}/end", "POST", JSONObject()).getJSONObject("data")
        parseStats(data.optJSONObject("stats"))
    }

    /**
     * Picks "&" when the path already has a query and "?" otherwise: "/home" becomes
     * "/home?device=android_mobile".
     */
    private fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val separator = if (path.contains('?')) '&' else '?'
        return requestAbsolute("$API_BASE_URL$path${separator}device=$deviceType", method, body)
    }

    /**
     * Waits up to 15 s to connect and 20 s per read. Only GET may use caches, and doOutput is set
     * only when there is a body.
     */
    private fun requestAbsolute(url: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Device-Type", deviceType)
            setRequestProperty("X-Device-Id", deviceId)
            setRequestProperty("X-App-Version", "1.0.0")
            useCaches = method == "GET"
            if (body != null) doOutput = true
        }
        try {
            // Every request body also carries the installation id
            body?.let {
                // Serialising and reparsing builds a new object, so device_id is never added to
                // the caller's JSONObject.
                JSONObject(it.toString()).put("device_id", deviceId).toString()
                    .also { payload -> connection.outputStream.use { stream -> stream.write(payload.toByteArray(Charsets.UTF_8)) } }
            }
            // Reading responseCode sends the request and waits for the status.
            val status = connection.responseCode
            // A 2xx status reads the normal stream, any other the error stream. A null error
            // stream becomes an empty string through orEmpty.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
            }.orEmpty()
            if (text.isBlank()) throw ApiException("The server returned an empty response.", status)
            val json = JSONObject(text)
            // A 2xx reply still fails unless its success flag is true; the server's message, if
            // any, becomes the exception text.
            if (status !in 200..299 || !json.optBoolean("success", false)) {
                throw ApiException(json.optString("message", "The request could not be completed."), status)
            }
            return json
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            // Connection, I/O and JSON parse failures become an ApiException without a status. In
            // every case, finally closes the connection.
            throw ApiException(error.message ?: "Unable to connect to Channel Hub.")
        } finally { connection.disconnect() }
    }

    private fun parseEngagement(data: JSONObject): EngagementPayload {
        // Comments sit one level down, under comments.items; when absent the list is empty.
        val comments = data.optJSONObject("comments")?.optJSONArray("items") ?: JSONArray()
        return EngagementPayload(parseStats(data.optJSONObject("stats")), data.optBoolean("comments_enabled", true), buildList(comments.length()) { for (index in 0 until comments.length()) add(parseComment(comments.getJSONObject(index))) })
    }

    /**
     * Each field has a default, so a sparse object still yields a full Channel. Without share_url
     * the link is built from the slug.
     */
    private fun parseChannel(value: JSONObject) = Channel(
        id = value.optLong("id"),
        name = value.optString("name", "Live channel"),
        slug = value.optString("slug", ""),
        shortDescription = value.optString("short_description", "Live television channel"),
        logoUrl = value.nullableString("logo_url"),
        thumbnailUrl = value.nullableString("thumbnail_url"),
        coverUrl = value.nullableString("cover_image_url"),
        category = value.optJSONObject("category")?.let { category ->
            Category(category.optLong("id"), category.optString("name", "Live TV"), category.optString("slug", "live"), category.nullableString("icon_url"), category.nullableString("banner_url"), category.optInt("channel_count", 0))
        },
        language = value.optString("language", ""),
        country = value.optString("country", ""),
        state = value.optString("state", ""),
        district = value.optString("district", ""),
        featured = value.optBoolean("is_featured", false),
        verified = value.optBoolean("is_verified", false),
        commentsEnabled = value.optBoolean("comments_enabled", true),
        adsEnabled = value.optBoolean("ads_enabled", true),
        shareUrl = value.optString("share_url", "https://tv.channelhub.example/channels/${value.optString("slug", "")}"),
    )

    /**
     * A null array gives an empty list. Every element must be an object, or getJSONObject throws.
     */
    private fun parseChannels(values: JSONArray?) = buildList(values?.length() ?: 0) {
        if (values != null) for (index in 0 until values.length()) add(parseChannel(values.getJSONObject(index)))
    }

    private fun parseCategory(value: JSONObject) = Category(value.optLong("id"), value.optString("name", "Category"), value.optString("slug", ""), value.nullableString("icon_url"), value.nullableString("banner_url"), value.optInt("channel_count", 0))
    private fun parseCategories(values: JSONArray?) = buildList(values?.length() ?: 0) {
        if (values != null) for (index in 0 until values.length()) add(parseCategory(values.getJSONObject(index)))
    }

    /**
     * Each header value is read with optString, so non-string values become text. Missing fields
     * default to an HLS stream named "Primary".
     */
    private fun parseStream(value: JSONObject): StreamSource {
        val headersObject = value.optJSONObject("headers") ?: JSONObject()
        val headers = buildMap<String, String> {
            headersObject.keys().forEach { key -> put(key, headersObject.optString(key, "")) }
        }
        return StreamSource(
            value.optString("stream_name", "Primary"),
            value.optString("url", ""),
            value.optString("protocol", "hls"),
            value.optString("mime_type", "application/vnd.apple.mpegurl"),
            headers,
        )
    }
    private fun parseStreams(values: JSONArray?) = buildList(values?.length() ?: 0) {
        if (values != null) for (index in 0 until values.length()) add(parseStream(values.getJSONObject(index)))
    }

    /**
     * A null object gives default EngagementStats(); missing counts read as 0 and flags as false.
     */
    private fun parseStats(value: JSONObject?): EngagementStats {
        if (value == null) return EngagementStats()
        return EngagementStats(
            currentViewers = value.optInt("current_viewers"),
            totalViews = value.optInt("total_views"),
            totalComments = value.optInt("total_comments"),
            totalLikes = value.optInt("total_likes"),
            totalShares = value.optInt("total_shares"),
            totalFavorites = value.optInt("total_favorites"),
            liked = value.optBoolean("liked", false),
            favorited = value.optBoolean("favorited", false),
        )
    }

    private fun parseComment(value: JSONObject) = ViewerComment(value.optLong("id"), value.optString("viewer_name", "Viewer"), value.nullableString("avatar_url"), value.optString("body", ""), value.optInt("like_count"), value.optString("created_at", ""))

    /**
     * A missing slug is built from the position, so the third item becomes "ad_2". Width and
     * height are null unless present, not JSON null and above zero: 0 or a missing key gives null.
     */
    private fun parseAds(values: JSONArray?) = buildList(values?.length() ?: 0) {
        if (values != null) for (index in 0 until values.length()) values.getJSONObject(index).let { item ->
            add(AdSlot(
                slug = item.optString("slug", "ad_$index"),
                placementName = item.optString("placement_name", "Advertisement placement"),
                placement = item.optString("placement", "inline"),
                webSize = item.optString("web_size", "728x90"),
                mobileSize = item.optString("mobile_size", "320x100"),
                placeholder = item.optBoolean("placeholder", true),
                status = item.optString("status", "available"),
                provider = item.nullableString("provider"),
                creativeType = item.nullableString("creative_type"),
                mediaUrl = item.nullableString("media_url"),
                thumbnailUrl = item.nullableString("thumbnail_url"),
                destinationUrl = item.nullableString("destination_url"),
                contentText = item.nullableString("content_text"),
                mimeType = item.nullableString("mime_type"),
                width = item.optInt("width").takeIf { item.has("width") && !item.isNull("width") && it > 0 },
                height = item.optInt("height").takeIf { item.has("height") && !item.isNull("height") && it > 0 },
                advertiserName = item.nullableString("advertiser_name"),
                googleSlotId = item.nullableString("google_slot_id"),
                testMode = item.optBoolean("test_mode", false),
            ))
        }
    }

    /**
     * The getter runs on each access, so changing the property affects later requests only.
     */
    companion object {
        /**
         * Versioned base address for the API; it has no trailing slash. The system property
         * tellarel.api.base points it elsewhere, such as a stand-in service on this machine.
         */
        private val API_BASE_URL: String
            get() = System.getProperty("tellarel.api.base") ?: "https://tv.channelhub.example/api/v1"
    }
}

/** Trimmed value for [key], or null when it is missing, JSON null, empty or the text "null". */
private fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).trim().takeIf { it.isNotEmpty() && it != "null" } else null
