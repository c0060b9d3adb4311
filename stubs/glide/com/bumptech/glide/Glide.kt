/*
 * Stand-in for the Glide image library, which is served only as an AAR (Maven puts no AAR on a
 * class path). It holds just the calls this app makes: a URL is loaded over HTTP on a background
 * thread, decoded with BitmapFactory and handed over on the main thread (onLoadFailed on error);
 * preload fills a small memory cache; clear drops a view's pending load.
 */
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors

object Glide {
    private val cache = LruCache<String, Bitmap>(64)
    private val io = Executors.newFixedThreadPool(2)
    private val ui = Handler(Looper.getMainLooper())
    // vue -> chargement en cours (lu et écrit sur le thread principal)
    internal val pending = WeakHashMap<View, Any>()

    fun with(ctx: Context) = RequestManager()

    internal fun fetch(url: String, done: (Bitmap?) -> Unit) {
        cache.get(url)?.let { b -> ui.post { done(b) }; return }
        io.execute {
            val b = try { URL(url).openStream().use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
            if (b != null) cache.put(url, b)
            ui.post { done(b) }
        }
    }
}

class RequestManager internal constructor() {
    fun load(url: String?) = RequestBuilder<Drawable>(url)
    fun asBitmap() = RequestBuilder<Bitmap>(null)
    fun clear(view: View) { Glide.pending.remove(view) }
}

class RequestBuilder<T> internal constructor(private val url: String?) {
    fun load(u: String?) = RequestBuilder<T>(u)

    fun preload() { if (url != null) Glide.fetch(url) {} }

    fun into(view: ImageView) {
        val u = url ?: return
        val load = Any()
        Glide.pending[view] = load
        Glide.fetch(u) { b ->
            // une vue vidée (clear) ou rechargée entre-temps ignore ce résultat
            if (Glide.pending[view] === load) {
                Glide.pending.remove(view)
                if (b != null) view.setImageBitmap(b)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun into(target: CustomTarget<T>) {
        Glide.fetch(url ?: "") { b -> if (b != null) target.onResourceReady(b as T, null) else target.onLoadFailed(null) }
    }
}
