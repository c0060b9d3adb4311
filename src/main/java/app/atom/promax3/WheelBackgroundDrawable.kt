/*
 * Draws an opaque night-sky background: a dark fill, a radial gradient stretched about the centre,
 * and 160 stars. A fixed seed gives every instance the same star pattern. Star positions are
 * fractions of the bounds, and star radii scale with the height.
 */
package app.atom.promax3

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import java.util.Random

class WheelBackgroundDrawable : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Four floats per star: x, y, radius, alpha.
        private val stars = FloatArray(160 * 4).also { a ->
            val r = Random(7)
            for (i in a.indices) a[i] = when (i % 4) {
                0, 1 -> r.nextFloat()
                // Radius 1 fills three of the six choices, 1.5 fills two and 2 fills one, so small
                // stars are the most common.
                2 -> floatArrayOf(1f, 1f, 1f, 1.5f, 1.5f, 2f)[r.nextInt(6)]
                else -> 0.25f + r.nextFloat() * 0.55f
            }
        }
        override fun draw(c: Canvas) {
            val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
            c.drawColor(0xFF010411.toInt())
            c.save()
            // Scales y about the centre so the circular gradient becomes an ellipse; at 1920x1080
            // the factor is about 0.60.
            c.scale(1f, 1.0714285f * h / w, w / 2f, h / 2f)
            p.shader = RadialGradient(w / 2f, h / 2f, w * 0.7f,
                intArrayOf(0xFF040F2E.toInt(), 0xFF030B24.toInt(), 0xFF02071A.toInt(), 0xFF010411.toInt()),
                floatArrayOf(0f, 0.4f, 0.75f, 1f), Shader.TileMode.CLAMP)
            // The oversized rectangle still covers the bounds after the scale squeezes the y axis.
            c.drawRect(-w, -h, w * 2f, h * 2f, p)
            p.shader = null
            c.restore()
            // k is 1 at a height of 1080 px, so a star of radius 2 draws at 3 px.
            val k = h / 1080f
            var i = 0
            while (i < stars.size) { p.color = 0xFF9DB7E8.toInt(); p.alpha = (stars[i + 3] * 255).toInt(); c.drawCircle(stars[i] * w, stars[i + 1] * h, stars[i + 2] * k * 1.5f, p); i += 4 }
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }
