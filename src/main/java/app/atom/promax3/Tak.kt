package app.atom.promax3

import android.app.Activity
import android.media.AudioManager
import android.media.ToneGenerator

// Petit clic sonore, joué quand un bandeau de rappel apparaît.
object Tak {
    private val tone by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }

    fun play(a: Activity, ms: Int) {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, ms)
    }
}
