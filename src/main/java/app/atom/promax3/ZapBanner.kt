/*
 * Channel-change overlay showing the channel number, name, logo, replay marker, clock and date,
 * plus "now" and "next" programme panels with progress bars. `show` fills everything and hides the
 * banner again after 5 seconds. If an EPG URL is given, it also fetches the listing on a single
 * background thread and posts the result back to the main thread. A fetch result is used only if
 * `current` still matches the channel that started it. Sizes come from `scale`, in units of 1/300
 * of the shorter screen side.
 */
package app.atom.promax3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class ZapBanner(ctx: Context) : FrameLayout(ctx) {

    /**
     * Main-thread handler that runs the hide timer and applies EPG results to the views.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so EPG fetches run in the order `show` queued them.
     */
    private val net = Executors.newSingleThreadExecutor()
    private val hide = Runnable { visibility = GONE }
    /**
     * Key "number|title" for the channel last shown, compared by background fetches to detect that
     * they are stale.
     */
    private var current = ""
    /**
     * Replaced in init by the real screen-based value.
     */
    private var scale = 3.6f
    /**
     * Converts layout units to pixels, truncating: with scale 3.6, toPixels(7f) = 25.2, which
     * becomes 25.
     */
    private fun toPixels(v: Float) =
        (v * scale).toInt()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the pending hide and any queued EPG result posts.
        uiHandler.removeCallbacksAndMessages(null)
        // Interrupts a running fetch. After this, `show` starts no new fetches because it checks
        // `net.isShutdown`.
        net.shutdownNow()
    }

    /**
     * Thin pill-shaped bar: a grey track with a blue fill whose width is `progress` times the view
     * width.
     */
    class Bar(ctx: Context) : View(ctx) {
        private val bg =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFCBCBCB.toInt()
            }
        private val fg =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF6886EF.toInt()
            }
        var progress = 0f
            set(v) {
                // Out-of-range values are clamped, so -0.3 draws empty and 1.7 draws full.
                field = v.coerceIn(0f, 1f)
                invalidate()
            }

        override fun onDraw(c: Canvas) {
            // A corner radius of half the height gives the bar fully rounded ends.
            val r = height / 2f
            c.drawRoundRect(
                0f, 0f, width.toFloat(),
                height.toFloat(), r, r, bg
            )
            // Zero progress draws the track only.
            if (progress > 0f) {
                c.drawRoundRect(
                    0f, 0f, width * progress,
                    height.toFloat(), r, r, fg
                )
            }
        }
    }

    private val logo = ImageView(ctx)
    private val num = TextView(ctx)
    private val name = TextView(ctx)
    private val replay = TextView(ctx)
    private val nowTime = TextView(ctx)
    private val nowTitle = TextView(ctx)
    private val nowDesc = TextView(ctx)
    private val nowBar = Bar(ctx)
    private val nextBox = LinearLayout(ctx)
    private val nextTime = TextView(ctx)
    private val nextTitle = TextView(ctx)
    private val nextDesc = TextView(ctx)
    private val nextBar = Bar(ctx)
    private val brand = ImageView(ctx)
    private val clock = TextView(ctx)
    private val date = TextView(ctx)

    init {
        visibility = GONE
        val screenH =
            ctx.resources.displayMetrics.heightPixels
        val screenW =
            ctx.resources.displayMetrics.widthPixels
        // For a 1920x1080 screen this is 1080 / 300 = 3.6, the same as the default value.
        scale = minOf(screenH, screenW) / 300f

        // Three horizontal sections weighted .35 / .33 / .32: channel info, current programme, and
        // next programme with the brand column.
        val row =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
            }
        addView(
            row, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        val leftCol =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // ARGB colour with alpha 0x80, a half-transparent dark background.
                setBackgroundColor(
                    0x800C0B25.toInt()
                )
                setPadding(
                    toPixels(7f), 0,
                    toPixels(5f), 0
                )
            }
        logo.scaleType = ImageView.ScaleType.FIT_CENTER
        logo.adjustViewBounds = true
        leftCol.addView(
            logo, LinearLayout.LayoutParams(
                toPixels(56f),
                toPixels(35f)
            )
        )

        num.setTextColor(0xFFFFFFFF.toInt())
        num.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            10f * scale
        )
        num.typeface = Typeface.DEFAULT_BOLD
        leftCol.addView(
            num, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply {
                    leftMargin = toPixels(4f)
                })

        name.setTextColor(0xFFFFFFFF.toInt())
        name.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            12f * scale
        )
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        leftCol.addView(
            name, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                .apply {
                    leftMargin = toPixels(2f)
                })

        replay.text = "\uD83D\uDD58"
        replay.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 9f * scale
        )
        // Hidden until `show` is called with `hasReplay` true.
        replay.visibility = View.GONE
        leftCol.addView(
            replay, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
        row.addView(
            leftCol,
            LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, .35f)
        )

        val nowBox = progBox(
            ctx, nowTime, nowTitle, nowDesc,
            nowBar
        )
        nowBox.setBackgroundColor(
            0x800C0B25.toInt()
        )
        row.addView(
            nowBox,
            LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, .33f)
        )

        val right =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // Same colour as the other panels but with a lower alpha, 0x47, so this section is
                // more see-through.
                setBackgroundColor(
                    0x470C0B25
                )
            }
        val nextBox = progBox(
            ctx, nextTime, nextTitle, nextDesc,
            nextBar
        )
        // Dims the whole "next" panel to half opacity.
        nextBox.alpha = 0.5f
        right.addView(
            nextBox,
            LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        )

        val brandCol =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                setPadding(
                    0,
                    toPixels(5f),
                    toPixels(7f),
                    toPixels(5f)
                )
            }
        brand.scaleType = ImageView.ScaleType.FIT_END
        brand.adjustViewBounds = true
        brandCol.addView(
            brand, LinearLayout.LayoutParams(
                toPixels(70f),
                toPixels(25f)
            )
        )
        clock.setTextColor(0xFFFFFFFF.toInt())
        clock.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 6f * scale
        )
        brandCol.addView(
            clock, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                .apply { topMargin = toPixels(3f) })
        date.setTextColor(0xFFFFFFFF.toInt())
        date.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 6f * scale
        )
        brandCol.addView(
            date, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
        right.addView(
            brandCol,
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        )
        row.addView(
            right,
            LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, .32f)
        )
    }

    /**
     * Builds a vertical column of time, title, description, spacer and bar. It styles the passed
     * views in place, so `fill` later updates these same instances.
     */
    private fun progBox(
        ctx: Context, t: TextView,
        title: TextView, desc: TextView,
        bar: Bar
    ) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(
            toPixels(3f), toPixels(3f),
            toPixels(3f), toPixels(5f)
        )
        t.setTextColor(0xFFFFFFFF.toInt())
        t.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 7f * scale
        )
        addView(
            t, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = toPixels(5f)
            })
        title.setTextColor(0xFFFFFFFF.toInt())
        title.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 9f * scale
        )
        title.typeface = Typeface.DEFAULT_BOLD
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        addView(
            title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                .apply { topMargin = toPixels(5f) })
        desc.setTextColor(0xDDFFFFFF.toInt())
        desc.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 7f * scale
        )
        desc.maxLines = 2
        desc.ellipsize = TextUtils.TruncateAt.END
        addView(
            desc, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = toPixels(2f)
            })
        // Spacer pushes the progress bar to the bottom
        addView(
            View(ctx), LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f
            )
        )
        addView(
            bar, LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, toPixels(2f)
            )
        )
    }

    /**
     * A null or empty URL is ignored, and the previous brand image stays.
     */
    fun setBrand(url: String?) {
        if (url.isNullOrEmpty()) return
        Glide.with(context).load(url).into(brand)
    }

    /**
     * The caller must call this on the main thread, since it touches views and reads `current`
     * there.
     */
    @Suppress("DEPRECATION")
    fun show(
        number: Int, title: String,
        logoUrl: String?, hasReplay: Boolean,
        epgUrl: String?
    ) {
        current = "$number|$title"
        num.text = "$number."
        name.text = title
        this.replay.visibility =
            if (hasReplay) View.VISIBLE
            else View.GONE

        // Clearing cancels any Glide load still pending for the previous channel and removes its
        // image.
        if (logoUrl.isNullOrEmpty()) {
            Glide.with(context).clear(logo)
            logo.setImageDrawable(null)
        } else {
            Glide.with(context).load(logoUrl)
                .into(logo)
        }

        val now = Date()
        clock.text = SimpleDateFormat(
            "hh:mm a", Locale.getDefault()
        ).format(now)
        date.text = SimpleDateFormat(
            "EEE dd MMM yyyy", Locale.getDefault()
        ).format(now)

        // Blanks both programme panels so the previous channel's listing is not shown while the
        // new one loads.
        fill(nowTime, nowTitle, nowDesc, nowBar, null)
        fill(nextTime, nextTitle, nextDesc, nextBar, null)
        visibility = VISIBLE
        // Each call restarts the 5-second timer, so quick channel changes keep the banner visible.
        uiHandler.removeCallbacks(hide)
        uiHandler.postDelayed(hide, 5000)

        // With no EPG URL, or after detach, the panels simply stay blank.
        if (epgUrl.isNullOrEmpty() || net.isShutdown) return
        // Results are dropped if another channel was shown meanwhile
        val key = current
        net.execute {
            // Skips a queued fetch if another channel was shown before it started.
            if (key != current) return@execute
            // Any connection, read or JSON failure yields null, and the panels stay blank.
            val arr = try {
                val c = URL(epgUrl)
                    .openConnection() as
                        HttpURLConnection
                c.connectTimeout = 5000
                c.readTimeout = 7000
                // The connection is disconnected whether or not reading succeeds.
                val body = try { c.inputStream
                    .bufferedReader().use {
                        it.readText()
                    }
                } finally { c.disconnect() }
                // `optJSONArray` gives null if "epg_listings" is missing or is not an array.
                JSONObject(body)
                    .optJSONArray("epg_listings")
            } catch (_: Exception) {
                null
            }
            uiHandler.post {
                // Checked again on the main thread, because the channel may have changed while the
                // request was running.
                if (key != current || arr == null) {
                    return@post
                }
                // Index 0 is treated as the current programme and index 1 as the next. A missing
                // element gives null, which clears that panel.
                fill(
                    nowTime, nowTitle, nowDesc,
                    nowBar, arr.optJSONObject(0)
                )
                fill(
                    nextTime, nextTitle, nextDesc,
                    nextBar, arr.optJSONObject(1)
                )
            }
        }
    }

    /**
     * Cancels the pending timer so a later `show` starts a fresh 5-second window.
     */
    fun hideNow() {
        uiHandler.removeCallbacks(hide)
        visibility = GONE
    }

    // Listing texts are Base64; falls back to the raw text
    private fun decode(s: String): String =
        try {
            // Malformed input makes `Base64.decode` throw `IllegalArgumentException`, which is
            // caught below. Decoded bytes are read as UTF-8.
            String(
                Base64.decode(s, Base64.DEFAULT),
                Charsets.UTF_8
            )
        } catch (_: Exception) {
            s
        }

    private fun fill(
        t: TextView, title: TextView,
        desc: TextView, bar: Bar,
        ev: JSONObject?
    ) {
        // A null event resets the panel to empty text and an empty bar.
        if (ev == null) {
            t.text = ""
            title.text = ""
            desc.text = ""
            bar.progress = 0f
            return
        }
        // Timestamps are Unix seconds, converted to milliseconds. A missing value stays 0 and so
        // counts as absent.
        val s0 = ev.optLong(
            "start_timestamp", 0
        ) * 1000
        val e0 = ev.optLong(
            "stop_timestamp", 0
        ) * 1000
        val f = SimpleDateFormat(
            "HH:mm", Locale.getDefault()
        )
        // Both timestamps set: shows local "HH:mm - HH:mm".
        t.text = if (s0 > 0 && e0 > 0)
            "${f.format(Date(s0))} - " +
                    f.format(Date(e0))
        else {
            // Fallback to "start"/"end" strings: characters 11 to 15 are taken as the time. For
            // "YYYY-MM-DD 20:30:00" this gives "20:30". Strings shorter than 16 characters give no
            // time text.
            val bs = ev.optString("start")
            val be = ev.optString("end")
            if (bs.length >= 16 &&
                be.length >= 16
            ) "${bs.substring(11, 16)} - " +
                    be.substring(11, 16)
            else ""
        }
        title.text = decode(
            ev.optString("title")
        )
        desc.text = decode(
            ev.optString("description")
        )
        // Elapsed fraction of the programme. With a 60-minute show and now 15 minutes in, this is
        // 15 / 60 = 0.25. Before the start the value is negative and after the end it is above 1;
        // `Bar` clamps both. The `e0 > s0` check avoids dividing by zero, and the string fallback
        // always gives 0.
        bar.progress =
            if (s0 > 0 && e0 > s0)
                (System.currentTimeMillis() - s0)
                    .toFloat() /
                        (e0 - s0).toFloat()
            else 0f
    }
}
