/*
 * Lists films or series from the panel API in LiveStore.api() and plays them through
 * PlayerActivity. A row of pills sits above a poster grid. The first pill shows the latest list
 * from LatestCache, and each other pill loads one category on a worker thread; the category list
 * itself arrives in the background after onCreate. Opening a series fetches get_series_info and
 * replaces the pills with one pill per season plus a ♥ pill. The episodes stay in series until
 * BACK restores the category pills and the last shown list. tab and series let a late result be
 * dropped when another pill or a series is showing.
 */
package app.atom.promax3

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Films ou séries (extra "kind") : pilule "Nouveautés", une pilule par catégorie, affiches.
class VodActivity : Activity() {
    var kind = "movie"
    /**
     * Recomputed from LiveStore on each access.
     */
    val api get() = LiveStore.api()
    private lateinit var root: FrameLayout
    private lateinit var pills: LinearLayout
    private lateinit var grid: GridLayout
    private var loader: View? = null
    private var cats = JSONArray()
    private var tab = ""                          // "" = Nouveautés, sinon id de catégorie
    /**
     * Last list drawn on the grid; it is redrawn when BACK leaves a series.
     */
    private var shown = listOf<JSONObject>()
    private var series: JSONObject? = null        // épisodes par saison de la série ouverte

    /**
     * Blocking fetch for worker threads. The body is returned whatever the status, and callers
     * treat a parse failure as empty or missing.
     */
    fun get(url: String): String = Net.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    // pixels d'un écran de 1080 de haut -> cet écran
    fun px(v: Float): Int = (v * resources.displayMetrics.heightPixels / 1080f).toInt()

