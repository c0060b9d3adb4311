package app.atom.promax3

import android.content.Context

import com.bumptech.glide.Glide

// Préchargement en arrière-plan des plus récents (films / séries) : jusqu'à 150 titres
// par catégorie mis en cache, et préchargement des affiches des 24 premiers.
object Prefetch {
    @Volatile var done = 0   // nombre de catégories traitées (0 à 2)

    fun latest(ctx: Context) {
        done = 0
        val app = ctx.applicationContext
        Thread {
            for (kind in listOf("movie", "series")) {
                try {
                    if (LiveStore.server.isEmpty()) throw Exception("pas de serveur")
                    val api = LiveStore.api()
                    val tops = LatestFetch.top(api, kind, 150)
                    val shown = tops.take(24)
                    // Les 150 en cache, puis les 24 affichés
                    LatestCache.list[kind + "_all"] = tops.take(150)
                    LatestCache.at[kind + "_all"] = System.currentTimeMillis()
                    if (shown.isNotEmpty()) {
                        LatestCache.list[kind] = shown
                        LatestCache.at[kind] = System.currentTimeMillis()
                        LatestCache.save(app, kind)
                        LatestCache.save(app, kind + "_all")
                    }
                    // Préchargement des affiches affichées
                    for (m in shown) {
                        val icon = m.optString(if (kind == "movie") "stream_icon" else "cover")
                        if (icon.startsWith("http")) try {
                            Glide.with(app).load(icon).preload()
                        } catch (e: Throwable) {}
                    }
                } catch (e: Throwable) { }
                done++
            }
        }.start()
    }
}
