/*
 * Tests VodActivity's poster grid for movies and series against the mock panel. A cached "latest"
 * list shows at once, then the fetched list replaces it. A category sorts the newest year first,
 * then the newest added, with initials on each tile. Series seasons sort by number, and an episode
 * click plays its own file. Each vod() call resets shared state to the server's base URL and can
 * seed LatestCache before launch.
 */
package app.atom.promax3

import android.content.Intent
import android.widget.GridLayout
import android.widget.LinearLayout
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VodActivityTest {
    @get:Rule val server = MockWebServer()

    private fun vod(kind: String, cached: List<JSONObject>? = null): VodActivity {
        resetState(server.url("").toString().trimEnd('/'))
        // Only the list is seeded; LatestCache.at stays as resetState cleared it.
        cached?.let { LatestCache.list[kind] = it }
        return Robolectric.buildActivity(VodActivity::class.java, Intent(RuntimeEnvironment.getApplication(), VodActivity::class.java)
            .putExtra("kind", kind)).setup().get()
    }

    private fun grid(a: VodActivity) = views(a.window.decorView).filterIsInstance<GridLayout>().single()
    /**
     * A tile's name is taken as the last shown text inside each grid child.
     */
    private fun names(a: VodActivity) = grid(a).let { g -> (0 until g.childCount).map { texts(g.getChildAt(it)).last() } }
    /**
     * Clicks the first TextView whose text is exactly this string.
     */
    private fun pill(a: VodActivity, text: String) = views(a.window.decorView).first { it is android.widget.TextView && it.text == text }.performClick()

    @Test fun latestShowsTheCacheThenRefreshesIt() {
        // Delays the stream list by 500 ms, so the cached tile can be checked before the refresh
        // arrives.
        server.panel { r -> if (r.requestUrl!!.queryParameter("action") != "get_vod_streams") null
            else json((1..13).joinToString(",", "[", "]") { film(it) }).setBodyDelay(500, TimeUnit.MILLISECONDS) }
        val a = vod("movie", listOf(JSONObject(film(99))))   // sans date : périmé
        assertEquals(listOf("Film 99"), names(a))
        waitFor { names(a).size == 13 }
        // All 13 films share the current year and have added values 1 to 13, so the newest added,
        // Film 13, comes first.
        assertEquals("Film 13", names(a)[0])
    }

    @Test fun categoryNewestYearThenNewestAddedWithInitials() {
        // Film 1 has year 2001 while films 2 and 3 have the current YEAR, so the order is 3, then
        // 2 (by added), then 1.
        server.panel { r -> if (r.requestUrl!!.queryParameter("category_id") == "7") json("[${film(1, 2001)},${film(2)},${film(3)}]") else null }
        val a = vod("movie")
        waitFor { views(a.window.decorView).any { it is android.widget.TextView && it.text == "FR | Films" } }
        pill(a, "FR | Films")
        waitFor { names(a) == listOf("Film 3", "Film 2", "Film 1") }
        // The tile's first text is the initials of "Film 3".
        assertEquals("F3", texts(grid(a).getChildAt(0)).first())
        (grid(a).getChildAt(0) as LinearLayout).performClick()
        // The play URL is built as server/movie/user/pass/id.extension, using the u and p set by
        // resetState.
        assertEquals(server.url("/movie/u/p/3.mp4").toString(), shadowOf(a).nextStartedActivityForResult.intent.getStringExtra("url"))
    }

    @Test fun seriesSeasonsInOrderAndEpisodePlays() {
        fun ep(id: String) = """[{"id":"$id","title":"Ep $id","container_extension":"mkv"}]"""
        server.panel { r -> if (r.requestUrl!!.queryParameter("action") == "get_series_info")
            // Season keys arrive as 10, 2, 1 and must be listed 1, 2, 10, so they are sorted as
            // numbers, not as text.
            json("""{"episodes":{"10":${ep("100")},"2":${ep("20")},"1":${ep("10")}}}""") else null }
        val a = vod("series")
        waitFor { names(a).isNotEmpty() }
        (grid(a).getChildAt(0) as LinearLayout).performClick()
        waitFor { "Saison 10" in texts(a.window.decorView) }
        assertTrue(texts(a.window.decorView).containsAll(listOf("Saison 1", "Saison 2", "Saison 10", "♥")))
        assertEquals(listOf("Saison 1", "Saison 2", "Saison 10"), texts(a.window.decorView).filter { it.startsWith("Saison") })
        // The first season, Season 1, is selected by default.
        assertEquals(listOf("Ep 10"), names(a))
        pill(a, "Saison 10")
        assertEquals(listOf("Ep 100"), names(a))
        (grid(a).getChildAt(0) as LinearLayout).performClick()
        // The episode URL uses the series path and the episode's own container extension, mkv.
        assertEquals(server.url("/series/u/p/100.mkv").toString(), shadowOf(a).nextStartedActivityForResult.intent.getStringExtra("url"))
    }
}
