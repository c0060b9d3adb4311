/*
 * Tests the stream warm-up cache and the presence pings against a MockWebServer under Robolectric.
 * Warm must follow a redirect and keep the target URL, then forget it once it is older than four
 * minutes or dropped. Ping must first post a presence carrying the token, then one post per change
 * of channel, and nothing when the token is too short.
 */
package app.atom.promax3

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetTest {
    @get:Rule val server = MockWebServer()

    @Test fun warmKeepsTheRedirectedUrlForFourMinutes() {
        // Only the stream path redirects and every other path gets a plain body, so the stored
        // value can only come from following the Location header.
        server.panel { r -> if (r.path == "/live/1.ts") MockResponse().setResponseCode(302).setHeader("Location", "/media/1.ts") else json("x") }
        val u = server.url("/live/1.ts").toString()
        Warm.go(u)
        waitFor { Warm.get(u) != null }
        assertEquals(server.url("/media/1.ts").toString(), Warm.get(u))
        // The warm-up fetch is expected to ask for the first 131072 bytes (0 to 131071 inclusive),
        // not the whole stream.
        assertEquals("bytes=0-131071", server.takeRequest().getHeader("Range"))
        @Suppress("UNCHECKED_CAST")
        val cache = Warm::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(null) as ConcurrentHashMap<String, Pair<String, Long>>
        // Back-dates the entry by 240 001 ms, one millisecond past four minutes, so the next get
        // must treat it as expired; the reflection read assumes cache is a static map of URL to
        // (target, time).
        cache[u] = cache[u]!!.first to System.currentTimeMillis() - 240_001
        assertNull(Warm.get(u))
        Warm.go(u)
        waitFor { Warm.get(u) != null }
        Warm.drop(u)
        assertNull(Warm.get(u))
    }

    @Test fun pingPostsPresenceThenEachNewChannel() {
        resetState()
        server.panel { json("") }
        Ping.setup(RuntimeEnvironment.getApplication(), server.url("").toString().trimEnd('/'), TOKEN)
        val first = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /app/ping", "${first.method} ${first.path}")
        assertEquals(TOKEN, JSONObject(first.body.readUtf8()).getString("token"))
        Ping.ch("TF1")
        // The channel name is sent under the empty JSON key.
        assertEquals("TF1", JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).getString(""))
        Ping.ch("TF1")
        // Sending the same channel again must post nothing within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test fun pingSendsNothingWithoutAFullToken() {
        resetState()
        // "court" is far shorter than the 64-character TOKEN, so neither setup nor ch may reach
        // the server.
        Ping.setup(RuntimeEnvironment.getApplication(), server.url("").toString(), "court")
        Ping.ch("M6")
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }
}
