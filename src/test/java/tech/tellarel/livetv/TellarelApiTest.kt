/*
 * Checks TellarelApi and TellarelViewModel against a local JDK HttpServer. replies scripts the
 * status and body per path, and seen logs every request URI. The code under test finds the server
 * through the tellarel.api.base system property, which is set once the server has bound.
 */
package tech.tellarel.livetv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.tellarel.livetv.data.ApiException
import tech.tellarel.livetv.data.TellarelApi

/** TellarelApi's request rules and the view model's fallbacks, against a server scripted per path. */
@RunWith(RobolectricTestRunner::class)
class TellarelApiTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val replies = mutableMapOf<String, Pair<Int, String>>()
    private val seen = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, which is read back when the base URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before fun start() {
        server.createContext("/") { exchange ->
            synchronized(seen) { seen += exchange.requestURI.toString() }
            // Unscripted paths get 404 with an empty body.
            val (status, body) = replies[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer the response has no body, which is how the
            // empty-body cases are sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("tellarel.api.base", "http://127.0.0.1:${server.address.port}/api/v1")
    }

    @After fun stop() = server.stop(0)

    /**
     * Returns the ApiException the call throws. A call that succeeds yields null, the cast throws,
     * and the test fails.
     */
    private fun failure(call: suspend TellarelApi.() -> Unit) =
        runCatching { runBlocking { TellarelApi(app).call() } }.exceptionOrNull() as ApiException

    @Test
    fun requestRules() {
        replies["/api/v1/channels/news/schedule"] = 200 to """{"success":true,"data":{"items":[{"title":"Brief"}]}}"""
        assertEquals("Brief", runBlocking { TellarelApi(app).schedule("news") }.single().title)
        // schedule adds the query limit=24&device=android_mobile.
        assertEquals("/api/v1/channels/news/schedule?limit=24&device=android_mobile", seen.last())

        replies["/api/v1/home"] = 503 to """{"success":false,"message":"Down for maintenance"}"""
        // The server's message and status reach ApiException. An empty body gets a fixed message.
        // A 200 reply without success:true still fails, with a generic message.
        with(failure { home() }) { assertEquals("Down for maintenance" to 503, message to statusCode) }
        replies["/api/v1/home"] = 500 to ""
        with(failure { home() }) { assertEquals("The server returned an empty response." to 500, message to statusCode) }
        replies["/api/v1/home"] = 200 to """{"data":{}}"""
        assertEquals("The request could not be completed.", failure { home() }.message)
    }

    @Test
    fun failedChannelsAndScheduleFallBack() {
        replies["/api/v1/bootstrap"] = 200 to """{"success":true,"data":{}}"""
        replies["/api/v1/home"] = 200 to """{"success":true,"data":{"live_channels":[{"slug":"one","name":"One"}]}}"""
        replies["/api/v1/channels"] = 500 to """{"success":false}"""
        replies["/api/v1/channels/one"] = 200 to """{"success":true,"data":{"slug":"one","name":"One"}}"""
        replies["/api/v1/channels/one/engagement"] = 200 to """{"success":true,"data":{}}"""
        replies["/api/v1/channels/one/schedule"] = 500 to """{"success":false}"""
        val model = TellarelViewModel(app)
        settle { !model.state.value.loading }
        assertEquals(listOf("one"), model.state.value.channels.map { it.slug })
        model.openChannel(model.state.value.channels.single())
        settle { !model.state.value.detailLoading }
        assertEquals(null, model.state.value.error)
        assertTrue(model.state.value.detail != null && model.state.value.programmes.isEmpty())
    }
}
