/* Stand-in for Glide's Transition (see stubs/glide/com/bumptech/glide/Glide.kt). */
package com.bumptech.glide.request.transition

interface Transition<R>
