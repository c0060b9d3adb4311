/*
 * Shows a timed reminder banner over whichever activity is in front, for upcoming matches and
 * prayers stored as JSON arrays in the "mxrem" preferences. hook registers lifecycle callbacks
 * that keep the resumed activity in top, then schedule posts one main-thread timer for the
 * earliest pending fire time. set and setPrayers save a new array and rearm that timer. When the
 * timer runs, fire marks the first due entry done, saves it, fills the banner fields into the
 * entry's "play" object, calls show and then rearms. The host activity's key dispatch must call
 * onKey so that OK can launch the player and BACK can close the banner.
 */
package app.atom.promax3

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * AUTO-RÉVEIL global : tu vas chill sur autre chose, un match/prière va commencer → un bandeau "commence
 * dans X min" apparaît PAR-DESSUS n'importe quelle activité. OK = basculer (lance le live).
 * Le retour (BACK) = fermer le bandeau.
 * Hook = surveillance globale des activités (ActivityLifecycle), pas besoin de modifier chaque activité.
 */
object Remind {
    /**
     * fireAt uses this lead time when an entry has no explicit "fire" value.
     */
    private const val BEFORE = 5 * 60 * 1000L   // alerte 5 min avant
    private var hooked = false
    private var appCtx: Context? = null
    /**
     * Holds the last resumed activity. It is cleared on pause or destroy only if it is still the
     * same instance, so one activity's pause cannot wipe another activity that has already
     * resumed.
     */
    private var top: Activity? = null
    private var banner: View? = null
    /**
     * Holds the fields of the banner on screen, so the banner can be shown again on a new activity
     * and passed to start on OK. hide clears it together with banner.
     */
    private var curPlay: JSONObject? = null
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Matches are scanned before prayers, so fire picks a due match over a prayer that is due at
     * the same moment.
     */
    private val KEYS = arrayOf("list", "pray")   // matchs (list) puis prières (pray)

