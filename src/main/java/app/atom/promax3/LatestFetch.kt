/*
 * Downloads a movie or series list from an API URL and returns up to n of the newest entries.
 * readObj turns each array element into a JSONObject one at a time as the JSON streams in. Each
 * entry's category id is looked up in a map built from the French-named categories plus the ids
 * stored per kind by setExtra. That decides which of three bounded min-heaps the entry enters. top
 * returns the French-and-recent heap, then the all-French heap, then the unfiltered heap,
 * depending on which holds at least 12 entries. setExtra also removes the kind's entries from
 * LatestCache.at whenever its id set changes.
 */
package app.atom.promax3

import android.util.JsonReader
import android.util.JsonToken
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object LatestFetch {
    private val extra = ConcurrentHashMap<String, Set<String>>()
    /**
     * Falls back to "last_modified" only when "added" is missing or empty. A non-numeric value
     * gives 0, so that entry counts as oldest and is the first one polled from a heap.
     */
    internal fun stamp(o: JSONObject): Long =
        (o.optString("added").ifEmpty { o.optString("last_modified") }).toLongOrNull() ?: 0L

    /**
     * Numbers are read as strings, so a stamp such as "1700000000" stays text, and stamp and year
     * parse it later.
     */
    private fun readValue(r: JsonReader): Any {
        return when (r.peek()) {
            JsonToken.BEGIN_OBJECT -> readObj(r)
            JsonToken.BEGIN_ARRAY -> {
                val a = JSONArray(); r.beginArray(); while (r.hasNext()) a.put(readValue(r)); r.endArray(); a
            }
            JsonToken.STRING -> r.nextString()
            JsonToken.NUMBER -> r.nextString()
            JsonToken.BOOLEAN -> r.nextBoolean()
            JsonToken.NULL -> { r.nextNull(); JSONObject.NULL }
            else -> r.nextString()
        }
    }

    fun readObj(r: JsonReader): JSONObject {
        val o = JSONObject(); r.beginObject()
        while (r.hasNext()) { val k = r.nextName(); o.put(k, readValue(r)) }
        r.endObject(); return o
    }

    /**
     * A null array clears the set, and empty ids are dropped. The cache is invalidated only when
     * the set really changes, so repeating the same call keeps the cached lists.
     */
    fun setExtra(kind: String, a: JSONArray?) {
        val s = if (a == null) emptySet() else (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }.toSet()
        if ((extra[kind] ?: emptySet<String>()) != s) {
            extra[kind] = s
            LatestCache.at.remove(kind)
            LatestCache.at.remove("${kind}_all")
        }
    }

    /**
     * The non-letter guards make the marker a whole token: "VF" or "Films FR" match, but "free"
     * does not match "fr".
     */
    private val FR_CAT = Regex("(^|[^a-z])(fr|fra|french|france|fran[cç]ais|vf|vff|vostfr)([^a-z]|$)", RegexOption.IGNORE_CASE)
    /**
     * The year part matches 2025 through 2039.
     */
    private val NEW_CAT = Regex("nouveaut|new|r[eé]cent|20(2[5-9]|3\\d)", RegexOption.IGNORE_CASE)
    /**
     * Maps category_id to whether that French category also counts as new. runCatching swallows
     * any network or parse failure and returns what was collected so far, which may be empty.
     */
    private fun frCats(api: String, kind: String): Map<String, Boolean> {
        val out = HashMap<String, Boolean>()
        runCatching {
            val act = if (kind == "movie") "get_vod_categories" else "get_series_categories"
            val c = URL("$api&action=$act").openConnection() as HttpURLConnection
            c.connectTimeout = 10000; c.readTimeout = 20000
            try {
                val arr = JSONArray(c.inputStream.bufferedReader().readText())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val name = o.optString("category_name"); if (FR_CAT.containsMatchIn(name)) out[o.optString("category_id")] = NEW_CAT.containsMatchIn(name)
                }
            } finally {
                c.disconnect()
            }
        }
        return out
    }

    // Min-heap on the stamp, so polling drops the oldest entry once it holds more than n.
    private fun heapOf(n: Int) = PriorityQueue<Pair<Long, JSONObject>>(n + 1, compareBy { it.first })
    /**
     * With n = 150, the 151st add polls the lowest stamp, so the heap keeps the 150 newest
     * entries.
     */
    private fun addToHeap(n: Int, h: PriorityQueue<Pair<Long, JSONObject>>, p: Pair<Long, JSONObject>) {
        h.add(p); if (h.size > n) h.poll()
    }

    fun top(api: String, kind: String, n: Int = 150): List<JSONObject> {
        // Extra ids join as non-new categories, and getOrPut keeps a true already set by frCats.
        val cats = HashMap<String, Boolean>(frCats(api, kind)); extra[kind]?.forEach { cats.getOrPut(it) { false } }
        // Entries from last year onward count as recent; in 2025 this is 2024.
        val minYear = Calendar.getInstance().get(Calendar.YEAR) - 1
        val action = if (kind == "movie") "get_vod_streams" else "get_series"
        val conn = URL("$api&action=$action").openConnection() as HttpURLConnection
        conn.connectTimeout = 10000; conn.readTimeout = 45000
        val frHeap = heapOf(n); val allHeap = heapOf(n); val unkHeap = heapOf(n)
        try {
            conn.inputStream.bufferedReader().use { br ->
                val jr = JsonReader(br)
                // A body that is not an array gives an empty list, and the finally block still
                // disconnects.
                if (jr.peek() != JsonToken.BEGIN_ARRAY) return emptyList()
                jr.beginArray()
                while (jr.hasNext()) {
                    if (jr.peek() != JsonToken.BEGIN_OBJECT) { jr.skipValue(); continue }
                    val o = readObj(jr)
                    o.put("_kind", kind)
                    val pair = stamp(o) to o
                    // Every entry enters unkHeap. Only entries in a known category enter allHeap.
                    // frHeap also requires a new category or a year of at least minYear.
                    addToHeap(n, unkHeap, pair)
                    val isNew = cats[o.optString("category_id")]
                    if (isNew != null) {
                        addToHeap(n, allHeap, pair)
                        if (isNew || year(o) >= minYear) addToHeap(n, frHeap, pair)
                    }
                }
                jr.close()
            }
        } finally {
            conn.disconnect()
        }
        // The unfiltered heap is the fallback when neither French heap reaches 12 entries.
        val top = when {
            frHeap.size >= 12 -> frHeap
            cats.isNotEmpty() && allHeap.size >= 12 -> allHeap
            else -> unkHeap
        }
        // Sorts by year, newest first, with ties broken by stamp, so entries whose year is 0 come
        // last.
        return top.sortedWith(compareByDescending<Pair<Long, JSONObject>> { year(it.second) }.thenByDescending { it.first }).map { it.second }
    }

    /**
     * Tries the first four characters of "year" if they fall in 1900..2100, then the first 19xx or
     * 20xx in the release-date fields, then "(yyyy)" in the name. For example, name "Film (2023)"
     * with an empty year gives 2023; if nothing matches, the result is 0.
     */
    fun year(o: JSONObject): Int {
        o.optString("year").take(4).toIntOrNull()?.let { if (it in 1900..2100) return it }
        Regex("(19|20)\\d\\d").find(o.optString("releaseDate") + " " + o.optString("release_date") + " " + o.optString("releasedate"))?.let { return it.value.toInt() }
        Regex("\\(((19|20)\\d\\d)\\)").find(o.optString("name"))?.let { return it.groupValues[1].toInt() }
        return 0
    }
}
