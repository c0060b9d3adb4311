/*
 * Drives PlayerActivity with remote keys under Robolectric, against a mock panel that answers
 * every /c and /v path. In live mode, DPAD_UP zaps through three channels and wraps around. Each
 * zap shows a banner, pings the new channel and warms the neighbouring URLs. DPAD_RIGHT switches
 * to the channel's next variant. In VOD mode there is no zapping, and a playback error drops the
 * warmed URL, shows a toast and hides the spinner.
 */
package app.atom.promax3

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val server = MockWebServer()
    private fun u(p: String) = server.url(p).toString()

    @Before fun serve() {
        resetState(u("").trimEnd('/'))
        // Other paths return null, so the panel's default routes answer them, including the
        // /app/ping requests that pingOf reads.
        server.panel { r -> if (r.path!!.startsWith("/c") || r.path!!.startsWith("/v")) json("ts") else null }
    }

    /**
     * Starts at index 1 (T2). The variants JSON gives channel 1 an HD entry at its own URL and an
     * FHD entry at /v1. Only channel 2 is marked as replayable.
     */
    private fun player(live: Boolean): PlayerActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("live", live).putExtra("index", 1)
            .putExtra("urls", arrayOf(u("/c0"), u("/c1"), u("/c2"))).putExtra("titles", arrayOf("T1", "T2", "T3"))
            .putExtra("ids", arrayOf("0", "1", "2")).putExtra("logos", arrayOf("", "", "")).putExtra("replay", booleanArrayOf(false, false, true))
            .putExtra("variants", """[[],[["T2 HD","${u("/c1")}","1","",0],["T2 FHD","${u("/v1")}","9","",1]],[]]""")
        return Robolectric.buildActivity(PlayerActivity::class.java, i).setup().get()
    }

    // pings reçus dans l'ordre d'arrivée, jusqu'au premier qui porte cette chaîne
    private fun pingOf(ch: String) = generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }
        .first { it.path == "/app/ping" && JSONObject(it.body.readUtf8()).getString("") == ch }

    /**
     * Assumes the content root's first child is the VideoView and its second the spinner.
     */
    private fun root(a: PlayerActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun video(a: PlayerActivity) = shadowOf(root(a).getChildAt(0) as VideoView)

    @Test fun zapsWithBannerPingAndWarmNeighbours() {
        val a = player(true)
        assertEquals(u("/c1"), video(a).videoURIString)
        assertTrue("T2" in texts(a.window.decorView))
        Ping.setup(a.application, u("").trimEnd('/'), TOKEN)
        pingOf("T2")   // présence au démarrage, reçue avant le zap
        // Up from index 1 goes to index 2 (/c2), and the banner shows the 1-based number "3." with
        // T3.
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(u("/c2"), video(a).videoURIString)
        assertTrue(texts(a.window.decorView).containsAll(listOf("3.", "T3", "\uD83D\uDD58")))
        // From index 2 of 3, both neighbours are warmed: c1 below and c0 through the wrap-around.
        waitFor { Warm.get(u("/c1")) != null && Warm.get(u("/c0")) != null }
        pingOf("T3")
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(u("/c0"), video(a).videoURIString)   // en boucle
    }

    @Test fun variantStepPlaysTheVariant() {
        val a = player(true)
        // From T2 HD (/c1), right steps to the FHD variant at /v1, while the banner number stays
        // "2.".
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(u("/v1"), video(a).videoURIString)
        assertTrue(texts(a.window.decorView).containsAll(listOf("2.", "T2 FHD")))
    }

    @Test fun vodErrorDropsWarmedUrlWithoutZapOrBanner() {
        // Warms the URL before opening, so the test can check that the error path removes it.
        Warm.go(u("/c1"))
        val a = player(false)
        waitFor { Warm.get(u("/c1")) != null }
        // In VOD mode DPAD_UP keeps the same URL and brings up no banner.
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(u("/c1"), video(a).videoURIString)
        assertFalse("T2" in texts(a.window.decorView))
        // Simulates a media error with what = 1 and extra = 0; the MediaPlayer argument is null.
        video(a).onErrorListener.onError(null, 1, 0)
        assertNull(Warm.get(u("/c1")))
        assertEquals("Lecture impossible", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, root(a).getChildAt(1).visibility)   // AtomSpinner
    }
}
