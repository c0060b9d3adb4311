/*
 * Runs LiveActivity under Robolectric against a MockWebServer panel and waits for BubbleView to
 * replace the loader. It checks that the live state is loaded and prefetched with exactly one
 * ping. It also checks that a failing /app/live shows the HTTP reason and finishes, that OK on the
 * first bubble starts PlayerActivity with grouped channels and variants, and that the Films bubble
 * opens VodActivity.
 */
package app.atom.promax3

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Toast
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    @get:Rule val server = MockWebServer()

    private fun start(): LiveActivity {
        // The base URL has its trailing slash removed, the same form used for base in the URL
        // assertions.
        resetState(server.url("").toString().trimEnd('/'))
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // setup() returns before the worker thread finishes, so the test waits for the wheel.
        waitFor { a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is LiveActivity.BubbleView }
        return a
    }

    @Test fun loadsLiveStatePrefetchesAndPings() {
        server.panel()
        start()
        assertEquals(listOf("1", "2", "3"), LiveStore.byCat["fr"]!!.map { it.id })
        // Waits for two finished prefetches, after which both latest lists are filled.
        waitFor { Prefetch.done == 2 }
        assertEquals(13, LatestCache.list["movie_all"]!!.size)
        assertEquals(13, LatestCache.list["series"]!!.size)
        waitFor { server.requestCount >= 6 }   // live, 2 x (catégories + liste), ping
        // takeRequest returns the recorded requests in order; exactly one is the ping, and its
        // body carries the token.
        val paths = (1..server.requestCount).map { server.takeRequest() }
        val ping = paths.first { it.path == "/app/ping" }
        assertTrue(ping.body.readUtf8().contains(TOKEN))
        assertEquals(1, paths.count { it.path == "/app/ping" })
    }

    @Test fun failedLoadShowsReasonAndFinishes() {
        server.panel { if (it.path!!.contains("/app/live")) MockResponse().setResponseCode(500) else null }   // seul /app/live échoue, pas le ping du démarrage
        resetState(server.url("").toString())
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // finish runs on the UI thread after the worker fails, so the test waits for it.
        waitFor { a.isFinishing }
        assertEquals("Chargement impossible : HTTP 500", ShadowToast.getTextOfLatestToast())
    }

    @Test fun okOnCategoryPlaysItsGroupedChannels() {
        server.panel()
        val a = start()
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        val i = shadowOf(a).nextStartedActivityForResult.intent
        val base = server.url("").toString().trimEnd('/')
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        // The three channels of category fr become two mains; channel 2 is a variant of TF1 and
        // appears only in the variants JSON.
        assertArrayEquals(arrayOf("TF1", "M6"), i.getStringArrayExtra("titles"))
        assertArrayEquals(arrayOf("$base/live/u/p/1.ts", "$base/live/u/p/3.ts"), i.getStringArrayExtra("urls"))
        assertArrayEquals(booleanArrayOf(true, false), i.getBooleanArrayExtra("replay"))
        val v = JSONArray(i.getStringExtra("variants"))
        assertEquals("$base/live/u/p/2.ts", v.getJSONArray(0).getJSONArray(1).getString(1))
        // M6 has no variants, so its entry is an empty array.
        assertEquals(0, v.getJSONArray(1).length())
    }

    @Test fun filmsBubbleOpensVod() {
        server.panel()
        val a = start()
        // Two lefts from index 0 wrap to size − 2, the Films bubble.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("movie", shadowOf(a).nextStartedActivity.getStringExtra("kind"))
    }
}
