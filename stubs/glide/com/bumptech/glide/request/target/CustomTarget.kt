/* Stand-in for Glide's CustomTarget (see stubs/glide/com/bumptech/glide/Glide.kt). */
package com.bumptech.glide.request.target

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.transition.Transition

/**
 * This stub has only a no-argument constructor, whereas Glide's CustomTarget can also take a width
 * and a height.
 */
abstract class CustomTarget<T> {
    abstract fun onResourceReady(resource: T, transition: Transition<in T>?)
    open fun onLoadFailed(errorDrawable: Drawable?) {}
    abstract fun onLoadCleared(placeholder: Drawable?)
}
