/*
 * Receives the status broadcast of a package installer session and reacts to it. It opens the
 * system confirmation screen when the user must approve, does nothing on success, and shows a long
 * toast with a French reason for any failure.
 */
package app.atom.promax3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra is treated as a generic failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver context has no activity task, so the confirmation activity needs a
                // task of its own.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(confirm)
            }
            PackageInstaller.STATUS_SUCCESS -> {}
            else -> {
                // This text is used only for statuses not mapped below. When the installer gave no
                // message, it falls back to "erreur" followed by the numeric code.
                val raw = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "erreur $status"
                val msg = when (status) {
                    PackageInstaller.STATUS_FAILURE_BLOCKED -> "installation bloquée par la box"
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "installation annulée"
                    PackageInstaller.STATUS_FAILURE_INVALID -> "fichier abîmé, relance la mise à jour"
                    PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflit avec la version installée : désinstalle l'app puis installe-la avec Downloader"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "plus assez de place sur la box : supprime des applis ou vide le cache"
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "version incompatible : désinstalle l'app puis installe-la avec Downloader"
                    else -> raw
                }
                Toast.makeText(ctx, "Mise à jour non installée : $msg", Toast.LENGTH_LONG).show()
            }
        }
    }
}
