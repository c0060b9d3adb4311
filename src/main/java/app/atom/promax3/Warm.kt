/*
 * Prefetches the first 128 KiB of a URL on one background thread and remembers the URL that
 * request finally resolved to, so `get` can return it for 240 seconds afterwards. `go` queues the
 * fetch, `get` reads the result and `drop` forgets it. Requests run one at a time, in the order
 * they were queued.
 */
package app.atom.promax3

import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object Warm {
    // Requested URL -> (final URL after redirects, time it was warmed)
    private val cache = ConcurrentHashMap<String, Pair<String, Long>>()
    private val executor = Executors
        .newSingleThreadExecutor()

    fun go(u: String) {
        if (!u.startsWith("http")) return
        val entry = cache[u]
        // A fresh entry, under 240000 ms (4 minutes) old, means the URL was warmed recently, so no
        // request is queued.
        if (entry != null &&
            System.currentTimeMillis() - entry.second < 240_000
        ) return
        executor.execute {
            try {
                Net.client.newCall(
                    Request.Builder()
                        .url(u)
                        .header("Range", "bytes=0-131071")
                        .header("User-Agent", "AtomProMax3")
                        .build()
                ).execute().use { r ->
                    if (r.code in 200..299) {
                        // Only 2xx responses are stored. `r.request.url` is the last request
                        // OkHttp made, so it holds the address after any redirects.
                        cache[u] =
                            r.request.url.toString() to System
                                .currentTimeMillis()
                        // Buffers up to 131072 bytes of the body, the same size as the Range
                        // header. Then `use` closes the response.
                        r.body?.source()?.request(128 * 1024)
                    }
                }
                // Once more than 30 entries exist, ten keys are removed in the map's iteration
                // order. Any network or parse failure is swallowed, so nothing is cached for that
                // URL.
                if (cache.size > 30) {
                    cache.keys.take(10)
                        .forEach { cache.remove(it) }
                }
            } catch (_: Throwable) {
            }
        }
    }

    fun drop(u: String) {
        cache.remove(u)
    }

    fun get(u: String): String? {
        val entry = cache[u] ?: return null
        return if (
            System.currentTimeMillis() - entry.second < 240_000
        ) entry.first else null
    }
}
