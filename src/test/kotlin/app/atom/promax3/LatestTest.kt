/*
 * Checks LatestFetch and LatestCache against a MockWebServer. The server answers category actions
 * with a category list and every other action with a stream list. The tests cover which films
 * enter the latest pool, the fallbacks for small pools, year parsing, the sorted and full lists a
 * refresh stores and later reads back from file, and the rule of one refresh per kind at a time.
 */
package app.atom.promax3

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LatestTest {
    @get:Rule val server = MockWebServer()
    private val api get() = server.url("/player_api.php?username=u&password=p").toString()
    private val cats = """[{"category_id":"7","category_name":"FR | Films"},{"category_id":"8","category_name":"VF Nouveautés"},
        {"category_id":"9","category_name":"EN | Movies"}]"""

    /**
     * The body is chosen by the action query parameter: an action ending in "categories" gets
     * cats, every other action gets streams.
     */
    private fun serve(cats: String, streams: String) = server.panel { r ->
        json(if (r.requestUrl!!.queryParameter("action")!!.endsWith("categories")) cats else streams)
    }

    /**
     * Clears the extra ids set in one test so they cannot affect the others.
     */
    @After fun clearExtra() = LatestFetch.setExtra("movie", null)

    @Test fun frenchPoolKeepsRecentFilmsAndNewCategories() {
        val old = film(50, 2001, "8")   // catégorie "nouveautés" : gardé malgré l'année
        // Twelve recent films, one old film in category 8, the old Film 60 and Film 70 in category
        // 9. The expected list is the twelve newest first, then Film 50, with Film 60 and Film 70
        // left out.
        val items = (1..12).map { film(it) } + old + film(60, 2001) + film(70, cat = "9")
        serve(cats, items.joinToString(",", "[", "]"))
        val top = LatestFetch.top(api, "movie")
        assertEquals((12 downTo 1).map { "Film $it" } + "Film 50", top.map { it.optString("name") })
        // Each kept item is tagged with _kind.
        assertEquals("movie", top[0].optString("_kind"))
    }

    @Test fun smallerPoolsFallBack() {
        // 1 récent français, 12 anciens : la réserve "catégories connues" sert
        serve(cats, ((1..12).map { film(it, 2001) } + film(13) + film(70, cat = "9")).joinToString(",", "[", "]"))
        assertEquals(13, LatestFetch.top(api, "movie").size)
        // moins de 12 connus : tout le flux
        serve(cats, ((1..3).map { film(it) } + (4..12).map { film(it, cat = "9") }).joinToString(",", "[", "]"))
        assertEquals(12, LatestFetch.top(api, "movie").size)
    }

    @Test fun nonArrayBodyGivesNothing() {
        // An error object instead of an array gives an empty list rather than an exception.
        serve("[]", """{"user_info":{"auth":0}}""")
        assertTrue(LatestFetch.top(api, "movie").isEmpty())
    }

    @Test fun extraIdsCountAsKnownAndDropTheCacheTimes() {
        // The cache times are set first to check that setExtra removes them.
        LatestCache.at["movie"] = 1L; LatestCache.at["movie_all"] = 1L
        LatestFetch.setExtra("movie", JSONArray(listOf("55", "")))
        assertFalse(LatestCache.at.containsKey("movie") || LatestCache.at.containsKey("movie_all"))
        // With no categories returned, category 55 counts as known only through the extra ids.
        serve("[]", ((1..12).map { film(it, cat = "55") } + film(70, cat = "9")).joinToString(",", "[", "]"))
        assertEquals(12, LatestFetch.top(api, "movie").size)
    }

    @Test fun yearFromFieldDateOrName() {
        // The year comes from the year field's prefix; year 3000 is rejected in favour of
        // releaseDate, then a year in parentheses in the name is used, and otherwise the result is
        // 0.
        assertEquals(2023, LatestFetch.year(JSONObject("""{"year":"2023-05"}""")))
        assertEquals(2019, LatestFetch.year(JSONObject("""{"year":"3000","releaseDate":"2019-02-01"}""")))
        assertEquals(1999, LatestFetch.year(JSONObject("""{"name":"Matrix (1999)"}""")))
        assertEquals(0, LatestFetch.year(JSONObject("""{"name":"Sans date"}""")))
    }

    @Test fun refreshStoresSortedAndFullListsAndFile() {
        val ctx = RuntimeEnvironment.getApplication()
        resetState()
        // Thirty films alternating between years: even ids get YEAR, odd ids YEAR − 1.
        serve(cats, (1..30).joinToString(",", "[", "]") { film(it, if (it % 2 == 0) YEAR else YEAR - 1) })
        var got: List<JSONObject>? = null
        assertTrue(LatestCache.refresh(ctx, api, "movie") { got = it })
        waitFor { got != null }
        // The sorted list keeps 24 of the 30 items, while movie_all keeps all 30.
        assertEquals(24, got!!.size)
        // année la plus récente d'abord, puis ajout le plus récent
        assertEquals(listOf("Film 30", "Film 28"), got!!.take(2).map { it.optString("name") })
        assertEquals(YEAR - 1, LatestFetch.year(got!!.last()))
        assertEquals(30, LatestCache.list["movie_all"]!!.size)
        assertFalse(LatestCache.stale("movie"))
        // Moving the time back past FRESH makes the entry stale; a kind never refreshed is stale
        // too.
        LatestCache.at["movie"] = System.currentTimeMillis() - LatestCache.FRESH - 1
        assertTrue(LatestCache.stale("movie") && LatestCache.stale("absent"))
        // Clearing memory makes get read the file written by the refresh.
        LatestCache.list.clear()
        assertEquals(24, LatestCache.get(ctx, "movie")!!.size)   // relu du fichier
    }

    @Test fun oneRefreshAtATimePerKind() {
        val ctx = RuntimeEnvironment.getApplication()
        // The delayed headers keep the first refresh running while the second one is tried.
        server.panel { json("[]").setHeadersDelay(300, TimeUnit.MILLISECONDS) }
        var calls = 0
        assertTrue(LatestCache.refresh(ctx, api, "series") { calls++ })
        // A second call for the same kind is refused while the first runs; after its callback, a
        // new one is accepted.
        assertFalse(LatestCache.refresh(ctx, api, "series") { calls++ })
        waitFor { calls == 1 }
        assertTrue(LatestCache.refresh(ctx, api, "series") { calls++ })
    }
}
