/*
 * Tests LiveStore.load and Variants. They check how the loaded JSON fills the channels,
 * categories, colours and flags, and how channel names are grouped into a main with its variants.
 * They also check that ordered categories keep their first channel and that titles are cleaned.
 */
package app.atom.promax3

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {
    /**
     * Test channel with an empty logo, no archive and url "u" + id, which keeps the expected
     * variant rows short.
     */
    private fun ch(id: String, name: String, cat: String = "s") = LiveActivity.Ch(id, name, "", cat, false, "u$id")

    @Test fun loadGroupsChannelsAndReadsColours() {
        // Channels are rows of [id, name, logo, category, archive 0/1, url].
        LiveStore.load("""{"chans":[["1","A","","x",1,"http://a"],["2","B","","y",0,""],["3","C","","x",0,""]],"server":"http://s",
            "":"m3u8","xtream":false,"catsB":[{"":"#ff0000,#00ff00","name":"Rouge"},{"":"x","name":"X"}],"ordered":["x"]}""")
        assertEquals(listOf("1", "3"), LiveStore.byCat["x"]!!.map { it.id })
        assertEquals(true to "http://a", LiveStore.chans[0].arch to LiveStore.chans[0].url)
        // A valid two-colour string gives those colours, and an unreadable one gives the fixed
        // default pair.
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xff334488.toInt(), 0xff111833.toInt()),
            LiveStore.catsB.flatMap { listOf(it.c1, it.c2) })
        assertEquals(listOf("m3u8", "false", "[x]"), listOf(LiveStore.ext, "${LiveStore.xtream}", "${Variants.ordered}"))
        assertEquals(true, LiveStore.ready)
    }

    @Test fun hdVersionLeadsItsGroup() {
        // ordered is shared state, so it is reset before grouping.
        Variants.ordered = emptySet()
        val g = Variants.group(listOf(ch("1", "TF1 FHD"), ch("2", "TF1 HD"), ch("3", "TF1 SD"), ch("4", "M6")))
        // The HD version becomes the main over FHD and SD, and its name is cleaned to TF1.
        assertEquals(listOf("2" to "TF1", "4" to "M6"), g.mains.map { it.id to it.name })
        assertEquals(listOf("1", "2", "3"), g.vars["2"]!!.map { it.id })
        val j = JSONArray(Variants.toJson(g, g.mains) { it.url })
        assertEquals(2, j.length())
        // A variant row holds the name, url, id, logo and replay flag as 0/1.
        assertEquals("""["TF1 SD","u3","3","",0]""", j.getJSONArray(0).getJSONArray(2).toString())
        assertEquals(0, j.getJSONArray(1).length())
    }

    @Test fun beinPacksAndMaxStayApart() {
        Variants.ordered = emptySet()
        val g = Variants.group(listOf(ch("a", "beIN SPORTS MAX 1 HD"), ch("b", "beIN SPORTS 1 FHD"), ch("c", "beIN SPORTS 1 HD"),
            ch("d", "beIN SPORTS EN 1"), ch("e", "b e i n SPORTS EN 1 HD"), ch("f", "beIN 03 MAX"), ch("g", "beIN SPORTS 3 MAX HD")))
        // MAX channels are grouped apart from the plain ones, and EN apart from the others; the
        // MAX name is rewritten.
        assertEquals(listOf("c" to "beIN SPORTS 1", "e" to "beIN SPORTS EN 1", "f" to "beIN SPORTS MAX 3"), g.mains.map { it.id to it.name })
        assertEquals(listOf("b", "c", "a"), g.vars["c"]!!.map { it.id })
    }

    @Test fun orderedCategoryKeepsItsFirstChannel() {
        Variants.ordered = setOf("ar")
        val g = Variants.group(listOf(ch("1", "MBC 1 FHD", "ar"), ch("2", "MBC 1 HD", "ar")))
        // In an ordered category the first channel stays the main, even when it is the FHD one.
        assertEquals("1", g.mains.single().id)
        Variants.ordered = emptySet()
    }

    @Test fun titlesAreCleaned() {
        assertEquals("France 2", Variants.title("France 2 |HEVC| (FHD)"))
        // Accents and quality tags are removed, but a name made only of a tag stays as it is.
        assertEquals("Tele Matin", Variants.title("Télé Matin HD"))
        assertEquals("HD", Variants.title("HD"))
    }
}
