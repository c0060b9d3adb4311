/*
 * Shows a wheel of category bubbles as the first screen. onCreate draws the wheel at once when
 * LiveStore is already loaded. Otherwise it shows a loader while a worker thread fetches
 * /app/live, passes the body to LiveStore.load and calls Prefetch.latest, then switches back to
 * the UI thread to show the wheel; any failure shows a toast with the reason and finishes.
 * BubbleView draws LiveStore.catsB plus two fixed Films and Séries bubbles, turns with left and
 * right, and hands the front bubble to pick. pick starts PlayerActivity for a live category or
 * VodActivity for the two extra bubbles.
 */
package app.atom.promax3

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.LruCache
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import java.io.IOException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import okhttp3.Request

// Écran de départ : charge l'état live, puis la roue des catégories (+ Films, Séries).
class LiveActivity : Activity() {
    /**
     * Channel row: arch becomes the per-channel replay flag sent to the player, and url is played
     * as is only when LiveStore.xtream is false.
     */
    class Ch(val id: String, val name: String, val logo: String, val cat: String, val arch: Boolean, val url: String)
    /**
     * Wheel entry: img is drawn inside the bubble once bmps holds a bitmap for it, label forces
     * the name to be drawn even over an image, and c1 and c2 are the top and bottom colours of the
     * bubble gradient.
     */
    class Cat(val id: String, val name: String, val img: String, val label: Boolean, val extra: String, val c1: Int, val c2: Int)

    /**
     * Looked up on each access; holds the API base and token used by onCreate and onStart.
     */
    private val prefs get() = getSharedPreferences("atom", MODE_PRIVATE)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Remind.hook(application)
        /**
         * The state is already in LiveStore from an earlier load, so the wheel is drawn without
         * fetching again.
         */
        if (LiveStore.ready) { showWheel(); return }
        setContentView(AtomLoader(this, "Chargement"))
        /**
         * The token is URL-encoded as a query value, while the API base is taken from preferences
         * unchanged.
         */
        val url = prefs.getString("api", "") + "/app/live?token=" + Uri.encode(prefs.getString("token", ""))
        /**
         * Network I/O runs off the main thread, and every UI change from here goes through
         * runOnUiThread.
         */
        Thread {
            try {
                // use closes the response even when the status check throws; a non-2xx status
                // becomes an IOException whose message reaches the toast, for example "HTTP 500".
                val body = Net.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                    r.body!!.string()
                }
                LiveStore.load(body)
                // Called on this worker thread after the state is loaded and before the wheel is
                // shown.
                Prefetch.latest(this)
                runOnUiThread { showWheel() }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Chargement impossible : ${e.message}", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.start()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only on creation; missing preferences become empty strings.
        Ping.setup(application, prefs.getString("api", "") ?: "", prefs.getString("token", "") ?: "")
    }

    /**
     * Remind sees every key first, and only keys it does not consume reach the normal dispatch.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean = Remind.onKey(this, e) || super.dispatchKeyEvent(e)

    private fun showWheel() {
        val v = BubbleView()
        v.background = WheelBackgroundDrawable()
        setContentView(v)
        // The view needs focus so that D-pad keys reach BubbleView.onKeyDown.
        v.requestFocus()
    }

    // Une catégorie live lance ses chaînes (variantes regroupées) ; Films / Séries ouvrent la VOD.
    private fun pick(i: Int, cat: Cat) {
        // Indices past the live categories are the two appended bubbles, and their id (movie or
        // series) becomes the VOD kind.
        if (i >= LiveStore.catsB.size) {
            startActivity(Intent(this, VodActivity::class.java).putExtra("kind", cat.id)); return
        }
        // A category with no entry in byCat does nothing. Variants.group splits its channels into
        // mains and their variants.
        val g = Variants.group(LiveStore.byCat[cat.id] ?: return)
        val m = g.mains
        // Builds the playable URL: a stream URL built from the channel id and LiveStore.ext, or
        // the channel's own url.
        val url = { ch: Ch ->
            if (LiveStore.xtream) LiveStore.stream("live", ch.id, LiveStore.ext) else ch.url
        }
        // Only the mains form the zapping list. The player starts on the first main and gets
        // parallel arrays in the same order, plus the variants JSON built with the same URL rule.
        Players.start(this, Intent(this, PlayerActivity::class.java)
            .putExtra("url", url(m[0])).putExtra("title", m[0].name).putExtra("live", true)
            .putExtra("index", 0).putExtra("group", cat.name)
            .putExtra("urls", m.map(url).toTypedArray()).putExtra("titles", m.map { it.name }.toTypedArray())
            .putExtra("ids", m.map { it.id }.toTypedArray()).putExtra("logos", m.map { it.logo }.toTypedArray())
            .putExtra("replay", m.map { it.arch }.toBooleanArray())
            .putExtra("variants", Variants.toJson(g, m, url)))
    }

    // Roue de bulles : gauche / droite la tournent, OK choisit la bulle de devant.
    inner class BubbleView : View(this@LiveActivity) {
        /**
         * Bitmaps keyed by image URL, read by sprite when a bubble is built.
         */
        val bmps: MutableMap<String, Bitmap?> = HashMap()
        /**
         * Finished bubbles keyed by category id, at most 64. They are cleared on size change
         * because their diameter depends on the view height.
         */
        val sprites = LruCache<String, Bitmap>(64)
        /**
         * Live categories come first and Films and Séries last, so the last two indices are the
         * ones pick sends to VodActivity.
         */
        private val cats = LiveStore.catsB + listOf(
            Cat("movie", "Films", "", true, "", 0xFFF59E0B.toInt(), 0xFF9A3412.toInt()),
            Cat("series", "Séries", "", true, "", 0xFFEC4899.toInt(), 0xFF5B21B6.toInt()))
        /**
         * Index of the front bubble; turn keeps it within 0 until cats.size.
         */
        private var sel = 0
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val dst = RectF()

