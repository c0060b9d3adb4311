package app.atom.promax3

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Image de fond (Glide) insérée sous le contenu de root. URL mutable. */
object BgPhoto {
    @Volatile var url = "https://cdn.example/brand/fond-dore.jpg"
    fun into(a: Activity, root: FrameLayout) {
        val u = url
        // Only values starting with "http" (which includes https) are loaded. Otherwise no view is
        // added.
        if (!u.startsWith("http")) return
        val iv = ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            isFocusable = false
        }
        // Index 0 places the image beneath the existing children.
        root.addView(iv, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Exceptions from the load request are swallowed, leaving an empty ImageView.
        try { Glide.with(a).load(u).into(iv) } catch (e: Exception) {}
    }
}
