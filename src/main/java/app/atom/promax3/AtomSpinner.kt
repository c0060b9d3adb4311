/*
 * Draws a spinner centred in the view. Four layered orbit ovals and eight glowing dots turn
 * together once every 2.2 s, and a pulsing core is drawn over them without the rotation. Sizes use
 * a 100-unit grid scaled to the shorter side. Frames chain while the view is VISIBLE, and
 * setVisibility restarts the chain when the view becomes visible again.
 */
package app.atom.promax3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

/** Loader Atom : anneaux orbitaux + points lumineux en rotation
 *  autour d'un noyau pulsant. Canvas pur. */
class AtomSpinner(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val startTime = SystemClock.uptimeMillis()
    private val rect = RectF()

    override fun onDraw(c: Canvas) {
        val d = minOf(width, height).toFloat()
        if (d <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        // Maps the 100-unit design to the shorter side; a 200x300 view gives s=2, so each oval is
        // 152 px wide.
        val s = d / 100f
        val t = (SystemClock.uptimeMillis() - startTime) / 1000f
        // One full turn every 2.2 seconds.
        val rot = 360f * t / 2.2f

        c.save()
        c.rotate(rot, cx, cy)
        rect.set(cx - 38f * s, cy - 10.5f * s, cx + 38f * s, cy + 10.5f * s)
        // Each oval is stroked four times, from a wide dark stroke to a thin light one, so that
        // later passes lie on top and form a glow.
        for (a in floatArrayOf(0f, 90f, 45f, -45f)) {
            c.save()
            c.rotate(a, cx, cy)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 4.2f * s
            paint.color = 0x66000000
            c.drawOval(rect, paint)
            paint.strokeWidth = 3.2f * s
            paint.color = 0x553B82F6
            c.drawOval(rect, paint)
            paint.strokeWidth = 1.5f * s
            paint.color = 0xFF3B82F6.toInt()
            c.drawOval(rect, paint)
            paint.strokeWidth = 0.55f * s
            paint.color = 0xCCBFDBFE.toInt()
            c.drawOval(rect, paint)
            c.restore()
        }
        paint.style = Paint.Style.FILL
        // Pairs of 100-unit coordinates around (50,50), each about 38 units from the centre, which
        // places them on the ends of the four ovals: four on the axes and four on the diagonals.
        val dots = floatArrayOf(
            88f, 50f, 12f, 50f, 50f, 12f, 50f, 88f,
            76.9f, 23.1f, 23.1f, 23.1f, 76.9f, 76.9f, 23.1f, 76.9f)
        var i = 0
        while (i < dots.size) {
            val px = cx + (dots[i] - 50f) * s
            val py = cy + (dots[i + 1] - 50f) * s
            val rr = 5.2f * s
            // A new gradient is needed for each dot because a RadialGradient is fixed to its
            // centre.
            paint.shader = RadialGradient(px, py, rr,
                intArrayOf(0xFFE0F2FE.toInt(), 0xE660A5FA.toInt(), 0x002563EB),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(px, py, rr, paint)
            paint.shader = null
            paint.color = 0xFFF0F9FF.toInt()
            c.drawCircle(px, py, 1.9f * s, paint)
            i += 2
        }
        // Ends the spin, so the core below is not rotated.
        c.restore()

        // Noyau
        val pulse = 0.85f + 0.3f * (0.5f + 0.5f * sin(t * 2 * Math.PI / 1.3)).toFloat()
        // The core radius swings between 0.85 and 1.15 times 13 units over a 1.3 s period.
        val nr = 13f * s * pulse
        paint.shader = RadialGradient(cx, cy, nr,
            intArrayOf(0xFFFFFFFF.toInt(), 0xFFDBEAFE.toInt(), 0x8C3B82F6.toInt(), 0x001D4ED8),
            floatArrayOf(0f, 0.25f, 0.6f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, nr, paint)
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        c.drawCircle(cx, cy, 3.6f * s, paint)

        // While the view is not VISIBLE, no further frame is posted.
        if (visibility == View.VISIBLE) postInvalidateOnAnimation()
    }

    override fun setVisibility(v: Int) {
        super.setVisibility(v)
        // Restarts the frame chain that onDraw stopped while the view was hidden.
        if (v == View.VISIBLE) invalidate()
    }
}