        init {
            isFocusable = true
            contentDescription = cats[0].name
            // Only http images are fetched; other bubbles keep only their gradient and name.
            for (c in cats) if (c.img.startsWith("http")) Glide.with(context).asBitmap().load(c.img).into(BubbleBitmapTarget(this, c))
        }

        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = sprites.evictAll()

        // Bulle : disque en dégradé c1 -> c2, image de la catégorie, nom si label ou sans image.
        private fun sprite(c: Cat, d: Int): Bitmap = sprites.get(c.id) ?: Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888).also { b ->
            val cv = Canvas(b); val r = d / 2f
            // A separate paint, because the shared draw paint has its alpha changed for each
            // bubble.
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // Vertical gradient from c1 at the top to c2 at the bottom.
            p.shader = LinearGradient(0f, 0f, 0f, d.toFloat(), c.c1, c.c2, Shader.TileMode.CLAMP)
            cv.drawCircle(r, r, r, p); p.shader = null
            // Null while no bitmap is stored for the image URL; the name is then drawn centred
            // instead.
            val img = bmps[c.img]
            if (img != null) {
                // Clips to the disc and draws the image into the central square from 0.2d to 0.8d;
                // restore removes the clip before the text.
                cv.save(); cv.clipPath(Path().apply { addCircle(r, r, r, Path.Direction.CW) })
                cv.drawBitmap(img, null, RectF(d * 0.2f, d * 0.2f, d * 0.8f, d * 0.8f), p); cv.restore()
            }
            if (c.label || img == null) {
                p.color = Color.WHITE; p.typeface = Typeface.DEFAULT_BOLD; p.textAlign = Paint.Align.CENTER
                p.textSize = d * 0.14f
                // Shrinks the text to 80% of the diameter. With d = 200 the size starts at 28, and
                // a name 200 px wide scales it by 160/200 to 22.4.
                val w = p.measureText(c.name); if (w > d * 0.8f) p.textSize *= d * 0.8f / w
                // Centred vertically when there is no image (textSize/3 lowers the baseline toward
                // the middle), otherwise placed near the bottom at 0.9d.
                cv.drawText(c.name, r, if (img == null) r + p.textSize / 3 else d * 0.9f, p)
            }
            sprites.put(c.id, b)
        }

        override fun onDraw(c: Canvas) {
            val n = cats.size
            // Nothing to draw before layout.
            if (width == 0 || height == 0) return
            val big = height * 0.34f   // diamètre de la bulle de devant
            // Une ligne par bulle : index, x, y, rayon, opacité, profondeur (0 devant, 1 au fond)
            val rows = cats.indices.map { i ->
                val a = 2 * PI * (i - sel) / n
                // depth = (1 − cos a)/2 is 0 at the front and 1 directly behind. With 5 bubbles
                // and sel = 0, bubble 1 is at 72°, cos ≈ 0.309, depth ≈ 0.35.
                val depth = ((1 - cos(a)) / 2).toFloat()
                // The radius shrinks from big/2 at the front to 45% of that at the back; depth
                // 0.35 gives about 0.81 × big/2.
                val r = big * (1f - 0.55f * depth) / 2
                // x swings ±36% of the width by sin a. y sits at 45% of the height, moved ±20% by
                // cos a, so the front bubble is lowest. Alpha falls from 1 to 0.4 with depth.
                floatArrayOf(i.toFloat(), width / 2f + width * 0.36f * sin(a).toFloat(),
                    height * 0.45f + height * 0.2f * cos(a).toFloat(), r, 1f - 0.6f * depth, depth)
            }.sortedWith(RingByFifthDescending())
            // Rows are painted in list order, so later rows cover earlier ones.
            for (row in rows) {
                paint.alpha = (row[4] * 255).toInt()
                dst.set(row[1] - row[3], row[2] - row[3], row[1] + row[3], row[2] + row[3])
                // Every sprite is built at the front diameter and scaled into dst, so one cached
                // bitmap per category serves every position.
                c.drawBitmap(sprite(cats[row[0].toInt()], big.toInt()), null, dst, paint)
            }
        }

        override fun onKeyDown(code: Int, e: KeyEvent): Boolean {
            when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT -> turn(-1)
                KeyEvent.KEYCODE_DPAD_RIGHT -> turn(1)
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> pick(sel, cats[sel])
                else -> return super.onKeyDown(code, e)
            }
            // Only the handled keys reach here and are consumed.
            return true
        }

        private fun turn(d: Int) {
            // Adding cats.size before the modulo keeps the index non-negative: from 0 with 5
            // bubbles, turn(-1) gives (0 − 1 + 5) % 5 = 4.
            sel = (sel + d + cats.size) % cats.size
            contentDescription = cats[sel].name
            invalidate()
        }
    }
}
