/*
 * Decodes the atom_mark drawable once and stretches it over the whole view without keeping its
 * aspect ratio; if decoding yields null, nothing is drawn.
 */
package app.atom.promax3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

// Affiche le logo atom_mark étiré sur toute la vue.
class AtomMark(ctx: Context) : View(ctx) {
    private val bitmap: Bitmap? = BitmapFactory.decodeResource(ctx.resources, R.drawable.atom_mark)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dst = Rect()

    override fun onDraw(c: Canvas) {
        val b = bitmap ?: return
        // Reset on each draw, so the image follows size changes.
        dst.set(0, 0, width, height)
        c.drawBitmap(b, null, dst, paint)
    }
}
