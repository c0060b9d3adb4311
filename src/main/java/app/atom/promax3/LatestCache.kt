/*
 * Keeps per-key lists of JSON items in memory with their fetch times, mirrored to one JSON file
 * per key in the app's files directory. get serves memory first and falls back to the file.
 * refresh runs at most one background fetch per kind, stores a sorted 24-item list under the kind
 * and up to 150 unsorted items under kind plus "_all", saves both, then calls the callback.
 */
package app.atom.promax3

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object LatestCache {
    /**
     * Three hours in milliseconds: 3 × 60 × 60,000 = 10,800,000.
     */
    const val FRESH = 3 * 60 * 60_000L
    val list = ConcurrentHashMap<String, List<JSONObject>>()
    val at = ConcurrentHashMap<String, Long>()
    private val busy = ConcurrentHashMap.newKeySet<String>()

    /**
     * A key with no recorded time counts as 0, so it is always stale.
     */
    fun stale(k: String): Boolean = System.currentTimeMillis() - (at[k] ?: 0L) > FRESH

    private fun file(ctx: Context, k: String) = File(ctx.filesDir, "latest_$k.json")

    fun save(ctx: Context, k: String) {
        val l = list[k] ?: return
        runCatching {
            val arr = JSONArray(); l.forEach { arr.put(it) }
            file(ctx, k).writeText(JSONObject().put("at", at[k] ?: 0L).put("l", arr).toString())
        }
    }

    fun get(ctx: Context, k: String): List<JSONObject>? {
        // An empty in-memory list falls through to the file.
        list[k]?.takeIf { it.isNotEmpty() }?.let { return it }
        runCatching {
            val f = file(ctx, k); if (!f.exists()) return null
            val j = JSONObject(f.readText())
            val arr = j.getJSONArray("l")
            val l = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // The file's time is used only when memory holds none, so a newer in-memory time is
            // kept.
            if (l.isNotEmpty()) { list[k] = l; if (!at.containsKey(k)) at[k] = j.optLong("at"); return l }
        }
        return null
    }

    fun refresh(ctx: Context, api: String, kind: String, done: ((List<JSONObject>) -> Unit)? = null): Boolean {
        // add returns false while this kind is already refreshing.
        if (!busy.add(kind)) return false
        val app = ctx.applicationContext
        Thread {
            try {
                val fresh = LatestFetch.top(api, kind, 150)
                if (fresh.isNotEmpty()) {
                    val now = System.currentTimeMillis()
                    // newest year first, then most recently added / modified
                    val sorted = fresh.take(24).sortedWith(
                        compareByDescending<JSONObject> { LatestFetch.year(it) }
                            .thenByDescending { LatestFetch.stamp(it) }
                    )
                    // The "_all" list keeps the fetched order, unlike the sorted list.
                    list[kind + "_all"] = fresh.take(150); at[kind + "_all"] = now
                    list[kind] = sorted; at[kind] = now
                    save(app, kind); save(app, kind + "_all")
                }
                // The callback runs on the background thread, and on failure receives the previous
                // list or an empty one.
                done?.invoke(list[kind] ?: emptyList())
            } catch (_: Throwable) {
                done?.invoke(list[kind] ?: emptyList())
            } finally {
                // Clearing busy here lets a later refresh run after a failed fetch.
                busy.remove(kind)
            }
        }.start()
        return true
    }
}