    fun stamp(o: JSONObject): Long = LatestFetch.stamp(o)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        kind = intent.getStringExtra("kind") ?: "movie"
        root = FrameLayout(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(60f), px(40f), px(60f), 0) }
        pills = LinearLayout(this).apply { setPadding(0, px(10f), 0, px(30f)) }
        col.addView(HorizontalScrollView(this).apply { isFocusable = false; addView(pills) })
        // Columns fit the width minus 120 reference px of padding at 250 per poster, never fewer
        // than one: a 1920×1080 screen gives (1920 − 120)/250 = 7.
        grid = GridLayout(this).apply { columnCount = maxOf(1, (resources.displayMetrics.widthPixels - px(120f)) / px(250f)) }
        // Zero height with weight 1 gives the grid all the space below the pills.
        col.addView(ScrollView(this).apply { isFocusable = false; addView(grid) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(col)
        BgPhoto.into(this, root)
        setContentView(root)
        // No categories are known yet, so only the Nouveautés pill appears at first.
        mainPills()
        latest()
        Thread {
            // A failed request or a non-array body gives an empty category list, which leaves only
            // Nouveautés.
            val c = try { JSONArray(get(api + "&action=" + if (kind == "movie") "get_vod_categories" else "get_series_categories")) } catch (e: Exception) { JSONArray() }
            // Category pills are added only when no series is open, because the pill row then
            // holds the seasons.
            runOnUiThread { cats = c; if (series == null) catPills() }
        }.start()
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (Remind.onKey(this, e)) return true
        // BACK dans une série : retour aux catégories
        if (series != null && e.keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.action == KeyEvent.ACTION_UP) { series = null; mainPills(); show(shown) }
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    private fun mainPills() {
        pills.removeAllViews()
        // The Nouveautés pill takes focus, then one pill is appended per known category.
        pill("Nouveautés", true) { latest() }.requestFocus()
        catPills()
    }

    private fun catPills() {
        for (i in 0 until cats.length()) {
            // Entries that are not objects are skipped.
            val o = cats.optJSONObject(i) ?: continue
            pill(o.optString("category_name"), false) { category(o.optString("category_id")) }
        }
    }

    /**
     * Adds the pill to the row as a side effect and returns it, so mainPills can focus it.
     */
    private fun pill(text: String, main: Boolean, action: () -> Unit) = TextView(this).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(34f).toFloat())
        setPadding(px(40f), px(16f), px(40f), px(16f))
        isFocusable = true
        // PillGradient is called with the focus state to produce the background, again on every
        // focus change.
        val bg = PillGradient(main, this@VodActivity)
        background = bg(false)
        setOnFocusChangeListener { v, f -> v.background = bg(f) }
        setOnClickListener { action() }
        pills.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = px(20f) })
    }

    private fun loading(on: Boolean) {
        // Any current loader is removed first, so at most one is on screen.
        loader?.let { root.removeView(it) }
        loader = if (on) ClapLoader(this, if (kind == "movie") "Films" else "Séries").also { root.addView(it) } else null
    }

    /**
     * The cached list is shown at once if there is one. A refresh starts when there is none or it
     * is stale, and its result is shown only if Nouveautés is still selected and no series is
     * open.
     */
    private fun latest() {
        tab = ""
        val l = LatestCache.get(this, kind)
        if (l != null) show(l) else loading(true)
        // refresh returns false when it does not start, for example while one is already running
        // for this kind; the loader is then removed.
        if ((l == null || LatestCache.stale(kind)) &&
            !LatestCache.refresh(this, api, kind) { f -> runOnUiThread { loading(false); if (tab == "" && series == null) show(f) } }) loading(false)
    }

    private fun category(id: String) {
        // Set before the request, so a slower earlier category whose id no longer matches is not
        // shown.
        tab = id
        loading(true)
        Thread {
            // Read after the fetch to decide on the size warning.
            val failed = AtomicBoolean()
            // Sorting happens on the worker thread, before switching back to the UI thread.
            val l = CategoryFetch(this, failed)(id).sortedWith(ThenByStamp(YearDescending(), this))
            runOnUiThread {
                loading(false)
                if (tab == id && series == null) show(l)
                // The warning is shown even when the result itself is no longer displayed.
                if (failed.get()) Toast.makeText(this, "Catégorie trop grande pour cet appareil", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * Replaces the whole grid; films take their poster from stream_icon, series from cover.
     */
    private fun show(l: List<JSONObject>) {
        shown = l
        grid.removeAllViews()
        for (o in l) item(o.optString("name"), o.optString(if (kind == "movie") "stream_icon" else "cover")) { open(o) }
    }

    // Affiche, ou à défaut les initiales du nom, puis le nom.
    private fun item(name: String, poster: String, action: () -> Unit) {
        // Poster size of 230×330 reference px.
        val w = px(230f); val h = px(330f)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            setPadding(px(8f), px(8f), px(8f), px(8f))
            setOnFocusChangeListener { v, f -> v.setBackgroundColor(if (f) 0x55FFFFFF else 0) }
            setOnClickListener { action() }
        }
        if (poster.startsWith("http")) {
            box.addView(ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; Glide.with(this@VodActivity).load(poster).into(this) },
                LinearLayout.LayoutParams(w, h))
        } else {
            box.addView(TextView(this).apply {
                // Each non-empty word goes through InitialLetter and the results are joined
                // without a separator; the filter skips repeated spaces.
                text = name.split(" ").filter { it.isNotEmpty() }.joinToString("", transform = InitialLetter)
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, px(70f).toFloat())
                setBackgroundColor(0xFF1E293B.toInt())
            }, LinearLayout.LayoutParams(w, h))
        }
        box.addView(TextView(this).apply {
            text = name; maxLines = 2; setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(26f).toFloat())
        }, LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT))
        grid.addView(box)
    }

    /**
     * Films play at once from stream_id and container_extension, while series first need a network
     * call for their episodes.
     */
    private fun open(o: JSONObject) {
        if (kind == "movie") {
            play(LiveStore.stream("movie", o.optString("stream_id"), o.optString("container_extension")), o.optString("name"))
            return
        }
        loading(true)
        Thread {
            // Any failure gives null, and the UI block then only removes the loader.
            val info = try { JSONObject(get(api + "&action=get_series_info&series_id=" + Uri.encode(o.optString("series_id")))) } catch (e: Exception) { null }
            runOnUiThread {
                loading(false)
                // Without an episodes object the current grid stays.
                val eps = info?.optJSONObject("episodes") ?: return@runOnUiThread
                series = eps
                pills.removeAllViews()
                // Episode lists are keyed by season, and those keys are sorted with
                // SeasonNumberOrder.
                val seasons = eps.keys().asSequence().toList().sortedWith(SeasonNumberOrder())
                seasons.forEach { s -> pill("Saison $s", false, ShowSeasonAction(this, s)) }
                pill("♥", false, FavButtonClick)
                seasons.firstOrNull()?.let { showSeason(it) }
                // The season pills come first, so this focuses the first season; with no seasons
                // it focuses the ♥ pill.
                pills.getChildAt(0).requestFocus()
            }
        }.start()
    }

    fun showSeason(s: String) {
        // Does nothing unless a series is open and the season key exists.
        val eps = series?.optJSONArray(s) ?: return
        grid.removeAllViews()
        for (i in 0 until eps.length()) {
            val e = eps.optJSONObject(i) ?: continue
            // The episode image comes from info.movie_image, and without one the item shows
            // initials.
            item(e.optString("title"), e.optJSONObject("info")?.optString("movie_image") ?: "") {
                play(LiveStore.stream("series", e.optString("id"), e.optString("container_extension")), e.optString("title"))
            }
        }
    }

    /**
     * VOD playback: a single URL with live set to false, so PlayerActivity skips the banner and
     * zapping.
     */
    private fun play(url: String, title: String) =
        Players.start(this, Intent(this, PlayerActivity::class.java).putExtra("url", url).putExtra("title", title).putExtra("live", false))
}
