/*
 * Holds the live-TV catalogue in process memory. load() parses one JSON document into a channel
 * list, a per-category index, two category lists and the panel credentials, then sets ready. Each
 * field is volatile and replaced whole, so another thread reads either the old value or the new
 * one. api() and stream() build panel URLs from server, user and pass, so they only make sense
 * after load().
 */
package app.atom.promax3

import android.graphics.Color
import android.net.Uri

import org.json.JSONArray
import org.json.JSONObject

// État live en mémoire du process.
object LiveStore {
    @Volatile var chans: List<LiveActivity.Ch> = listOf()
    @Volatile var byCat: Map<String, List<LiveActivity.Ch>> = mapOf()
    @Volatile var catsB: List<LiveActivity.Cat> = listOf()
    @Volatile var catsL: List<LiveActivity.Cat> = listOf()
    @Volatile var opts: JSONObject? = null
    @Volatile var server = ""; @Volatile var user = ""; @Volatile var pass = ""; @Volatile var ext = ""
    @Volatile var xtream = true
    @Volatile var resumed = false
    @Volatile var ready = false          // passe à true une fois load() terminé

    // URL player_api du panneau, identifiants compris
    fun api(): String = server + "/player_api.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(pass)

    // URL d'un flux du panneau : type "live", "movie" ou "series"
    fun stream(type: String, id: String, ext: String): String = "$server/$type/$user/$pass/$id.$ext"

    /**
     * Color.parseColor throws on text it cannot parse; the catch returns def instead, so an empty
     * string gives the fallback colour.
     */
    private fun color(s: String, def: Int): Int =
        try { Color.parseColor(s.trim()) } catch (_: Exception) { def }

    /**
     * A null array gives an empty list. The comma-split value supplies two colours, and a missing
     * part falls back to its fixed default.
     */
    fun parseCats(ca: JSONArray?): List<LiveActivity.Cat> {
        if (ca == null) return emptyList()
        return (0 until ca.length()).map {
            val c = ca.getJSONObject(it)
            val cols = c.optString("").split(",")
            LiveActivity.Cat(c.optString(""), c.optString("name"), c.optString("img"),
                c.optBoolean("label"), c.optString("", ""),
                color(cols.getOrNull(0) ?: "", 0xff334488.toInt()),
                color(cols.getOrNull(1) ?: "", 0xff111833.toInt()))
        }
    }

    fun load(json: String) {
        val root = JSONObject(json)
        val arr = root.optJSONArray("chans") ?: JSONArray()
        val cs = ArrayList<LiveActivity.Ch>(arr.length())
        val bc = HashMap<String, MutableList<LiveActivity.Ch>>()
        for (i in 0 until arr.length()) {
            // Entries that are not arrays are skipped without error.
            val a = arr.optJSONArray(i) ?: continue
            val ch = LiveActivity.Ch(a.optString(0), a.optString(1), a.optString(2),
                a.optString(3), a.optInt(4) == 1, a.optString(5))
            cs.add(ch)
            // Channels are grouped by category and keep their input order within each group.
            bc.getOrPut(ch.cat) { ArrayList() }.add(ch)
        }
        server = root.optString("server").trimEnd(*charArrayOf())
        user = root.optString("user"); pass = root.optString("pass")
        ext = root.optString("", "")
        xtream = root.optBoolean("xtream", true)
        catsB = parseCats(root.optJSONArray("catsB"))
        catsL = parseCats(root.optJSONArray("catsL"))
        val ordJ = root.optJSONArray("ordered")
        // Each load replaces Variants.ordered, and a missing array clears it.
        Variants.ordered = if (ordJ != null) (0 until ordJ.length()).map { ordJ.optString(it) }.toSet() else emptySet()
        chans = cs
        byCat = bc
        // ready is written last, so a thread that sees it true also sees the fields assigned
        // before it.
        ready = true
    }
}