    /** appelé au démarrage de l'app pour armer la surveillance */
    fun hook(app: Application) {
        // Later calls return early, so the callbacks are registered only once.
        if (hooked) return; hooked = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) {
                top = a
                if (banner != null) { // re-épingle sur la nouvelle activité
                    // curPlay is read before hide because hide clears it. The banner shown again
                    // restarts its auto-hide delay.
                    val p = curPlay; hide(); if (p != null) show(a, p)
                }
            }
            override fun onActivityPaused(a: Activity) { if (top === a) top = null }
            override fun onActivityStopped(a: Activity) {}
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) { if (top === a) top = null }
        })
        schedule(app)
    }

    /** enregistre la liste de matchs et réarme le réveil */
    fun set(ctx: Context, json: String) {
        ctx.getSharedPreferences("mxrem", Context.MODE_PRIVATE).edit().putString("list", json).apply()
        schedule(ctx.applicationContext)
    }

    /** enregistre les horaires de prière → prières intégrées au réveil */
    fun setPrayers(ctx: Context, json: String) {
        ctx.getSharedPreferences("mxrem", Context.MODE_PRIVATE).edit().putString("pray", json).apply()
        schedule(ctx.applicationContext)
    }

    private fun list(ctx: Context, k: String = "list"): JSONArray =
        try { JSONArray(ctx.getSharedPreferences("mxrem", Context.MODE_PRIVATE).getString(k, "[]")) } catch (e: Exception) { JSONArray() }

    /**
     * Example: t = 20:00 with no "fire" gives 19:55.
     */
    private fun fireAt(o: JSONObject): Long = if (o.has("fire")) o.optLong("fire") else o.optLong("t") - BEFORE

    private val tick = Runnable { fire() }

    /** arme un minuteur vers le prochain réveil (matchs + prières confondus, en arrière-plan) */
    private fun schedule(ctx: Context) {
        appCtx = ctx.applicationContext
        ui.removeCallbacks(tick)
        val now = System.currentTimeMillis()
        var next = Long.MAX_VALUE
        // Entries marked done, or whose "t" is more than 10 minutes past, are skipped. The
        // earliest fire time among the rest wins, even one already past.
        for (k in KEYS) {
            val arr = list(ctx, k)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optBoolean("done")) continue
                val f = fireAt(o)
                if (o.optLong("t") > now - 10 * 60 * 1000L && f < next) next = f
            }
        }
        if (next != Long.MAX_VALUE) {
            // Example: a fire time of 19:55 at 19:50 gives a 5 minute delay, and a past fire time
            // gives 1 second. A time 10 hours away is capped at 6 hours; then fire finds nothing
            // due and reschedules.
            val delay = (next - now).coerceIn(1_000L, 6 * 60 * 60 * 1000L)
            ui.postDelayed(tick, delay)
        }
    }

    private fun fire() {
        val ctx = appCtx ?: return
        val now = System.currentTimeMillis()
        // prochain réveil du moment, parmi matchs + prières
        var due: JSONObject? = null; var key = "list"; var arr = JSONArray()
        // Takes the first due entry in array order, not the earliest one. arr keeps the array of
        // the key where the entry was found, so that array can be written back.
        outer@ for (k in KEYS) {
            arr = list(ctx, k)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optBoolean("done")) continue
                // An entry is due when its fire time is reached, with 1 second of slack, and its
                // start "t" is at most 10 minutes past.
                if (fireAt(o) <= now + 1000 && o.optLong("t") > now - 10 * 60 * 1000L) { due = o; key = k; break@outer }
            }
        }
        val a = top
        // With no visible activity, the due entry stays not done and is retried every 30 seconds.
        // This goes on until an activity resumes or the 10 minute window ends. The return skips
        // schedule, so only this retry timer is pending.
        if (due != null && a != null && !a.isFinishing) {
            // The entry is marked and saved before the banner is shown, so it never fires twice,
            // even if the banner is closed at once.
            due.put("done", true)
            ctx.getSharedPreferences("mxrem", Context.MODE_PRIVATE).edit().putString(key, arr.toString()).apply()
            // Integer division truncates toward zero. 4.5 minutes left gives 4, and a start 30
            // seconds ago gives 0, which shows as starting now.
            val mins = ((due.optLong("t") - now) / 60_000).toInt()
            val p = due.optJSONObject("play") ?: JSONObject()
            // titre du réveil (match "A-B" ou prière "Icha")
            if (key == "pray") {
                p.put("_title", due.optString("title"))
                p.put("_when", "")          // la prière est déjà à l'heure → juste "c'est l'heure"
                // Prayers stay 60 seconds by default, while show falls back to 30 seconds for
                // matches.
                p.put("_icon", "🕌"); p.put("_hide", due.optLong("hide", 60_000L)) // prière = 60s par défaut
            } else {
                p.put("_title", due.optString("title"))
                p.put("_when", if (mins > 0) "commence dans $mins min" else "commence maintenant")
            }
            p.put("_sub", due.optString("sub"))
            show(a, p)
        } else if (due != null) { ui.postDelayed(tick, 30_000); return }
        // Rearms for the next pending entry, whether or not a banner was shown.
        schedule(ctx)
    }

    private fun show(a: Activity, play: JSONObject) {
        // Only one banner exists at a time; the previous one is removed and its auto-hide is
        // cancelled.
        hide()
        curPlay = play
        // Sizes are given in dp and multiplied by the screen density to get pixels.
        val d = a.resources.displayMetrics.density
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding((22 * d).toInt(), (14 * d).toInt(), (22 * d).toInt(), (14 * d).toInt())
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF16A34A.toInt(), 0xFF0F766E.toInt())).apply { cornerRadius = 18 * d }
            elevation = 20 * d
        }
        box.addView(TextView(a).apply { text = play.optString("_icon", "⚽"); textSize = 30f; setPadding(0, 0, (14 * d).toInt(), 0) })
        val texts = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(TextView(a).apply { text = (play.optString("_title") + " " + play.optString("_when")).trim(); setTextColor(0xFFFFFFFF.toInt()); textSize = 20f; paint.isFakeBoldText = true; maxLines = 1 })
        texts.addView(TextView(a).apply { text = play.optString("_sub"); setTextColor(0xFFD1FAE5.toInt()); textSize = 15f; maxLines = 1 })
        box.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The hint matches onKey: OK launches the player only when the play object has "url".
        box.addView(TextView(a).apply { text = if (play.has("url")) "OK = regarder" else "OK = fermer"; setTextColor(0xFF065F46.toInt()); textSize = 16f; paint.isFakeBoldText = true; setPadding((14 * d).toInt(), (8 * d).toInt(), (14 * d).toInt(), (8 * d).toInt()); background = GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); cornerRadius = 12 * d } })
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { setMargins((28 * d).toInt(), 0, (28 * d).toInt(), (28 * d).toInt()) }
        (a.window.decorView as? ViewGroup)?.addView(box, lp)
        // The banner starts 200 dp below its resting place and slides up over 350 ms.
        box.translationY = 200 * d
        box.animate().translationY(0f).setDuration(350).start()
        banner = box
        ui.removeCallbacks(autoHide); ui.postDelayed(autoHide, play.optLong("_hide", 30_000L)) // disparaît seul
        try { Tak.play(a, 20) } catch (e: Exception) {}
    }
    /**
     * Removes the view from whatever parent holds it, so it also works after the front activity
     * has changed. It then resets the state, so onKey stops consuming keys.
     */
    private fun hide() { val b = banner; if (b != null) (b.parent as? ViewGroup)?.removeView(b); banner = null; curPlay = null; ui.removeCallbacks(autoHide) }
    private val autoHide = Runnable { hide() }

    /** touches pendant le bandeau : OK = basculer, BACK = fermer le bandeau. */
    fun onKey(a: Activity, e: KeyEvent): Boolean {
        // With no banner, the key is left to the activity's normal handling.
        if (banner == null) return false
        val code = e.keyCode
        val ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
        // Both down and up events are consumed, so the activity never sees half a press. The
        // action runs only on key up, and curPlay is read before hide clears it.
        if (ok) { if (e.action == KeyEvent.ACTION_UP) { val p = curPlay; hide(); if (p != null && p.has("url")) start(a, p) }; return true }
        if (code == KeyEvent.KEYCODE_BACK) { if (e.action == KeyEvent.ACTION_UP) hide(); return true } // consomme → ne ferme PAS le replay
        return false
    }

    /**
     * Any failure, such as a JSONException from getString, is swallowed, so a bad play object
     * cannot crash the calling activity.
     */
    private fun start(a: Activity, p: JSONObject) {
        try {
            val intent = Intent(a, PlayerActivity::class.java)
            intent.putExtra("url", p.getString("url")); intent.putExtra("title", p.optString("title"))
            intent.putExtra("live", true); intent.putExtra("index", 0); intent.putExtra("group", p.optString("group"))
            startArr(p, "urls")?.let { urls -> intent.putExtra("urls", urls) }
            startArr(p, "titles")?.let { t -> intent.putExtra("titles", t) }
            startArr(p, "ids")?.let { ids -> intent.putExtra("ids", ids) }
            startArr(p, "logos")?.let { logos -> intent.putExtra("logos", logos) }
            // Holds one false flag per url, sized to the "urls" array.
            p.optJSONArray("urls")?.let { all -> intent.putExtra("replay", BooleanArray(all.length())) }
            Players.start(a, intent)
            // When the banner was on a player, that player is closed after the new one has been
            // launched.
            if (a is PlayerActivity) a.finish()
        } catch (e: Exception) {}
    }
    /**
     * Copies a JSON array into strings. It returns null when the key is absent or not an array.
     */
    private fun startArr(p: JSONObject, key: String): Array<String>? = p.optJSONArray(key)?.let { arr -> Array(arr.length()) { arr.optString(it) } }
}
