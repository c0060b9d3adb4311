package app.atom.promax3

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The host's part, for stubs/start.sh: a 960x540 TV screen under Robolectric. Puts the backend's
 * URL and a token where sign-in would, launches LiveActivity, sends each key of -Dkeys to the front
 * activity, starts the activities the app asks for, returns when one finishes, reports "prepared"
 * for the VideoView as the decoder would, and after each step prints the front activity's texts
 * and writes target/screens/NN.png. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val front get() = stack.last().get()

    @Test fun run() {
        val api = System.getProperty("api") ?: "http://127.0.0.1:8080"
        RuntimeEnvironment.getApplication().getSharedPreferences("atom", Context.MODE_PRIVATE).edit()
            .putString("api", api).putString("token", "d".repeat(64)).commit()
        BgPhoto.url = "$api/img/fond.png"
        ActivityThread.currentActivityThread().instrumentation.setInTouchMode(false)   // une TV n'a pas de mode tactile
        stack.add(Robolectric.buildActivity(LiveActivity::class.java).setup())
        settle { LiveStore.ready }
        report(0, "start")
        (System.getProperty("keys") ?: "").split(" ").filter { it.isNotBlank() }.forEachIndexed { n, k ->
            val code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_$k").takeIf { it != 0 } ?: KeyEvent.keyCodeFromString("KEYCODE_$k")
            val a = front
            val handled = key(a, code)
            // touche non consommée : navigation du focus, comme le ferait ViewRootImpl
            val dir = mapOf(KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN)[code]
            if (!handled && dir != null) a.window.decorView.findFocus()?.focusSearch(dir)?.requestFocus(dir)
            settle()
            shadowOf(a).nextStartedActivity?.let { i ->
                val below = stack.last().pause()
                @Suppress("UNCHECKED_CAST")
                stack.add(Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup())
                below.stop()
            }
            if (front.isFinishing && stack.size > 1) {
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                stack.last().restart().resume()
            }
            settle()
            report(n + 1, k)
            if (front.isFinishing) return
        }
    }

    private fun settle(until: () -> Boolean = { false }) {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return@repeat
            Thread.sleep(50)
        }
        views(front.window.decorView).filterIsInstance<VideoView>().forEach { shadowOf(it).onPreparedListener?.onPrepared(null) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun report(n: Int, key: String) {
        val a = front
        val texts = views(a.window.decorView).filter { it.isShown }.mapNotNull { v ->
            ((v as? TextView)?.text ?: v.contentDescription)?.toString()?.takeIf { it.isNotBlank() }
        }
        println("== $n $key: ${a.javaClass.simpleName}${if (a.isFinishing) " (finished)" else ""}")
        println("   " + texts.joinToString(" | "))
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
        val root = a.window.decorView
        val b = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        File("target/screens").mkdirs()
        File("target/screens/%02d.png".format(n)).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
