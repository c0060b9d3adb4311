/*
 * Stores the bitmap Glide loads for one cat in the bubble view's map under the cat's img key, or
 * null when the load fails, then redraws the view.
 */
package app.atom.promax3

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class BubbleBitmapTarget(private val view: LiveActivity.BubbleView, private val cat: LiveActivity.Cat) : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, t: Transition<in Bitmap>?) {
            view.bmps[cat.img] = resource
            // Cached sprites may have been built from the old bitmap, so the whole cache is
            // emptied before the redraw.
            view.sprites.evictAll()
            view.invalidate()
        }
        override fun onLoadFailed(errorDrawable: Drawable?) {
            view.bmps[cat.img] = null
            view.sprites.evictAll()
            view.invalidate()
        }
        override fun onLoadCleared(placeholder: Drawable?) {}
    }
