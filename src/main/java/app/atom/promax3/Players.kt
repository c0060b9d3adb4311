package app.atom.promax3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

import org.json.JSONArray
import org.json.JSONObject

// Lecteurs vidéo : intégré (Atom) + externes installés.
// La lecture passe par le lecteur choisi en préférence ; s'il ne peut pas être lancé,
// on revient au lecteur intégré.
object Players {
    private val known = linkedMapOf(
        "org.videolan.vlc" to "",
        "com.mxtech.videoplayer.pro" to "",
        "com.mxtech.videoplayer.ad" to "MX Player",
        "" to "",
        "com.brouken.player" to "Just Player",
    )

    private fun installed(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) { false }

    // Liste JSON des lecteurs disponibles (intégré + externes installés).
    fun list(ctx: Context): String {
        val out = JSONArray().put(JSONObject().put("", "atom").put("name", "Atom (intégré)"))
        val seen = HashSet<String>()
        for ((pkg, name) in known) if (installed(ctx, pkg)) {
            out.put(JSONObject().put("", pkg).put("name", name)); seen.add(pkg)
        }
        // Autres applis capables d'ouvrir une vidéo (filtre VIEW video/*) ; l'appli elle-même est exclue.
        try {
            val probe = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(""), "video/*")
            for (ri in ctx.packageManager.queryIntentActivities(probe, 0)) {
                val pkg = ri.activityInfo?.packageName ?: continue
                if (pkg == ctx.packageName || !seen.add(pkg)) continue
                out.put(JSONObject().put("", pkg)
                    .put("name", ri.loadLabel(ctx.packageManager).toString()))
            }
        } catch (e: Exception) {}
        return out.toString()
    }

    // Lance la lecture vers le lecteur choisi ; à défaut tombe sur l'intégré.
    fun start(act: Activity, atomIntent: Intent) {
        val pref = act.getSharedPreferences("atom", Context.MODE_PRIVATE).getString("player", "atom") ?: "atom"
        val url = atomIntent.getStringExtra("url") ?: ""
        if (pref != "atom" && url.isNotEmpty()) {
            try {
                val i = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                    .setPackage(pref)   // force le lecteur choisi
                    .putExtra("title", atomIntent.getStringExtra("title") ?: "")
                act.startActivity(i)
                return
            } catch (e: Exception) {
                Toast.makeText(act, "Ce lecteur n'est plus installé : lecture avec le lecteur Atom", Toast.LENGTH_LONG).show()
            }
        }
        act.startActivityForResult(atomIntent, 7)
    }
}
