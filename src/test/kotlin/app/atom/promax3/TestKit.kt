package app.atom.promax3

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Aides de test : état partagé remis à zéro, attente du fil principal, faux panneau IPTV.
val TOKEN = "t".repeat(64)

fun waitFor(cond: () -> Boolean) {
    repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
    throw AssertionError("condition jamais remplie")
}

// v et toutes les vues qu'il contient ; textes affichés sous v
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

fun texts(v: View): List<String> = views(v).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

// appui complet sur une touche, comme la télécommande ; true si l'appui a été consommé
fun key(a: Activity, code: Int): Boolean =
    a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }

fun json(body: String) = MockResponse().setBody(body)

private fun set(o: Any, field: String, v: Any?) = o.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, v)

// Les objets Kotlin survivent d'un test à l'autre dans le bac à sable Robolectric.
fun resetState(api: String = "") {
    LiveStore.ready = false
    set(Ping, "started", false); set(Ping, "channel", ""); set(Ping, "activeCount", 1)
    set(Remind, "hooked", false); set(Remind, "banner", null); set(Remind, "curPlay", null); set(Remind, "top", null)
    LatestCache.list.clear(); LatestCache.at.clear()
    RuntimeEnvironment.getApplication().getSharedPreferences("atom", Context.MODE_PRIVATE).edit()
        .putString("api", api).putString("token", TOKEN).putString("player", "atom").commit()
    LiveStore.server = api; LiveStore.user = "u"; LiveStore.pass = "p"
    BgPhoto.url = "$api/img/fond.png"   // jamais l'adresse externe par défaut
}

val YEAR = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)

fun film(i: Int, year: Int = YEAR, cat: String = "7") =
    """{"stream_id":"$i","series_id":"$i","name":"Film $i","category_id":"$cat","year":"$year","added":"$i","container_extension":"mp4"}"""

fun live(base: String) = """{"chans":[["1","TF1 HD","$base/img/tf1.png","fr",1,""],["2","TF1 FHD","","fr",0,""],
    ["3","M6","","fr",0,""],["4","BFM","","news",0,""]],"server":"$base","user":"u","pass":"p","":"ts",
    "catsB":[{"":"fr","name":"France","label":true},{"":"news","name":"Infos"}],"ordered":[]}"""

// Répond comme le backend et le panneau ; chaque requête est gardée dans server.takeRequest().
fun MockWebServer.panel(extra: (RecordedRequest) -> MockResponse? = { null }): MockWebServer {
    val base = url("").toString().trimEnd('/')
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            extra(request)?.let { return it }
            val u = request.requestUrl!!
            val body = when {
                u.encodedPath == "/app/live" -> live(base)
                u.encodedPath == "/app/ping" -> ""
                else -> when (u.queryParameter("action")) {
                    "get_vod_categories", "get_series_categories" -> """[{"category_id":"7","category_name":"FR | Films"}]"""
                    "get_vod_streams", "get_series" -> (1..13).joinToString(",", "[", "]") { film(it) }
                    else -> return MockResponse().setResponseCode(404)
                }
            }
            return MockResponse().setBody(body)
        }
    }
    return this
}
