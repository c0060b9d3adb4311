/*
 * Plays one URL in a VideoView, with a spinner until the stream is prepared and, for live, a zap
 * banner. onCreate reads parallel arrays from the intent (urls, titles, ids, logos, replay) and an
 * optional variants JSON, builds the layout and calls channel. channel plays urls[index] and, in
 * live mode, refreshes the banner and passes the two neighbouring URLs to Warm.go. Up and down
 * move index around the list, left and right step through the current channel's variants via
 * variant, and errors call Warm.drop on the current URL and show a toast.
 */
package app.atom.promax3

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import android.widget.VideoView
import org.json.JSONArray

// Lecteur intégré. En live : haut / bas zappent (en boucle), gauche / droite passent
// d'une variante à l'autre, OK remontre le bandeau.
class PlayerActivity : Activity() {
    private lateinit var video: VideoView
    private lateinit var spinner: AtomSpinner
    private lateinit var zap: ZapBanner
    private var urls = arrayOf<String>()
    private var titles = arrayOf<String>()
    private var ids = arrayOf<String>()
    private var logos = arrayOf<String>()
    private var replay = BooleanArray(0)
    private var variants: JSONArray? = null
    private var live = false
    private var index = 0
    private var vi = -1          // variante jouée (-1 = la principale)
    /**
     * URL last passed to play, before any Warm substitution; the error listener hands it to
     * Warm.drop.
     */
    private var cur = ""

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val i = intent
        live = i.getBooleanExtra("live", false)
        // A single url or title extra becomes a one-element array, so VOD launches go through the
        // same code.
        urls = i.getStringArrayExtra("urls") ?: arrayOf(i.getStringExtra("url") ?: "")
        titles = i.getStringArrayExtra("titles") ?: arrayOf(i.getStringExtra("title") ?: "")
        ids = i.getStringArrayExtra("ids") ?: ids
        logos = i.getStringArrayExtra("logos") ?: logos
        replay = i.getBooleanArrayExtra("replay") ?: replay
        variants = i.getStringExtra("variants")?.let { JSONArray(it) }
        // Clamped so that an out-of-range index still points inside urls.
        index = i.getIntExtra("index", 0).coerceIn(0, urls.size - 1)

        val root = FrameLayout(this)
        video = VideoView(this)
        root.addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val dm = resources.displayMetrics
        // Layout unit of 1/300 of the shorter screen side: 3.6 px on a 1080-pixel-high screen,
        // which makes the spinner 216 px.
        val u = minOf(dm.widthPixels, dm.heightPixels) / 300f
        spinner = AtomSpinner(this)
        root.addView(spinner, FrameLayout.LayoutParams((60 * u).toInt(), (60 * u).toInt(), Gravity.CENTER))
        zap = ZapBanner(this)
        root.addView(zap, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (64 * u).toInt(), Gravity.BOTTOM).apply { bottomMargin = (10 * u).toInt() })
        setContentView(root)
        video.setOnPreparedListener { spinner.visibility = View.GONE }
        // Returning true marks the error as handled, so VideoView shows no dialog of its own.
        video.setOnErrorListener { _, _, _ ->
            Warm.drop(cur)
            spinner.visibility = View.GONE
            Toast.makeText(this, "Lecture impossible", Toast.LENGTH_LONG).show()
            true
        }
        channel()
    }

    private fun play(u: String) {
        cur = u
        spinner.visibility = View.VISIBLE
        // Plays the URL from Warm.get when it returns one, otherwise the original.
        video.setVideoURI(Uri.parse(Warm.get(u) ?: u))
        video.start()
    }

    private fun channel() {
        // A new channel always starts on its main stream.
        vi = -1
        play(urls[index])
        if (!live) return
        banner()
        // Next and previous channel, wrapping at both ends: with 5 urls and index 0, these are 1
        // and 4.
        Warm.go(urls[(index + 1) % urls.size])
        Warm.go(urls[(index + urls.size - 1) % urls.size])
    }

    // Variante : [nom, url, id, logo, replay 1/0]
    private fun banner() {
        // While vi is -1 this lookup finds nothing, and the banner falls back to the main
        // channel's entries in the flat arrays.
        val v = variants?.optJSONArray(index)?.optJSONArray(vi)
        val title = v?.optString(0) ?: titles.getOrElse(index) { "" }
        val id = v?.optString(2) ?: ids.getOrNull(index)
        // There is no EPG URL without an id or an empty LiveStore.server; otherwise it is a
        // short-EPG query appended to LiveStore.api().
        val epg = if (id == null || LiveStore.server.isEmpty()) null else LiveStore.api() + "&action=get_short_epg&stream_id=" + id
        Ping.ch(title)
        // The number shown is 1-based.
        zap.show(index + 1, title, v?.optString(3) ?: logos.getOrNull(index),
            if (v != null) v.optInt(4) == 1 else replay.getOrElse(index) { false }, epg)
    }

    /**
     * Returns false when the channel has no variants, so the key falls through to normal dispatch.
     */
    private fun variant(d: Int): Boolean {
        val vs = variants?.optJSONArray(index) ?: return false
        val n = vs.length()
        if (n == 0) return false
        // On the first move off the main, vi starts at the variant whose id equals the main's id
        // (0 if none). For the group [1 FHD, 2 HD, 3 SD] with main 2, it starts at 1, so right
        // plays 3 and left plays 1.
        if (vi < 0) vi = (0 until n).firstOrNull { vs.optJSONArray(it)?.optString(2) == ids.getOrNull(index) } ?: 0
        vi = (vi + d + n) % n
        play(vs.optJSONArray(vi)?.optString(1) ?: return false)
        banner()
        return true
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (Remind.onKey(this, e)) return true
        // Zapping keys act only on key-down and only in live mode; VOD playback gets the default
        // handling.
        if (live && e.action == KeyEvent.ACTION_DOWN) {
            val n = urls.size
            when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { index = (index + 1) % n; channel(); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { index = (index + n - 1) % n; channel(); return true }
                // Left and right are consumed only when a variant was played.
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (variant(1)) return true
                KeyEvent.KEYCODE_DPAD_LEFT -> if (variant(-1)) return true
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { banner(); return true }
            }
        }
        return super.dispatchKeyEvent(e)
    }
}
