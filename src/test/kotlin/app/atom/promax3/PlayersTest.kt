/*
 * Checks how the app hands off to other software. Players.list returns a JSON array: the built-in
 * "atom" player, then a known installed player, then other activities that view video, leaving out
 * the app's own package. Players.start follows the "player" preference and falls back to the
 * built-in player with a toast when that package no longer resolves. UpdateReceiver either starts
 * the installer's confirmation screen or shows a French message for each PackageInstaller failure
 * status.
 */
package app.atom.promax3

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.net.Uri
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun play() = Intent(app, PlayerActivity::class.java).putExtra("url", "http://x/1.ts").putExtra("title", "TF1")

    @Test fun listsBuiltInThenInstalledPlayersButNotTheAppItself() {
        // MX Player is only installed and not registered for the video intent, yet it must appear
        // under its display name, so Players.list has to know that package by its id.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.mxtech.videoplayer.ad" })
        val probe = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(""), "video/*")
        // Registers both the app itself and a third-party player for the probe intent; only the
        // third-party one may be listed.
        for (pkg in listOf(app.packageName, "org.autre.lecteur")) shadowOf(app.packageManager).addResolveInfoForIntent(probe,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }; nonLocalizedLabel = "Autre" })
        val l = JSONArray(Players.list(app))
        // Package ids are read under the empty JSON key.
        assertEquals(listOf("atom", "com.mxtech.videoplayer.ad", "org.autre.lecteur"), (0 until l.length()).map { l.getJSONObject(it).getString("") })
        assertEquals("MX Player", l.getJSONObject(1).getString("name"))
    }

    @Test fun startUsesThePreferredPlayerElseTheBuiltInOne() {
        resetState()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        a.getSharedPreferences("atom", 0).edit().putString("player", "org.videolan.vlc").commit()
        Players.start(a, play())
        val ext = shadowOf(a).nextStartedActivity
        assertEquals("org.videolan.vlc" to "http://x/1.ts", ext.`package` to ext.dataString)
        assertEquals("TF1", ext.getStringExtra("title"))
        // With activity checking on, starting an intent that resolves to no activity fails, which
        // plays the part of an uninstalled player.
        shadowOf(app).checkActivities(true)   // le lecteur n'est plus installé
        Players.start(a, play())
        assertEquals("Ce lecteur n'est plus installé : lecture avec le lecteur Atom", ShadowToast.getTextOfLatestToast())
        // The fallback starts PlayerActivity for a result with request code 7.
        assertEquals(7, shadowOf(a).nextStartedActivityForResult.requestCode)
    }

    @Test fun updateReceiverConfirmsOrExplains() {
        val r = UpdateReceiver()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        r.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        // The receiver starts the activity from a non-activity context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        r.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // A successful install shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        val cases = mapOf(PackageInstaller.STATUS_FAILURE_BLOCKED to "installation bloquée par la box",
            PackageInstaller.STATUS_FAILURE_ABORTED to "installation annulée",
            PackageInstaller.STATUS_FAILURE_INVALID to "fichier abîmé, relance la mise à jour",
            PackageInstaller.STATUS_FAILURE_STORAGE to "plus assez de place sur la box : supprime des applis ou vide le cache",
            PackageInstaller.STATUS_FAILURE to "erreur 1")
        // Plain STATUS_FAILURE without a message shows "erreur 1", the numeric value of that
        // status.
        for ((status, text) in cases) {
            r.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
            assertEquals("Mise à jour non installée : $text", ShadowToast.getTextOfLatestToast())
        }
        // A supplied status message replaces the generic text.
        r.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "raison"))
        assertEquals("Mise à jour non installée : raison", ShadowToast.getTextOfLatestToast())
    }
}
