/*
 * Tests the reminder overlay that Remind attaches to the app's activities, with time moved on the
 * main looper's fake clock. A match entry that is due shows a banner and plays a beep. It also
 * marks itself done in the mxrem preferences, and on OK it starts playback of its channel list. A
 * prayer entry hides after its hide delay. An entry stays undone while no activity is resumed, and
 * BACK closes the banner without finishing the activity.
 */
package app.atom.promax3

import android.content.Intent
import android.media.ToneGenerator
import android.view.KeyEvent
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class RemindTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    /**
     * t is 210 000 ms (3.5 min) ahead and shown as "3 min"; fire is 1 s in the past, so the entry
     * is due at once.
     */
    private val match = """[{"t":${now + 210_000},"fire":${now - 1000},"title":"PSG-OM","sub":"Ligue 1",
        "play":{"url":"http://x/1","title":"PSG","urls":["http://x/1","http://x/2"],"titles":["A","B"],"ids":["1","2"],"logos":["",""]}}]"""

    @Before fun hook() { resetState(); Remind.hook(app) }

    /**
     * Only builds the activity; each test chooses how far to take it through its lifecycle.
     */
    private fun front() = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra("url", "http://127.0.0.1:9/v.mp4"))
    private fun tick(s: Long) = shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(s))

    @Test fun matchBannerWithToneThenOkPlays() {
        val a = front().setup().get()
        Remind.set(app, match)
        tick(1)
        assertTrue(texts(a.window.decorView).containsAll(listOf("PSG-OM commence dans 3 min", "Ligue 1", "OK = regarder")))
        // Expects a 20 ms TONE_PROP_BEEP as the most recent tone.
        assertEquals(ToneGenerator.TONE_PROP_BEEP to 20L, ShadowToneGenerator.getPlayedTones().last().let { it.type() to it.duration().toMillis() })
        assertTrue(JSONArray(app.getSharedPreferences("mxrem", 0).getString("list", "")).getJSONObject(0).getBoolean("done"))
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        val i = shadowOf(a).nextStartedActivityForResult.intent
        assertArrayEquals(arrayOf("A", "B"), i.getStringArrayExtra("titles"))
        // The entry gives no replay array, yet one with one slot per URL (2) must reach the
        // player.
        assertEquals("http://x/1" to 2, i.getStringExtra("url") to i.getBooleanArrayExtra("replay")!!.size)
        // OK must also finish the activity that was in front.
        assertTrue(a.isFinishing)
        assertFalse("OK = regarder" in texts(a.window.decorView))
    }

    @Test fun prayerHidesAfterItsTime() {
        val a = front().setup().get()
        // hide is 10 000 ms, so the banner must still show after 1 s plus 9 s and disappear on the
        // next second.
        Remind.setPrayers(app, """[{"t":$now,"title":"Icha","hide":10000}]""")
        tick(1)
        assertTrue(texts(a.window.decorView).containsAll(listOf("\uD83D\uDD4C", "Icha", "OK = fermer")))
        tick(9)
        assertTrue("Icha" in texts(a.window.decorView))
        tick(1)   // 10 s après son apparition
        assertFalse("Icha" in texts(a.window.decorView))
    }

    @Test fun withNoActivityInFrontTheEntryWaitsThenBackCloses() {
        // The activity is paused before the entry is set, so no activity is in front when the
        // entry falls due.
        val c = front().setup().pause()
        Remind.set(app, match)
        tick(1)
        // Having no done flag means the entry is kept for later.
        assertFalse(JSONArray(app.getSharedPreferences("mxrem", 0).getString("list", "")).getJSONObject(0).has("done"))
        val a = c.resume().get()
        // After resuming, 30 s on the clock lets the waiting entry show on the activity now in
        // front.
        tick(30)
        assertTrue("PSG-OM commence dans 3 min" in texts(a.window.decorView))
        key(a, KeyEvent.KEYCODE_BACK)
        // BACK closes only the banner; the activity must not finish.
        assertFalse("PSG-OM commence dans 3 min" in texts(a.window.decorView) || a.isFinishing)
    }
}
