/*
 * Draws a full-screen clapperboard loader. A film strip tilted by -6° carries scrolling coloured
 * boxes and perforations, and above it a gold clapperboard, drawn in a 160-unit design space,
 * snaps its arm open and shut. The uppercased label and three pulsing dots sit below the board.
 * Seconds since construction drive all motion, and s scales design pixels to a 1080 px tall
 * screen. The background gradient is rebuilt on a size change, and goldShader is cleared so that
 * the clapperboard step rebuilds it. Each frame asks for the next while the view is shown.
 */
package app.atom.promax3

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/** Loader façon clapperboard : bande de pellicule colorée défilante,
 *  clap doré dont le bras s'ouvre et se ferme, libellé et trois points
 *  pulsants. Canvas pur. */
class ClapLoader(ctx: Context, private val label: String) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER; letterSpacing = 0.08f
        setShadowLayer(10f, 0f, 2f, 0xCC000000.toInt())
    }
    private val startTime = SystemClock.uptimeMillis()
    private var goldShader: Shader? = null
    private var bg: Shader? = null
    private var lastWidth = 0
    private var lastHeight = 0
    private val cols = intArrayOf(0xFFEF4444.toInt(), 0xFF3B82F6.toInt(), 0xFF22C55E.toInt(),
        0xFFF59E0B.toInt(), 0xFFEC4899.toInt(), 0xFF8B5CF6.toInt(), 0xFF06B6D4.toInt())
    private val bounds = RectF()
    private val path = Path()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val t = (SystemClock.uptimeMillis() - startTime) / 1000f
        val s = h / 1080f

        // Fond — radial centré
        if (lastWidth != width || lastHeight != height) {
            // Clearing goldShader forces it to be rebuilt with the new ly further down in this
            // same draw.
            lastWidth = width; lastHeight = height; goldShader = null
            bg = RadialGradient(
                w/2, h*0.45f, maxOf(w, h) * 0.7f,
                intArrayOf(0xFF1B2A5E.toInt(), 0xFF000E38.toInt(), 0xFF00061C.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP
            )
        }
        paint.shader = bg
        c.drawRect(0f, 0f, w, h, paint); paint.shader = null

        // ── Bande de pellicule défilante (inclinée) ──
        val claph = h * 0.22f
        // From here on, the origin is the screen centre and the axes are tilted; drawing from -w
        // to w keeps the strip across the whole width despite the tilt.
        c.save(); c.translate(w/2f, h/2f); c.rotate(-6f)
        paint.color = 0xD905091F.toInt()
        c.drawRect(-w, -claph/2f, w, claph/2f, paint)
        // Cases colorées qui défilent
        val boxW = claph * 0.62f
        val boxGap = boxW * 0.2f
        val boxStride = boxW + boxGap
        // The scroll wraps after a whole colour cycle, so the pattern has no jump; at h=1080 the
        // stride is about 176.8 px, the cycle about 1237.5 px, and it repeats about every 20.6 s
        // at 60 px/s.
        val scroll = (t * 60f * s) % (boxStride * cols.size)
        // Boxes start left of the screen and shift left as scroll grows.
        var bx = -w - scroll
        var ci = 0
        while (bx < w) {
            // Setting the colour restores full alpha, which the next line lowers again for every
            // box.
            paint.color = cols[ci % cols.size]
            // cases translucides
            paint.alpha = 110
            bounds.set(bx, -claph*0.3f, bx + boxW, claph*0.3f)
            c.drawRoundRect(bounds, 6*s, 6*s, paint)
            bx += boxStride; ci++
        }
        // Perforations claires haut/bas
        paint.color = 0x30FFFFFF
        val holeW = claph * 0.07f
        val holeStride = holeW * 2.4f
        // Every hole is identical, so wrapping by one hole stride is enough to keep the motion
        // seamless.
        var hx = -w - (t * 60f * s) % holeStride
        while (hx < w) {
            val inset = claph * 0.05f
            val top = -claph/2f + inset
            val holeH = holeW * 0.8f
            c.drawRect(hx, top, hx + holeW, top + holeH, paint)
            val bottom = claph/2f - inset
            c.drawRect(hx, bottom - holeH, hx + holeW, bottom, paint)
            hx += holeStride
        }
        // Drops the strip's translation and tilt before the clapperboard is drawn.
        c.restore()

        // ── Clap doré au-dessus ─────────────
        // Claquette dorée + barre de bras qui se ferme.
        val logoS = min(w * 0.17f, 300f * s)
        // For a 1920x1080 view, logoS = min(326.4, 300) = 300, so k = 1.875.
        val k = logoS / 160f                       // design ~160 unités
        val lx = w/2f - logoS/2f
        val ly = h/2f - 150f*s - 70f*k
        if (goldShader == null) {
            goldShader = LinearGradient(0f, ly, 0f, ly + 140f*k,
                intArrayOf(0xFFFFF4C2.toInt(), 0xFFFACC15.toInt(), 0xFFB45309.toInt()),
                null, Shader.TileMode.CLAMP)
        }
        // After this, all coordinates are in 160-unit design space with (lx, ly) as the origin.
        c.save(); c.translate(lx, ly); c.scale(k, k)

        // Ardoise (dos sombre + liseré)
        paint.style = Paint.Style.FILL
        paint.color = 0xFF111827.toInt()
        bounds.set(8f, 44f, 152f, 134f)
        c.drawRoundRect(bounds, 10f, 10f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 4f
        paint.shader = goldShader
        c.drawRoundRect(bounds, 10f, 10f, paint); paint.shader = null
        // Lignes dorées
        paint.style = Paint.Style.FILL
        paint.color = 0xE6FACC15.toInt()
        bounds.set(22f, 62f, 82f, 68f); c.drawRoundRect(bounds, 3f, 3f, paint)
        // The lowered alpha also applies to the third line, since the colour is not set again.
        paint.alpha = 150; bounds.set(22f, 78f, 112f, 84f); c.drawRoundRect(bounds, 3f, 3f, paint)
        bounds.set(22f, 94f, 96f, 100f); c.drawRoundRect(bounds, 3f, 3f, paint)
        // Triangle play
        paint.color = 0xFFFFFFFF.toInt()
        path.reset(); path.moveTo(58f, 106f); path.lineTo(58f, 126f); path.lineTo(76f, 116f)
        path.close(); c.drawPath(path, paint)

        // Barre de bras qui se ferme (charnière haut-gauche)
        val phase = (t % 1.2f) / 1.2f
        // The arm opens to -24° over the first 0.3 s and closes over the next 0.36 s, then stays
        // shut; at phase 0.4 the angle is (1 - 0.15/0.30) * -24 = -12°.
        val θ = when {
            phase < 0.25f -> (phase / 0.25f) * -24f
            phase < 0.55f -> (1f - (phase - 0.25f) / 0.30f) * -24f
            else -> 0f
        }
        // The hinge is at the arm's lower-left corner, so a negative angle lifts its right end.
        c.save(); c.rotate(θ, 8f, 40f)
        paint.color = 0xFF111827.toInt()
        bounds.set(8f, 22f, 152f, 42f); c.drawRoundRect(bounds, 4f, 4f, paint)
        // Stroke width is still the 4 units set for the board outline.
        paint.style = Paint.Style.STROKE; paint.shader = goldShader
        c.drawRoundRect(bounds, 4f, 4f, paint)
        // Dents dorées du bras
        paint.style = Paint.Style.FILL
        // Four slanted teeth at x = 22, 54, 86 and 118; the gold shader is still set, so they fill
        // with the gradient.
        for (i in 0..3) {
            val gx = 22f + i*32f
            path.reset()
            path.moveTo(gx, 24f); path.lineTo(gx + 16f, 24f)
            path.lineTo(gx + 8f, 40f); path.lineTo(gx - 8f, 40f); path.close()
            c.drawPath(path, paint)
        }
        paint.shader = null
        // Undoes the arm rotation; the next restore undoes the design-space translate and scale.
        c.restore()
        c.restore()

        // FIN DU CLAP

        // Nom sous le logo
        txt.textSize = 40f * s
        // The baseline sits 70*s below the 140-unit board height.
        c.drawText(label.uppercase(), w/2f, ly + 140f*k + 70f*s, txt)

        // 3 dots dorés
        for (i in 0..2) {
            // Kotlin % keeps the dividend's sign, so adding 1.2 and taking % again keeps the phase
            // non-negative while t < i*0.2; at t=0.1 and i=1 this gives 1.1/1.2 - 0.5 ≈ 0.417.
            val ph = (((t - i*0.2f) % 1.2f) + 1.2f) % 1.2f / 1.2f - 0.5f
            // Scale peaks at 1.0 at mid-cycle and falls to 0.7 at the ends, while alpha ranges
            // from 64 to 255; each dot lags the previous one by 0.2 s.
            val sc = 0.7f + 0.3f * (1f - 2f*abs(ph))
            paint.color = 0xFFFACC15.toInt()
            paint.alpha = (64 + 191 * (1f - 2f*abs(ph))).toInt()
            c.drawCircle(w/2f + (i-1)*30f*s, ly + 140f*k + 70f*s + 44f*s, 9f*s*sc, paint)
        }
        // Restores full alpha after the last dot.
        paint.alpha = 255

        // The loop continues only while the view and its ancestors are visible.
        if (isShown) postInvalidateOnAnimation()
    }
}
