package app.atom.promax3

import android.app.Activity
import android.app.Application
import android.os.Bundle

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

// Ping de présence : au démarrage du process puis toutes les 60 s tant que l'appli
// est au premier plan, et dès que la chaîne en cours change.
object Ping {
    private var started = false
    @Volatile private var base = ""
    @Volatile private var token = ""
    @Volatile private var channel = ""
    @Volatile private var activeCount = 1
    private val bg = Executors.newSingleThreadExecutor()   // envois hors thread UI

    fun api(): String = base

    fun tok(): String = token

    @Synchronized
    fun setup(app: Application, api: String, tok: String) {
        base = api.trimEnd(*charArrayOf())
        token = tok
        if (started) return
        started = true
        // Quand l'app repasse au premier plan (count 0→1), on envoie tout de suite.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                activeCount++
                if (activeCount == 1) Thread { send() }.start()
            }
            override fun onActivityStopped(a: Activity) { if (activeCount > 0) activeCount-- }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        Thread {
            send()
            while (true) {
                try { Thread.sleep(60_000) } catch (e: InterruptedException) { break }
                if (activeCount > 0) send()   // appli en premier plan → présence
            }
        }.apply { isDaemon = true }.start()
    }

    // Chaîne en cours : ping immédiat si elle change.
    fun ch(name: String) {
        val n = name.trim().take(80)
        if (n == channel) return
        channel = n
        try { bg.execute { send() } } catch (e: Throwable) {}
    }

    private fun send() {
        if (base.isEmpty() || token.length != 64) return
        val c = try {
            URL(base + "/app/ping").openConnection() as HttpURLConnection
        } catch (e: Exception) { return }
        try {
            c.connectTimeout = 8000; c.readTimeout = 8000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("token", token).put("", channel).toString().toByteArray()
            c.outputStream.use { it.write(body) }
        } catch (e: Exception) { c.disconnect(); return }
        // Présence best-effort : la connexion est libérée même si la réponse échoue
        try { c.inputStream.use { it.readBytes() } } catch (e: Exception) {}
        try { c.disconnect() } catch (e: Exception) {}
    }
}
