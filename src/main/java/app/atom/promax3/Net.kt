package app.atom.promax3

import okhttp3.OkHttpClient

// Client HTTP partagé ; il suit les redirections (Warm garde l'URL finale).
object Net {
    val client = OkHttpClient()
}
