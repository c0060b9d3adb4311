/*
 * Draws an animated full-screen loading screen: a background gradient, twinkling stars, three
 * tilted orbits that spin at different speeds, a pulsing core, the "ATOM" title, the uppercased
 * label and a sweeping progress bar. All motion comes from the seconds elapsed since construction.
 * The background, orbit, core and title gradients depend only on the view size, so they are cached
 * in fields and rebuilt when width or height changes. The halo and shimmer gradients are rebuilt
 * on every frame. Each onDraw asks for the next frame while the view is shown.
 */
package app.atom.promax3

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import java.util.Random
import kotlin.math.max
import kotlin.math.sin

/** Loader plein écran : trois orbites dorées autour d'un noyau pulsant,
 *  titre ATOM, libellé et barre de progression shimmer. Canvas pur. */
class AtomLoader(ctx: Context, private val label: String) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val brand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)   // style logo Atom
        textAlign = Paint.Align.CENTER; letterSpacing = 0.35f
    }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFBFDBFE.toInt(); typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER; letterSpacing = 0.2f
    }
    /**
     * Animation clock origin; onDraw turns the difference into seconds, t.
     */
    private val startTime = SystemClock.uptimeMillis()
    /**
     * The four cached shaders below are built from cx, cy and r, so they are valid only for the
     * size recorded in lastWidth/lastHeight.
     */
    private var bg: Shader? = null
    private var goldShader: Shader? = null
    private var coreShader: Shader? = null
    private var brandShader: Shader? = null
    /**
     * Starts at 0, and onDraw returns early on a zero size, so the first real draw always builds
     * the shaders.
     */
    private var lastWidth = 0
    private var lastHeight = 0
    /**
     * 30 triples of x fraction, y fraction and size fraction, each in [0,1); the fixed seed gives
     * every instance the same sky.
     */
    private val stars = FloatArray(30 * 3).also { a ->
        val r = Random(7)
        for (i in a.indices) a[i] = r.nextFloat()
    }
    private val bounds = RectF()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val t = (SystemClock.uptimeMillis() - startTime) / 1000f
        // Design values assume a 1080 px tall screen; at h=720, s≈0.667, so the 96-unit title
        // becomes 64 px.
        val s = h / 1080f
        // Logo centré à ~40 % de la hauteur
        val r = h * 0.22f; val cx = w / 2f; val cy = h * 0.40f

        // Rebuilds the size-dependent gradients before they are used below.
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width; lastHeight = height
            bg = RadialGradient(
                cx, h * 0.42f, maxOf(w, h) * 0.7f,
                intArrayOf(0xFF1B2A5E.toInt(), 0xFF000E38.toInt(), 0xFF00061C.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
            goldShader = LinearGradient(0f, cy - r, 0f, cy + r,
                intArrayOf(0xFFFFF4C2.toInt(), 0xFFFACC15.toInt(), 0xFFD97706.toInt()), null, Shader.TileMode.CLAMP)
            coreShader = RadialGradient(cx, cy, r * 0.20f,
                intArrayOf(0xFFFFFFFF.toInt(), 0xFFFDE68A.toInt(), 0xFFF59E0B.toInt()),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            val fs = 96f * s
            brand.textSize = fs
            // The gradient runs one text size down from cy+1.25r, which brackets the title whose
            // baseline sits 80*s below that start.
            brandShader = LinearGradient(0f, cy + r * 1.25f, 0f, cy + r * 1.25f + fs,
                intArrayOf(0xFFFFF4C2.toInt(), 0xFFFACC15.toInt(), 0xFFD97706.toInt()), null, Shader.TileMode.CLAMP)
        }

        // Fond
        paint.shader = bg; paint.style = Paint.Style.FILL
        c.drawRect(0f, 0f, w, h, paint)

        // Étoiles scintillantes
        paint.shader = null; paint.color = 0xFFFFFFFF.toInt()
        for (i in 0 until 30) {
            // Alpha swings between 0.35 and 0.80; adding i to the phase keeps the stars from
            // blinking together.
            val a = 0.35f + 0.45f * (0.5f + 0.5f * sin(t * 1.6f + i))
            paint.alpha = (a * 255).toInt()
            val px = stars[i * 3] * w; val py = stars[i * 3 + 1] * h
            // Radius is 1.5 to 3.75 design pixels, scaled by s.
            c.drawCircle(px, py, (1f + 1.5f * stars[i * 3 + 2]) * s * 1.5f, paint)
        }
        // Clears the last star's alpha so the halo and orbit shaders below draw at full opacity.
        paint.alpha = 255

        // Halo gold doux
        paint.shader = RadialGradient(cx, cy, r * 1.4f,
            0x40FACC15, 0x00FACC15, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r * 1.4f, paint); paint.shader = null

        // Trois orbites + planètes (vitesses / sens variés)
        val tris = arrayOf(
            floatArrayOf(0f, 120f, 1f), floatArrayOf(60f, 90f, -1f), floatArrayOf(-60f, 72f, 1f))
        for (tr in tris) {
            // Each triple is start angle, degrees per second and direction; for the second orbit
            // at t=2, 60 - 90*2 = -120°.
            val ang = tr[0] + tr[2] * tr[1] * t
            c.save()
            // Rotating about the centre lets one axis-aligned oval and a planet at (cx + r, cy)
            // serve every orbit, so the planet always sits on its ring's right end.
            c.rotate(ang, cx, cy)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 7f * s; paint.shader = goldShader
            // The oval is 2r wide and 0.7r tall.
            bounds.set(cx - r, cy - r * 0.35f, cx + r, cy + r * 0.35f)
            c.drawOval(bounds, paint); paint.shader = null
            paint.style = Paint.Style.FILL; paint.color = 0xFFFFFFFF.toInt()
            c.drawCircle(cx + r, cy, 13f * s, paint)
            c.restore()
        }

        // Noyau qui « respire »
        val pulse = 1f + 0.18f * max(0.0, sin(t * Math.PI / 0.8)).toFloat()
        // Pulse stays at 1 for half of each 1.6 s sine period and peaks at 1.18; scaling about the
        // centre grows both the circle and its gradient.
        c.save(); c.scale(pulse, pulse, cx, cy)
        paint.shader = coreShader; c.drawCircle(cx, cy, r * 0.20f, paint)
        paint.shader = null; c.restore()

        // Titre "ATOM" (dégradé doré)
        val ty = cy + r * 1.25f + 80f * s
        brand.shader = brandShader
        c.drawText("ATOM", cx + 16f * s, ty, brand)

        // Sous-titre de l'espace + barre de progression shimmer
        txt.textSize = 38f * s
        c.drawText(label.uppercase(), cx, ty + 70f * s, txt)
        val barW = 520f * s; val barH = 7f * s
        val bx = cx - barW / 2f; val by = ty + 110f * s
        // No shader or stroke is active here, so this fills a faint track the full width of the
        // bar.
        paint.color = 0x1AFFFFFF
        bounds.set(bx, by, bx + barW, by + barH)
        c.drawRoundRect(bounds, barH, barH, paint)
        // Goes from 0 to 1 every 1.4 s.
        val prog = (t % 1.4f) / 1.4f
        // The highlight travels from just left of the bar to just right of it; at s=1 and
        // prog=0.5, shW=182 and shX is 169 px right of bx.
        val shW = barW * 0.35f; val shX = bx - shW + (barW + shW) * prog
        // The clip keeps the sweeping highlight inside the track.
        c.save(); c.clipRect(bx, by, bx + barW, by + barH)
        paint.shader = LinearGradient(shX, 0f, shX + shW, 0f,
            intArrayOf(0x00FACC15, 0xFFFACC15.toInt(), 0x00FACC15), null, Shader.TileMode.CLAMP)
        bounds.set(shX, by, shX + shW, by + barH)
        c.drawRoundRect(bounds, barH, barH, paint)
        paint.shader = null; c.restore()

        // The loop continues only while the view and its ancestors are visible.
        if (isShown) postInvalidateOnAnimation()
    }
}
